/*
 * Drives periodic refreshes of screens that show time-dependent journey and ticket data. Each
 * instance pairs a target screen object with an integer kind, and onTick switches on that kind to
 * cast the target and refresh it. The kind and target must match when the instance is built,
 * because every branch casts without checking and a mismatch throws ClassCastException on the
 * first tick. Kinds 0 to 9 each select one screen type, and any other value, negatives included,
 * is treated as a watched-journey line.
 */
package cz.aldetor.cpsk.activity;

import android.view.View;

import app.container.TimeTickReceiver;
import cz.aldetor.cpsk.crws.CrwsConnections.CrwsConnectionInfo;
import cz.aldetor.cpsk.fragment.FdParamFragment;
import cz.aldetor.cpsk.fragment.FdResultFragment;
import cz.aldetor.cpsk.fragment.FjDetailFragment;
import cz.aldetor.cpsk.fragment.FjParamFragment;
import cz.aldetor.cpsk.fragment.FjResultFragment;
import cz.aldetor.cpsk.fragment.TicketDetailFragment;
import cz.aldetor.cpsk.fragment.TicketHistoryFragment;
import cz.aldetor.cpsk.fragment.TripDetailFragment;
import cz.aldetor.cpsk.view.FjParamWatchedJourneyLine;
import cz.aldetor.cpsk.view.FjResultJourney;
import cz.aldetor.cpsk.view.ParamsDbLine;

/**
 * A {@link TimeTickReceiver} whose {@link #onTick()} dispatches to a fixed
 * action depending on its {@link #kind}. The concrete activity/target is stored
 * per-instance so the dispatch target is a generic {@link Object}.
 */
public final class ActivityTask extends TimeTickReceiver {
    /**
     * Selects the branch taken in onTick and stays fixed for the life of the instance.
     */
    public final int kind;
    /**
     * Object refreshed on each tick; its runtime type must be the one cast in the branch that kind
     * selects.
     */
    public final Object target;

    public ActivityTask(Object target, int kind) {
        this.kind = kind;
        this.target = target;
        // Starts the inherited registered flag at false for every new instance.
        this.registered = false;
    }

    @Override
    public void onTick() {
        switch (this.kind) {
            case 0: {
                JourneyMapActivity activity = (JourneyMapActivity) this.target;
                // The pager or its adapter may be absent, so the page refresh is skipped then,
                // while the bottom card is still updated on every tick.
                if (activity.journeyPager != null && activity.journeyPager.getAdapter() != null) {
                    activity.journeyPager.getAdapter().notifyDataSetChanged();
                }
                activity.updateBottomCard(false);
                break;
            }
            case 1: {
                TicketSummaryActivity activity = (TicketSummaryActivity) this.target;
                activity.populateJourneys();
                break;
            }
            case 2: {
                FdParamFragment fragment = (FdParamFragment) this.target;
                // Refreshes the result views of each currently bound favourite row first, then
                // asks the adapter to refresh as a whole.
                for (int i = 0; i < fragment.favoritesAdapter.boundViews.size(); i++) {
                    ((ParamsDbLine) fragment.favoritesAdapter.boundViews.get(i)).updateResultViews();
                }
                fragment.favoritesAdapter.refresh();
                break;
            }
            case 3: {
                FdResultFragment fragment = (FdResultFragment) this.target;
                fragment.adapter.notifyDataSetChanged();
                break;
            }
            case 4: {
                FjDetailFragment fragment = (FjDetailFragment) this.target;
                fragment.updateHeader();
                // The header is redrawn before the pagers are notified, and the buy control is
                // rechecked after both.
                FjDetailFragment.notifyPagers(fragment);
                CrwsConnectionInfo connection = fragment.connection;
                // The buy control is disabled only when a connection exists, its buy ticket type
                // is nonzero and its departure has passed.
                if (connection != null && connection.getBuyTicketType() != 0) {
                    if (!fragment.isDepartureInFuture()) {
                        fragment.showBuyDisabled();
                    }
                }
                break;
            }
            case 5: {
                FjParamFragment fragment = (FjParamFragment) this.target;
                // In back-ticket mode this kind refreshes nothing; otherwise history is rebound
                // and the method returns, which has the same effect as break because nothing
                // follows the switch.
                if (!fragment.backTicketMode) {
                    // Rebinding the saved searches recomputes their result views.
                    fragment.refreshHistory();
                    return;
                }
                break;
            }
            case 6: {
                FjResultFragment fragment = (FjResultFragment) this.target;
                // Only the row views currently attached to the list are touched directly; the
                // adapter notification after the loop makes the list rebind its rows.
                for (int i = 0; i < fragment.journeyList.getChildCount(); i++) {
                    View child = fragment.journeyList.getChildAt(i);
                    if (child instanceof FjResultJourney) {
                        FjResultJourney journey = (FjResultJourney) fragment.journeyList.getChildAt(i);
                        journey.updateDelayViews();
                        // A journey's buy button is grayed out only when it offers a nonzero buy
                        // ticket type and its first train is delayed; nothing in this branch
                        // re-enables it.
                        if (journey.getConnection().getBuyTicketType() != 0 && journey.hasDelayedFirstTrain()) {
                            journey.setBuyBtnDisabledGrayed(fragment.context);
                        }
                    }
                }
                fragment.journeyAdapter.notifyDataSetChanged();
                break;
            }
            case 7: {
                TicketDetailFragment fragment = (TicketDetailFragment) this.target;

                // The ticket adapter is notified only once the fragment reports ready and the
                // adapter exists.
                if (fragment.isReady()) {
                    if (fragment.ticketAdapter != null) fragment.ticketAdapter.notifyDataSetChanged();
                }
                break;
            }
            case 8: {
                TicketHistoryFragment fragment = (TicketHistoryFragment) this.target;
                fragment.adapter.notifyDataSetChanged();
                break;
            }
            case 9: {
                TripDetailFragment fragment = (TripDetailFragment) this.target;
                // Each link of the trip-result chain is checked for null, and the current position
                // is shown whenever trip info exists.
                if (fragment.state != null && fragment.state.tripResult != null && fragment.state.tripResult.getInfo() != null) {
                    fragment.showCurrentPosition(fragment.state.tripResult.getInfo(), fragment.getDelayMinutes());
                    // Delay info is added only when the nested info is present and the trip is not
                    // DRT, using the timestamp of the connection train info.
                    if (fragment.state.tripResult.getInfo().getInfo() != null && !fragment.state.tripResult.getInfo().getInfo().isDRT()) {
                        fragment.showDelayInfo(fragment.state.connectionTrainInfo, fragment.getDelayMinutes(), fragment.state.connectionTrainInfo.getTimestamp());
                    }
                }
                break;
            }
            default: {
                // Any kind outside 0 to 9 reaches this branch.
                FjParamWatchedJourneyLine line = (FjParamWatchedJourneyLine) this.target;
                line.updateTimeText();
                break;
            }
        }
    }
}
