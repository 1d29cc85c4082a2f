/*
 * On each tap, logs a purchase action through the settings analytics tracker, then shows a new
 * ads-off dialog through the activity's support fragment manager under a fixed tag.
 */
package cz.aldetor.cpsk.activity;

import android.view.View;

public final class SettingsPurchaseClickListener implements View.OnClickListener {
    public final SettingsActivity settingsActivity;

    public SettingsPurchaseClickListener(SettingsActivity settingsActivity) {
        this.settingsActivity = settingsActivity;
    }

    @Override
    public final void onClick(View view) {
        settingsActivity.settingsHolder.analyticsTracker.logAction("Settings", "Settings",
                "OnTap:Purchase", "AdvRemoved");
        // Each tap creates a fresh dialog instance.
        new SettingsActivity.AdsOffDialog()
                .show(settingsActivity.getSupportFragmentManager(),
                        "cz.aldetor.cpsk.activity.SettingsActivity$a");
    }
}
