/*
 * Rebuilds AcActivity.AcActivityResult objects from a ParcelReader and allocates AcActivityResult
 * arrays of a requested length, as the ApiCreator read and newArray hooks require.
 */
package cz.aldetor.cpsk.activity;

import app.container.ApiCreator;
import app.container.ParcelReader;

public final class AcActivityResultCreator extends ApiCreator {
    @Override
    public final Object read(ParcelReader parcelReader) {
        return new AcActivity.AcActivityResult(parcelReader);
    }

    @Override
    public final Object[] newArray(int i) {
        return new AcActivity.AcActivityResult[i];
    }
}
