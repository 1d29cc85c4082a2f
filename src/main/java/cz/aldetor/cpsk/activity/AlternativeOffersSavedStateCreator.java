/*
 * Parcel creator for TicketAlternativeOffersActivity.SavedState: read builds one from the
 * ParcelReader, and newArray allocates an array of that type.
 */
package cz.aldetor.cpsk.activity;

import app.container.ApiCreator;
import app.container.ParcelReader;

public final class AlternativeOffersSavedStateCreator extends ApiCreator {
    @Override
    public final Object read(ParcelReader r1) {
        return new TicketAlternativeOffersActivity.SavedState(r1);
    }

    @Override
    public final Object[] newArray(int size) {
        return new TicketAlternativeOffersActivity.SavedState[size];
    }
}
