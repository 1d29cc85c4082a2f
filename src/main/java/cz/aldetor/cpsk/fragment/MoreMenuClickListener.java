/*
 * A single click listener serves every "More" entry and picks the activity to start from the index
 * given at construction.
 */
package cz.aldetor.cpsk.fragment;

import android.content.Intent;
import android.view.View;

import cz.aldetor.cpsk.activity.AboutActivity;
import cz.aldetor.cpsk.activity.HelpActivity;
import cz.aldetor.cpsk.activity.PassengersActivity;
import cz.aldetor.cpsk.activity.SettingsActivity;
import cz.aldetor.cpsk.activity.SmsTicketActivity;
import cz.aldetor.cpsk.activity.SupportActivity;

import java.util.ArrayList;

public final class MoreMenuClickListener implements View.OnClickListener {
    public final int index;
    public final MoreFragment fragment;

    public MoreMenuClickListener(MoreFragment fragment, int index) {
        this.index = index;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        // 0 is SMS ticket, 1 passengers, 2 settings, 3 help and 4 support; any other index, 5
        // included, opens About.
        switch (index) {
            case 0: {
                int screenId = SmsTicketActivity.SCREEN_ID;
                fragment.startActivity(new Intent(v.getContext(), SmsTicketActivity.class));
                return;
            }
            case 1:
                // Passes the passenger group's passengers, or an empty list when no group is set;
                // appState must already be non-null.
                fragment.startActivity(PassengersActivity.newNotForTicketIntent(v.getContext(), fragment.appState.getSettings().passengerGroup != null ? fragment.appState.getSettings().passengerGroup.getPassengers() : new ArrayList<>()));
                return;
            case 2:
                fragment.startActivity(SettingsActivity.createIntent(v.getContext(), false, false, false));
                return;
            case 3:
                fragment.startActivity(HelpActivity.createIntent(v.getContext(), null));
                return;
            case 4: {
                int screenId = SupportActivity.SCREEN_ID;
                fragment.startActivity(new Intent(v.getContext(), SupportActivity.class));
                return;
            }
            default: {
                int screenId = AboutActivity.SCREEN_ID;
                fragment.startActivity(new Intent(v.getContext(), AboutActivity.class));
            }
        }
    }
}
