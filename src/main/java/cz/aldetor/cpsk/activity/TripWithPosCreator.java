/*
 * Unpacks JourneyMapActivity.TripWithPos objects: read builds one from the reader, and newArray
 * returns a typed array of the given size.
 */
package cz.aldetor.cpsk.activity;

import app.container.ApiCreator;
import app.container.ParcelReader;

public final class TripWithPosCreator extends ApiCreator {

    @Override
    public final Object read(ParcelReader reader) {
        return new JourneyMapActivity.TripWithPos(reader);
    }

    @Override
    public final Object[] newArray(int size) {
        return new JourneyMapActivity.TripWithPos[size];
    }

}
