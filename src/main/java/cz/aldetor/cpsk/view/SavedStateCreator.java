/*
 * Recreates FjParamExtParams.SavedState instances by handing a ParcelReader to their constructor,
 * and allocates empty SavedState arrays of a requested size.
 */
package cz.aldetor.cpsk.view;

import app.container.ApiCreator;
import app.container.ParcelReader;

public final class SavedStateCreator extends ApiCreator<FjParamExtParams.SavedState> {
    @Override
    public FjParamExtParams.SavedState read(ParcelReader in) {
        return new FjParamExtParams.SavedState(in);
    }

    @Override
    public FjParamExtParams.SavedState[] newArray(int size) {
        return new FjParamExtParams.SavedState[size];
    }
}
