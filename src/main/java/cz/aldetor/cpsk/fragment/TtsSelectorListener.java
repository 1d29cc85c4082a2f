/*
 * When a timetable id arrives, records it and labels the button with that timetable's localized
 * name, or with a no-timetable text. If a data file is loaded and the list is showing, it rebuilds
 * the list from the data file's timetable lists for the current location and the saved
 * combinations.
 */
package cz.aldetor.cpsk.fragment;

import android.view.View;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.cpp.CppDataFileClasses;
import cz.aldetor.cpsk.cpp.CppDataFileClasses.CppDataFile;
import cz.aldetor.cpsk.cpp.CppDataFileClasses.CppTtInfo;
import cz.aldetor.cpsk.lib.location.LocPoint;

import app.favorites.CombIdIntentHandler;
import app.favorites.SessionPrefs;
import com.google.common.collect.ImmutableList;

public final class TtsSelectorListener extends CombIdIntentHandler {
    public final TtsSelectorFragment fragment;

    public TtsSelectorListener(TtsSelectorFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public final void onCombIdReceived(String combId) {
        fragment.lastTtId = combId;
        final CppDataFileClasses.CppDataFile cppSchema = fragment.controller.getCppManager().getDataFile();
        // tt is null when no data file is loaded or the id is not found in it.
        CppDataFileClasses.CppTtInfo tt = cppSchema != null ? cppSchema.getTtInfo(combId) : null;
        if (tt != null) {
            fragment.ttsButton.setText(tt.getLocalizedName(fragment.getActivity().getBaseContext()));
        } else {
            fragment.ttsButton.setText(R.string.tt_selector_no_timetable_selected);
        }
        // With the list hidden or no data file loaded, only the id and the label change.
        if (cppSchema != null && fragment.listView.getVisibility() == View.VISIBLE) {
            LocPoint locPoint = fragment.locationProvider.getLocPoint(fragment.getActivity());
            SessionPrefs settings = fragment.controller.getSettings();
            ImmutableList combinations;
            // Only the read of the combinations reference is done under the settings lock.
            synchronized (settings) {
                combinations = settings.combinations;
            }
            fragment.buildItems(cppSchema.createTtLists(locPoint, combinations));
            // The adapter is notified after buildItems so that it redraws the new items.
            fragment.adapter.notifyDataSetChanged();
        }
    }
}
