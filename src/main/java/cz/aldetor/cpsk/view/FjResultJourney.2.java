package cz.aldetor.cpsk.view;
import android.graphics.PorterDuff;
import android.text.SpannedString;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.activity.TicketSummaryActivity;
import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.crws.CrwsConnections$CrwsConnectionInfo;
import cz.aldetor.cpsk.crws.CrwsConnections$CrwsConnectionTrainInfo;
import cz.aldetor.cpsk.dialog.ActionClickListener2;
import cz.aldetor.cpsk.dialog.JourneyClickListener;
import cz.aldetor.cpsk.fragment.TextSyncPreDrawListener;
import cz.aldetor.cpsk.style.TrainTextFormatter;
import app.ui.TimeFormats;
import app.util3.AppUtils;
import w5.ListCursor;
import wb.DateRange;

import java.util.ArrayList;

/**
 * Journey card: a header, then one row per transfer, missed-connection warning and trip, starting
 * right after baseChildIndex. Row views are reused or taken from viewCache rather than always
 * inflated.
 */
public class FjResultJourney extends LinearLayout {

    public CrwsConnections$CrwsConnectionInfo connection;
    public AppSession appConfig;
    public FjResultJourneyViewCache viewCache;

    public final View btnBuyTicket;
    public static FragmentManager fragmentManager;
    public final TextView delayLabel;
    public final TextView directionLabel;
    public final TextView durationText;
    public final ImageView buyIcon;
    public final ImageButton actionButton;
    public final ImageView statusIcon;

    public final View bottomDivider;
    public final View bottomDivider2;
    public final LayoutInflater inflater;
    public final ArrayList holders = new ArrayList();
    public static final String reservationTypeKey = TicketSummaryActivity.class.getName() +
            ".BUNDLE_CURRENT_RESERVATION_TYPE";

    public final int baseChildIndex;

