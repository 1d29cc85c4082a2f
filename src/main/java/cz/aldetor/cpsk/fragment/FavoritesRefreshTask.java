/*
 * Reloads the favourites from the database on each session change, puts them into the fragment's
 * recycler, and starts a departure search for each favourite that needs one. The first call builds
 * the layout manager, adapter and swipe helper. Later calls only swap the items in, so the
 * fragment's favoritesAdapter field decides which path runs. Searches start only while the
 * settings' netMode is nonzero, and the history lines are refreshed at the end of every pass.
 */
package cz.aldetor.cpsk.fragment;

import android.util.Log;

import androidx.recyclerview.widget.ItemTouchHelper;

import app.adapters.FavoritesAdapter;
import app.favorites.SessionChangeReceiver;
import app.log.TimeConstants;
import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.crws.CrwsDepartures;
import cz.aldetor.cpsk.db.FdParamsDb;
import cz.aldetor.cpsk.view.FullHeightLinearLayoutManager;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.UnmodifiableListIterator;
import org.joda.time.DateTime;

public final class FavoritesRefreshTask extends SessionChangeReceiver {
    public final FdParamFragment fragment;

    public FavoritesRefreshTask(FdParamFragment fdParamFragment) {
        super();
        this.fragment = fdParamFragment;
    }

    @Override
    public final void onAction() {
        FdParamFragment fdParamFragment = this.fragment;
        ImmutableList favorites = fdParamFragment.session.getDbHelper().getFavorites();
        // 8 and 0 are View.GONE and View.VISIBLE, so the favourites label is hidden while the list
        // is empty.
        fdParamFragment.favItemsText.setVisibility(favorites.isEmpty() ? 8 : 0);
        Log.d("Favorites", "Source list size: " + favorites.size());
        FavoritesAdapter favoritesAdapter = fdParamFragment.favoritesAdapter;
        // A null adapter means the recycler has not been set up yet. The new adapter is stored on
        // the fragment, so the next call takes the update branch.
        if (favoritesAdapter == null) {
            fdParamFragment.favoritesRecycler.setLayoutManager(new FullHeightLinearLayoutManager());
            FavoritesAdapter favoritesAdapter2 = new FavoritesAdapter(favorites, fdParamFragment.lineCallback, fdParamFragment.onLineClickListener, false, new com.google.gson.internal.MiscCallbacks(6));
            fdParamFragment.favoritesAdapter = favoritesAdapter2;
            fdParamFragment.favoritesRecycler.setAdapter(favoritesAdapter2);
            // The shared recycled pool keeps no views of type 0, so such rows are not taken back
            // from that pool.
            fdParamFragment.favoritesRecycler.getRecycledViewPool().setMaxRecycledViews(0, 0);
            // The touch helper built from extraHelper is attached only here, together with the
            // adapter, so refreshes do not add a second helper to the same recycler.
            new ItemTouchHelper(fdParamFragment.extraHelper).attachToRecyclerView(fdParamFragment.favoritesRecycler);
            Log.d("Favorites", "adapter set, size: " + favorites.size());
        } else {
            // After the items are replaced, refresh() is called on the stored adapter to redraw
            // the rows.
            favoritesAdapter.setItems(favorites);
            fdParamFragment.favoritesAdapter.refresh();
            Log.d("Favorites", "adapter updated, size: " + favorites.size());
        }
        UnmodifiableListIterator it = favorites.listIterator(0);
        while (it.hasNext()) {
            FdParamsDb.FdParam param = (FdParamsDb.FdParam) it.next();
            // With netMode 0 no favourite is searched, and only the history refresh after the loop
            // still runs.
            if (fdParamFragment.session.getSettings().netMode != 0) {
                CrwsDepartures.CrwsSearchDepartureTableResult departures = param.result;
                boolean hasLeft = false;
                // hasLeft is set if any loaded record reports hasLeft, counting delays when they
                // are shown.
                if (departures != null && !departures.getInfo().getRecords().isEmpty()) {
                    UnmodifiableListIterator it2 = param.result.getInfo().getRecords().listIterator(0);
                    while (it2.hasNext()) {
                        if (((CrwsDepartures.CrwsDepartureTrain) it2.next()).hasLeft(fdParamFragment.session.getSettings().enabled, false)) {
                            hasLeft = true;
                        }
                    }
                }
                CrwsDepartures.CrwsSearchDepartureTableResult departures2 = param.result;
                // A favorite with no loaded departures, or with one that has left, is always
                // searched. With automatic refresh off (refreshLevel 0) and zoneOverride (the last
                // favourites search) equal to EPOCH it is also searched; with refresh off and any
                // other time it is skipped.
                if (departures2 != null && !departures2.getInfo().getRecords().isEmpty() && !hasLeft
                        && (fdParamFragment.session.getSettings().refreshLevel != 0 || !fdParamFragment.session.zoneOverride.equals(TimeConstants.EPOCH))) {
                    if (fdParamFragment.session.getSettings().refreshLevel == 0) {
                        continue;
                    }
                    // Loaded departures are kept until the shifted time has passed
                    if (System.currentTimeMillis() - fdParamFragment.session.zoneOverride.getMillis() >= 1000L) {
                        AppSession appSession = fdParamFragment.session;
                        DateTime zone = appSession.zoneOverride;
                        // The refresh interval is truncated to int; zero leaves the time unshifted.
                        int offset = (int) appSession.getSettings().getRefreshInterval();
                        // DateTime.plus adds milliseconds. For example, zoneOverride 10:00:00 and
                        // an interval of 60000 give 10:01:00. Before that moment the favourite is
                        // skipped, and from then on it is searched.
                        if (offset != 0) {
                            zone = zone.plus(offset);
                        }
                        if (!zone.isBefore(new DateTime())) {
                            continue;
                        }
                    }
                }
                // Reached by any favourite that no continue above has skipped.
                fdParamFragment.searchFavorite(param);
            }
        }
        // Runs after the loop on every call, whether or not any search was started.
        this.fragment.refreshHistoryLines();
    }
}
