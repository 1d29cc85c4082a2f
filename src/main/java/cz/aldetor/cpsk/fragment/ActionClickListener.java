/*
 * Click handler whose fixed action code picks both the job and the fragment type its MainFragment
 * target is cast to. Code 0 shows an error dialog on an FjResultFragment. Code 1 opens login or
 * logout for a TicketHistoryFragment. Any other code opens the trip map for a TripDetailFragment.
 * The code and target must match, otherwise the cast throws ClassCastException on click.
 */
package cz.aldetor.cpsk.fragment;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;

import app.fragment.MainFragment;
import serialization.LinkHintSerializer;
import app.state.JourneyMapState;

import cz.aldetor.cpsk.activity.JourneyMapActivity;
import cz.aldetor.cpsk.activity.LoginActivity;
import cz.aldetor.cpsk.activity.LogoutActivity;
import cz.aldetor.cpsk.activity.TripMapActivity;
import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.crws.CrwsTrains;

public final class ActionClickListener implements View.OnClickListener {
    public final int action;
    public final MainFragment target;

    public ActionClickListener(MainFragment target, int action) {
        this.action = action;
        this.target = target;
    }

    @Override
    public void onClick(View view) {
        switch (action) {
            case 0:
                ((FjResultFragment) this.target).showErrorDialog();
                return;
            case 1:
                TicketHistoryFragment target = (TicketHistoryFragment) this.target;
                // With no saved user profile the button leads to login, otherwise to logout; both
                // intents carry whether retryCount is nonzero as the shouldRestartAfterCrash
                // extra.
                if (target.appState.getSettings().userProfile == null) {
                    ActivityResultLauncher<Intent> activityResultLauncher = target.activityResultLauncher;
                    AppSession appState = target.appState;
                    activityResultLauncher.launch(new Intent(appState.context, LoginActivity.class).putExtra("shouldRestartAfterCrash", appState.retryCount != 0));
                    return;
                } else {
                    ActivityResultLauncher<Intent> activityResultLauncher2 = target.activityResultLauncher;
                    AppSession appState2 = target.appState;
                    activityResultLauncher2.launch(new Intent(appState2.context, LogoutActivity.class).putExtra("shouldRestartAfterCrash", appState2.retryCount != 0));
                    return;
                }
            // Every action other than 0 and 1 lands here and needs a TripDetailFragment whose
            // tripParam is a CrwsTrains.ICrwsGetTripDetailParam.
            default:
                TripDetailFragment tripDetailFragment = (TripDetailFragment) this.target;
                // The map gets a copy of the trip parameter with coordinates requested through
                // cloneWithCoors(true).
                JourneyMapActivity.JourneyMapActivityParam journeyMapActivityParam = new JourneyMapActivity.JourneyMapActivityParam(((CrwsTrains.ICrwsGetTripDetailParam) tripDetailFragment.state.param).cloneWithCoors(true), true, null);
                Context context = tripDetailFragment.hostContext;
                // The trip date goes into the state as epoch milliseconds from getMillis().
                JourneyMapState journeyMapState = new JourneyMapState(journeyMapActivityParam, false, null, null, null, tripDetailFragment.state.date.getMillis());
                // The state object is passed through LinkHintSerializer.serialize and stored under
                // the state_id extra rather than put into the intent directly.
                tripDetailFragment.startActivity(new Intent(context, TripMapActivity.class).putExtra("state_id", LinkHintSerializer.serialize(journeyMapState)));
                return;
        }
    }
}
