/*
 * Rebuilds AcActivity.AcActivityParam objects from a ParcelReader and allocates typed arrays of
 * them, acting as the ApiCreator for that parameter type.
 */
package cz.aldetor.cpsk.activity;

import app.container.ApiCreator;
import app.container.ParcelReader;

public final class AcParamCreator extends ApiCreator {
    @Override
    public final Object read(final ParcelReader reader) {
        return new AcActivity.AcActivityParam(reader);
    }

    @Override
    public final Object[] newArray(final int size) {
        return new AcActivity.AcActivityParam[size];
    }
}
