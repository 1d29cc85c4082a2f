/*
 * Rewrites every response coming back through the OkHttp chain so that its Cache-Control header is
 * max-age=86400. Caches may then reuse the response for 86400 seconds, which is one day.
 */
package cz.aldetor.cpsk.activity;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

public final class CacheControlInterceptor implements Interceptor {
    public final int mode;

    public CacheControlInterceptor(int mode) {
        this.mode = mode;
    }

    @Override
    public final Response intercept(Interceptor.Chain chain) throws IOException {
        // Mode 0 and every other mode produce the same result. The rest of the chain runs first,
        // and its response is copied through newBuilder(). Calling header() replaces any
        // Cache-Control value the server sent.
        switch (this.mode) {
            case 0:
                Response.Builder builder = chain.proceed(chain.request()).newBuilder();
                String str = "max-age=86400";
                builder.header("Cache-Control", str);
                return builder.build();
            default:
                Response.Builder builder2 = chain.proceed(chain.request()).newBuilder();
                String str2 = "max-age=86400";
                builder2.header("Cache-Control", str2);
                return builder2.build();
        }
    }
}
