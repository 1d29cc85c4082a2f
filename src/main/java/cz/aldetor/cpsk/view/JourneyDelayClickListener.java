/*
 * Flips the boolean enabled flag in the session settings reached through the journey's appConfig
 * when the view is clicked, first showing a toast, then saving and telling the callback that data
 * changed. Every index value runs the same steps.
 */
package cz.aldetor.cpsk.view;

import android.view.View;

import app.favorites.SessionPrefs;
import cz.aldetor.cpsk.R;

public final class JourneyDelayClickListener implements View.OnClickListener {

    public final int index;
    public final FjResultJourney journey;
    public final SearchResultListener callback;

    public JourneyDelayClickListener(FjResultJourney journey, SearchResultListener callback, int index) {
        this.index = index;
        this.journey = journey;
        this.callback = callback;
    }

    @Override
    public final void onClick(View view) {
        int index = this.index;
        FjResultJourney journey = this.journey;
        switch (index) {
            case 0:
                // The hint is picked from the value before the flip: if enabled is true,
                // hint_include_delay_off is shown, because the flag is about to become false.
                FjResultJourney.showToast(journey, journey.getContext(), journey.appConfig.getSettings().enabled ? R.string.hint_include_delay_off : R.string.hint_include_delay_on);
                SessionPrefs prefs = journey.appConfig.getSettings();
                prefs.enabled = !journey.appConfig.getSettings().enabled;
                prefs.save();
                // Runs after save so the listener sees the new value.
                this.callback.onDataChanged();
                return;
            default:
                FjResultJourney.showToast(journey, journey.getContext(), journey.appConfig.getSettings().enabled ? R.string.hint_include_delay_off : R.string.hint_include_delay_on);
                SessionPrefs prefs2 = journey.appConfig.getSettings();
                prefs2.enabled = !journey.appConfig.getSettings().enabled;
                prefs2.save();
                this.callback.onDataChanged();
                return;
        }
    }
}
