package com.gemius.sdk.internal.communication.api

import com.gemius.sdk.Config
import ja.Interceptor
import ja.Response
import za.HttpLoggingInterceptor

/**
 * Interceptor that delegates to [HttpLoggingInterceptor] and sets its level on every request
 * from [Config.isLoggingEnabled].
 */
class GemiusHttpLoggingInterceptor(
    private val delegate: HttpLoggingInterceptor
) : Interceptor {
    /**
     * Sets the delegate's level from the current logging setting and passes the request on.
     *
     * @param chain interceptor chain of the request
     * @return response returned by the delegate
     */
    override fun intercept(chain: Interceptor.Chain): Response {
        // The level is reapplied on every request, so a change to the logging setting takes effect
        // on the next call without rebuilding the client.
        if (Config.isLoggingEnabled()) {
            delegate.level = HttpLoggingInterceptor.Level.BODY
        } else {
            delegate.level = HttpLoggingInterceptor.Level.NONE
        }
        return delegate.intercept(chain)
    }
}
