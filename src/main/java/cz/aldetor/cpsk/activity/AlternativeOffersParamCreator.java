/*
 * Parcel creator that rebuilds TicketAlternativeOffersActivity.AlternativeOffersActivityParam by
 * passing the ParcelReader to its constructor, and allocates typed arrays of the requested size.
 */
package cz.aldetor.cpsk.activity;

import app.container.ApiCreator;
import app.container.ParcelReader;

public final class AlternativeOffersParamCreator extends ApiCreator {
    @Override
    public final Object read(ParcelReader r1) {
        return new TicketAlternativeOffersActivity.AlternativeOffersActivityParam(r1);
    }

    @Override
    public final Object[] newArray(int size) {
        return new TicketAlternativeOffersActivity.AlternativeOffersActivityParam[size];
    }
}
