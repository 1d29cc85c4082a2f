package cz.aldetor.cpsk.activity;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.billing.BillingFragment;
import cz.aldetor.cpsk.billing.BillingStateReceiver;

/**
 * Mirrors the billing state onto the settings "without ads" row. A null state shows the loading
 * text. The row is wired to the activity's prefs listener, and made clickable and focusable, only
 * when the state is non-null and active.
 */
public final class SettingsBillingListener extends BillingStateReceiver {
    public final SettingsActivity settingsActivity;

    public SettingsBillingListener(SettingsActivity activity) {
        super(ACTION);
        this.settingsActivity = activity;
    }

    @Override
    public final void onBillingState(BillingFragment.BillingFragmentState state) {
        settingsActivity.txtIdosWithoutAds.setText(
                state == null ? settingsActivity.getString(R.string.loading) : state.message);

        final boolean isAvailable = state != null && state.active;

        // Clearing the listener, clickability and focus together keeps the row inert while billing
        // is loading or inactive.
        settingsActivity.rootIdosWithoutAds.setOnClickListener(
                isAvailable ? settingsActivity.prefsListener : null);
        settingsActivity.rootIdosWithoutAds.setClickable(isAvailable);
        settingsActivity.rootIdosWithoutAds.setFocusable(isAvailable);
    }
}
