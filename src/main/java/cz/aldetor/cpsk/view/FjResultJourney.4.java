package cz.aldetor.cpsk.view;

import android.graphics.PorterDuff;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import callbacks.JourneyActionCallback;
import app.callback.ListUtils;
import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.activity.TicketSummaryActivity;
import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.crws.CrwsConnections.CrwsConnectionInfo;
import cz.aldetor.cpsk.crws.CrwsConnections.CrwsConnectionTrainInfo;
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketTicketsInfo;
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketTicketsThereAndBackInfo;
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketTicketsTrainsInfo;
import cz.aldetor.cpsk.ids.duk.models.DukTicket;
import cz.aldetor.cpsk.ids.ideska.models.IdeskaTicket;
import cz.aldetor.cpsk.ids.idpk.models.IdpkTicket;
import cz.aldetor.cpsk.ids.idsjmk.models.IdsJmkTicket;
import cz.aldetor.cpsk.ids.idsok.models.IdsOkTicket;
import cz.aldetor.cpsk.ids.idzk.models.IdzkTicket;
import cz.aldetor.cpsk.model.TicketPlacesWrapper;
import cz.aldetor.cpsk.style.StyleUtils;
import java.util.Iterator;
import java.util.List;
import app.log.ServerTimeSync;
import util.DateTimeUtils;

/**
 * A journey row in ticket history whose trip and passenger children are reused across binds by
 * position and view tag.
 */
public class FjResultJourney extends LinearLayout {
    public AppSession appConfig;
    public SearchResultListener listener;
    public static FragmentManager fragmentManager;
    public CrwsConnectionInfo connection;
    public final LayoutInflater inflater;
    public String auxDesc;
    public boolean detailsShown = false;
    public final View bottomDivider;
    public final View bottomDivider2;
    public final TextView departureTimeText;
    public final TextView directionLabel;
    public final View btnBuyTicket;
    public final TextView buyLabel;
    public final ImageView statusIcon;
    public final ImageView buyIcon;
    public final ImageButton actionButton;
    public FjResultJourneyViewCache viewCache;
    public final TextView delayLabel;
    public static final String reservationTypeKey = TicketSummaryActivity.class.getName().concat(".BUNDLE_CURRENT_RESERVATION_TYPE");
    /**
     * Index of the child that precedes the first trip slot; trips, transfers and passenger lines
     * follow it.
     */
    public final int baseChildIndex;

