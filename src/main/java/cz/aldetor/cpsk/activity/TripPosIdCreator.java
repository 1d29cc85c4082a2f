/*
 * Recreates JourneyMapActivity.TripPosId objects from a ParcelReader and makes typed arrays of
 * them for the ApiCreator mechanism.
 */
package cz.aldetor.cpsk.activity;

import app.container.ApiCreator;
import app.container.ParcelReader;

public final class TripPosIdCreator extends ApiCreator {
    @Override // app.container.ApiCreator
    public final Object read(ParcelReader parcelReader) {
        return new JourneyMapActivity.TripPosId(parcelReader);
    }

    @Override // app.container.ApiCreator
    public final Object[] newArray(int i) {
        return new JourneyMapActivity.TripPosId[i];
    }
}
