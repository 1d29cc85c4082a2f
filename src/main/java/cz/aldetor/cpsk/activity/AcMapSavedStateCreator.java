/*
 * Creator that rebuilds AcMapActivity.SavedState objects from a ParcelReader and allocates
 * SavedState arrays of the requested size for ApiCreator callers.
 */
package cz.aldetor.cpsk.activity;

import app.container.ApiCreator;
import app.container.ParcelReader;

public final class AcMapSavedStateCreator extends ApiCreator {
    @Override // app.container.ApiCreator
    public final Object read(ParcelReader parcelReader) {
        return new AcMapActivity.SavedState(parcelReader);
    }

    @Override // app.container.ApiCreator
    public final Object[] newArray(int i) {
        return new AcMapActivity.SavedState[i];
    }
}
