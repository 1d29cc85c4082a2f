/*
 * Parcel creator that rebuilds LoginActivity.SavedState from a ParcelReader and allocates arrays
 * of that type.
 */
package cz.aldetor.cpsk.activity;

import app.container.ApiCreator;
import app.container.ParcelReader;

public final class LoginSavedStateCreator extends ApiCreator {
    @Override
    public final Object read(ParcelReader r1) {
        return new LoginActivity.SavedState(r1);
    }

    @Override
    public final Object[] newArray(int size) {
        return new LoginActivity.SavedState[size];
    }
}
