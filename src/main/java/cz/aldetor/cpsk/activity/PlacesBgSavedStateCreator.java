/*
 * Rebuilds PlacesBgActivity.SavedState for ApiCreator: read constructs one from the ParcelReader,
 * and newArray allocates a typed array of that many null slots.
 */
package cz.aldetor.cpsk.activity;

import app.container.ApiCreator;
import app.container.ParcelReader;

public final class PlacesBgSavedStateCreator extends ApiCreator {
    @Override // app.container.ApiCreator
    public final Object read(ParcelReader parcelReader) {
        return new PlacesBgActivity.SavedState(parcelReader);
    }

    @Override // app.container.ApiCreator
    public final Object[] newArray(int i) {
        return new PlacesBgActivity.SavedState[i];
    }
}
