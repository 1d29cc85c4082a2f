/*
 * Rebuilds SmsTicketActivity.SavedState from a parcel reader and allocates typed arrays of the
 * requested size for unpacking.
 */
package cz.aldetor.cpsk.activity;

import app.container.ApiCreator;
import app.container.ParcelReader;

public final class SavedStateCreator extends ApiCreator {

    @Override
    public final Object read(ParcelReader reader) {
        return new SmsTicketActivity.SavedState(reader);
    }

    @Override
    public final Object[] newArray(int size) {
        return new SmsTicketActivity.SavedState[size];
    }

}
