/*
 * Rebuilds UpdateService.DownloadAcState objects from a ParcelReader and creates typed arrays of
 * them, serving as that class's CREATOR.
 */
package cz.aldetor.cpsk.service;

import app.container.ParcelReader;

import app.container.ApiCreator;

public final class DownloadAcStateCreator extends ApiCreator {
    @Override
    public final Object read(ParcelReader reader) {
        return new UpdateService.DownloadAcState(reader);
    }

    @Override
    public final Object[] newArray(int length) {
        return new UpdateService.DownloadAcState[length];
    }
}
