/*
 * Rebuilds FjParamFragment.SavedState from a ParcelReader and allocates typed arrays of it for the
 * ApiCreator mechanism.
 */
package cz.aldetor.cpsk.fragment;

import app.container.ApiCreator;
import app.container.ParcelReader;

public final class FjParamSavedStateCreator extends ApiCreator {
    @Override
    public final Object read(final ParcelReader reader) {
        return new FjParamFragment.SavedState(reader);
    }

    @Override
    public final Object[] newArray(final int size) {
        return (new FjParamFragment.SavedState[size]);
    }
}
