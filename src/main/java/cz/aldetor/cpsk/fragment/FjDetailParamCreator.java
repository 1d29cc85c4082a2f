/*
 * Rebuilds FjDetailActivityParam objects from a ParcelReader and creates arrays of that type for
 * ApiCreator.
 */
package cz.aldetor.cpsk.fragment;

import app.container.ApiCreator;
import app.container.ParcelReader;

public final class FjDetailParamCreator extends ApiCreator {
    @Override
    public Object read(ParcelReader in) {
        return new FjDetailFragment.FjDetailActivityParam(in);
    }

    @Override
    public Object[] newArray(int size) {
        return new FjDetailFragment.FjDetailActivityParam[size];
    }
}
