/*
 * Refreshes the autocomplete list while the search field is empty. It rebuilds the list with a
 * current "my location" entry ahead of the previous items, then either updates the adapter or
 * falls back to offline suggestions for the empty text. Whatever happens, the activity's
 * myLocationTask is posted again after refreshDelay, which keeps the refresh looping.
 */
package cz.aldetor.cpsk.activity;

import cz.aldetor.cpsk.R;

import java.util.ArrayList;
import java.util.HashSet;
import com.google.common.collect.ImmutableList;

public final class AcRefreshRunnable
        implements
        Runnable {
    public final AcActivity activity;

    public AcRefreshRunnable(AcActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        final AcActivity activity = this.activity;
        final int refreshDelay = activity.refreshDelay;
        // The task to repost is read from the activity, not taken from this instance, so replacing
        // myLocationTask changes what runs next.
        final AcRefreshRunnable runnable = activity.myLocationTask;

        try {
            // When the field holds typed text, the list is left alone and only the repost below
            // happens.
            if (activity.searchEdit.getText().length() == 0) {
                ArrayList<AcActivity.AcItem> list = new ArrayList<>();
                HashSet excluded = new HashSet<>();

                if (activity.getPlayServicesFragment().getLastLocation(activity).point.isValid()) {
                    activity.addMyLocation(list, excluded);
                }

                int index;
                // The old "my location" entry at the top is replaced by the fresh one
                if (activity.items.size() > 0
                        && ((AcActivity.AcItem) activity.items.get(0)).name.startsWith(activity.getResources().getString(R.string.fj_param_my_location))) {
                    for (index = 0; index < activity.items.size(); ++index) {
                        if (index != 0) {
                            list.add((AcActivity.AcItem) activity.items.get(index));
                        }
                    }
                } else {
                    // Without a leading location entry, old items are copied until the list
                    // reaches maxItems.
                    for (index = 0; index < activity.items.size(); ++index) {
                        list.add((AcActivity.AcItem) activity.items.get(index));
                        if (list.size() == activity.maxItems) {
                            break;
                        }
                    }
                }

                // A full list passes the entries beyond the old item count to the adapter and
                // becomes the new items; a shorter list triggers an offline suggestion request
                // instead.
                if (list.size() == activity.maxItems) {
                    activity.adapter.addItems(list.subList(activity.items.size(), list.size()));
                    activity.items = ImmutableList.copyOf(list);
                } else {
                    activity.requestSuggestionsOffline(activity.searchEdit.getText().toString());
                }
            }
        } finally {
            // Reposting in finally keeps the loop alive even if a step above throws.
            activity.handler.postDelayed(runnable, (long) refreshDelay);
        }
    }
}