    /**
     * Binds one journey of a ticket-history entry: header time and delay status, direction label,
     * trip views and one line per passenger ticket. Existing children are reused by index, so
     * calling it again on the same view rebuilds it in place.
     */
    public void setJourneyTicketHistory(EswsBasketTicketsInfo ticketsInfo,
            List<CrwsConnectionTrainInfo> trains, SearchResultListener listener, boolean complexLast,
            boolean moreFollowing, List<EswsBasketTicketsInfo> passengerTickets, boolean isThere,
            boolean tripsHidden, String label) {
        boolean hasRealtime;
        int delayColor;
        if (!trains.isEmpty()) {
            hasRealtime = !DateTimeUtils.isEmpty(trains.get(0).getDateTime1());
            // delay data younger than five minutes counts as current
            delayColor = StyleUtils.getDelayColor(getContext(), trains.get(0), trains.get(0).getDelay(),
                    trains.get(0).getDelayText(),
                    trains.get(0).getTimestamp() + 300000L > System.currentTimeMillis(), appConfig.getColorScheme());
        } else {
            // With no trains, hasRealtime is false, so this colour is never used.
            delayColor = -1;
            hasRealtime = false;
        }
        boolean showDelays = appConfig.getSettings().showDelays;
        // Delays are applied only when the setting is on and the first train carries a
        // getDateTime1 value. Negative delays are clamped, so delay -2 shows the reference time,
        // and delay 7 shows it plus 7 minutes.
        if (showDelays && hasRealtime) {
            departureTimeText.setText(StyleUtils.applyTimeStyle(getContext(),
                    DateTimeUtils.formatTime(getContext(),
                    ticketsInfo.getRefTime().plusMinutes(Math.max(trains.get(0).getDelay(), 0)), false, null, false,
                    true, false)));
            statusIcon.setVisibility(View.VISIBLE);
            // An 8 dp left inset, converted to pixels, makes room for the visible status icon. The
            // else branch resets it to 0 and keeps the right padding.
            departureTimeText.setPadding(
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8.0F, getResources().getDisplayMetrics()), 0,
                    departureTimeText.getPaddingRight(), 0);
            // A negative delay with no delay text gets the secondary text colour instead of the
            // delay colour. mutate() keeps the tint from spreading to other users of the same
            // drawable.
            if (trains.get(0).getDelay() <= -1 && trains.get(0).getDelayText().isEmpty()) {
                statusIcon.getDrawable().mutate()
                        .setColorFilter(ContextCompat.getColor(getContext(), R.color.text_secondary_light),
                        PorterDuff.Mode.SRC_IN);
            } else {
                statusIcon.getDrawable().mutate().setColorFilter(delayColor, PorterDuff.Mode.SRC_IN);
            }
        } else {
            departureTimeText.setText(StyleUtils.applyTimeStyle(getContext(),
                    DateTimeUtils.formatTime(getContext(), ticketsInfo.getRefTime(), false, null, false, true, false)));
            statusIcon.setVisibility(View.GONE);
            departureTimeText.setPadding(0, 0, departureTimeText.getPaddingRight(), 0);
        }
        this.listener = listener;
        int direction = ticketsInfo.getDirection();
        EswsBasketTicketsThereAndBackInfo journeyPart;
        // Only direction 3 reads getBack(), and only when isThere is false. Every other value, 2
        // included, takes getThere(); 0 and unknown values leave the label empty.
        if (direction == 3) {
            if (isThere) {
                directionLabel.setText(getResources().getText(R.string.tickets_summary_journey_there));
                journeyPart = ticketsInfo.getThere();
            } else {
                directionLabel.setText(getResources().getText(R.string.tickets_summary_journey_back));
                journeyPart = ticketsInfo.getBack();
            }
        } else if (ticketsInfo.getDirection() == 0) {
            directionLabel.setText("");
            journeyPart = ticketsInfo.getThere();
        } else if (ticketsInfo.getDirection() == 1) {
            directionLabel.setText(getResources().getText(R.string.tickets_summary_journey_there));
            journeyPart = ticketsInfo.getThere();
        } else if (ticketsInfo.getDirection() == 2) {
            directionLabel.setText(getResources().getText(R.string.tickets_summary_journey_back));
            journeyPart = ticketsInfo.getThere();
        } else {
            directionLabel.setText("");
            journeyPart = ticketsInfo.getThere();
        }
        // journeyPart and its connection are dereferenced without a null check.
        auxDesc = journeyPart.getConn().getAuxDesc();
        connection = journeyPart.getConn();
        // Trip views start in the child slot right after baseChildIndex.
        int firstTripIndex = baseChildIndex + 1;
        // The header click handler is set on every call, because the gone state below removes it.
        findViewById(R.id.ll_header_left).setOnClickListener(new HeaderClickListener(this, listener, 0));

