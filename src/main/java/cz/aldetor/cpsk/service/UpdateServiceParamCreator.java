/*
 * Rebuilds UpdateService.UpdateServiceParam objects from a ParcelReader and creates typed arrays
 * of them, serving as that class's CREATOR.
 */
package cz.aldetor.cpsk.service;

import app.container.ParcelReader;

import app.container.ApiCreator;

public final class UpdateServiceParamCreator extends ApiCreator {
    @Override
    public final Object read(ParcelReader reader) {
        return new UpdateService.UpdateServiceParam(reader);
    }

    @Override
    public final Object[] newArray(int length) {
        return new UpdateService.UpdateServiceParam[length];
    }
}
