/*
 * Holds Resources for two roles. As a Transcoder it wraps a resource together with them in w.c_2.
 * As an s_2 it builds a t.b loader from them and the registry's Uri-to-InputStream loader.
 */
package image.transcode;

import android.content.res.Resources;
import android.net.Uri;

import java.io.InputStream;

import n.k;

import p.h0_2;

import t.r_2;
import t.s_2;
import t.z;

public final class ResourceLoaderFactory implements Transcoder, s_2 {
    public final Resources resources;

    public ResourceLoaderFactory(Resources resources) {
        this.resources = resources;
    }

    @Override // image.transcode.Transcoder
    public h0_2 transcode(h0_2 resource, k options) {
        // A null resource passes through as null.
        if (resource == null) {
            return null;
        }
        return new w.c_2(resources, resource);
    }

    @Override // t.s_2
    public r_2 w(z registry) {
        r_2 uriLoader = registry.c(Uri.class, InputStream.class);
        Resources resources2 = resources;
        return new t.b(resources2, uriLoader);
    }
}
