/*
 * Parcel creator for TicketPaymentActivity.SavedState. It rebuilds one state object from a
 * ParcelReader through that type's reader constructor, and it sizes typed arrays for the container
 * code.
 */
package cz.aldetor.cpsk.activity;

import app.container.ApiCreator;
import app.container.ParcelReader;

import java.lang.reflect.Array;

public final class SavedStateCreator2 extends ApiCreator {

    @Override // app.container.ApiCreator
    public final Object read(ParcelReader pr) {
        return new TicketPaymentActivity.SavedState(pr);
    }

    /**
     * Array.newInstance makes a real SavedState[] rather than an Object[], so the cast to that
     * array type succeeds.
     */
    @Override // app.container.ApiCreator
    public final Object[] newArray(int input) {
        return (TicketPaymentActivity.SavedState[]) Array.newInstance(
                TicketPaymentActivity.SavedState.class, input);
    }
}
