/*
 * Keeps a connection's train-choice pager in step with FjDetailFragment, where page 7 is the
 * connection's own train. Page selection bounces pages past the loaded alternatives, stores the
 * chosen offset on the train, and shows either the price offer or a disabled buy state. When a
 * drag starts and the train has no next trains, alternatives are requested as a background task,
 * and when the pager is idle the fragment rebuilds its views. Each call finds the train with
 * findTrainIndex, from its train number and the station of its starting route entry.
 */
package cz.aldetor.cpsk.fragment;

import android.os.Bundle;

import androidx.viewpager.widget.ViewPager;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.crws.CrwsConnections;
import cz.aldetor.cpsk.crws.CrwsConnections;
import cz.aldetor.cpsk.crws.CrwsConnections;
import cz.aldetor.cpsk.crws.CrwsTrains;
import cz.aldetor.cpsk.view.CustomViewPager;
import com.google.common.collect.UnmodifiableListIterator;

public final class TrainPageChangeListener implements ViewPager.OnPageChangeListener {
    public final FjDetailFragment fragment;
    public final CustomViewPager pager;

    public TrainPageChangeListener(FjDetailFragment fjDetailFragment, CustomViewPager customViewPager) {
        this.fragment = fjDetailFragment;
        this.pager = customViewPager;
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
        boolean noNextTrains;
        CustomViewPager customViewPager = this.pager;
        FjDetailFragment fjDetailFragment = this.fragment;
        CrwsConnections.CrwsConnectionTrainInfo trainInfo = ((FjDetailPagerAdapter) customViewPager.getAdapter()).trainInfo;
        int index = fjDetailFragment.findTrainIndex(trainInfo.getTrainData().getInfo().getTrain(), ((CrwsTrains.CrwsTrainRouteInfo) trainInfo.getTrainData().getRoute().get(trainInfo.getFrom())).getStation().getStation());
        // State 1 is ViewPager.SCROLL_STATE_DRAGGING, and ticketsReady stays true until state 0
        // resets it.
        if (state == 1) {
            fjDetailFragment.ticketsReady = true;
            if (((CrwsConnections.CrwsConnectionTrainInfo) fjDetailFragment.connection.getTrains().get(index)).getNextTrains() != null && ((CrwsConnections.CrwsConnectionTrainInfo) fjDetailFragment.connection.getTrains().get(index)).getNextTrains().size() != 0) {
                noNextTrains = false;
            } else {
                noNextTrains = true;
            }
            // When next trains are already loaded, nothing is requested. A null list counts as
            // empty.
            if (noNextTrains) {
                int i = ((FjDetailPagerAdapter) customViewPager.getAdapter()).index;
                // i is the adapter's index. It is used for the request and stored as pager_index,
                // and it has to be below the connection's train count.
                if (fjDetailFragment.connParam != null) {
                    CrwsConnections.CrwsConnectionInfo connection = fjDetailFragment.connection;
                    if (connection != null && i < connection.getTrains().size()) {
                        // The alternative-connection hint appears only while allowPriceRefresh is
                        // false, which lasts until the first request sets it.
                        if (!fjDetailFragment.allowPriceRefresh) {
                            fjDetailFragment.showMessageDialog(1024, fjDetailFragment.getString(R.string.hint_alternative_connection), false, false);
                            fjDetailFragment.allowPriceRefresh = true;
                        }
                        // The fragment's tasks are cancelled first, then the alternatives task
                        // starts under taskTag.
                        fjDetailFragment.cancelTasks();
                        CrwsConnections.CrwsGetConnectionTrainAlternativesParam alternativesParam = new CrwsConnections.CrwsGetConnectionTrainAlternativesParam(fjDetailFragment.connParam.getCombId(), fjDetailFragment.connParam.getHandle(), fjDetailFragment.connParam.getConnId(), i, ((CrwsConnections.CrwsConnectionTrainInfo) fjDetailFragment.connection.getTrains().get(i)).getDelayQuery(), false, fjDetailFragment.connParam.canShowIdsLine(), true);
                        Bundle bundle = new Bundle();
                        bundle.putInt("pager_index", i);
                        fjDetailFragment.taskFragment.executeTask("TASK_GET_TRAIN_ALTERNATIVES", alternativesParam, bundle, false, fjDetailFragment.taskTag);
                    }
                }
            }
        }
        // State 0 is SCROLL_STATE_IDLE.
        if (state == 0) {
            fjDetailFragment.ticketsReady = false;
            fjDetailFragment.rebuildViews();
        }
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public final void onPageSelected(int position) {
        CustomViewPager customViewPager = this.pager;
        FjDetailFragment fjDetailFragment = this.fragment;
        CrwsConnections.CrwsConnectionTrainInfo pagerTrain = ((FjDetailPagerAdapter) customViewPager.getAdapter()).trainInfo;
        int index = fjDetailFragment.findTrainIndex(pagerTrain.getTrainData().getInfo().getTrain(), ((CrwsTrains.CrwsTrainRouteInfo) pagerTrain.getTrainData().getRoute().get(pagerTrain.getFrom())).getStation().getStation());
        CrwsConnections.CrwsConnectionTrainInfo trainInfo = (CrwsConnections.CrwsConnectionTrainInfo) fjDetailFragment.connection.getTrains().get(index);
        // Page 7 shows the train of the connection, pages before and after it the previous and next trains
        int offset = position - 7;
        if (trainInfo.getPrevTrains() != null && !trainInfo.getPrevTrains().isEmpty() && offset < 0) {
            // Take two previous trains. Position 5 gives offset -2, and 2 - 1 = 1 < 2, so the page
            // is kept. Position 4 gives 3 - 1 = 2 >= 2, so the pager moves to 5. Pages 5 and 6 are
            // therefore the previous trains. A bounce returns before any offset is stored.
            if (Math.abs(offset) - 1 >= trainInfo.getPrevTrains().size()) {
                customViewPager.setCurrentItem(position + 1);
                return;
            }
        } else if (trainInfo.getNextTrains() != null && !trainInfo.getNextTrains().isEmpty() && offset > 0
                && position - 8 >= trainInfo.getNextTrains().size()) {
            // Take two next trains. Pages 8 and 9 are kept, and position 10 gives 10 - 8 = 2 >= 2,
            // so the pager moves back to 9. When the matching list is null or empty, no bounce
            // happens.
            customViewPager.setCurrentItem(position - 1);
            return;
        }
        // The offset is stored on the train before the header is updated: negative for a previous
        // train, zero for the connection's own train, positive for a next one.
        CrwsConnections.CrwsConnectionTrainInfo currentTrain = ((FjDetailPagerAdapter) customViewPager.getAdapter()).trainInfo;
        int index2 = fjDetailFragment.findTrainIndex(currentTrain.getTrainData().getInfo().getTrain(), ((CrwsTrains.CrwsTrainRouteInfo) currentTrain.getTrainData().getRoute().get(currentTrain.getFrom())).getStation().getStation());
        ((CrwsConnections.CrwsConnectionTrainInfo) fjDetailFragment.connection.getTrains().get(index2)).setSelectedTrainIndex(offset);
        fjDetailFragment.updateHeader();
        // At page 7 the offer is shown only if every train has selected index 0. The loop stops at
        // the first train with another index and falls through to showBuyDisabled, as every other
        // page does.
        if (position == 7) {
            UnmodifiableListIterator it = fjDetailFragment.connection.getTrains().listIterator(0);
            do {
                if (!it.hasNext()) {
                    fjDetailFragment.showPriceOffer(fjDetailFragment.priceOffer);
                    return;
                }
            } while (((CrwsConnections.CrwsConnectionTrainInfo) it.next()).getSelectedTrainIndex() == 0);
        }
        fjDetailFragment.showBuyDisabled();
    }
}
