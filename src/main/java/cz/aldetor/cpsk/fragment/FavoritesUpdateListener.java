/*
 * Runs on each settings action. It loads the favorites from the sync manager into the fragment's
 * RecyclerView, building the adapter on the first call and updating it on later calls. It then
 * checks each favorite to decide whether its saved search runs again, and finally refreshes the
 * history items.
 */
package cz.aldetor.cpsk.fragment;

import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;

import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.crws.CrwsConnections;
import cz.aldetor.cpsk.db.FjParamsDb;
import cz.aldetor.cpsk.view.FullHeightLinearLayoutManager;

import app.adapters.FavoritesAdapter;
import app.log.TimeConstants;
import app.favorites.SettingsChangeReceiver;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.UnmodifiableListIterator;
import org.joda.time.DateTime;

public final class FavoritesUpdateListener extends SettingsChangeReceiver {
    private static final String TAG = "Favorites";
    public final FjParamFragment fragment;

    public FavoritesUpdateListener(FjParamFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public final void onAction() {
        final ImmutableList list = fragment.appContext.getSyncManager().getFavorites();
        // The header is hidden while there are no favorites.
        fragment.favItemsHeader.setVisibility(list.isEmpty() ? View.GONE : View.VISIBLE);
        Log.d(TAG, "Source list size: " + list.size());

        // The adapter is created only once; on later calls the same adapter gets the new items and
        // is refreshed.
        if (fragment.listAdapter == null) {
            fragment.favoritesList.setLayoutManager(new FullHeightLinearLayoutManager());
            fragment.listAdapter = new FavoritesAdapter(list,
                    fragment.paramsClickListener,
                    fragment.lineClickListener,
                    fragment.backTicketMode,
                    new com.google.gson.internal.MiscCallbacks(7));
            fragment.favoritesList.setAdapter(fragment.listAdapter);
            // A limit of zero stops views of type 0 from being pooled for reuse.
            fragment.favoritesList.getRecycledViewPool().setMaxRecycledViews(0, 0);
            // The swipe helper is attached only when the adapter is created, so it is never
            // attached twice.
            new ItemTouchHelper(fragment.dataHelper).attachToRecyclerView(fragment.favoritesList);
            Log.d(TAG, "adapter set, size: " + list.size());
        } else {
            fragment.listAdapter.setItems(list);
            fragment.listAdapter.refresh();
            Log.d(TAG, "adapter updated, size: " + list.size());
        }

        UnmodifiableListIterator items = list.listIterator(0);
        while (items.hasNext()) {
            FjParamsDb.FjParam param = (FjParamsDb.FjParam) items.next();
            // No favorite runs again while netMode is 0 or back-ticket mode is on.
            if (fragment.appContext.getSettings().netMode == 0 || fragment.backTicketMode) continue;
            // found becomes true if any stored connection's first train has already left, and in
            // that case the search runs again.
            boolean found = false;
            if (param.getConnectionResults() != null && !param.getConnectionResults().getInfo().getConnInfo().getConnections().isEmpty()) {
                UnmodifiableListIterator connections = param.getConnectionResults().getInfo().getConnInfo().getConnections().listIterator(0);
                while (connections.hasNext()) {
                    if (((CrwsConnections.CrwsConnectionInfo) connections.next()).firstTrainHasLeft(fragment.appContext.getSettings().enabled, false))
                        found = true;
                }
            }
            // The search runs straight away when there are no stored results, when the stored list
            // is empty or when a train has left. It also runs when refreshLevel is 0 and
            // currentZone equals EPOCH.
            if (param.getConnectionResults() != null && !param.getConnectionResults().getInfo().getConnInfo().getConnections().isEmpty() && !found
                    && (fragment.appContext.getSettings().refreshLevel != 0 || !fragment.appContext.currentZone.equals(TimeConstants.EPOCH))) {
                // A zero refreshLevel with a non-epoch timestamp skips the favorite.
                if (fragment.appContext.getSettings().refreshLevel == 0) continue;
                // Less than one second after currentZone, this block is skipped and the search
                // runs.
                if (System.currentTimeMillis() - fragment.appContext.currentZone.getMillis() >= 1000L) {
                    AppSession session = fragment.appContext;
                    DateTime next = session.currentZone;
                    // With a 60000 ms interval, a timestamp 30 s old makes next lie 30 s ahead, so
                    // the favorite is skipped; a timestamp 90 s old runs it. An interval of 0
                    // leaves next at currentZone, which is already in the past, so the search
                    // runs.
                    int interval = (int) session.getSettings().getRefreshInterval();
                    if (interval != 0) {
                        next = next.plusMillis(interval);
                    }
                    // refresh only once the interval since the last update has passed
                    if (!next.isBefore(new DateTime())) continue;
                }
            }
            fragment.runSavedSearch(param);
        }
        // Runs after the loop every time, whether or not any search was started.
        fragment.refreshHistoryItems();
    }
}
