/*
 * Opens the popup menu for a watched-journey line's action button and routes choices to a
 * WatchedJourneyMenuListener, which reaches the line again through this listener's owner field.
 */
package cz.aldetor.cpsk.view;

import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import cz.aldetor.cpsk.R;

public final class WatchedJourneyClickListener implements View.OnClickListener {
    public final FjParamWatchedJourneyLine owner;

    public WatchedJourneyClickListener(FjParamWatchedJourneyLine fjParamWatchedJourneyLine) {
        this.owner = fjParamWatchedJourneyLine;
    }

    @Override
    public void onClick(View v) {
        FjParamWatchedJourneyLine line = owner;

        PopupMenu popup = new PopupMenu(owner.getContext(), line.actionButton);
        popup.inflate(R.menu.fj_param_watched_journey_line_popup);
        // The show-notification item is hidden when the journey is visible and has already
        // alerted; hidden journeys always keep it.
        if (!line.journey.isHidden() && line.journey.getAlertedAlready()) {
            MenuItem notificationMenuItem = popup.getMenu().findItem(R.id.show_notification);
            notificationMenuItem.setVisible(false);
        }
        final WatchedJourneyMenuListener menuListener = new WatchedJourneyMenuListener(WatchedJourneyClickListener.this);
        popup.setOnMenuItemClickListener(menuListener);
        popup.show();
    }
}
