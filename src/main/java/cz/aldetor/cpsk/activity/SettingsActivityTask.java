/*
 * Download-state receiver registered for DownloadStateReceiver.ACTION that holds the
 * SettingsActivity it was created for.
 */
package cz.aldetor.cpsk.activity;

import cz.aldetor.cpsk.service.DownloadStateReceiver;

public final class SettingsActivityTask extends DownloadStateReceiver {
    public final SettingsActivity activity;

    public SettingsActivityTask(SettingsActivity settingsActivity) {
        super(DownloadStateReceiver.ACTION);
        this.activity = settingsActivity;
    }
}
