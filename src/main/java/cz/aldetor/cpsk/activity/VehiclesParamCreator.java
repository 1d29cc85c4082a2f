/*
 * Recreates VehiclesActivity.VehiclesActivityParam from a ParcelReader and allocates arrays of
 * that type, filling ApiCreator's read and newArray hooks.
 */
package cz.aldetor.cpsk.activity;

import app.container.ApiCreator;
import app.container.ParcelReader;

public final class VehiclesParamCreator extends ApiCreator {
    @Override
    public final Object read(ParcelReader parcelReader) {
        return new VehiclesActivity.VehiclesActivityParam(parcelReader);
    }

    @Override
    public final Object[] newArray(int i) {
        return new VehiclesActivity.VehiclesActivityParam[i];
    }
}
