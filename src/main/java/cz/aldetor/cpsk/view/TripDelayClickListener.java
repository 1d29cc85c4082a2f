/*
 * Handles two kinds of tap on a departure result trip. Kind 0 opens the trip menu. Any other kind
 * shows a hint, flips the enabled flag of the saved session settings and refreshes the result
 * list.
 */
package cz.aldetor.cpsk.view;

import android.view.View;
import android.widget.Toast;

import app.favorites.SessionPrefs;
import app.ui.ViewHelpers;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.fragment.FdResultFragment;

public final class TripDelayClickListener implements android.view.View.OnClickListener {
    public final int kind;
    public final FdResultTrip trip;

    public TripDelayClickListener(FdResultTrip trip, int i) {
        this.kind = i;
        this.trip = trip;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
        case 0: {
            final FdResultTrip resultTrip = trip;
            resultTrip.showTripMenu();
            break;
        }
        default: {
            Toast toast;
            // The hint is chosen from the flag before it is flipped: enabled gives the off hint,
            // disabled gives the on hint.
            if (trip.settings.getSettings().enabled) {
                toast = ViewHelpers.makeCustomToastFromView(trip.getContext(), trip, R.string.hint_include_delay_off);
            } else {
                toast = ViewHelpers.makeCustomToastFromView(trip.getContext(), trip, R.string.hint_include_delay_on);
            }

            // One toast is kept in a static field shared by all trips; the previous one is
            // cancelled so hints do not queue up.
            if (FdResultTrip.toast != null) FdResultTrip.toast.cancel();

            FdResultTrip.toast = toast;
            FdResultTrip.toast.show();

            SessionPrefs sp = trip.settings.getSettings();
            sp.enabled = !trip.settings.getSettings().enabled;
            sp.save();
            ((FdResultFragment) trip.callbacks).adapter.notifyDataSetChanged();
        }
        }
    }
}
