/*
 * Keeps a horizontal ViewPager of train alternatives for one trip leg in step with the result
 * fragment. Page 7 holds the current train, pages to its left the previous trains and pages to its
 * right the next ones, so page minus 7 is the selected train index. onPageScrolled logs positions
 * and snaps partial drags while an aux-description task runs. onPageSelected bounces the pager off
 * pages beyond the known alternatives and otherwise stores the index, while
 * onPageScrollStateChanged starts the train-alternatives task when a drag begins on a leg with
 * none and, once scrolling stops, picks the aux description and pushes the selection to the
 * fragment. Timestamps stored through the holder throttle each of these steps.
 */
package cz.aldetor.cpsk.view;

import android.os.Bundle;
import android.util.Pair;

import androidx.viewpager.widget.ViewPager;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.common.CustomApplication;
import cz.aldetor.cpsk.cpp.CppDataFileClasses.CppDataFile;
import cz.aldetor.cpsk.cpp.CppDataFileClasses.CppTtInfo;
import cz.aldetor.cpsk.crws.CrwsConnections;
import cz.aldetor.cpsk.crws.CrwsConnections;
import cz.aldetor.cpsk.crws.CrwsConnections;
import cz.aldetor.cpsk.fragment.FjResultFragment;
import cz.aldetor.cpsk.fragment.FjResultJourneyCallbacks;

import java.util.HashSet;
import java.util.Set;

public final class TripPageChangeListener implements ViewPager.OnPageChangeListener {
    /**
     * Holder of the trip row whose pager this listener watches; its callbacks, cast to
     * FjResultJourneyCallbacks, give access to the result fragment.
     */
    public final FjResultJourney.ViewHolderTrip tripHolder;
    public TripPageChangeListener(FjResultJourney.ViewHolderTrip tripHolder) {
        this.tripHolder = tripHolder;
    }
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Each scroll callback adds a (time, page) pair to the shared lastPositionsSet; the idle
        // branch later reads the entries younger than 1200 ms to see which pages a swipe crossed.
        FjResultJourney.ViewHolderTrip.lastPositionsSet.add(new Pair<>(System.currentTimeMillis(), position));

