/*
 * Converts one h0_2 resource into another, given options of type k.
 */
package image.transcode;

import n.k;

import p.h0_2;

public interface Transcoder {
    h0_2 transcode(h0_2 resource, k options);
}
