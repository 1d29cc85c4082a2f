/*
 * Creator that rebuilds PlacesBgActivity.PlacesActivityParam objects from a ParcelReader and
 * allocates arrays of that type with the requested length for ApiCreator callers.
 */
package cz.aldetor.cpsk.activity;

import app.container.ApiCreator;
import app.container.ParcelReader;

public final class PlacesActivityParamCreator2 extends ApiCreator {
    @Override // app.container.ApiCreator
    public final Object read(ParcelReader parcelReader) {
        return new PlacesBgActivity.PlacesActivityParam(parcelReader);
    }

    @Override // app.container.ApiCreator
    public final Object[] newArray(int i) {
        return new PlacesBgActivity.PlacesActivityParam[i];
    }
}
