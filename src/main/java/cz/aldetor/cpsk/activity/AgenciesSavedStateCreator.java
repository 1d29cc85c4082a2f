/*
 * Rebuilds AgenciesActivity.SavedState objects from a ParcelReader and allocates typed arrays of
 * them, acting as the ApiCreator for that saved state type.
 */
package cz.aldetor.cpsk.activity;

import app.container.ApiCreator;
import app.container.ParcelReader;

public final class AgenciesSavedStateCreator extends ApiCreator {
    @Override
    public final Object read(final ParcelReader reader) {
        return new AgenciesActivity.SavedState(reader);
    }

    @Override
    public final Object[] newArray(final int size) {
        return new AgenciesActivity.SavedState[size];
    }
}
