/*
 * Creator that rebuilds AcMapActivity.AcMapItem instances from a ParcelReader and allocates
 * AcMapItem arrays of the requested size for ApiCreator callers.
 */
package cz.aldetor.cpsk.activity;

import app.container.ApiCreator;
import app.container.ParcelReader;

public final class AcMapItemCreator extends ApiCreator {
    @Override // app.container.ApiCreator
    public final Object read(ParcelReader parcelReader) {
        return new AcMapActivity.AcMapItem(parcelReader);
    }

    @Override // app.container.ApiCreator
    public final Object[] newArray(int i) {
        return new AcMapActivity.AcMapItem[i];
    }
}
