/*
 * Rebuilds FjParamFragment.AcActivityData from a ParcelReader and allocates typed arrays of it for
 * the ApiCreator mechanism.
 */
package cz.aldetor.cpsk.fragment;

import app.container.ApiCreator;
import app.container.ParcelReader;

public final class AcActivityDataCreator2 extends ApiCreator {
    @Override
    public final Object read(ParcelReader reader) {
        // Each read hands the reader to the AcActivityData constructor, which consumes the fields
        // it needs.
        return new FjParamFragment.AcActivityData(reader);
    }

    @Override
    public final Object[] newArray(int size) {
        return (new FjParamFragment.AcActivityData[size]);
    }
}
