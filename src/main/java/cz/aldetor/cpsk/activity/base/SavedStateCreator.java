package cz.aldetor.cpsk.activity.base;

import app.container.ApiCreator;
import app.container.ParcelReader;

/**
 * Rebuilds BaseActivityWithActionBar.SavedState from a parcel and sizes arrays of it.
 */
public final class SavedStateCreator extends ApiCreator {
    @Override
    public final Object read(ParcelReader reader) {
        return new BaseActivityWithActionBar.SavedState(reader);
    }

    @Override
    public final Object[] newArray(int size) {
        return new BaseActivityWithActionBar.SavedState[size];
    }
}