        // a finished journey of an integrated-transport ticket may be shown in its inactive state
        boolean showGoneState;
        // The scan keeps showGoneState true only when it leaves through "break checkGone"; a plain
        // "break" out of the loop falls through to the false below. An empty passengerTickets list
        // ends the loop at once and so keeps the value true.
        checkGone: {
            // The gone check needs at least one train, a last arrival (getDateTime2 of the final
            // train) earlier than server time, and a ticket of one of the six integrated kinds. If
            // any of these fails, the result is false.
            if (!trains.isEmpty()
                    && ((CrwsConnectionTrainInfo) ListUtils.fromEnd(1, trains)).getDateTime2()
                    .isBefore(ServerTimeSync.instance.getServerTime())
                    && (ticketsInfo.isDuk() || ticketsInfo.isIdsJmk() || ticketsInfo.isIdsOk() || ticketsInfo.isIdeska()
                    || ticketsInfo.isIdzk() || ticketsInfo.isIdpk())) {
                Iterator<EswsBasketTicketsInfo> iterator = passengerTickets.iterator();
                showGoneState = true;
                while (true) {
                    if (!iterator.hasNext()) {
                        break checkGone;
                    }
                    EswsBasketTicketsInfo passengerTicket = iterator.next();
                    if (passengerTicket.isDuk()) {
                        DukTicket ticket = DukTicket.fromEsws(passengerTicket);
                        // A DUK ticket never sets the flag. The scan stops with false when
                        // fromEsws returns null or the ticket became valid before the last train
                        // arrived. Otherwise it moves to the next ticket with the flag unchanged.
                        if (ticket == null || ticket.getValidSince() != null && ticket.getValidSince()
                                .isBefore(((CrwsConnectionTrainInfo) ListUtils.fromEnd(1, trains)).getDateTime2())) {
                            break;
                        }
                    } else {
                        if (passengerTicket.isIdsJmk()) {
                            IdsJmkTicket ticket = IdsJmkTicket.fromEsws(passengerTicket);
                            // Unlike the other integrated kinds below, IDS JMK does not also
                            // accept isAfterValidity(). Only activation type 1 with validFrom null
                            // or not before the last arrival counts here.
                            if (ticket != null && ticket.getIdsInfo().getActivationType() == 1 && (ticket.getValidFrom()
                                    == null || !ticket.getValidFrom()
                                    .isBefore(((CrwsConnectionTrainInfo) ListUtils.fromEnd(1, trains)).getDateTime2()))) {
                                showGoneState = true;
                                break checkGone;
                            }
                        } else if (passengerTicket.isIdsOk()) {
                            IdsOkTicket ticket = IdsOkTicket.fromEsws(passengerTicket);
                            if (ticket != null && ticket.getIdsInfo().getActivationType() == 1 && (ticket.getValidFrom()
                                    == null || !ticket.getValidFrom()
                                    .isBefore(((CrwsConnectionTrainInfo) ListUtils.fromEnd(1, trains)).getDateTime2())
                                    || ticket.isAfterValidity())) {
                                showGoneState = true;
                                break checkGone;
                            }
                        } else if (passengerTicket.isIdeska()) {
                            IdeskaTicket ticket = IdeskaTicket.fromEsws(passengerTicket);
                            if (ticket != null && ticket.getIdsInfo().getActivationType() == 1 && (ticket.getValidFrom()
                                    == null || !ticket.getValidFrom()
                                    .isBefore(((CrwsConnectionTrainInfo) ListUtils.fromEnd(1, trains)).getDateTime2())
                                    || ticket.isAfterValidity())) {
                                showGoneState = true;
                                break checkGone;
                            }
                        } else if (passengerTicket.isIdzk()) {
                            IdzkTicket ticket = IdzkTicket.fromEsws(passengerTicket);
                            if (ticket != null && ticket.getIdsInfo().getActivationType() == 1 && (ticket.getValidFrom()
                                    == null || !ticket.getValidFrom()
                                    .isBefore(((CrwsConnectionTrainInfo) ListUtils.fromEnd(1, trains)).getDateTime2())
                                    || ticket.isAfterValidity())) {
                                showGoneState = true;
                                break checkGone;
                            }
                        } else {
                            // A passenger ticket of none of the listed kinds ends the scan with
                            // false.
                            if (!passengerTicket.isIdpk()) {
                                break;
                            }
                            IdpkTicket ticket = IdpkTicket.fromEsws(passengerTicket);
                            if (ticket != null && ticket.getIdsInfo().getActivationType() == 1 && (ticket.getValidFrom()
                                    == null || !ticket.getValidFrom()
                                    .isBefore(((CrwsConnectionTrainInfo) ListUtils.fromEnd(1, trains)).getDateTime2())
                                    || ticket.isAfterValidity())) {
                                showGoneState = true;
                                break checkGone;
                            }
                        }
                        // A non-matching integrated ticket clears the flag but does not end the
                        // scan. A later passenger ticket can still set it back to true and exit.
                        showGoneState = false;
                    }
                }
            }
            showGoneState = false;
        }

