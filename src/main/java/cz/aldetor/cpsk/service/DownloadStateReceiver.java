/*
 * Handles state broadcasts from UpdateService. Each one refreshes the settings screen's refreshing
 * indicator. The data version label is updated only when the reported state is missing or
 * inactive.
 */
package cz.aldetor.cpsk.service;

import android.content.Intent;

import app.container.ApiNamedEntry;

import cz.aldetor.cpsk.activity.SettingsActivity;
import cz.aldetor.cpsk.activity.SettingsActivityTask;
import cz.aldetor.cpsk.common.AppSession;

public abstract class DownloadStateReceiver extends ApiNamedEntry {
    /**
     * Action string derived from the class name; UpdateService.publishState sends its state
     * intents with it.
     */
    public static final String ACTION = DownloadStateReceiver.class.getName().concat(".ACTION");

    public DownloadStateReceiver(final String key) {
        super(key);
    }

    @Override
    public final void onIntent(final Intent intent) {
        UpdateService.DownloadAcState state = intent.getParcelableExtra("state");
        // The cast requires every concrete subclass to be a SettingsActivityTask; any other
        // subclass fails here with ClassCastException.
        SettingsActivityTask task = (SettingsActivityTask) this;
        int initState = AppSession.OFFLINE_FEATURES_MODE;
        SettingsActivity activity = task.activity;
        activity.updateRefreshingState();
        // A null state is handled like an inactive one.
        if (state != null && state.active) {
            return;
        }
        activity.updateDataVersionLabel();
    }
}
