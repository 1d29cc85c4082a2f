/*
 * Creator that rebuilds JourneyMapActivity.JourneyMapActivityParam objects from a ParcelReader and
 * allocates arrays of that type with the requested length for ApiCreator callers.
 */
package cz.aldetor.cpsk.activity;

import app.container.ApiCreator;
import app.container.ParcelReader;

public final class JourneyMapParamCreator extends ApiCreator {
    @Override // app.container.ApiCreator
    public final Object read(ParcelReader parcelReader) {
        return new JourneyMapActivity.JourneyMapActivityParam(parcelReader);
    }

    @Override // app.container.ApiCreator
    public final Object[] newArray(int i) {
        return new JourneyMapActivity.JourneyMapActivityParam[i];
    }
}
