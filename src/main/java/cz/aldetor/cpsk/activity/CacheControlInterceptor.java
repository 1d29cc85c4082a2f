package cz.aldetor.cpsk.activity;

import e0.b;
import ja.h0_2;
import ja.i0_2;
import ja.v_2;
import ja.w_2;
import oa.g;
import u0.i_2;

/**
 * Writes a Cache-Control header of "max-age=86400" before building the result; 86400 seconds is 24
 * hours.
 */
public final class CacheControlInterceptor implements w_2 {
    public final int mode;

    public CacheControlInterceptor(int mode) {
        this.mode = mode;
    }

    @Override // ja.w_2
    public final i0_2 intercept(v_2 chain) {
        // Every mode value takes the same path, so the constructor argument does not change the
        // result.
        switch (this.mode) {
            case 0:
                g realChain = (g) chain;
                h0_2 builder = realChain.b(realChain.e).d();
                b headers = builder.f;
                String str = "max-age=86400";
                i_2.h("Cache-Control");
                i_2.i(str, "Cache-Control");
                headers.f("Cache-Control");
                i_2.b(headers, "Cache-Control", str);
                return builder.a();
            default:
                g realChain2 = (g) chain;
                h0_2 builder2 = realChain2.b(realChain2.e).d();
                b headers2 = builder2.f;
                String str2 = "max-age=86400";
                i_2.h("Cache-Control");
                i_2.i(str2, "Cache-Control");
                headers2.f("Cache-Control");
                i_2.b(headers2, "Cache-Control", str2);
                return builder2.a();
        }
    }
}
