/*
 * Parcel creator for JourneyMapActivity.TripStopId. It rebuilds one instance from a ParcelReader
 * and allocates correctly typed arrays of it.
 */
package cz.aldetor.cpsk.activity;

import app.container.ApiCreator;
import app.container.ParcelReader;

import java.lang.reflect.Array;

public final class TripStopIdCreator extends ApiCreator {

    @Override // app.container.ApiCreator
    public final Object read(ParcelReader pr) {
        return new JourneyMapActivity.TripStopId(pr);
    }

    @Override // app.container.ApiCreator
    public final Object[] newArray(int input) {
        return (JourneyMapActivity.TripStopId[]) Array.newInstance(
                JourneyMapActivity.TripStopId.class, input);
    }
}
