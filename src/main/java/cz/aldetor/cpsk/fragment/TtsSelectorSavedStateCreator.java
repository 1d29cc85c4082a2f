/*
 * Rebuilds TtsSelectorFragment.SavedState from a ParcelReader and allocates typed arrays of it for
 * the ApiCreator mechanism.
 */
package cz.aldetor.cpsk.fragment;

import app.container.ApiCreator;
import app.container.ParcelReader;

public final class TtsSelectorSavedStateCreator extends ApiCreator {
    @Override
    public final Object read(ParcelReader reader) {
        return new TtsSelectorFragment.SavedState(reader);
    }

    @Override
    public final Object[] newArray(int size) {
        return (new TtsSelectorFragment.SavedState[size]);
    }
}
