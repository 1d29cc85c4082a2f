/*
 * Rebuilds AgenciesActivity.AgenciesActivityParam objects from a ParcelReader and allocates typed
 * arrays of them, acting as the ApiCreator for that parameter type.
 */
package cz.aldetor.cpsk.activity;

import app.container.ApiCreator;
import app.container.ParcelReader;

public final class AgenciesParamCreator extends ApiCreator {
    @Override
    public final Object read(final ParcelReader reader) {
        return new AgenciesActivity.AgenciesActivityParam(reader);
    }

    @Override
    public final Object[] newArray(final int size) {
        return new AgenciesActivity.AgenciesActivityParam[size];
    }
}
