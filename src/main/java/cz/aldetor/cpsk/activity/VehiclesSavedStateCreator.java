/*
 * Restores VehiclesActivity.SavedState from a ParcelReader and creates SavedState arrays of the
 * requested length for ApiCreator's read and newArray hooks.
 */
package cz.aldetor.cpsk.activity;

import app.container.ApiCreator;
import app.container.ParcelReader;

public final class VehiclesSavedStateCreator extends ApiCreator {
    @Override
    public final Object read(ParcelReader parcelReader) {
        return new VehiclesActivity.SavedState(parcelReader);
    }

    @Override
    public final Object[] newArray(int i) {
        return new VehiclesActivity.SavedState[i];
    }
}
