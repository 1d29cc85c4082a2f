/*
 * Carries out a watched-journey popup choice on the app's journey store: removal by aux
 * description, or making that journey visible and due to show now. The second path swaps the
 * store's item list while holding the store's lock, broadcasts a refresh and saves, then updates
 * notifications after the lock is released.
 */
package cz.aldetor.cpsk.view;

import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

import app.container.LocalEventReceiver;
import app.favorites.RefreshReceiver;
import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.db.WatchedJourneysDb;
import cz.aldetor.cpsk.lib.base.Exceptions;
import com.google.common.collect.ImmutableList;

public final class WatchedJourneyMenuListener implements PopupMenu.OnMenuItemClickListener {
    public final WatchedJourneyClickListener owner;

    public WatchedJourneyMenuListener(WatchedJourneyClickListener watchedJourneyClickListener) {
        this.owner = watchedJourneyClickListener;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        FjParamWatchedJourneyLine line = owner.owner;
        switch (item.getItemId()) {
            case R.id.remove_watched_journey:
                // The journey is removed by its aux description, not by object identity.
                line.appConfig.getJourneyStore().removeByAuxDesc(line.journey.getAuxDesc(), true);
                break;
            case R.id.show_notification:
                WatchedJourneysDb store = line.appConfig.getJourneyStore();
                String auxDesc = line.journey.getAuxDesc();
                // Holding the store's lock keeps the read of items and the write of the rebuilt
                // list together, so a change made under the same lock cannot land between them and
                // be lost.
                synchronized (store) {
                    // rebuild the list with the matching journey made visible and shown now
                    ImmutableList.Builder builder = ImmutableList.builder();
                    for (int i = 0; i < store.items.size(); i++) {
                        WatchedJourneysDb.WatchedJourney wj = (WatchedJourneysDb.WatchedJourney) store.items.get(i);
                        // Each entry whose aux description matches is replaced by what
                        // cloneWtIsHidden(false) then cloneWtShowNow(true) return; all other
                        // entries are kept as they are, in their order.
                        if (wj.getAuxDesc().equals(auxDesc)) {
                            wj = wj
                                    .cloneWtIsHidden(false)
                                    .cloneWtShowNow(true);
                        }
                        builder.add(wj);
                    }
                    // The list is replaced as a whole, since the builder produces an immutable
                    // list.
                    store.items = builder.build();
                    Context context = store.context;
                    // The refresh broadcast goes out before the save, still inside the lock.
                    LocalEventReceiver.send(context, new Intent(RefreshReceiver.actionName));
                    store.save();
                }
                // Notifications are updated only after the lock is released and the store saved.
                line.appConfig.getJourneyStore().updateNotifications();
                break;
            default:
                // Unknown menu ids throw rather than being ignored, so a new popup item needs a
                // case here.
                throw new Exceptions.NotImplementedException();
        }
        return true;
    }
}
