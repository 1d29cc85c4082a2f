/*
 * Rebuilds FdResultFragment.FdResultActivityParam from a ParcelReader and allocates typed arrays
 * of it for the ApiCreator mechanism.
 */
package cz.aldetor.cpsk.fragment;

import app.container.ApiCreator;
import app.container.ParcelReader;

public final class FdResultActivityParamCreator extends ApiCreator {
    @Override
    public final Object read(ParcelReader reader) {
        return new FdResultFragment.FdResultActivityParam(reader);
    }

    @Override
    public final Object[] newArray(int size) {
        // The returned array has the concrete element type, so callers can cast it without a copy.
        return (new FdResultFragment.FdResultActivityParam[size]);
    }
}