        int childIndex;
        if (!tripsHidden) {
            // In the gone state the header time becomes a fixed text, the header stops reacting to
            // clicks, and the status icon is hidden. A single inactive trip view sits at
            // firstTripIndex, so later children start at baseChildIndex + 2.
            if (showGoneState) {
                departureTimeText.setText(getContext().getString(R.string.tickets_history_departure_at_validity));
                findViewById(R.id.ll_header_left).setOnClickListener(null);
                statusIcon.setVisibility(View.GONE);
                View view = findTripView(firstTripIndex);
                if (ticketsInfo.isDuk()) {
                    if (view != null && view.getTag() instanceof ViewHolderTrip) {
                        ((ViewHolderTrip) view.getTag()).setupForHistoryDukGoneState(ticketsInfo, journeyPart.getTrains(),
                                journeyPart.getConn(), listener, getContext());
                        childIndex = baseChildIndex + 2;
                    } else {
                        removeViewIfExists(firstTripIndex);
                        View tripView = viewCache.loadTripForHistoryDukInactive(this, ticketsInfo, journeyPart.getTrains(),
                                journeyPart.getConn(), listener, getContext()).getView();
                        childIndex = baseChildIndex + 2;
                        addView(tripView, firstTripIndex);
                    }
                } else if (ticketsInfo.isIdsJmk()) {
                    if (view != null && view.getTag() instanceof ViewHolderTrip) {
                        ViewHolderTrip holder = (ViewHolderTrip) view.getTag();
                        findViewById(R.id.root_header).setVisibility(View.GONE);
                        holder.setupForHistoryIdsJmkGoneState(journeyPart.getTrains(), journeyPart.getConn(), listener,
                                getContext());
                        childIndex = baseChildIndex + 2;
                    } else {
                        removeViewIfExists(firstTripIndex);
                        View tripView = viewCache.loadTripForHistoryIdsJmkInactive(this, ticketsInfo, journeyPart.getTrains(),
                                journeyPart.getConn(), listener, getContext()).getView();
                        childIndex = baseChildIndex + 2;
                        addView(tripView, firstTripIndex);
                    }
                } else if (ticketsInfo.isIdsOk()) {
                    if (view == null || !(view.getTag() instanceof ViewHolderTrip)) {
                        removeViewIfExists(firstTripIndex);
                        View tripView = viewCache.loadTripForHistoryIdsOkInactive(this, ticketsInfo, journeyPart.getTrains(),
                                journeyPart.getConn(), listener, getContext()).getView();
                        childIndex = baseChildIndex + 2;
                        addView(tripView, firstTripIndex);
                    } else {
                        ViewHolderTrip holder = (ViewHolderTrip) view.getTag();
                        findViewById(R.id.root_header).setVisibility(View.GONE);
                        holder.setupForHistoryIdsOkGoneState(ticketsInfo, journeyPart.getTrains(), journeyPart.getConn(),
                                listener, getContext());
                        childIndex = baseChildIndex + 2;
                    }
                } else if (ticketsInfo.isIdeska()) {
                    if (view == null || !(view.getTag() instanceof ViewHolderTrip)) {
                        removeViewIfExists(firstTripIndex);
                        View tripView = viewCache.loadTripForHistoryIdeskaInactive(this, ticketsInfo, journeyPart.getTrains(),
                                journeyPart.getConn(), listener, getContext()).getView();
                        childIndex = baseChildIndex + 2;
                        addView(tripView, firstTripIndex);
                    } else {
                        ViewHolderTrip holder = (ViewHolderTrip) view.getTag();
                        findViewById(R.id.root_header).setVisibility(View.GONE);
                        holder.setupForHistoryIdeskaGoneState(ticketsInfo, journeyPart.getTrains(), journeyPart.getConn(),
                                listener, getContext());
                        childIndex = baseChildIndex + 2;
                    }
                } else if (ticketsInfo.isIdzk()) {
                    if (view == null || !(view.getTag() instanceof ViewHolderTrip)) {
                        removeViewIfExists(firstTripIndex);
                        View tripView = viewCache.loadTripForHistoryIdzkInactive(this, ticketsInfo, journeyPart.getTrains(),
                                journeyPart.getConn(), listener, getContext()).getView();
                        childIndex = baseChildIndex + 2;
                        addView(tripView, firstTripIndex);
                    } else {
                        ViewHolderTrip holder = (ViewHolderTrip) view.getTag();
                        findViewById(R.id.root_header).setVisibility(View.GONE);
                        holder.setupForHistoryIdzkGoneState(ticketsInfo, journeyPart.getTrains(), journeyPart.getConn(),
                                listener, getContext());
                        childIndex = baseChildIndex + 2;
                    }
                } else if (!ticketsInfo.isIdpk()) {
                    childIndex = firstTripIndex;
                } else if (view == null || !(view.getTag() instanceof ViewHolderTrip)) {
                    removeViewIfExists(firstTripIndex);
                    View tripView = viewCache.loadTripForHistoryIdpkInactive(this, ticketsInfo, journeyPart.getTrains(),
                            journeyPart.getConn(), listener, getContext()).getView();
                    childIndex = baseChildIndex + 2;
                    addView(tripView, firstTripIndex);
                } else {
                    ViewHolderTrip holder = (ViewHolderTrip) view.getTag();
                    findViewById(R.id.root_header).setVisibility(View.GONE);
                    holder.setupForHistoryIdpkGoneState(ticketsInfo, journeyPart.getTrains(), journeyPart.getConn(),
                            listener, getContext());
                    childIndex = baseChildIndex + 2;
                }
            } else {
                // Gone-state reuse hides root_header on a recycled view, so the normal state must
                // show it again.
                findViewById(R.id.root_header).setVisibility(View.VISIBLE);
                // Trips pair trains and journeyPart trains by index, so they are built only when
                // both lists have the same size. On a mismatch no trip views are added and
                // passenger lines start at firstTripIndex.
                if (trains.size() != journeyPart.getTrains().size()) {
                    childIndex = firstTripIndex;
                } else {
                    childIndex = firstTripIndex;
                    int trainIndex = 0;
                    while (trainIndex < journeyPart.getTrains().size()) {
                        CrwsConnectionTrainInfo trainInfo = trains.get(trainIndex);
                        EswsBasketTicketsTrainsInfo ticketTrain = (EswsBasketTicketsTrainsInfo) journeyPart.getTrains()
                                .get(trainIndex);
                        View view = findTripView(childIndex);
                        TicketPlacesWrapper places = buildTicketPlaces(trainIndex, passengerTickets);
                        if (trainIndex > 0) {
                            // From the second train on, a transfer row may be placed between
                            // consecutive trains, based on both connIndex values. The returned
                            // index is where this trip goes.
                            childIndex = addTransferIfNeeded(view, childIndex, ticketTrain.getConnIndex(),
                                    ((EswsBasketTicketsTrainsInfo) journeyPart.getTrains().get(trainIndex - 1))
                                    .getConnIndex(), trainInfo, listener);
                        }
                        boolean isFirst = trainIndex == 0;
                        // trainIndex is advanced before isLast is computed, so isLast is true
                        // exactly for the final train.
                        trainIndex++;
                        boolean isLast;
                        if (trainIndex >= journeyPart.getTrains().size()) {
                            isLast = true;
                        } else {
                            isLast = false;
                        }
                        // A child already tagged with ViewHolderTrip is rebound in place. Any
                        // other child at that slot is removed and replaced by a freshly loaded
                        // trip view.
                        if (view != null && view.getTag() instanceof ViewHolderTrip) {
                            ViewHolderTrip holder = (ViewHolderTrip) view.getTag();
                            CrwsConnectionInfo conn = journeyPart.getConn();
                            boolean isRecent;
                            // This uses the same five-minute freshness rule as the header delay
                            // colour.
                            if (trainInfo.getTimestamp() + 300000L > System.currentTimeMillis()) {
                                isRecent = true;
                            } else {
                                isRecent = false;
                            }
                            holder.setupForHistory(ticketsInfo, ticketTrain, conn, trainInfo, isFirst, isLast, places,
                                    isRecent, listener, isThere, label);
                            childIndex++;
                        } else {
                            int insertIndex = childIndex;
                            removeViewIfExists(insertIndex);
                            View tripView = viewCache.loadTripForHistory(this, ticketsInfo, ticketTrain, journeyPart.getConn(),
                                    trainInfo, isFirst, isLast, places, listener, isThere, label).getView();
                            childIndex = insertIndex + 1;
                            addView(tripView, insertIndex);
                        }
                    }
                }
            }
        } else {
            // Hidden trips also hide the header. Passenger lines are cleared for DUK tickets and
            // for any ticket that is not one of the other integrated kinds.
            findViewById(R.id.root_header).setVisibility(View.GONE);
            if (!ticketsInfo.isIdsJmk() && !ticketsInfo.isIdsOk() && !ticketsInfo.isIdeska() && !ticketsInfo.isIdzk()
                    && !ticketsInfo.isIdpk() || ticketsInfo.isDuk()) {
                // The index is decremented after removeViewAt so that the child shifted into the
                // freed slot is also checked.
                for (int child = 0; child < getChildCount(); child++) {
                    if (getChildAt(child) instanceof TicketHistoryPassengerLine) {
                        removeViewAt(child);
                        child--;
                    }
                }
            }
            childIndex = firstTripIndex;
        }
        // IDS JMK and IDPK rows drop every existing passenger line, whether trips are hidden or
        // not. Other kinds replace lines slot by slot in the loop below.
        if (ticketsInfo.isIdsJmk() || ticketsInfo.isIdpk()) {
            for (int child = 0; child < getChildCount(); child++) {
                if (getChildAt(child) instanceof TicketHistoryPassengerLine) {
                    removeViewAt(child);
                    child--;
                }
            }
        }
        int position = 0;
        while (position < passengerTickets.size()) {
            // Each passenger line takes over the slot at childIndex, replacing whatever child was
            // there.
            removeViewIfExists(childIndex);
            JourneyActionCallback callback = new JourneyActionCallback(this, 10);
            TicketHistoryPassengerLine line = (TicketHistoryPassengerLine) inflater.inflate(
                    R.layout.ticket_history_passenger_item, this, false);
            PassengerLinePosition linePosition;
            // Position 0 is checked before the last-position cases, so a single passenger gets
            // JUST_ONE or JUST_ONE_COMPLEX_LAST and never LAST_FROM_MORE.
            if (position == 0) {
                if (complexLast) {
                    if (moreFollowing) {
                        linePosition = PassengerLinePosition.FIRST_FROM_MORE;
                        // The negative bottom padding is set on this layout on every pass, so the
                        // value from the final passenger line is the one that stays. Complex-last
                        // positions leave the padding as it was.
                        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(),
                                -getResources().getDimensionPixelOffset(R.dimen.margin_vert_none));
                    } else {
                        linePosition = PassengerLinePosition.JUST_ONE_COMPLEX_LAST;
                    }
                } else if (moreFollowing) {
                    linePosition = PassengerLinePosition.FIRST_FROM_MORE;
                    setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(),
                            -getResources().getDimensionPixelOffset(R.dimen.margin_vert_none));
                } else {
                    linePosition = PassengerLinePosition.JUST_ONE;
                    setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(),
                            -getResources().getDimensionPixelOffset(R.dimen.margin_vert_normal));
                }
            } else if (complexLast && position == passengerTickets.size() - 1) {
                linePosition = PassengerLinePosition.COMPLEX_LAST_FROM_MORE;
            } else if (position == passengerTickets.size() - 1) {
                linePosition = PassengerLinePosition.LAST_FROM_MORE;
                setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(),
                        -getResources().getDimensionPixelOffset(R.dimen.margin_vert_normal));
            } else {
                linePosition = PassengerLinePosition.NEXT_FROM_MORE;
                setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(),
                        -getResources().getDimensionPixelOffset(R.dimen.margin_vert_none));
            }
            line.setParam(callback, passengerTickets.get(position), linePosition, false);
            addView(line, childIndex);
            position++;
            childIndex++;
        }
        bottomDivider.setVisibility(View.GONE);
        // This runs after departureTimeText and directionLabel hold their final text, since the
        // gone state may have replaced the time. The two placeholders are filled from that text.
        findViewById(R.id.root_header)
                .setContentDescription(getContext().getResources().getString(R.string.fj_result_header_description)
                .replace("^s^", departureTimeText.getText().toString())
                .replace("^c^", directionLabel.getText().toString()));
    }
}
