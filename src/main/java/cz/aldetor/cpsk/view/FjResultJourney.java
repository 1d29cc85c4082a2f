package cz.aldetor.cpsk.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.activity.TicketSummaryActivity;
import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.crws.CrwsConnections;
import cz.aldetor.cpsk.dialog.ActionClickListener;
import cz.aldetor.cpsk.esws.EswsBasket;
import cz.aldetor.cpsk.model.TicketPlace;
import cz.aldetor.cpsk.model.TicketPlacesWrapper;
import cz.aldetor.cpsk.style.TrainTextFormatter;

import datasource.DataSource;
import tuples.ValueTriple;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FjResultJourney extends LinearLayout {

    /**
     * Keys are prefixed with the TicketSummaryActivity class name, so they must match what that
     * activity reads and writes.
     */
    public static final String BUNDLE_CURRENT_CLASS_KEY =
            TicketSummaryActivity.class.getName() + ".BUNDLE_CURRENT_CLASS";
    public static final String bundleVehicleClassesKey =
        TicketSummaryActivity.class.getName() + ".BUNDLE_VEHICLE_CLASSES";
    public static final String reservationTypeKey =
        TicketSummaryActivity.class.getName() + ".BUNDLE_CURRENT_RESERVATION_TYPE";
    public static final String bundleReservationsInfoKey =
        TicketSummaryActivity.class.getName() + ".BUNDLE_RESERVATIONS_INFO";

    public static TypedValue textPrimaryValue;
    public static FragmentManager fragmentManager;
    public static Toast toast;
    public static int lastIndex = -1;

    public final LayoutInflater inflater;
    public final int colorBuyDisabled;
    public final int buyButtonColor;
    public final View bottomDivider;
    public final View bottomDivider2;
    public final View buyDivider;
    public final ProgressBar buyProgressBar;
    public final TextView buyLabel;
    public final TextView directionLabel;
    public final ImageView basketIcon;
    public final ImageView btnBuyWarningIcon;
    public final ImageView buyIcon;
    public final ImageView statusIcon;
    public final View btnBuyTicket;
    public final TextView delayLabel;
    public final TextView durationText;
    public final TextView txtPrice;
    public final ArrayList<AbstractViewHolder> holders = new ArrayList<>();
    public final ImageButton actionButton;
    public final int baseChildIndex;

    public CrwsConnections.CrwsConnectionInfo connection;
    public AppSession appConfig;
    public SearchResultListener listener;
    public int childInsertIndex;
    public DataSource dataSource;
    public boolean loaded;
    public boolean detailsShown = false;
    public FjResultJourneyViewCache viewCache;
    public String auxDesc;

    public static void showToast(FjResultJourney journey, Context context, int textRes) {
        // Only one toast is kept for all journeys; the previous one is cancelled so messages do
        // not queue up.
        if (toast != null) {
            toast.cancel();
        }
        toast = utils.ToastUtils.makeToast(context, journey, textRes);
        toast.show();
    }

    public static TicketPlacesWrapper buildTicketPlaces(int index, List<EswsBasket.EswsBasketTicketsInfo> tickets) {
        final TicketPlacesWrapper result = new TicketPlacesWrapper();
        ArrayList<ValueTriple> ticketGroups = new ArrayList<>();
        for (int i = 0; i < tickets.size(); i++) {
            EswsBasket.EswsBasketTicketsInfo currentTicket = tickets.get(i);
            // Every ticket gets a group, even an invalid one, so group i always lines up with
            // tickets.get(i) for the lookup below.
            ticketGroups.add(new ValueTriple(
                currentTicket.getId(), Boolean.valueOf(currentTicket.isBack()), new ArrayList<EswsBasket.EswsBasketTicketsTrainsInfo>())
            );
            if (currentTicket.isValid()) {
                boolean processThere = true;
                // Direction 3 carries both legs; a ticket marked as back reads its back leg, any
                // other reads its there leg. Other directions always read the there leg.
                if (currentTicket.getDirection() == 3) {
                    processThere = !currentTicket.isBack();
                }
                EswsBasket.EswsBasketTicketsThereAndBackInfo direction =
                        processThere ? currentTicket.getThere() : currentTicket.getBack();
                List<EswsBasket.EswsBasketTicketsTrainsInfo> trains = direction != null ? direction.getTrains() : null;
                // index is the train position within the leg; a leg with fewer trains simply adds
                // nothing for this ticket.
                if (trains != null && index >= 0 && index < trains.size()) {
                    ((List<EswsBasket.EswsBasketTicketsTrainsInfo>) ticketGroups.get(i).third).add(trains.get(index));
                }
            }
        }

        for (ValueTriple group : ticketGroups) {
            String groupId = (String) group.first;
            Boolean groupBack = (Boolean) group.second;
            for (EswsBasket.EswsBasketTicketsTrainsInfo train : (List<EswsBasket.EswsBasketTicketsTrainsInfo>) group.third) {
                for (String place : train.getPlace()) {
                    TicketPlace parsedPlace;
                    if (place != null && !place.isEmpty()) {
                        // A slashed place must split into exactly two parts, e.g. "12/34" gives
                        // "12" and "34". "12/34/5" and "12/" (trailing empty part dropped by
                        // split) are skipped.
                        if (place.contains("/")) {
                            String[] split = place.split("/");
                            if (split.length != 2) {
                                continue;
                            }
                            parsedPlace = new TicketPlace(place, split[0], split[1], groupId, groupBack,
                                    train.getConnIndex(), train.getTicketSchemaEnabled());
                        } else {
                            // Leading non-digits then digits, e.g. "A12" gives "A" and "12". The
                            // pattern is anchored, so "12A" does not match and the whole text
                            // becomes the number with an empty type.
                            Pattern pattern = Pattern.compile("^(\\D+)(\\d+)");
                            Matcher matcher = pattern.matcher(place);
                            if (matcher.find()) {
                                String typePart = matcher.group(1);
                                String numberPart = matcher.group(2);
                                parsedPlace = new TicketPlace(place, typePart != null ? typePart : "",
                                        numberPart != null ? numberPart : "", groupId, groupBack, train.getConnIndex(), train.getTicketSchemaEnabled());
                            } else {
                                parsedPlace = new TicketPlace(place, "", place, groupId, groupBack,
                                        train.getConnIndex(), train.getTicketSchemaEnabled());
                            }
                        }

                        // One train with the ticket schema enabled is enough to set the flag for
                        // the whole result; it is never cleared here.
                        if (train.getTicketSchemaEnabled()) {
                            result.isBack = true;
                        }
                        result.places.add(parsedPlace);
                    }
                }
            }
        }
        return result;
    }

    public FjResultJourney(Context context) {
        this(context, null);
    }

    public final void updateDelayViews() {
        int trainIndex = 0;
        // trainIndex counts only trip holders, so trip holders must be in the same order as
        // connection.getTrains(), one per train, or the wrong train's delay is shown or get()
        // throws.
        for (AbstractViewHolder holder : holders) {
            if (holder instanceof ViewHolderTrip) {
                final CrwsConnections.CrwsConnectionTrainInfo train = connection.getTrains().get(trainIndex);
                ViewHolderTrip holderTrip = (ViewHolderTrip) holder;
                if (ViewHolderTrip.getViewPager(holderTrip).findViewWithTag("txtDelay") != null
                    && ViewHolderTrip.getViewPager(holderTrip).findViewWithTag("ivDelayIndicator") != null) {
                    //nezobrazovat info o zpoždění, ale o mimořádné změně
                    final TextView infoFromTop = ViewHolderTrip.getViewPager(holderTrip).findViewWithTag("txtExtraordinaryChange");
                    if (infoFromTop != null && infoFromTop.getVisibility() == VISIBLE) {
                        // The index must still advance on skip to stay aligned with the train
                        // list.
                        trainIndex++;
                        continue;
                    }

                    // The last argument pair means the delay data counts as fresh only if its
                    // timestamp is under 300000 ms (5 minutes) old.
                    String delayText = TrainTextFormatter.delayPredictionText(getContext(),
                            train,
                            train.getDelay(),
                            train.getDelayText(),
                            train.getFromTable(),
                            train.getTimestamp() + 300000 > System.currentTimeMillis(),
                            appConfig.isDaytime());

                    int color = TrainTextFormatter.connectionDelayColor(getContext(),
                            train,
                            train.getDelay(),
                            train.getDelayText(),
                            train.getTimestamp() + 300000 > System.currentTimeMillis(),
                            appConfig.isDaytime());

                    // Empty delay text hides the whole delay block, except for DRT trains, which
                    // always show the DRT note instead.
                    if (delayText.isEmpty() && !train.getTrainData().getInfo().isDRT()) {
                        //hide the view completely
                        ViewHolderTrip.getViewPager(holderTrip).findViewWithTag("txtDelay").setVisibility(GONE);
                        ViewHolderTrip.getViewPager(holderTrip).findViewWithTag("ivDelayIndicator").setVisibility(GONE);
                        ViewHolderTrip.getViewPager(holderTrip).findViewWithTag("ivDelayHistoryIndicator").setVisibility(GONE);
                    } else if (train.getTrainData().getInfo().isDRT()) {
                        ViewHolderTrip.getViewPager(holderTrip).findViewWithTag("llDelay").setVisibility(VISIBLE);
                        ViewHolderTrip.getViewPager(holderTrip).findViewWithTag("ivDelayIndicator").setVisibility(GONE);
                        ViewHolderTrip.getViewPager(holderTrip).findViewWithTag("ivDelayHistoryIndicator").setVisibility(GONE);
                        ViewHolderTrip.getViewPager(holderTrip).findViewWithTag("txtDelay").setVisibility(VISIBLE);
                        ((TextView) ViewHolderTrip.getViewPager(holderTrip).findViewWithTag("txtDelay")).setText(
                                getContext().getString(R.string.drt_note));
                        int drtNoteColor = ContextCompat.getColor(getContext(), R.color.text_secondary_light);
                        ((TextView) ViewHolderTrip.getViewPager(holderTrip).findViewWithTag("txtDelay")).setTextColor(drtNoteColor);
                    } else {
                        // The colored indicator shows only for the first train, only when its
                        // departure (shifted by the delay when delays are shown) is not over ten
                        // minutes away, and only when there is delay text.
                        boolean tripShowsVisibleDelay = trainIndex == 0
                                && !app.ui.TimeFormats.isOverTenMinutesAway(
                                train.getDateTime1().M(
                                    appConfig.getSettings().showDelays && train .hasDelay() ? train .getDelay() : 0))
                                && !TrainTextFormatter.delayText(getContext(),
                                        train.getDelay(),
                                        train.getDelayText(),
                                        train.getFromTable(),
                                        train.getTimestamp() + 300000 > System.currentTimeMillis(),
                                        appConfig.isDaytime()).isEmpty();
                        if (appConfig.getSettings().showDelays && tripShowsVisibleDelay) {
                            ViewHolderTrip.getViewPager(holderTrip).findViewWithTag("ivDelayIndicator").setVisibility(VISIBLE);
                            ((ImageView) ViewHolderTrip.getViewPager(holderTrip).findViewWithTag("ivDelayIndicator")).getDrawable().mutate()
                                    .setColorFilter(color, PorterDuff.Mode.SRC_IN);
                        } else {
                            ViewHolderTrip.getViewPager(holderTrip).findViewWithTag("ivDelayIndicator").setVisibility(GONE);
                        }
                        ViewHolderTrip.getViewPager(holderTrip).findViewWithTag("txtDelay").setVisibility(VISIBLE);
                        ((TextView) ViewHolderTrip.getViewPager(holderTrip).findViewWithTag("txtDelay")).setText(
                                TrainTextFormatter.htmlToSpanned(getContext(), delayText));

                        if (train.hasSomethingInDelayHistory()) {
                            ViewHolderTrip.getViewPager(holderTrip).findViewWithTag("ivDelayHistoryIndicator").setVisibility(VISIBLE);
                            ((ImageView) ViewHolderTrip.getViewPager(holderTrip).findViewWithTag("ivDelayHistoryIndicator")).getDrawable().mutate()
                                    .setColorFilter(color, PorterDuff.Mode.SRC_IN);
                            // The delay block opens the delay history only when there is history;
                            // otherwise the listener set earlier is left as is.
                            ViewHolderTrip.getViewPager(holderTrip).findViewWithTag("llDelay").setOnClickListener(
                                    new ActionClickListener(7, this, train));
                        } else {
                            ViewHolderTrip.getViewPager(holderTrip).findViewWithTag("ivDelayHistoryIndicator").setVisibility(GONE);
                        }
                    }
                }

                trainIndex++;
            }
        }
    }

    public final boolean hasDelayedFirstTrain() {
        // Needs at least one train; an empty train list throws here. The delay is added only when
        // the train reports one.
        CrwsConnections.CrwsConnectionTrainInfo train = connection.getTrains().get(0);
        return train.getDateTime1().M(train.hasDelay() ? train.getDelay() : 0).l(new wb.c_2());
    }

    public final void applyBuyButtonStyle() {
        // Resets the outlined background and tint that setBuyBtnDisabledGrayed replaces with the
        // disabled look.
        btnBuyTicket.setBackgroundResource(R.drawable.btn_buy_ticket_outlined);
        setBuyBtnTintColor(buyButtonColor);
    }

    public String getAuxDesc() {
        return auxDesc;
    }

    public final View getChildAtSafe(int pos) {
        // The last child is never returned, so it can never be reused or replaced by the trip and
        // transfer code.
        if (pos < getChildCount() - 1) {
            return getChildAt(pos);
        } else {
            return null;
        }
    }

    public CrwsConnections.CrwsConnectionInfo getConnection() {
        return connection;
    }

    public ImageView getBtnBuyMore() {
        return statusIcon;
    }

    public View getBtnBuyTicket() {
        return btnBuyTicket;
    }

    public ImageView getBtnBuyWarningIcon() {
        return btnBuyWarningIcon;
    }

    public final void removeViewAndSave(int pos) {
        // Same bound as getChildAtSafe, so the last child is never removed. The child's tag must
        // be an AbstractViewHolder so the cache can reuse it.
        if (pos < getChildCount() - 1) {
            View view = getChildAt(pos);
            removeViewAt(pos);
            viewCache.save((AbstractViewHolder) view.getTag());
        }
    }

    public void setAuxDesc(String auxDesc) {
        this.auxDesc = auxDesc;
    }

    public void setBuyBtnClearAndEnabled(Context context) {
        // Each buy state below sets every part of the button area, so states can follow each other
        // in any order.
        applyBuyButtonStyle();
        statusIcon.setEnabled(true); //make it clickable again
        durationText.setVisibility(GONE);
        txtPrice.setVisibility(GONE);
        setLoading(false);
        btnBuyWarningIcon.setVisibility(GONE);
        bottomDivider2.setVisibility(GONE);
        btnBuyTicket.setVisibility(VISIBLE);
        btnBuyTicket.setEnabled(true);
        setBuyMoreVisibility(VISIBLE);
    }

    public void setBuyBtnDisabled(Context context) {
        // Does not reset the enabled flags or tint; the next visible state reapplies them.
        btnBuyTicket.setVisibility(GONE);
        durationText.setVisibility(GONE);
        txtPrice.setVisibility(GONE);
        setLoading(false);
        btnBuyWarningIcon.setVisibility(GONE);
        bottomDivider2.setVisibility(GONE);
        setBuyMoreVisibility(GONE);
    }

    public void setBuyBtnDisabledGrayed(Context context) {
        btnBuyTicket.setVisibility(VISIBLE);
        btnBuyTicket.setEnabled(false);
        statusIcon.setEnabled(false); //do not allow click
        durationText.setVisibility(GONE);
        setLoading(false);
        btnBuyWarningIcon.setVisibility(GONE);
        txtPrice.setVisibility(GONE);
        bottomDivider2.setVisibility(GONE);
        setBuyMoreVisibility(VISIBLE);
        // The tint and disabled background come after the shared steps and are undone only by
        // applyBuyButtonStyle.
        setBuyBtnTintColor(colorBuyDisabled);
        btnBuyTicket.setBackgroundResource(R.drawable.btn_buy_ticket_outlined_disabled);
    }

    public void setBuyBtnFailed(Context context) {
        applyBuyButtonStyle();
        statusIcon.setEnabled(true); //make it clickable again
        durationText.setVisibility(GONE);
        setLoading(false);
        txtPrice.setVisibility(GONE);
        btnBuyWarningIcon.setVisibility(VISIBLE);
        bottomDivider2.setVisibility(VISIBLE);
        btnBuyTicket.setVisibility(VISIBLE);
        btnBuyTicket.setEnabled(true); //make it clickable again
        setBuyMoreVisibility(VISIBLE);
    }

    public void setBuyBtnInit(boolean visible, Context context) {
        applyBuyButtonStyle();
        statusIcon.setEnabled(true); //make it clickable again
        durationText.setVisibility(GONE);
        txtPrice.setVisibility(GONE);
        setLoading(false);
        btnBuyWarningIcon.setVisibility(GONE);
        bottomDivider2.setVisibility(GONE);
        btnBuyTicket.setVisibility(visible ? VISIBLE : GONE);
        btnBuyTicket.setEnabled(true); //make it clickable again
        setBuyMoreVisibility(visible ? VISIBLE : GONE);
    }

    public void setBuyBtnLoading(Context context, int stringId) {
        applyBuyButtonStyle();
        statusIcon.setEnabled(true); //make it clickable again
        durationText.setVisibility(GONE);
        setLoading(true);
        txtPrice.setVisibility(GONE);
        btnBuyWarningIcon.setVisibility(GONE);
        // The divider stays visible while loading, unlike the init and cleared states.
        bottomDivider2.setVisibility(VISIBLE);
        btnBuyTicket.setVisibility(VISIBLE);
        setBuyMoreVisibility(VISIBLE);
    }

    public void setBuyBtnOnClickListener(View.OnClickListener listener) {
        btnBuyTicket.setOnClickListener(listener);
    }

    public void setBuyBtnPrice(EswsBasket.EswsBasketOffersInfo prices, boolean oneConnection, Context context) {
        applyBuyButtonStyle();
        statusIcon.setEnabled(true); //make it clickable again
        // The currency comes from the first there part, else the first back part, else stays -1.
        int currencyPos = -1;
        if (!prices.getParts().isEmpty()) {
            currencyPos = prices.getParts().get(0).getCurrency();
        } else if (!prices.getPartsBack().isEmpty()) {
            currencyPos = prices.getPartsBack().get(0).getCurrency();
        }
        String priceLabelText = pricing.PriceFormatter.formatPrice(
                prices.getPrice(),
                currencyPos,
                -1,
                getContext(),
                true);
        durationText.setText(priceLabelText);
        durationText.setVisibility(VISIBLE);
        // An empty caption hides the price subtitle instead of showing a blank line.
        String subtitle = buildPriceCaption(getContext(), detailsShown, oneConnection);
        if (!subtitle.isEmpty()) {
            txtPrice.setText(subtitle);
            txtPrice.setVisibility(VISIBLE);
        } else {
            txtPrice.setVisibility(GONE);
        }
        setLoading(false);
        btnBuyWarningIcon.setVisibility(GONE);
        bottomDivider2.setVisibility(VISIBLE);
        btnBuyTicket.setVisibility(VISIBLE);
        btnBuyTicket.setEnabled(true); //make it clickable again;
        setBuyMoreVisibility(VISIBLE);
    }

    public static String buildPriceCaption(
            Context context, boolean thereAndBack, boolean partOfRoute) {
        // Both flags give the two captions joined by ", "; neither gives an empty string.
        StringBuilder stringBuilder = new StringBuilder();
        if (thereAndBack) {
            stringBuilder.append(context.getString(R.string.buy_price_caption_there_and_back));
        }
        if (partOfRoute) {
            if (stringBuilder.length() > 0) {
                stringBuilder.append(", ");
            }
            stringBuilder.append(context.getString(R.string.buy_price_caption_part_of_route));
        }
        return stringBuilder.toString();
    }

    /**
     * Takes a resolved color value, not a resource id; callers pass buyButtonColor or
     * colorBuyDisabled.
     */
    private void setBuyBtnTintColor(int colorId) {
        basketIcon.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
        buyLabel.setTextColor(colorId);
        buyDivider.setBackgroundColor(colorId);
        statusIcon.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
    }

    private void setBuyMoreVisibility(int visibility) {
        // The status icon and the buy divider always share visibility.
        statusIcon.setVisibility(visibility);
        buyDivider.setVisibility(visibility);
    }

    /**
     * Returns the next insert index: one past a transfer if one was added or reused, unchanged
     * otherwise.
     */
    public final int addTransferView(View view, int inserIndex, int connIndexRegularTrain, int connIndexPreviousRegularTrain, CrwsConnections.CrwsConnectionTrainInfo train, SearchResultListener listener) {
        //add transit between connection
        if (connIndexRegularTrain - 1 == connIndexPreviousRegularTrain) { //only if on connection bellow
            if (train.getLinkDist() > 0) { //and only with a positive link distance
                // A transfer view already at this position is set up in place rather than
                // replaced.
                if (view != null && view.getTag() instanceof ViewHolderTransfer) {
                    ((ViewHolderTransfer) view.getTag()).setup(train.getLinkDist(), 0, connection.getId(),
                            train.getFormattedLinkDesc(),
                            null, null);
                    holders.add((AbstractViewHolder) view.getTag());
                    return inserIndex + 1;
                } else {
                    View viewTransition = viewCache.loadTransferForHistory(this,
                            train.getLinkDist(), 0, null, connection.getId(),
                            train.getFormattedLinkDesc(), listener, connection, null, null).getView();
                    addView(viewTransition, inserIndex);
                    return inserIndex + 1;
                }
            }
        } else {
            // Trains on non-consecutive connections always get a transfer, with -1 passed as the
            // distance.
            if (view != null && view.getTag() instanceof ViewHolderTransfer) {
                ((ViewHolderTransfer) view.getTag()).setup(-1, 0, connection.getId(),
                        train.getFormattedLinkDesc(),
                        null, null);
                holders.add((AbstractViewHolder) view.getTag());
                return inserIndex + 1;
            } else {
                View viewTransition = viewCache.loadTransferForHistory(this, -1, 0,
                        null, connection.getId(), train.getFormattedLinkDesc(), listener, connection, null, null).getView();
                addView(viewTransition, inserIndex);
                return inserIndex + 1;
            }
        }

        return inserIndex;
    }

    public final void addJourneyTrips(List<CrwsConnections.CrwsConnectionTrainInfo> trains, EswsBasket.EswsBasketTicketsThereAndBackInfo thereAndBack, EswsBasket.EswsBasketTicketsInfo ticketsInfo, List<EswsBasket.EswsBasketTicketsInfo> listTickets, SearchResultListener listener, boolean allowAction, String defaultHint) {
        // The header is shown even when the lists differ in size and nothing else is added.
        findViewById(R.id.root_header).setVisibility(VISIBLE);
        // Trains and ticket trains are paired by index, so both lists must have the same length.
        if (trains.size() != thereAndBack.getTrains().size()) {
            return;
        }

        for (int trainNo = 0; trainNo < thereAndBack.getTrains().size(); ++trainNo) {
            CrwsConnections.CrwsConnectionTrainInfo train = trains.get(trainNo);
            EswsBasket.EswsBasketTicketsTrainsInfo trainTicket = thereAndBack.getTrains().get(trainNo);

            // childInsertIndex is a field, so insertion continues from where earlier calls left
            // it.
            View view = getChildAtSafe(childInsertIndex);

            // Places are picked from every ticket by this train's index within its leg.
            TicketPlacesWrapper ticketPlace = buildTicketPlaces(trainNo, listTickets);

            int prevTrainIndex = trainNo;

            // A transfer goes before every train except the first.
            if (prevTrainIndex > 0) {
                childInsertIndex = addTransferView(view, childInsertIndex,
                        trainTicket.getConnIndex(), thereAndBack.getTrains().get(trainNo - 1).getConnIndex(),
                        train, listener);
            }
            final boolean isFirst = trainNo == 0;
            final boolean isLast = (trainNo + 1) >= thereAndBack.getTrains().size();

            //check if can reuse same view
            if (view != null && view.getTag() instanceof ViewHolderTrip) {
                    ViewHolderTrip viewHolderTrip = (ViewHolderTrip) view.getTag();
                    viewHolderTrip.setupForHistory(ticketsInfo, trainTicket,
                            thereAndBack.getConn(), train, isFirst, isLast, ticketPlace,
                            train.getTimestamp() + 300000 > System.currentTimeMillis(),
                            listener, allowAction, defaultHint);
                // A reused trip view stays in place; only the index moves past it.
                childInsertIndex++; //next connection
            } else {
                //otherwise free old with same tag
                removeViewAndSave(childInsertIndex);

                //and add new one
                View viewItemCommon = viewCache.loadTripForHistory(this, ticketsInfo, trainTicket,
                        thereAndBack.getConn(), train, isFirst, isLast, ticketPlace, listener, allowAction,
                        defaultHint).getView();
                addView(viewItemCommon, childInsertIndex++);
            }
        }
    }
}
