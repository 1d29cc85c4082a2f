/*
 * Builds AcActivity.AcItem instances from a ParcelReader and creates AcItem arrays of the
 * requested length for the ApiCreator read and newArray hooks.
 */
package cz.aldetor.cpsk.activity;

import app.container.ApiCreator;
import app.container.ParcelReader;

public final class AcItemCreator extends ApiCreator {
    @Override
    public final Object read(ParcelReader parcelReader) {
        return new AcActivity.AcItem(parcelReader);
    }

    @Override
    public final Object[] newArray(int i) {
        return new AcActivity.AcItem[i];
    }
}