    /**
     * Expects journey to have at least one train, because train 0 is read unconditionally. Rows
     * are rebuilt only when the journey changed or the current one has prev/next trains. The
     * header, accessibility text and delay rows are refreshed on every call.
     */
    public void setJourney(final CrwsConnections$CrwsConnectionInfo journey, DateRange validityTickets, boolean isConnection,
                           ActionClickListener listener, String string, String string3) {
        bottomDivider.setOnClickListener(new JourneyClickListener(6, listener, journey));
        directionLabel.setVisibility(VISIBLE);
        // The first train's delay is passed to M only when delays are enabled in settings and the
        // train has a delay; otherwise 0 is passed.
        boolean isTenMinutesAway = TimeFormats.isOverTenMinutesAway(
                ((CrwsConnections$CrwsConnectionTrainInfo) journey.getTrains().get(0)).getDateTime1()
                .M(appConfig.getSettings().connectionsDelays
                        && ((CrwsConnections$CrwsConnectionTrainInfo) journey.getTrains().get(0)).hasDelay()
                        ? ((CrwsConnections$CrwsConnectionTrainInfo) journey.getTrains().get(0)).getDelay() : 0));
        // 1000 * 60 * 5 = 300000 ms, so the flag is true while the train's timestamp is less than
        // five minutes old.
        int delay = TrainTextFormatter.connectionDelayColor(getContext(),
                (CrwsConnections$CrwsConnectionTrainInfo) journey.getTrains().get(0),
                ((CrwsConnections$CrwsConnectionTrainInfo) journey.getTrains().get(0)).getDelay(),
                ((CrwsConnections$CrwsConnectionTrainInfo) journey.getTrains().get(0)).getDelayText(),
                ((CrwsConnections$CrwsConnectionTrainInfo) journey.getTrains().get(0)).getTimestamp() + 1000 * 60*5
                        > System.currentTimeMillis(), appConfig.isDaytime());
        // The delay icon appears only with delays enabled and a departure not over ten minutes
        // away. The 8dp left padding leaves room for it.
        if (appConfig.getSettings().connectionsDelays && !isTenMinutesAway) {
            buyIcon.setVisibility(VISIBLE);
            delayLabel.setPadding((int)
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, this.getResources().getDisplayMetrics()), 0,
                    delayLabel.getPaddingRight(), 0);
            // A delay above -1 or any delay text counts as known delay data and gets the delay
            // colour. Otherwise the icon uses the neutral secondary colour.
            if (((CrwsConnections$CrwsConnectionTrainInfo) journey.getTrains().get(0)).getDelay() > -1
                    || !((CrwsConnections$CrwsConnectionTrainInfo) journey.getTrains().get(0)).getDelayText().isEmpty()) {
                // mutate() keeps the tint from reaching other drawables loaded from the same
                // resource.
                buyIcon.getDrawable().mutate().setColorFilter(delay, PorterDuff.Mode.SRC_IN);
            } else {
                buyIcon.getDrawable().mutate().setColorFilter(ContextCompat.getColor(getContext(),
                        R.color.text_secondary_light),
                        PorterDuff.Mode.SRC_IN);
            }
        } else {
            buyIcon.setVisibility(GONE);
            delayLabel.setPadding(0, 0, delayLabel.getPaddingRight(), 0);
        }
        findViewById(R.id.ll_header_left).setOnClickListener(new ActionClickListener2(1, this, listener));
        // When any train of the current connection has prev/next trains, the rows are rebuilt even
        // for an equal journey.
        boolean prevNextStop = false;
        if (connection != null) {
            ListCursor listIterator = connection.getTrains().listIterator(0);
            while (listIterator.hasNext()) {
                CrwsConnections$CrwsConnectionTrainInfo train = (CrwsConnections$CrwsConnectionTrainInfo) listIterator.next();
                if (train.getPrevTrains().size() > 0 || train.getNextTrains().size() > 0) {
                    prevNextStop = true;
                    break;
                }
            }
        }
        // Unlike the check above, the delay is added here only when the departure is also within
        // ten minutes.
        SpannedString spanned = TrainTextFormatter.htmlToSpanned( getContext(), TimeFormats.formatRelativeTime(
                getContext(), ((CrwsConnections$CrwsConnectionTrainInfo) journey.getTrains().get(0)).getDateTime1()
                        .M(( appConfig.getSettings().connectionsDelays
                        && ((CrwsConnections$CrwsConnectionTrainInfo) journey.getTrains().get(0)).hasDelay()
                        && !isTenMinutesAway
                        ? ((CrwsConnections$CrwsConnectionTrainInfo) journey.getTrains().get(0)).getDelay() : 0 )),
                false, validityTickets, false,
                true, false));
        delayLabel.setText(spanned);
        // True when no span covers the text from the start up to the last character.
        boolean isValid = spanned.getSpans(0, spanned.length() - 1, Object.class).length == 0;
        StringBuilder previousReservationDate = new StringBuilder(journey.getTimeLength());
        directionLabel.setText(previousReservationDate);
        directionLabel.getViewTreeObserver().addOnPreDrawListener(new TextSyncPreDrawListener(
                this,
                previousReservationDate, spanned, isValid, 1));
        if (!AppUtils.objectsEqual(connection, journey) || prevNextStop) {
            connection = journey;
            holders.clear();
            // Row children start one past baseChildIndex.
            int childViewIndex = baseChildIndex + 1;
            if (journey.getLinkDistStart() > 0) {
                ViewHolderTransfer loadTransfer = viewCache.loadTransfer(this,
                        journey.getLinkDistStart(), 0, listener, journey.getId(), "",
                        string, null);
                addView(loadTransfer.getView(), childViewIndex);
                holders.add(loadTransfer);
                childViewIndex++;
            }
            boolean hasMissedConnection = false;
            for (int index = 0; index < journey.getTrains().size(); index++) {

                CrwsConnections$CrwsConnectionTrainInfo train = (CrwsConnections$CrwsConnectionTrainInfo) journey.getTrains().get(index);
                // The trip check below tests this same child. After a transfer row is reused here,
                // the trip slot is therefore always replaced.
                View childAt = getChildAtSafe(childViewIndex);
                int canFollow = 0;
                // The first train has no predecessor, so canFollow stays 0. A value of 1 adds the
                // no-follow warning row.
                if (index > 0) {
                   canFollow = train.canFollow(((CrwsConnections$CrwsConnectionTrainInfo) journey.getTrains().get(index - 1)).getDateTime2());
                }
                if (train.getLinkDist() > 0) {
                    ViewHolderTransfer viewHolderTransfer;
                    if (childAt != null && childAt.getTag() instanceof ViewHolderTransfer) {
                        viewHolderTransfer = (ViewHolderTransfer) childAt.getTag();
                        viewHolderTransfer.setup(train.getLinkDist(), canFollow, journey.getId(),
                                train.getFormattedLinkDesc(), null, null);
                        childViewIndex++;
                    } else {
                        viewHolderTransfer = viewCache.loadTransfer(FjResultJourney.this, train.getLinkDist(),
                                canFollow, listener, journey.getId(),
                                train.getFormattedLinkDesc(), null, null);
                        addView(viewHolderTransfer.getView(), childViewIndex);
                        childViewIndex++;
                    }
                    holders.add(viewHolderTransfer);
                }
                if (canFollow == 1) {
                    addView(inflater.inflate(R.layout.ll_no_follow, FjResultJourney.this, false), childViewIndex);
                    hasMissedConnection = true;
                    childViewIndex++;
                }
                ViewHolderTrip viewHolderTrip;
                boolean isFirstTrain = index == 0;
                boolean isLastTrain = index + 1 >= journey.getTrains().size();
                boolean hasLinkEnd = journey.getLinkDistEnd() > 0;
                if (childAt != null && childAt.getTag() instanceof ViewHolderTrip) {
                    viewHolderTrip = (ViewHolderTrip) childAt.getTag();
                    viewHolderTrip.setup(train, isFirstTrain, isLastTrain, train.getTimestamp() + 1000 * 60*5 > System.currentTimeMillis(), journey.getId(), index, journey.getTrains().size(), hasLinkEnd);
                    childViewIndex++;
                } else {
                    // Whatever stands in the trip slot is removed and saved before the new trip
                    // view goes in.
                    removeViewAndSave(childViewIndex);
                    viewHolderTrip = FjResultJourney.this.viewCache.loadTrip(FjResultJourney.this,
                            train, isFirstTrain, isLastTrain, train.getTimestamp() + 300000L > System.currentTimeMillis(),
                            listener, journey.getId(), index, journey.getTrains().size(), hasLinkEnd);
                    addView(viewHolderTrip.getView(), childViewIndex);
                    childViewIndex++;
                }
                holders.add(viewHolderTrip);
            }
            if (journey.getLinkDistEnd() > 0) {
                ViewHolderTransfer loadTransfer2 = viewCache.loadTransfer(this,
                        journey.getLinkDistEnd(), 0, listener, journey.getId(),
                        "", null, string3);
                addView(loadTransfer2.getView(), childViewIndex);
                holders.add(loadTransfer2);
                childViewIndex++;
            }
            // The last child is always kept. With 10 children and childViewIndex 6, children 6 to
            // 8 are removed and index 9 stays.
            if (childViewIndex < getChildCount() - 1) {
                int childCount = (getChildCount() - childViewIndex) - 1;
                // Views are copied first so their holders can be saved to the cache after
                // removeViews.
                View[] viewArr = new View[childCount];
                for (int childIndex = 0; childIndex < childCount; childIndex++) {
                    viewArr[childIndex] = getChildAt(childViewIndex + childIndex);
                }
                removeViews(childViewIndex, childCount);
                for (int childIndex = 0; childIndex < viewArr.length; childIndex++) {
                    viewCache.save((AbstractViewHolder) viewArr[childIndex].getTag());
                }
            }
            // Show the buy button only if the journey ticket can be bought
            if (journey.getBuyTicketType() != 0 && isConnection) {
                btnBuyTicket.setVisibility(View.VISIBLE);
                boolean isTrainSelectedTrain = false;
                // connection was set to journey above, so this scans the new journey's trains.
                ListCursor listCursor = connection.getTrains().listIterator(0);

                // Check if there is any train selected
                while (true) {
                    if (listCursor.hasNext()) {
                        if (((CrwsConnections$CrwsConnectionTrainInfo) listCursor.next()).getSelectedTrainIndex() != 0) {
                            isTrainSelectedTrain = true;
                            break;
                        }
                    } else {
                        break;
                    }
                }

                // If there is no connection warning and no train selected
                if (!hasMissedConnection && !isTrainSelectedTrain) {
                    // Make buy button enabled
                    btnBuyTicket.setEnabled(true);
                } else {
                    // Make buy button disabled
                    btnBuyTicket.setEnabled(false);
                }
            } else {
                // Hide buy button
                btnBuyTicket.setVisibility(View.GONE);
            }
        }
        // Built after both header texts are set, so ^s^ and ^c^ take their current values.
        findViewById(R.id.root_header).setContentDescription(getContext().getResources()
                .getString( R.string.fj_result_header_description)
                .replace("^s^", delayLabel.getText().toString())
                .replace("^c^", directionLabel.getText().toString()));
        // Second pass over the rows. A single transfer row before a trip is skipped to reach the
        // trip view.
        int childViewIndex = baseChildIndex + 1;
        for (int index = 0; index < journey.getTrains().size(); index++) {
            View childAt = getChildAtSafe(childViewIndex);
            if (childAt != null && childAt.getTag() instanceof ViewHolderTransfer) {
                childViewIndex++;
                childAt = getChildAtSafe(childViewIndex);
            }
            if (childAt != null && childAt.getTag() instanceof ViewHolderTrip) {
                CrwsConnections$CrwsConnectionTrainInfo train = (CrwsConnections$CrwsConnectionTrainInfo) journey.getTrains().get(index);
                // DRT trips get a note instead of delay data.
                if (train.getTrainData().getInfo().isDRT()) {
                    ((ViewHolderTrip) childAt.getTag()).setDrtNote();
                } else {
                    // This runs only once the timestamp is more than five minutes old, the reverse
                    // of the flag used when the row was set up.
                    if (train.getTimestamp() + 5 * 1000 * 60 < System.currentTimeMillis()) {
                        // The notification button is offered only for the first train within ten
                        // minutes of departure that has delay text.
                        boolean showNotificationButton = ( index == 0 &&
                                !TimeFormats.isOverTenMinutesAway( train.getDateTime1()) &&
                                !TrainTextFormatter.delayText( getContext(), train.getDelay(),
                                        train.getDelayText(), train.getFromTable(), false,
                                        appConfig.isDaytime()).isEmpty());

                        String delayPredictionText = TrainTextFormatter.delayPredictionText( getContext(),
                                train, train.getDelay(), train.getDelayText(), train.getFromTable(),
                                false, appConfig.isDaytime());

                        int connectionDelayColor = TrainTextFormatter.connectionDelayColor( getContext(),
                                train, train.getDelay(), train.getDelayText(), false,
                                appConfig.isDaytime());

                        ((ViewHolderTrip) childAt.getTag()).setDelay( delayPredictionText, connectionDelayColor,
                                showNotificationButton, train);
                    }
                }
                childViewIndex++;
            }
        }
    }
}
