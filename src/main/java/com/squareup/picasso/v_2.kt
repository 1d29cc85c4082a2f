/*
 * Loads http and https image requests synchronously through the OkHttpClient held as the target of
 * field a. load turns the network policy bits into a CacheControl and rewrites ws and wss schemes.
 * It then builds the request and runs the call on the calling thread, registering it with the
 * client's dispatcher while it runs. The response becomes a g00 over the body source, tagged
 * NETWORK or DISK by where it came from. Failures close the body and throw t_2 or u_2.
 */
package com.squareup.picasso

import app.callback.ListUtils
import android.net.NetworkInfo
import app.dispatch.EventsHandler
import com.google.android.gms.internal.ads.g00
import com.google.android.gms.internal.ads.ra_2
import e0.HeadersBuilder
import ja.CacheControl
import ja.OkHttpClient
import ja.Response
import java.io.IOException
import java.util.ArrayDeque
import app.adapter.TaggedAdapter2
import na.CallHandle
import ta.Platform

class v_2(
    @JvmField val a: TaggedAdapter2,
    @JvmField val b: Stats
) : RequestHandler() {

    /**
     * A null scheme fails both comparisons, so the request is left for another handler.
     */
    override fun canHandleRequest(data: Request): Boolean {
        val scheme: String? = data.uri.scheme
        return "http" == scheme || "https" == scheme
    }

    override fun getRetryCount(): Int {
        return 2
    }

    @Throws(IOException::class)
    override fun load(data: Request, networkPolicy: Int): g00 {
        // Policy 0 leaves cacheControl null, so no Cache-Control header is touched. The OFFLINE
        // bit wins over all others and asks for a cache-only answer. Otherwise only the no-cache
        // and no-store flags are set, and the -1 values leave every age limit unset; a policy with
        // just NO_STORE gives a control with only no-store on.
        val cacheControl: CacheControl?
        if (networkPolicy != 0) {
            if ((NetworkPolicy.OFFLINE.index and networkPolicy) != 0) {
                cacheControl = CacheControl.FORCE_CACHE
            } else {
                val noCache = (networkPolicy and NetworkPolicy.NO_CACHE.index) != 0
                val noStore = (networkPolicy and NetworkPolicy.NO_STORE.index) != 0
                cacheControl = CacheControl(
                    noCache,
                    noStore,
                    -1,
                    -1,
                    false,
                    false,
                    false,
                    -1,
                    -1,
                    false,
                    false,
                    false,
                    null
                )
            }
        } else {
            cacheControl = null
        }
        val builder = com.google.android.gms.ads.nonagon.signalgeneration.b()
        var uri: String = data.uri.toString()
        if (uri.startsWith("ws:", ignoreCase = true)) {
            val substring: String = uri.substring(3)
            uri = "http:$substring"
        } else if (uri.startsWith("wss:", ignoreCase = true)) {
            val substring2: String = uri.substring(4)
            uri = "https:$substring2"
        }
        val urlBuilder = ja.t_2(0)
        urlBuilder.e(null, uri)
        builder.b = urlBuilder.b()
        if (cacheControl != null) {
            val header: String = cacheControl.toString()
            // When the control renders as an empty string, any existing Cache-Control header is
            // removed rather than set to an empty value.
            if (header.isEmpty()) {
                (builder.d_2 as HeadersBuilder).removeAll("Cache-Control")
            } else {
                builder.e("Cache-Control", header)
            }
        }
        val request = ra_2(builder)
        val client = a.target as OkHttpClient
        val call = CallHandle(client, request)
        // compareAndSet lets the same call run only once; a second attempt throws here before any
        // network work.
        if (!call.executed.compareAndSet(false, true)) {
            throw IllegalStateException("Already Executed")
        }
        call.timeout.enter()
        val platform = Platform.current
        call.callStackTrace = platform.captureStackTrace()
        val response: Response
        // The call joins runningSyncCalls under the dispatcher's lock. finished is reported on
        // both the throwing and the returning path, so the call leaves the dispatcher's running
        // list whatever getResponse does.
        try {
            val dispatcher = client.dispatcher
            synchronized(dispatcher) {
                (dispatcher.runningSyncCalls as ArrayDeque<CallHandle>).add(call)
            }
            response = call.getResponse()
        } catch (e: Throwable) {
            EventsHandler.finished(call.client.dispatcher, null, call, null, 5)
            throw e
        }
        EventsHandler.finished(client.dispatcher, null, call, null, 5)
        val body = response.body!!
        val isSuccessful: Boolean = response.isSuccessful
        if (isSuccessful) {
            // A non-null cacheResponse means the body came from disk. An empty cached body is
            // closed and rejected. A positive network length is posted to the stats handler as
            // message 4; an unknown length of -1 is not posted.
            val loadedFrom = if (response.cacheResponse == null) LoadedFrom.NETWORK else LoadedFrom.DISK
            if (loadedFrom == LoadedFrom.DISK && body.contentLength() == 0L) {
                body.close()
                throw t_2("Received response with 0 content-length header.")
            }
            if (loadedFrom == LoadedFrom.NETWORK && body.contentLength() > 0L) {
                val contentLength = body.contentLength()
                val handler = b.handler
                handler.sendMessage(handler.obtainMessage(4, contentLength))
            }
            return g00(body.source(), loadedFrom)
        } else {
            // For a non-success status, the body is closed before throwing, so the connection is
            // not left holding it. The message is built from the status code with the "HTTP "
            // prefix.
            body.close()
            throw u_2(ListUtils.withPrefix(response.code, "HTTP "))
        }
    }

    /**
     * A null NetworkInfo counts as usable; otherwise the result is the connection state.
     */
    override fun d(info: NetworkInfo?): Boolean {
        return if (info == null) {
            true
        } else info.isConnected()
    }

}
