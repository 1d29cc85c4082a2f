/*
 * Keeps a reference to its fragment and implements ParamsViewMarker, with no methods of its own.
 */
package cz.aldetor.cpsk.fragment;

import cz.aldetor.cpsk.view.ParamsViewMarker;

public final class FjParamCallback implements ParamsViewMarker {
    public final FjParamFragment fragment;

    public FjParamCallback(FjParamFragment fragment) {
        this.fragment = fragment;
    }
}
