/*
 * Rebuilds PlacesActivity.PlacesActivityParam objects from a ParcelReader and creates typed arrays
 * of them for the app's parcel container.
 */
package cz.aldetor.cpsk.activity;

import app.container.ApiCreator;
import app.container.ParcelReader;

public final class PlacesActivityParamCreator extends ApiCreator {
    @Override
    public Object read(ParcelReader in) { return new PlacesActivity.PlacesActivityParam(in); }
    @Override
    public Object[] newArray(int size) { return new PlacesActivity.PlacesActivityParam[size]; }
}
