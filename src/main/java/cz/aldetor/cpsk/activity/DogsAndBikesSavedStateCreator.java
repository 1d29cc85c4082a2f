/*
 * Restores DogsAndBikesActivity.SavedState from a ParcelReader and provides SavedState arrays of
 * the requested length through the ApiCreator read and newArray hooks.
 */
package cz.aldetor.cpsk.activity;

import app.container.ApiCreator;
import app.container.ParcelReader;

public final class DogsAndBikesSavedStateCreator extends ApiCreator {
    @Override
    public final Object read(ParcelReader parcelReader) {
        return new DogsAndBikesActivity.SavedState(parcelReader);
    }

    @Override
    public final Object[] newArray(int i) {
        return new DogsAndBikesActivity.SavedState[i];
    }
}
