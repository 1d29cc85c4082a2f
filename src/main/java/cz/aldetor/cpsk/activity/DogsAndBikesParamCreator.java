/*
 * Recreates DogsAndBikesActivity.DogsAndBikesActivityParam values from a ParcelReader and
 * allocates typed arrays of them, filling the two ApiCreator hooks read and newArray.
 */
package cz.aldetor.cpsk.activity;

import app.container.ApiCreator;
import app.container.ParcelReader;

public final class DogsAndBikesParamCreator extends ApiCreator {
    @Override
    public final Object read(ParcelReader parcelReader) {
        return new DogsAndBikesActivity.DogsAndBikesActivityParam(parcelReader);
    }

    @Override
    public final Object[] newArray(int i) {
        return new DogsAndBikesActivity.DogsAndBikesActivityParam[i];
    }
}
