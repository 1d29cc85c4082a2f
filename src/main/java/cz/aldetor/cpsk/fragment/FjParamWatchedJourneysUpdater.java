/*
 * Rebuilds the watched-journey rows in favHistGroup, which sit between watchedItemsView and
 * favItemsHeader. It first removes the old rows, then inflates one line per journey in sorted
 * order and inserts each line just before favItemsHeader.
 */
package cz.aldetor.cpsk.fragment;

import android.view.LayoutInflater;
import android.view.View;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.db.WatchedJourneysDb;
import cz.aldetor.cpsk.view.FjParamWatchedJourneyLine;

import java.util.ArrayList;
import java.util.Collections;

import app.favorites.RefreshReceiver;

public final class FjParamWatchedJourneysUpdater extends RefreshReceiver {
    public final FjParamFragment fragment;

    public FjParamWatchedJourneysUpdater(FjParamFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public final void onRefresh() {
        final int last = fragment.favHistGroup.indexOfChild(fragment.watchedItemsView);
        final int first = fragment.favHistGroup.indexOfChild(fragment.favItemsHeader);
        // With watchedItemsView at index 2 and favItemsHeader at index 5, the two rows at indices
        // 3 and 4 are removed; when the two views are adjacent, nothing is removed.
        if (last + 1 < first)
            fragment.favHistGroup.removeViews(last + 1, first - last - 1);
        LayoutInflater inflater = LayoutInflater.from(fragment.watchedItemsView.getContext());
        // Sorting a copy leaves the store's own list untouched; the order comes from the natural
        // ordering of WatchedJourney.
        ArrayList<WatchedJourneysDb.WatchedJourney> items = new ArrayList<>(fragment.appContext.getJourneyStore().getItems());
        Collections.sort(items);
        fragment.watchedItemsView.setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
        for (WatchedJourneysDb.WatchedJourney journey : items) {
            FjParamWatchedJourneyLine child = (FjParamWatchedJourneyLine) inflater.inflate(R.layout.fj_param_watched_journey_line,
                    fragment.favHistGroup, false);
            child.setJourney(journey);
            child.setOnClickListener(fragment.lineListener);
            // The insertion index is looked up again on each pass because every added row pushes
            // the header down by one, which keeps the rows in sorted order.
            fragment.favHistGroup.addView(child, fragment.favHistGroup.indexOfChild(fragment.favItemsHeader));
        }
    }
}