        // While the aux-description task for this fragment's tag is running, a partly dragged
        // pager is forced back to a whole page without animation: below half way it flicks to
        // position+1 and back, so offset 0.3 on page 7 ends on page 7.
        if (((FjResultJourneyCallbacks)tripHolder.callbacks).fragment.taskFragment.containsTask("TASK_MAP_CONNECTION_TRAIN_AUX_DESC", ((FjResultJourneyCallbacks)tripHolder.callbacks).fragment.taskTag) && positionOffset > 0 && positionOffset < .5) {
            FjResultJourney.ViewHolderTrip.getViewPager(tripHolder).setCurrentItem(position + 1, false);
            FjResultJourney.ViewHolderTrip.getViewPager(tripHolder).setCurrentItem(position, false);
        } else if (((FjResultJourneyCallbacks)tripHolder.callbacks).fragment.taskFragment.containsTask("TASK_MAP_CONNECTION_TRAIN_AUX_DESC", ((FjResultJourneyCallbacks)tripHolder.callbacks).fragment.taskTag) && positionOffset > 0.5) {
            // Past half way the order is reversed, so offset 0.7 on page 7 ends on page 8; an
            // offset of exactly 0.5 matches neither branch and is left alone.
            FjResultJourney.ViewHolderTrip.getViewPager(tripHolder).setCurrentItem(position, false);
            FjResultJourney.ViewHolderTrip.getViewPager(tripHolder).setCurrentItem(position + 1, false);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Page 7 maps to index 0, page 6 to -1 (a previous train) and page 8 to +1 (a next train).
        int shifted_position = position - 7;

        // Selections within 500 ms of the last handled one are ignored entirely, so the
        // setCurrentItem bounces below, which fire this method again, are not processed a second
        // time.
        if (System.currentTimeMillis() > FjResultJourney.ViewHolderTrip.getLastEdgeReturning(tripHolder) + 500) {
            FjResultJourney.ViewHolderTrip.setLastEdgeReturning(tripHolder, System.currentTimeMillis());

            // Backward case: there are previous trains and the page is left of 7, or there are no
            // previous trains but there are next trains and the page is not right of 7.
            if ((FjResultJourney.ViewHolderTrip.getConnectionTrainInfo(tripHolder).getPrevTrains() != null && !FjResultJourney.ViewHolderTrip.getConnectionTrainInfo(tripHolder).getPrevTrains().isEmpty() && shifted_position < 0)
                    || (FjResultJourney.ViewHolderTrip.getConnectionTrainInfo(tripHolder).getPrevTrains() != null && FjResultJourney.ViewHolderTrip.getConnectionTrainInfo(tripHolder).getPrevTrains().isEmpty() && FjResultJourney.ViewHolderTrip.getConnectionTrainInfo(tripHolder).getNextTrains() != null && !FjResultJourney.ViewHolderTrip.getConnectionTrainInfo(tripHolder).getNextTrains().isEmpty() && shifted_position <= 0)) {
                // A page lies beyond the previous trains when its distance from 7 minus one
                // reaches their count: with 2 previous trains, page 5 gives 2-1=1 and is valid,
                // while page 4 gives 3-1=2 and is pushed forward to page 5. With no previous
                // trains, page 6 already bounces to 7.
                if (Math.abs(shifted_position) - 1 >= FjResultJourney.ViewHolderTrip.getConnectionTrainInfo(tripHolder).getPrevTrains().size() && (shifted_position < 0 || !FjResultJourney.ViewHolderTrip.getConnectionTrainInfo(tripHolder).getPrevTrains().isEmpty())) {
                    // The bounce itself runs at most once per 300 ms, but the method returns
                    // either way, so an out-of-range page is never stored as the selection.
                    if (System.currentTimeMillis() > FjResultJourney.ViewHolderTrip.getLastNextItem(tripHolder) + 300) {
                        FjResultJourney.ViewHolderTrip.setLastNextItem(tripHolder, System.currentTimeMillis());
                        FjResultJourney.ViewHolderTrip.getViewPager(tripHolder).setCurrentItem(position + 1);
                    }
                    return;
                }
            } else if (((FjResultJourney.ViewHolderTrip.getConnectionTrainInfo(tripHolder).getNextTrains() != null && !FjResultJourney.ViewHolderTrip.getConnectionTrainInfo(tripHolder).getNextTrains().isEmpty() && shifted_position > 0)
                    || (FjResultJourney.ViewHolderTrip.getConnectionTrainInfo(tripHolder).getNextTrains() != null && FjResultJourney.ViewHolderTrip.getConnectionTrainInfo(tripHolder).getNextTrains().isEmpty() && FjResultJourney.ViewHolderTrip.getConnectionTrainInfo(tripHolder).getPrevTrains() != null && !FjResultJourney.ViewHolderTrip.getConnectionTrainInfo(tripHolder).getPrevTrains().isEmpty()))
                    && (position - 8) >= FjResultJourney.ViewHolderTrip.getConnectionTrainInfo(tripHolder).getNextTrains().size())
            {
                // The forward case mirrors the backward one: a page lies past the next trains when
                // position-8 reaches their count, so with 2 next trains pages 8 and 9 are valid
                // and page 10 is pulled back to 9. With no next trains but some previous ones, any
                // page from 8 on is pulled back one page.
                if (System.currentTimeMillis() > FjResultJourney.ViewHolderTrip.getLastNextItem(tripHolder) + 300) {
                    FjResultJourney.ViewHolderTrip.setLastNextItem(tripHolder, System.currentTimeMillis());
                    FjResultJourney.ViewHolderTrip.getViewPager(tripHolder).setCurrentItem(position - 1);
                }
                return;
            }
            //finishing selection
            FjResultJourney.ViewHolderTrip.getConnectionTrainInfo(tripHolder).setSelectedTrainIndex(shifted_position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // A drag is handled at most once per 100 ms; it marks the fragment dirty until the pager
        // settles, when the idle branch clears the flag.
        if (state == ViewPager.SCROLL_STATE_DRAGGING && System.currentTimeMillis() > FjResultJourney.ViewHolderTrip.getLastRefreshDragging(tripHolder) + 100) {
            FjResultJourney.ViewHolderTrip.setLastRefreshDragging(tripHolder, System.currentTimeMillis());

            ((FjResultJourneyCallbacks) tripHolder.callbacks).fragment.isDirty = true;

            // Only when the leg has no previous and no next trains (each null or empty) does
            // starting a drag select the connection and request its train alternatives.
            if ((FjResultJourney.ViewHolderTrip.getConnectionTrainInfo(tripHolder).getPrevTrains() == null || FjResultJourney.ViewHolderTrip.getConnectionTrainInfo(tripHolder).getPrevTrains().size() == 0)
                    && (FjResultJourney.ViewHolderTrip.getConnectionTrainInfo(tripHolder).getNextTrains() == null || FjResultJourney.ViewHolderTrip.getConnectionTrainInfo(tripHolder).getNextTrains().size() == 0))
            {
                ((FjResultJourneyCallbacks) tripHolder.callbacks).selectConnection(Integer.valueOf(FjResultJourney.ViewHolderTrip.getFakeViewConnId(tripHolder).getText().toString()));

                // Connection id, trip index and delay query are read back as text from the
                // holder's fake views; Integer.valueOf throws NumberFormatException if those views
                // hold non-numeric text.
                int connId = Integer.valueOf(FjResultJourney.ViewHolderTrip.getFakeViewConnId(tripHolder).getText().toString());
                int tripInd = Integer.valueOf(FjResultJourney.ViewHolderTrip.getFakeViewTripInd(tripHolder).getText().toString());
                String delayQuery = FjResultJourney.ViewHolderTrip.getFakeViewDelayQuery(tripHolder).getText().toString();
                // The current page minus 6 is sent with the task, so page 7 yields 1.
                int position = FjResultJourney.ViewHolderTrip.getViewPager(tripHolder).getCurrentItem() - 6;
                FjResultFragment fragment = ((FjResultJourneyCallbacks) tripHolder.callbacks).fragment;
                fragment.resetTimeout();
                CppDataFile dataFile = fragment.ttData;
                String combId;
                CppTtInfo ttInfo;
                // Timetable info is looked up only when both the fragment's timetable data and its
                // combination id are set; otherwise it stays null and the flag counts as unset.
                if (dataFile != null && (combId = fragment.combId) != null) {
                    ttInfo = dataFile.getTtInfo(combId);
                } else {
                    ttInfo = null;
                }
                // flag 0x100 of the timetable info is passed on to the request
                CrwsConnections.CrwsGetConnectionTrainAlternativesParam param = new CrwsConnections.CrwsGetConnectionTrainAlternativesParam(
                        fragment.combId, fragment.connHandle, connId, tripInd, delayQuery,
                        false, ttInfo != null && (ttInfo.getFlags() & 0x100) != 0, false);
                // conn_id, trip_ind and position are packed into a bundle passed with the request
                // to executeTask under the fragment's task tag.
                Bundle bundle = new Bundle();
                bundle.putInt("conn_id", connId);
                bundle.putInt("trip_ind", tripInd);
                bundle.putInt("position", position);
                fragment.taskFragment.executeTask("TASK_GET_TRAIN_ALTERNATIVES", param, bundle, false, fragment.taskTag);
            }
        }

        // The idle branch runs at most once per 300 ms after the previous idle refresh; it clears
        // the dirty flag, reselects the connection and resolves the aux description for the
        // visible train.
        if(state == ViewPager.SCROLL_STATE_IDLE && System.currentTimeMillis() > tripHolder.lastRefreshIdle + 300)
        {
            ((FjResultJourneyCallbacks) tripHolder.callbacks).fragment.isDirty = false;

            ((FjResultJourneyCallbacks) tripHolder.callbacks).selectConnection(Integer.valueOf(FjResultJourney.ViewHolderTrip.getFakeViewConnId(tripHolder).getText().toString()));

            String auxDesc = ((FjResultJourneyCallbacks)tripHolder.callbacks).findAuxDesc(Integer.valueOf(FjResultJourney.ViewHolderTrip.getFakeViewConnId(tripHolder).getText().toString()), Integer.valueOf(FjResultJourney.ViewHolderTrip.getFakeViewTripInd(tripHolder).getText().toString()));
            // When the new description equals the previous one ignoring case and the last idle
            // refresh was under 1.5 s ago, a neighbouring description is looked up instead; a null
            // new description never takes this path.
            if (auxDesc != null || tripHolder.lastAuxDesc != null) {
                if (auxDesc != null && auxDesc.equalsIgnoreCase(tripHolder.lastAuxDesc)) {
                    if (System.currentTimeMillis() < tripHolder.lastRefreshIdle + 1500) {
                        // With a remembered direction, the pages crossed in the last 1200 ms pick
                        // the side: if pages 6, 7 and 8 were all crossed, the lookup goes to the
                        // side opposite the last direction, otherwise to the same side.
                        if (tripHolder.lastSelectedIndex != 0) {
                            Set<Integer> temp_list = new HashSet<>();
                            for (Pair<Long, Integer> pair : tripHolder.lastPositionsSet) {
                                // Entries older than 1200 ms are skipped here but not removed from
                                // the set.
                                if (pair.first + 1200 > System.currentTimeMillis()) {
                                    temp_list.add(pair.second);
                                }
                            }
                            if (tripHolder.lastSelectedIndex == +1) {
                                if (temp_list.contains(6) && temp_list.contains(7) && temp_list.contains(8)) {
                                    //prefer left
                                    auxDesc = ((FjResultJourneyCallbacks)tripHolder.callbacks).findAuxDescLeft(Integer.valueOf(FjResultJourney.ViewHolderTrip.getFakeViewConnId(tripHolder).getText().toString()), Integer.valueOf(FjResultJourney.ViewHolderTrip.getFakeViewTripInd(tripHolder).getText().toString()));
                                } else {
                                    //prefer right
                                    auxDesc = ((FjResultJourneyCallbacks)tripHolder.callbacks).findAuxDescRight(Integer.valueOf(FjResultJourney.ViewHolderTrip.getFakeViewConnId(tripHolder).getText().toString()), Integer.valueOf(FjResultJourney.ViewHolderTrip.getFakeViewTripInd(tripHolder).getText().toString()));

                                }

                            } else if (tripHolder.lastSelectedIndex == -1) {

                                if (temp_list.contains(6) && temp_list.contains(7) && temp_list.contains(8)) {
                                    //prefer right
                                    auxDesc = ((FjResultJourneyCallbacks)tripHolder.callbacks).findAuxDescRight(Integer.valueOf(FjResultJourney.ViewHolderTrip.getFakeViewConnId(tripHolder).getText().toString()), Integer.valueOf(FjResultJourney.ViewHolderTrip.getFakeViewTripInd(tripHolder).getText().toString()));

                                } else {
                                    //prefer left
                                    auxDesc = ((FjResultJourneyCallbacks)tripHolder.callbacks).findAuxDescLeft(Integer.valueOf(FjResultJourney.ViewHolderTrip.getFakeViewConnId(tripHolder).getText().toString()), Integer.valueOf(FjResultJourney.ViewHolderTrip.getFakeViewTripInd(tripHolder).getText().toString()));

                                }
                            }
                        } else if (FjResultJourney.ViewHolderTrip.getConnectionTrainInfo(tripHolder).getSelectedTrainIndex() != 0) {
                            // Without a remembered direction, a current index of +1 takes the
                            // right neighbour and -1 the left one; any other nonzero index keeps
                            // the repeated description.
                            if (FjResultJourney.ViewHolderTrip.getConnectionTrainInfo(tripHolder).getSelectedTrainIndex() == +1) {
                                auxDesc = ((FjResultJourneyCallbacks)tripHolder.callbacks).findAuxDescRight(Integer.valueOf(FjResultJourney.ViewHolderTrip.getFakeViewConnId(tripHolder).getText().toString()), Integer.valueOf(FjResultJourney.ViewHolderTrip.getFakeViewTripInd(tripHolder).getText().toString()));

                            } else if (FjResultJourney.ViewHolderTrip.getConnectionTrainInfo(tripHolder).getSelectedTrainIndex() == -1) {
                                auxDesc = ((FjResultJourneyCallbacks)tripHolder.callbacks).findAuxDescLeft(Integer.valueOf(FjResultJourney.ViewHolderTrip.getFakeViewConnId(tripHolder).getText().toString()), Integer.valueOf(FjResultJourney.ViewHolderTrip.getFakeViewTripInd(tripHolder).getText().toString()));

                            }
                        }
                    }
                }
            }

            // lastSelectedIndex changes only for nonzero indices, so coming back to page 7 keeps
            // the previous direction for the next comparison.
            if(FjResultJourney.ViewHolderTrip.getConnectionTrainInfo(tripHolder).getSelectedTrainIndex() != 0) {
                tripHolder.lastSelectedIndex = FjResultJourney.ViewHolderTrip.getConnectionTrainInfo(tripHolder).getSelectedTrainIndex();
            }
            // These three fields are written only after the lookup above, which compared against
            // their previous values.
            tripHolder.lastRefreshIdle = System.currentTimeMillis();
            tripHolder.lastAuxDesc = auxDesc;

            int connId = Integer.valueOf(FjResultJourney.ViewHolderTrip.getFakeViewConnId(tripHolder).getText().toString());
            int tripInd = Integer.valueOf(FjResultJourney.ViewHolderTrip.getFakeViewTripInd(tripHolder).getText().toString());
            FjResultJourney.ViewHolderTrip.getFakeViewDelayQuery(tripHolder).getText().toString();
            FjResultFragment fragment = ((FjResultJourneyCallbacks) tripHolder.callbacks).fragment;
            CrwsConnections.CrwsConnectionTrainInfo trainInfo = null;
            // Finds the connection with the selected id in the fragment's results and takes its
            // train at tripInd; if no id matches, trainInfo stays null and the message is skipped.
            for (int i = 0; i < fragment.activityParam.fjParam.getConnectionResults().getInfo().getConnInfo().getConnections().size(); i++) {
                CrwsConnections.CrwsConnectionInfo connection = fragment.activityParam.fjParam.getConnectionResults().getInfo().getConnInfo().getConnections().get(i);
                if (connection.getId() == connId) {
                    trainInfo = connection.getTrains().get(tripInd);
                    break;
                }
            }
            // A leg whose trains were cut in the back connection and that has no previous trains
            // shows the no-previous-journeys message in the fragment's message bar.
            if (trainInfo != null && trainInfo.isSomeTrainsCutInBackConnection() && trainInfo.getPrevTrains().isEmpty()) {
                fragment.messageBar.showMessage(fragment.getString(R.string.fj_result_back_ticket_no_prev_journeys), CustomApplication.getMessageBackgroundColor(),
                        CustomApplication.getMessageTextColor(), CustomApplication.getMessageActionColor(), CustomApplication.getMessageDuration());
            }
            // The fragment stores the selection before updateSelectedTrip receives it together
            // with the chosen aux description.
            fragment.selectedConnId = connId;
            fragment.selectedTripIndex = tripInd;
            fragment.updateSelectedTrip(connId, tripInd, auxDesc);
        }
    }
}
