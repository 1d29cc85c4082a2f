/*
 * Answers callbacks from journey rows by finding a connection by id. The lookup runs either
 * through the ItemJourney entries of the journey adapter or through the FjResultJourney views
 * attached to journeyList. The three findAuxDesc methods read the aux description of the train at
 * a given index in the matched connection. They differ only in whether it comes from the current
 * train or from the left or right train data. selectConnection clicks the matching row and briefly
 * highlights it, and hideRightHeader hides one row's right header.
 */
package cz.aldetor.cpsk.fragment;

import android.os.Handler;
import android.view.View;

import androidx.core.content.ContextCompat;

import cz.aldetor.cpsk.view.FjResultJourney;
import cz.aldetor.cpsk.view.ViewCallback;

public final class FjResultJourneyCallbacks implements ViewCallback {
    public final FjResultFragment fragment;

    public FjResultJourneyCallbacks(FjResultFragment fragment) {
        this.fragment = fragment;
    }

    public String findAuxDesc(int id, int index) {
        // The description of the train the leg shows. Stays null when no journey has this id.
        // index must be a valid train index within the matched connection.
        String auxDesc = null;
        // Adapter items that are not ItemJourney are skipped, and the first connection whose id
        // matches wins.
        for (int i = 0; i < fragment.journeyAdapter.items.size(); i++) {
            if (!(fragment.journeyAdapter.getItem(i) instanceof FjResultFragment.ItemJourney))
                continue;

            if (((FjResultFragment.ItemJourney) fragment.journeyAdapter.getItem(i)).conn.getId() == id) {
                auxDesc = ((FjResultFragment.ItemJourney) fragment.journeyAdapter.getItem(i)).conn.getTrains().get(index).getCurrentTrain().getTrainData().getAuxDesc();
                break;
            }
        }
        return auxDesc;
    }

    /**
     * As in findAuxDesc, null means no journey has this id, and index must be valid in the matched
     * connection; here the value comes from the left train data.
     */
    public String findAuxDescLeft(int id, int index) {
        String auxDesc = null;
        for (int i = 0; i < fragment.journeyAdapter.items.size(); i++) {
            if (!(fragment.journeyAdapter.getItem(i) instanceof FjResultFragment.ItemJourney))
                continue;

            if (((FjResultFragment.ItemJourney) fragment.journeyAdapter.getItem(i)).conn.getId() == id) {
                auxDesc = ((FjResultFragment.ItemJourney) fragment.journeyAdapter.getItem(i)).conn.getTrains().get(index).getTrainDataLeft().getAuxDesc();
                break;
            }
        }
        return auxDesc;
    }

    /**
     * Same lookup and rules as findAuxDescLeft, reading the right train data instead.
     */
    public String findAuxDescRight(int id, int index) {
        String auxDesc = null;
        for (int i = 0; i < fragment.journeyAdapter.items.size(); i++) {
            if (!(fragment.journeyAdapter.getItem(i) instanceof FjResultFragment.ItemJourney))
                continue;

            if (((FjResultFragment.ItemJourney) fragment.journeyAdapter.getItem(i)).conn.getId() == id) {
                auxDesc = ((FjResultFragment.ItemJourney) fragment.journeyAdapter.getItem(i)).conn.getTrains().get(index).getTrainDataRight().getAuxDesc();
                break;
            }
        }
        return auxDesc;
    }

    public void selectConnection(int id) {
        // i is the adapter position and index is the child slot among the attached rows. Both stay
        // 0 when nothing matches, so the first item is clicked.
        int i = 0;
        int index = 0;
        for (int l = 0; l < fragment.journeyAdapter.items.size(); l++) {
            if (!(fragment.journeyAdapter.getItem(l) instanceof FjResultFragment.ItemJourney))
                continue;

            if (((FjResultFragment.ItemJourney) fragment.journeyAdapter.getItem(l)).conn.getId() == id) {
                i = l;
                break;
            }
        }

        // Child slots count from the first row shown on screen, so after scrolling index can
        // differ from the adapter position i.
        for (int l = 0; l < fragment.journeyList.getChildCount(); l++) {
            if (!(fragment.journeyList.getChildAt(l) instanceof FjResultJourney))
                continue;

            if (((FjResultJourney) fragment.journeyList.getChildAt(l)).getConnection().getId() == id) {
                index = l;
                break;
            }
        }

        // performItemClick runs the list's item click listener with a null view, adapter position
        // i, and index passed as the id argument.
        fragment.journeyList.performItemClick(null, i, index);
        if (fragment.journeyList.getChildAt(index) != null) {
            // The row takes the click-effect color now, and a JourneyRowBackgroundRestorer for the
            // same child slot is posted 100 ms later on the current thread's looper.
            fragment.journeyList.getChildAt(index).setBackgroundColor(ContextCompat.getColor(fragment.context, fragment.clickEffectValue.resourceId));
            Handler handler = new Handler();
            handler.postDelayed(new androidx.core.content.res.JourneyRowBackgroundRestorer(this, index, 2), 100);
        }
    }

    public void hideRightHeader(int id) {
        // Does nothing when no visible row has this id.
        int index = -1;
        for (int l = 0; l < fragment.journeyList.getChildCount(); l++) {
            if (!(fragment.journeyList.getChildAt(l) instanceof FjResultJourney))
                continue;

            if (((FjResultJourney) fragment.journeyList.getChildAt(l)).getConnection().getId() == id) {
                index = l;
                break;
            }
        }

        // getChildAt(-1) yields null, which is how the no-match case skips the cast.
        View childView = fragment.journeyList.getChildAt(index);
        if (childView != null)
            ((FjResultJourney) childView).setRightHeaderVisibility(View.GONE);
    }
}
