/*
 * Binds one journey card, a vertical LinearLayout inflated from fj_result_journey, to one of four
 * kinds of data: a search-result connection (setJourney), a bought ticket shown in detail or
 * history form (setJourneyTicketDetail, setJourneyTicketHistory), or a basket offer part
 * (setJourneyTicketSummary). Each binder walks the direct children from baseChildIndex + 1. A
 * child whose tag is a holder of the needed kind is rebound in place; any other child is removed
 * into FjResultJourneyViewCache, and a holder popped from that cache's stacks, or newly inflated,
 * is inserted instead. ViewHolderTrip fills one trip row from one of three layouts,
 * ViewHolderTransfer fills one transfer row, and the ticket views append passenger lines after the
 * trips. The connection field holds the last bound connection, which lets setJourney and
 * setJourneyTicketSummary skip rebuilding their rows, while the setBuyBtn... methods switch the
 * buy area between its states.
 */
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
import cz.aldetor.cpsk.db.CommonDb;
import tuples.ValueTriple;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import android.text.SpannedString;
import cz.aldetor.cpsk.crws.CrwsConnections.CrwsConnectionInfo;
import cz.aldetor.cpsk.crws.CrwsConnections.CrwsConnectionTrainInfo;
import cz.aldetor.cpsk.dialog.ActionClickListener2;
import cz.aldetor.cpsk.fragment.TextSyncPreDrawListener;
import app.ui.TimeFormats;
import app.util3.AppUtils;
import org.joda.time.Interval;
import app.adapter.EventRouter;
import app.callback.ListUtils;
import log.AppLog;
import app.log.ServerTimeSync;
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketTicketsAttachmentInfo;
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketTicketsInfo;
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketTicketsThereAndBackInfo;
import cz.aldetor.cpsk.ids.duk.models.DukTicket;
import cz.aldetor.cpsk.ids.ideska.models.IdeskaTicket;
import cz.aldetor.cpsk.ids.idpk.models.IdpkTicket;
import cz.aldetor.cpsk.ids.idsjmk.models.IdsJmkTicket;
import cz.aldetor.cpsk.ids.idsok.models.IdsOkTicket;
import cz.aldetor.cpsk.ids.idzk.models.IdzkTicket;
import java.util.Objects;
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketTicketsTrainsInfo;
import java.util.Iterator;
import android.util.AttributeSet;
import android.view.ViewGroup;
import cz.aldetor.cpsk.db.CommonDb.Passenger;
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketOffersPartsInfo;
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketOffersPricesInfo;
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketOffersTrainsInfo;
import display.DisplayUtils;
import java.util.Stack;
import android.content.Intent;
import android.util.Pair;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import androidx.viewpager.widget.ViewPager;
import cz.aldetor.cpsk.activity.DelayHistoryActivity;
import cz.aldetor.cpsk.activity.WebActivity;
import cz.aldetor.cpsk.crws.CrwsFormats;
import app.container.BaseTaskHost;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import app.ranges2.CommonHelpers;
import app.ui.ViewHelpers;
import cz.aldetor.cpsk.crws.CrwsTrains;
import cz.aldetor.cpsk.fragment.FjResultJourneyCallbacks;
import display.DisplayMode;
import restrictions.RestrictionIconResolver;
import app.container.BaseTaskHost;
import com.google.common.collect.ImmutableList;
import cz.aldetor.cpsk.cpp.CppClassDescriptions;
import cz.aldetor.cpsk.cpp.CppUtils;
import cz.aldetor.cpsk.cpp.CppClassDescriptions.CppClassDescription;
import cz.aldetor.cpsk.cpp.CppUtils.CppStringUtils;
import cz.aldetor.cpsk.crws.CrwsTrains.CrwsTrainDataInfo;
import cz.aldetor.cpsk.crws.CrwsTrains.CrwsTrainInfo;
import cz.aldetor.cpsk.crws.CrwsTrains.CrwsTrainRouteInfo;
import cz.aldetor.cpsk.esws.EswsBasket.BasketOffersPartsInfoClass;
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketOffersPlacesDescInfo;
import cz.aldetor.cpsk.esws.EswsBasket.EswsReservationType;
import cz.aldetor.cpsk.wrp.WrpFileDef;
import org.joda.time.DateTime;

/**
 * Journey card: a header, then one row per transfer, missed-connection warning and trip, starting
 * right after baseChildIndex. Row views are reused or taken from viewCache rather than always
 * inflated.
 * <p>
 * Journey row laid out as a vertical LinearLayout. Trip rows and passenger lines are inserted from
 * childInsertIndex onward, and existing children at that index are reused or replaced rather than
 * appended.
 * <p>
 * A journey row in ticket history whose trip and passenger children are reused across binds by
 * position and view tag.
 * <p>
 * Vertical list of one journey for the ticket summary: a header, then trip rows with transfer rows
 * between them, then passenger price lines. Rows are inserted after the header and recycled
 * through viewCache.
 * <p>
 * Journey result layout; ViewHolderTrip builds one trip row from one of three layouts, depending
 * on which screen shows it.
 * <p>
 * Zobrazeni vysledku vyhledani spoju.
 * <p>
 * Row view for one journey in the ticket summary. The public views and the nested trip holder are
 * filled by callers from basket and connection data.
 */
public class FjResultJourney extends LinearLayout {

    /**
     * Keys are prefixed with the TicketSummaryActivity class name, so they must match what that
     * activity reads and writes.
	 * Klic pro zapisovani do stavu instance aktivity.
     */
    public static final String BUNDLE_CURRENT_CLASS_KEY =
            TicketSummaryActivity.class.getName() + ".BUNDLE_CURRENT_CLASS";
    /**
     * Built the same way as BUNDLE_CURRENT_CLASS_KEY: the fully qualified TicketSummaryActivity
     * class name followed by a fixed suffix. Only a reader that builds the string the same way
     * will find the value.
     */
    public static final String bundleVehicleClassesKey =
        TicketSummaryActivity.class.getName() + ".BUNDLE_VEHICLE_CLASSES";
	/**
	 * Bundle key derived from TicketSummaryActivity's class name, so it matches wherever that
	 * class builds the same name.
     * Bundle key scoped by the TicketSummaryActivity class name, so it cannot clash with keys from
     * other classes in the same bundle.
	 */
    public static final String reservationTypeKey =
        TicketSummaryActivity.class.getName() + ".BUNDLE_CURRENT_RESERVATION_TYPE";
    /**
     * Uses the same naming scheme as the keys above. Changing the suffix means a value stored
     * under the old string is no longer found.
     */
    public static final String bundleReservationsInfoKey =
        TicketSummaryActivity.class.getName() + ".BUNDLE_RESERVATIONS_INFO";

	/**
	 * Static and resolved again by every constructor, so all instances share the value from the
	 * most recent one.
     * Shared by every instance and read through its resourceId when the place flags message is
     * coloured. It must be assigned before a row with place descriptions is set up.
	 */
    public static TypedValue textPrimaryValue;
    /**
     * Static, so every journey card reads and writes one shared value. None of the bind methods
     * shown here assigns it; the summary binder takes a parameter of the same name instead.
     */
    public static FragmentManager fragmentManager;
    /**
     * Holds the one toast that showToast may cancel. Because the field is static, a toast raised
     * from any card replaces the toast of any other card.
     */
    public static Toast toast;
    public static int lastIndex = -1;

    /**
     * Inflater for the view's own context. It inflates the missed-connection row and the passenger
     * lines, which are created afresh on each bind rather than taken from the pool.
     */
    public final LayoutInflater inflater;
    /**
     * Already a resolved colour value, not a resource id. setBuyBtnDisabledGrayed applies it
     * through setBuyBtnTintColor.
     */
    public final int colorBuyDisabled;
    /**
     * Raw data of the theme attribute buy_btn_color, read in the constructor. applyBuyButtonStyle
     * tints the buy area with it whenever the button goes back to a clickable state.
     */
    public final int buyButtonColor;
    /**
     * Bound to the whole buy-ticket area, despite the name. setJourney gives it a click listener,
     * and both ticket binders hide it.
     */
    public final View bottomDivider;
    /**
     * Bound to the price area. Only the failed, loading and priced states show it; every other buy
     * state hides it.
     */
    public final View bottomDivider2;
	/** Odrazka. */
    public final View buyDivider;
    /**
     * Visible only while setLoading(true) is in effect. Every setBuyBtn... state except the
     * loading state turns it off.
     */
    public final ProgressBar buyProgressBar;
    public final TextView buyLabel;
    public final TextView directionLabel;
    /**
     * setBuyBtnTintColor tints it together with buyLabel, buyDivider and statusIcon, so all four
     * always share one colour.
     */
    public final ImageView basketIcon;
    /**
     * Only setBuyBtnFailed shows it; every other buy state hides it.
     */
    public final ImageView btnBuyWarningIcon;
    /**
     * Despite its name, this is the header's delay indicator (iv_delay_indicator_header).
     * setJourney shows, hides and tints it, and no buy state touches it.
     */
    public final ImageView buyIcon;
    /**
     * Bound to btn_buy_more, and used in two roles. In the buy area it is the buy-more icon driven
     * by setBuyMoreVisibility; in the ticket detail and history views it is the header delay icon,
     * shown or hidden and tinted by those binders.
     */
    public final ImageView statusIcon;
    public final View btnBuyTicket;
    /**
     * The left header text. The constructor also stores this view as departureTimeText, so both
     * names write to the same view.
     */
    public final TextView delayLabel;
	/** Zobrazeni trvani. */
    public final TextView durationText;
	/** Zobrazeni ceny. */
    public final TextView txtPrice;
    /**
     * Holders bound by setJourney, in display order; it is cleared whenever setJourney rebuilds
     * the rows. updateDelayViews counts only the trip holders in it, so the nth trip holder must
     * belong to the nth train of connection.
     */
    public final ArrayList<AbstractViewHolder> holders = new ArrayList<>();
    /**
     * The header remove button. Only setJourneyTicketSummary shows it, and only for removable
     * offers.
     */
    public final ImageButton actionButton;
    /**
     * Index of the child that precedes the first trip slot; trips, transfers and passenger lines
     * follow it.
	 * Index of the header among the direct children. Trip and transfer rows are inserted from
	 * baseChildIndex + 1 onward.
     */
    public final int baseChildIndex;

    /**
     * The last bound connection. setJourney and setJourneyTicketSummary compare it with the
     * incoming one through AppUtils.objectsEqual and skip rebuilding rows when the two are equal.
     * The ticket binders overwrite it without comparing.
     */
    public CrwsConnections.CrwsConnectionInfo connection;
    /**
     * Source of the settings and the daytime flag. Every bind method dereferences it, so it has to
     * be assigned before the first bind.
     */
    public AppSession appConfig;
    /**
     * The ticket detail and history binders assign it from their listener argument.
     */
    public SearchResultListener listener;
    /**
     * Insertion cursor used by setJourneyTicketDetail and addJourneyTrips. Each ticket bind resets
     * it to baseChildIndex + 1, and it advances past every row placed.
     */
    public int childInsertIndex;
    public AppSession dataSource;
    /**
     * Passed to each summary trip row. After each trip, setJourneyTicketSummary overwrites it with
     * whether the offer's provider equals a fixed code; setPrevJourneyCD sets it from outside.
     */
    public boolean loaded;
	/** Zda se detaily zobrazuji. */
    public boolean detailsShown = false;
    /**
     * Pool of detached trip and transfer holders. Every binder reads it without a null check, so
     * it must be set before binding.
     */
    public FjResultJourneyViewCache viewCache;
    /**
     * Both ticket binders copy it from the connection of the chosen journey part.
     */
    public String auxDesc;

    /**
     * Cancels the toast still showing before it creates and shows the new one. Because toast is
     * static, the cancelled toast may come from this card or from any other.
     */
    public static void showToast(FjResultJourney journey, Context context, int textRes) {
        if (toast != null) {
            toast.cancel();
        }
        toast = ViewHelpers.makeCustomToastFromView(context.getApplicationContext(), journey, textRes);
        toast.show();
    }

    /**
     * Collects the seats of the index-th train of every ticket into one wrapper. Each ticket first
     * becomes a group holding its id, its back flag and at most one train. That train sits at
     * position index of the ticket's there part, or of its back part when the direction is 3 and
     * the ticket is a back ticket. Invalid tickets and out-of-range indexes leave the group empty,
     * so they add no places. The wrapper's back flag ends true when a schema-enabled train yields
     * at least one place.
     */
    public static TicketPlacesWrapper buildTicketPlaces(int index, List<EswsBasket.EswsBasketTicketsInfo> tickets) {
        final TicketPlacesWrapper result = new TicketPlacesWrapper();
        ArrayList<ValueTriple> ticketGroups = new ArrayList<>();
        // Groups are added in ticket order, so ticketGroups.get(i) below is always the group of
        // ticket i, even for an invalid ticket.
        for (int i = 0; i < tickets.size(); i++) {
            EswsBasket.EswsBasketTicketsInfo currentTicket = tickets.get(i);
            ticketGroups.add(new ValueTriple(
                currentTicket.getId(), Boolean.valueOf(currentTicket.isBack()), new ArrayList<EswsBasket.EswsBasketTicketsTrainsInfo>())
            );
            if (currentTicket.isValid()) {
                boolean processThere = true;
                // Direction 3 holds both parts, and the ticket's own back flag picks which one is
                // read. Every other direction reads the there part.
                if (currentTicket.getDirection() == 3) {
                    processThere = !currentTicket.isBack();
                }
                EswsBasket.EswsBasketTicketsThereAndBackInfo direction =
                        processThere ? currentTicket.getThere() : currentTicket.getBack();
                // A missing part, a missing train list, a negative index or an index past the end
                // simply leaves this group's list empty.
                List<EswsBasket.EswsBasketTicketsTrainsInfo> trains = direction != null ? direction.getTrains() : null;
                if (trains != null && index >= 0 && index < trains.size()) {
                    ((List<EswsBasket.EswsBasketTicketsTrainsInfo>) ticketGroups.get(i).third).add(trains.get(index));
                }
            }
        }

        // Second pass: turns every collected place string into a TicketPlace tagged with its
        // group's id and back flag, plus the train's connection index and schema flag.
        for (ValueTriple group : ticketGroups) {
            String groupId = (String) group.first;
            Boolean groupBack = (Boolean) group.second;
            for (EswsBasket.EswsBasketTicketsTrainsInfo train : (List<EswsBasket.EswsBasketTicketsTrainsInfo>) group.third) {
                for (String place : train.getPlace()) {
                    TicketPlace parsedPlace;
                    // Null and empty place strings are skipped without producing a place.
                    if (place != null && !place.isEmpty()) {
                        // The slash form needs exactly two parts. "12/34" gives type "12" and
                        // number "34". "12/34/5" gives three parts and "12/" gives one, so both
                        // are skipped.
                        if (place.contains("/")) {
                            String[] split = place.split("/");
                            if (split.length != 2) {
                                continue;
                            }
                            parsedPlace = new TicketPlace(place, split[0], split[1], groupId, groupBack,
                                    train.getConnIndex(), train.getTicketSchemaEnabled());
                        } else {
                            // Otherwise a leading run of non-digits followed by digits is split
                            // off. "A12" gives "A" and "12"; "A12B" gives the same two parts,
                            // while the full string is still kept as the place text.
                            Pattern pattern = Pattern.compile("^(\\D+)(\\d+)");
                            Matcher matcher = pattern.matcher(place);
                            if (matcher.find()) {
                                String typePart = matcher.group(1);
                                String numberPart = matcher.group(2);
                                parsedPlace = new TicketPlace(place, typePart != null ? typePart : "",
                                        numberPart != null ? numberPart : "", groupId, groupBack, train.getConnIndex(), train.getTicketSchemaEnabled());
                            } else {
                                // A string with no letters before its first digits, such as "123"
                                // or "12A", fails the pattern. The whole string then becomes the
                                // number, with an empty type.
                                parsedPlace = new TicketPlace(place, "", place, groupId, groupBack,
                                        train.getConnIndex(), train.getTicketSchemaEnabled());
                            }
                        }

                        // A single schema-enabled train among all tickets is enough to mark the
                        // whole wrapper. setupForHistory shows the seat button only when this flag
                        // is set.
                        if (train.getTicketSchemaEnabled()) {
                            result.setBack(true);
                        }
                        result.getPlaces().add(parsedPlace);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Construction from code; behaves like inflation with no attributes.
     */
    public FjResultJourney(Context context) {
        this(context, null);
    }

    /**
     * Refreshes the delay line of each trip row from connection without rebuilding any rows.
     * trainIndex advances only for trip holders, so transfer holders are skipped and each trip row
     * stays paired with its train in the order setJourney added them. The delay views are looked
     * up by tag inside each row's pager, so only pages that carry those tagged views are touched.
     */
    public final void updateDelayViews() {
        int trainIndex = 0;
        for (AbstractViewHolder holder : holders) {
            if (holder instanceof ViewHolderTrip) {
                // Fetched before any other check, so holders may not contain more trip holders
                // than the connection has trains.
                final CrwsConnections.CrwsConnectionTrainInfo train = connection.getTrains().get(trainIndex);
                ViewHolderTrip holderTrip = (ViewHolderTrip) holder;
                // A row whose pager lacks either tagged view is left alone. It still advances
                // trainIndex further down, which keeps the later rows paired with the right
                // trains.
                if (ViewHolderTrip.getViewPager(holderTrip).findViewWithTag("txtDelay") != null
                    && ViewHolderTrip.getViewPager(holderTrip).findViewWithTag("ivDelayIndicator") != null) {
                    //nezobrazovat info o zpoždění, ale o mimořádné změně
                    final TextView infoFromTop = ViewHolderTrip.getViewPager(holderTrip).findViewWithTag("txtExtraordinaryChange");
                    // A visible extraordinary-change text takes the place of the delay line, so
                    // this row keeps it and the loop moves on to the next train.
                    if (infoFromTop != null && infoFromTop.getVisibility() == VISIBLE) {
                        trainIndex++;
                        continue;
                    }

                    // The freshness flag is true while the delay data is younger than 300000 ms,
                    // that is five minutes. A timestamp of 12:00:00 counts as current until
                    // 12:05:00 on the device clock.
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

                    // When there is no delay text and the train is not isDRT, the whole delay line
                    // is hidden, including the history indicator.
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
                        // The coloured indicator is allowed only for the first train. Its
                        // departure, shifted by the delay when delays are shown and known, must be
                        // at most ten minutes away, and the plain delay text must not be empty.
                        // For example, a 10:00 departure with a 4-minute delay is tested as 10:04.
                        boolean tripShowsVisibleDelay = trainIndex == 0
                                && !app.ui.TimeFormats.isOverTenMinutesAway(
                                train.getDateTime1().plusMinutes(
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

                        // Both indicators use the delay colour computed above, so they always
                        // match.
                        if (train.hasSomethingInDelayHistory()) {
                            ViewHolderTrip.getViewPager(holderTrip).findViewWithTag("ivDelayHistoryIndicator").setVisibility(VISIBLE);
                            ((ImageView) ViewHolderTrip.getViewPager(holderTrip).findViewWithTag("ivDelayHistoryIndicator")).getDrawable().mutate()
                                    .setColorFilter(color, PorterDuff.Mode.SRC_IN);
                            // The delay block opens the delay history only when there is history;
                            // otherwise its listener is removed.
                            ViewHolderTrip.getViewPager(holderTrip).findViewWithTag("llDelay").setOnClickListener(
                                    new ActionClickListener(7, this, train));
                        } else {
                            ViewHolderTrip.getViewPager(holderTrip).findViewWithTag("ivDelayHistoryIndicator").setVisibility(GONE);
                            ViewHolderTrip.getViewPager(holderTrip).findViewWithTag("llDelay").setOnClickListener(null);
                        }
                    }
                }

                trainIndex++;
            }
        }
    }

    /**
     * True when the first train's departure plus its delay, if it has one, lies before the device
     * clock's current time. A 10:00 departure with a 3-minute delay counts as passed from 10:03
     * onward. connection must hold at least one train.
     */
    public final boolean hasDelayedFirstTrain() {
        CrwsConnections.CrwsConnectionTrainInfo train = connection.getTrains().get(0);
        return train.getDateTime1().plusMinutes(train.hasDelay() ? train.getDelay() : 0).isBefore(new DateTime());
    }

    /**
     * Restores the clickable look: outlined background and buyButtonColor tint. Every state that
     * leaves the button clickable calls this first, which undoes the grey tint and disabled
     * background set by setBuyBtnDisabledGrayed.
     */
    public final void applyBuyButtonStyle() {
        btnBuyTicket.setBackgroundResource(R.drawable.btn_buy_ticket_outlined);
        setBuyBtnTintColor(buyButtonColor);
    }

    public String getAuxDesc() {
        return auxDesc;
    }

    /**
     * Returns null for the last child as well as for positions past the end. With five children,
     * positions 0 to 3 come back and position 4 does not. getChildAtSafe and removeViewAndSave
     * therefore never hand out or remove the last child, and a null result makes the binders
     * insert a new row.
     */
    public final View getChildAtSafe(int pos) {
        if (pos < getChildCount() - 1) {
            return getChildAt(pos);
        } else {
            return null;
        }
    }

    public CrwsConnections.CrwsConnectionInfo getConnection() {
        return connection;
    }

    /**
     * Named for the buy-more button, it returns statusIcon, the view bound to btn_buy_more.
     */
    public ImageView getBtnBuyMore() {
        return statusIcon;
    }

    public View getBtnBuyTicket() {
        return btnBuyTicket;
    }

    public ImageView getBtnBuyWarningIcon() {
        return btnBuyWarningIcon;
    }

    /**
     * Detaches the child at pos and returns its holder to viewCache. It uses the same bound as
     * getChildAtSafe, so the last child and positions past the end are ignored. The view is
     * removed before its holder is pooled, so a pooled holder is never still attached. The tag
     * must be null or an AbstractViewHolder for the cast to succeed; save keeps only trip and
     * transfer holders, and any other row is simply dropped.
     */
    public final void removeViewAndSave(int pos) {
        if (pos < getChildCount() - 1) {
            View view = getChildAt(pos);
            removeViewAt(pos);
            viewCache.save((AbstractViewHolder) view.getTag());
        }
    }

    public void setAuxDesc(String auxDesc) {
        this.auxDesc = auxDesc;
    }

    /**
     * Plain clickable state: the button is shown and enabled, buy-more is visible, and the price,
     * caption, warning and price area are all hidden.
     */
    public void setBuyBtnClearAndEnabled(Context context) {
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

    /**
     * Hides the button and buy-more completely. Unlike the other states, it changes neither the
     * enabled flags nor the tint.
     */
    public void setBuyBtnDisabled(Context context) {
        btnBuyTicket.setVisibility(GONE);
        durationText.setVisibility(GONE);
        txtPrice.setVisibility(GONE);
        setLoading(false);
        btnBuyWarningIcon.setVisibility(GONE);
        bottomDivider2.setVisibility(GONE);
        setBuyMoreVisibility(GONE);
    }

    /**
     * Shown but not clickable: both the button and statusIcon are disabled. The tint switches to
     * colorBuyDisabled before the disabled background is set, and applyBuyButtonStyle undoes both.
     */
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
        setBuyBtnTintColor(colorBuyDisabled);
        btnBuyTicket.setBackgroundResource(R.drawable.btn_buy_ticket_outlined_disabled);
    }

    /**
     * Clickable state with the warning icon and the price area visible; the price and caption are
     * hidden.
     */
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

    /**
     * Resets to the clickable look and shows or hides the button and buy-more together, according
     * to visible.
     */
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

    /**
     * Shows the progress bar inside the visible price area. btnBuyTicket.setEnabled is not called
     * here, so the button keeps whatever enabled state it already had.
     */
    public void setBuyBtnLoading(Context context, int stringId) {
        applyBuyButtonStyle();
        statusIcon.setEnabled(true); //make it clickable again
        durationText.setVisibility(GONE);
        setLoading(true);
        txtPrice.setVisibility(GONE);
        btnBuyWarningIcon.setVisibility(GONE);
        bottomDivider2.setVisibility(VISIBLE);
        btnBuyTicket.setVisibility(VISIBLE);
        setBuyMoreVisibility(VISIBLE);
    }

    public void setBuyBtnOnClickListener(View.OnClickListener listener) {
        btnBuyTicket.setOnClickListener(listener);
    }

    /**
     * Shows the total price as the main text plus an optional caption. The currency comes from the
     * first there part, otherwise from the first back part, and stays -1 when there are no parts.
     * Despite their names, durationText is the price value view and txtPrice is the caption view.
     */
    public void setBuyBtnPrice(EswsBasket.EswsBasketOffersInfo prices, boolean oneConnection, Context context) {
        applyBuyButtonStyle();
        statusIcon.setEnabled(true); //make it clickable again
        int currencyPos = -1;
        if (!prices.getParts().isEmpty()) {
            currencyPos = prices.getParts().get(0).getCurrency();
        } else if (!prices.getPartsBack().isEmpty()) {
            currencyPos = prices.getPartsBack().get(0).getCurrency();
        }
        String priceLabelText = AppUtils.formatPrice(
                prices.getPrice(),
                currencyPos,
                -1,
                getContext(),
                true);
        durationText.setText(priceLabelText);
        durationText.setVisibility(VISIBLE);
        // detailsShown is passed in as the there-and-back flag. When both flags are false the
        // caption is empty and its view is hidden.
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

    /**
     * Joins up to two caption parts with ", ". With both flags true the result is the
     * there-and-back text, a comma, then the part-of-route text; with one flag true it is that
     * part alone. With both false it is "", which setBuyBtnPrice treats as no caption.
     */
    public static String buildPriceCaption(
            Context context, boolean thereAndBack, boolean partOfRoute) {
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
     * colorId is a colour value, not a resource id: the callers pass buyButtonColor or
     * colorBuyDisabled, and both are already resolved.
     */
    private void setBuyBtnTintColor(int colorId) {
        basketIcon.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
        buyLabel.setTextColor(colorId);
        buyDivider.setBackgroundColor(colorId);
        statusIcon.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
    }

    /**
     * statusIcon and buyDivider always change visibility together.
     */
    private void setBuyMoreVisibility(int visibility) {
        statusIcon.setVisibility(visibility);
        buyDivider.setVisibility(visibility);
    }

    /**
     * Places a transfer row in front of a trip and returns the next insert index. When the two
     * ticket trains are neighbours in the connection, their indexes differing by one, a row
     * appears only for a positive walk distance, e.g. indexes 2 and 3 with link distance 5. When
     * they are not neighbours, e.g. indexes 2 and 4, a row with time -1 is always placed, and it
     * shows the unknown-transfer text. A child already tagged as a transfer holder is rebound in
     * place; otherwise a pooled or new holder is inserted in front of view.
     */
    public final int addTransferView(View view, int inserIndex, int connIndexRegularTrain, int connIndexPreviousRegularTrain, CrwsConnections.CrwsConnectionTrainInfo train, SearchResultListener listener) {
        //add transit between connection
        if (connIndexRegularTrain - 1 == connIndexPreviousRegularTrain) { //only if on connection bellow
            if (train.getLinkDist() > 0) { //and only with a positive link distance
                if (view != null && view.getTag() instanceof ViewHolderTransfer) {
                    ((ViewHolderTransfer) view.getTag()).setup(train.getLinkDist(), 0, connection.getId(),
                            train.getFormattedLinkDesc(),
                            null, null);
                    // Only a holder rebound in place is added to holders; a newly loaded holder is
                    // inserted without being recorded there.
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

        // Neighbouring trains with no walk distance get nothing, so the same index is returned
        // unchanged.
        return inserIndex;
    }

    /**
     * Binds the trip rows of a ticket journey starting at childInsertIndex, pairing the i-th
     * connection train with the i-th ticket train. The root header is made visible first. If the
     * two lists differ in length the method then returns, leaving every row unchanged but the
     * header still shown.
     */
    public final void addJourneyTrips(List<CrwsConnections.CrwsConnectionTrainInfo> trains, EswsBasket.EswsBasketTicketsThereAndBackInfo thereAndBack, EswsBasket.EswsBasketTicketsInfo ticketsInfo, List<EswsBasket.EswsBasketTicketsInfo> listTickets, SearchResultListener listener, boolean allowAction, String defaultHint) {
        findViewById(R.id.root_header).setVisibility(VISIBLE);
        if (trains.size() != thereAndBack.getTrains().size()) {
            return;
        }

        for (int trainNo = 0; trainNo < thereAndBack.getTrains().size(); ++trainNo) {
            CrwsConnections.CrwsConnectionTrainInfo train = trains.get(trainNo);
            EswsBasket.EswsBasketTicketsTrainsInfo trainTicket = thereAndBack.getTrains().get(trainNo);

            // Read before the transfer step. If addTransferView inserts a new row in front of this
            // child, the child moves to the advanced index and can still be reused as the trip. If
            // addTransferView rebinds this child as the transfer, the trip check below fails and
            // the next child is replaced instead.
            View view = getChildAtSafe(childInsertIndex);

            // Seats for this train position, collected across all tickets in listTickets, not only
            // this ticket.
            TicketPlacesWrapper ticketPlace = buildTicketPlaces(trainNo, listTickets);

            int prevTrainIndex = trainNo;

            if (prevTrainIndex > 0) {
                childInsertIndex = addTransferView(view, childInsertIndex,
                        trainTicket.getConnIndex(), thereAndBack.getTrains().get(trainNo - 1).getConnIndex(),
                        train, listener);
            }
            // isFirst ends up in setupForHistory's delay-prediction flag, so only the first row
            // can show the delay indicator.
            final boolean isFirst = trainNo == 0;
            final boolean isLast = (trainNo + 1) >= thereAndBack.getTrains().size();

            //check if can reuse same view
            if (view != null && view.getTag() instanceof ViewHolderTrip) {
                    ViewHolderTrip viewHolderTrip = (ViewHolderTrip) view.getTag();
                    // allowAction and defaultHint arrive in setupForHistory's isPast and sourceId
                    // parameters. The first helps decide whether the seat button may appear; the
                    // second is logged when that button is tapped.
                    viewHolderTrip.setupForHistory(ticketsInfo, trainTicket,
                            thereAndBack.getConn(), train, isFirst, isLast, ticketPlace,
                            train.getTimestamp() + 300000 > System.currentTimeMillis(),
                            listener, allowAction, defaultHint);
                childInsertIndex++; //next connection
            } else {
                //otherwise free old with same tag
                removeViewAndSave(childInsertIndex);

                //and add new one
                View viewItemCommon = viewCache.loadTripForHistory(this, ticketsInfo, trainTicket,
                        thereAndBack.getConn(), train, isFirst, isLast, ticketPlace, listener, allowAction,
                        defaultHint).getView();
                // The post-increment inserts at the current cursor, then moves the cursor past the
                // new row.
                addView(viewItemCommon, childInsertIndex++);
            }
        }
    }

    /**
     * Binds a search-result connection. The header (delay indicator, relative departure time,
     * duration and click targets) is refreshed on every call. Rows are rebuilt only when journey
     * differs from connection, or when any train of the previously bound connection has previous
     * or next trains. A second pass then refreshes the delay lines of the trip rows, and it runs
     * on every call. journey must hold at least one train, because the header reads the first one.
     */
    public void setJourney(final CrwsConnections.CrwsConnectionInfo journey, Interval validityTickets, boolean isConnection,
                           ViewCallback listener, String string, String string3) {
        // The buy area opens the journey through action 6 of ActionClickListener, with the
        // listener and the journey.
        bottomDivider.setOnClickListener(new ActionClickListener(6, listener, journey));
        directionLabel.setVisibility(VISIBLE);
        // True when the first departure, shifted by its delay if delays are enabled and known, is
        // more than ten minutes away.
        boolean isTenMinutesAway = TimeFormats.isOverTenMinutesAway(
                ((CrwsConnections.CrwsConnectionTrainInfo) journey.getTrains().get(0)).getDateTime1()
                .plusMinutes(appConfig.getSettings().connectionsDelays
                        && ((CrwsConnections.CrwsConnectionTrainInfo) journey.getTrains().get(0)).hasDelay()
                        ? ((CrwsConnections.CrwsConnectionTrainInfo) journey.getTrains().get(0)).getDelay() : 0));
        // 1000 * 60 * 5 is the same 300000 ms freshness window used elsewhere in this class.
        int delay = TrainTextFormatter.connectionDelayColor(getContext(),
                (CrwsConnections.CrwsConnectionTrainInfo) journey.getTrains().get(0),
                ((CrwsConnections.CrwsConnectionTrainInfo) journey.getTrains().get(0)).getDelay(),
                ((CrwsConnections.CrwsConnectionTrainInfo) journey.getTrains().get(0)).getDelayText(),
                ((CrwsConnections.CrwsConnectionTrainInfo) journey.getTrains().get(0)).getTimestamp() + 1000 * 60*5
                        > System.currentTimeMillis(), appConfig.isDaytime());
        // The header indicator appears only when delays are enabled and the departure is within
        // ten minutes. In that case the time text gets an 8 dp start padding, which is taken away
        // again in the other branch.
        if (appConfig.getSettings().connectionsDelays && !isTenMinutesAway) {
            buyIcon.setVisibility(VISIBLE);
            delayLabel.setPadding((int)
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, this.getResources().getDisplayMetrics()), 0,
                    delayLabel.getPaddingRight(), 0);
            // Only a delay of -1 or less combined with empty delay text falls back to grey; any
            // other case uses the delay colour.
            if (((CrwsConnections.CrwsConnectionTrainInfo) journey.getTrains().get(0)).getDelay() > -1
                    || !((CrwsConnections.CrwsConnectionTrainInfo) journey.getTrains().get(0)).getDelayText().isEmpty()) {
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
        // Looks at the previously bound connection, not at journey. If any of its trains has
        // previous or next trains, the rows are rebuilt even when the new journey compares equal.
        boolean prevNextStop = false;
        if (connection != null) {
            ListIterator listIterator = connection.getTrains().listIterator(0);
            while (listIterator.hasNext()) {
                CrwsConnections.CrwsConnectionTrainInfo train = (CrwsConnections.CrwsConnectionTrainInfo) listIterator.next();
                if (train.getPrevTrains().size() > 0 || train.getNextTrains().size() > 0) {
                    prevNextStop = true;
                    break;
                }
            }
        }
        // The delay is added to the departure only under the same three conditions as the
        // indicator above: setting on, delay known, departure within ten minutes.
        SpannedString spanned = TrainTextFormatter.htmlToSpanned( getContext(), TimeFormats.formatRelativeTime(
                getContext(), ((CrwsConnections.CrwsConnectionTrainInfo) journey.getTrains().get(0)).getDateTime1()
                        .plusMinutes(( appConfig.getSettings().connectionsDelays
                        && ((CrwsConnections.CrwsConnectionTrainInfo) journey.getTrains().get(0)).hasDelay()
                        && !isTenMinutesAway
                        ? ((CrwsConnections.CrwsConnectionTrainInfo) journey.getTrains().get(0)).getDelay() : 0 )),
                false, validityTickets, false,
                true, false));
        delayLabel.setText(spanned);
        // True when the formatted time carries no spans. It is handed, together with the duration
        // text, to TextSyncPreDrawListener, which runs before the next draw.
        boolean isValid = spanned.getSpans(0, spanned.length() - 1, Object.class).length == 0;
        // directionLabel shows this builder's content, and the same builder is passed to the
        // pre-draw listener.
        StringBuilder previousReservationDate = new StringBuilder(journey.getTimeLength());
        directionLabel.setText(previousReservationDate);
        directionLabel.getViewTreeObserver().addOnPreDrawListener(new TextSyncPreDrawListener(
                this,
                previousReservationDate, spanned, isValid, 1));
        // When this condition is false, the existing rows stay exactly as they are, including any
        // missed-connection rows.
        if (!AppUtils.objectsEqual(connection, journey) || prevNextStop) {
            connection = journey;
            // Refilled below in display order, which updateDelayViews relies on.
            holders.clear();
            int childViewIndex = baseChildIndex + 1;
            // A walk before the first train gets a transfer row whose reachable text is string. It
            // is taken from the pool and inserted without checking which child already sits at
            // that index.
            if (journey.getLinkDistStart() > 0) {
                ViewHolderTransfer loadTransfer = viewCache.loadTransfer(this,
                        journey.getLinkDistStart(), 0, listener, journey.getId(), "",
                        string, null);
                addView(loadTransfer.getView(), childViewIndex);
                holders.add(loadTransfer);
                childViewIndex++;
            }
            // Set when any transfer cannot be made; it later disables the buy button.
            boolean hasMissedConnection = false;
            for (int index = 0; index < journey.getTrains().size(); index++) {

                CrwsConnections.CrwsConnectionTrainInfo train = (CrwsConnections.CrwsConnectionTrainInfo) journey.getTrains().get(index);
                // Read before any transfer or missed-connection row is inserted. An inserted row
                // pushes this child forward by exactly the amount childViewIndex advances, so a
                // trip child can still be reused. A child reused as the transfer makes the trip
                // check fail, and the next child is replaced.
                View childAt = getChildAtSafe(childViewIndex);
                // 0 for the first train. For each later train, canFollow is checked against the
                // previous train's arrival: a result of 1 adds the missed-connection row, and a
                // result of 1 or 2 colours the transfer text red.
                int canFollow = 0;
                if (index > 0) {
                   canFollow = train.canFollow(((CrwsConnections.CrwsConnectionTrainInfo) journey.getTrains().get(index - 1)).getDateTime2());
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
                // The missed-connection row is inflated fresh on every rebuild rather than taken
                // from the pool.
                if (canFollow == 1) {
                    addView(inflater.inflate(R.layout.ll_no_follow, FjResultJourney.this, false), childViewIndex);
                    hasMissedConnection = true;
                    childViewIndex++;
                }
                ViewHolderTrip viewHolderTrip;
                boolean isFirstTrain = index == 0;
                boolean isLastTrain = index + 1 >= journey.getTrains().size();
                // Becomes isReg for the trip row: the last row keeps its dot line when a walk
                // follows the final train.
                boolean hasLinkEnd = journey.getLinkDistEnd() > 0;
                if (childAt != null && childAt.getTag() instanceof ViewHolderTrip) {
                    viewHolderTrip = (ViewHolderTrip) childAt.getTag();
                    // The argument order passes isFirstTrain into setup's disableDelayPrediction,
                    // so only the first row can show the delay indicator. The freshness flag
                    // becomes isCurrent, and hasLinkEnd becomes isReg.
                    viewHolderTrip.setup(train, isFirstTrain, isLastTrain, train.getTimestamp() + 1000 * 60*5 > System.currentTimeMillis(), journey.getId(), index, journey.getTrains().size(), hasLinkEnd);
                    childViewIndex++;
                } else {
                    removeViewAndSave(childViewIndex);
                    // loadTrip forwards its arguments to setup in the same order, so the mapping
                    // above also applies to new rows.
                    viewHolderTrip = FjResultJourney.this.viewCache.loadTrip(FjResultJourney.this,
                            train, isFirstTrain, isLastTrain, train.getTimestamp() + 300000L > System.currentTimeMillis(),
                            listener, journey.getId(), index, journey.getTrains().size(), hasLinkEnd);
                    addView(viewHolderTrip.getView(), childViewIndex);
                    childViewIndex++;
                }
                holders.add(viewHolderTrip);
            }
            // A walk after the last train gets a transfer row whose unreachable text is string3;
            // that text also hides the row's dot line.
            if (journey.getLinkDistEnd() > 0) {
                ViewHolderTransfer loadTransfer2 = viewCache.loadTransfer(this,
                        journey.getLinkDistEnd(), 0, listener, journey.getId(),
                        "", null, string3);
                addView(loadTransfer2.getView(), childViewIndex);
                holders.add(loadTransfer2);
                childViewIndex++;
            }
            // Removes rows left over from an earlier, longer journey while keeping the last child.
            // With 9 children and childViewIndex 6, childCount is 2, so indices 6 and 7 are
            // removed and index 8 stays. The views are collected first so that their tags can
            // still be pooled after removeViews.
            if (childViewIndex < getChildCount() - 1) {
                int childCount = (getChildCount() - childViewIndex) - 1;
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
                // Enabled further down only when no missed connection was found and no train has a
                // non-zero selectedTrainIndex. The loop reads connection, which equals journey at
                // this point.
                btnBuyTicket.setVisibility(View.VISIBLE);
                boolean isTrainSelectedTrain = false;
                ListIterator listCursor = connection.getTrains().listIterator(0);

                // Check if there is any train selected
                while (true) {
                    if (listCursor.hasNext()) {
                        if (((CrwsConnections.CrwsConnectionTrainInfo) listCursor.next()).getSelectedTrainIndex() != 0) {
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
        // Accessibility text: the template's ^s^ and ^c^ placeholders are replaced with the
        // current left and right header texts.
        findViewById(R.id.root_header).setContentDescription(getContext().getResources()
                .getString( R.string.fj_result_header_description)
                .replace("^s^", delayLabel.getText().toString())
                .replace("^c^", directionLabel.getText().toString()));
        // Second pass, run on every call. It finds each trip row again, skipping one transfer row
        // in front of it, and refreshes that row's delay line. A child of any other kind leaves
        // childViewIndex where it is for the next train.
        int childViewIndex = baseChildIndex + 1;
        for (int index = 0; index < journey.getTrains().size(); index++) {
            View childAt = getChildAtSafe(childViewIndex);
            if (childAt != null && childAt.getTag() instanceof ViewHolderTransfer) {
                childViewIndex++;
                childAt = getChildAtSafe(childViewIndex);
            }
            if (childAt != null && childAt.getTag() instanceof ViewHolderTrip) {
                CrwsConnections.CrwsConnectionTrainInfo train = (CrwsConnections.CrwsConnectionTrainInfo) journey.getTrains().get(index);
                // isDRT trains get only the fixed note, never delay data.
                if (train.getTrainData().getInfo().isDRT()) {
                    ((ViewHolderTrip) childAt.getTag()).setDrtNote();
                } else {
                    // Only delay data older than five minutes is redrawn here, with the freshness
                    // flag set to false; newer data keeps what setup drew. With a timestamp of
                    // 12:00, this branch runs from 12:05 onward.
                    if (train.getTimestamp() + 5 * 1000 * 60 < System.currentTimeMillis()) {
                        // Becomes setDelay's isPrediction. It is true only for the first train,
                        // departing within ten minutes, with non-empty plain delay text.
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

	/**
	 * Binds a bought ticket in the detail view. The header shows the given departure time, with
	 * the first train's delay added when showDelayTime is on. The direction code picks the journey
	 * part and the label; the ticket kind then chooses between normal trip rows through
	 * addJourneyTrips, one inactive summary row, or no rows at all. One passenger line per ticket
	 * follows the rows, and the buy area is hidden.
	 */
	public void setJourneyTicketDetail(EswsBasketTicketsInfo ticket, List<CrwsConnectionTrainInfo> trains, SearchResultListener resultListener,
			List<EswsBasketTicketsInfo> tickets, boolean showThere, Long departureTime, String ticketCode)
	{
		boolean hasDepartureTime;
		int delayColor;
		if (!trains.isEmpty())
		{
			hasDepartureTime = !TimeFormats.isNullDate(trains.get(0).getDateTime1());
			// delay info counts as current for five minutes after its timestamp
			delayColor = TrainTextFormatter.connectionDelayColor(getContext(), trains.get(0), trains.get(0).getDelay(), trains.get(0).getDelayText(),
					trains.get(0).getTimestamp() + 300000L > System.currentTimeMillis(), appConfig.isDaytime());
		}
		else
		{
			// With no trains, the colour gets the placeholder -1 and hasDepartureTime is false, so
			// the branch below that reads trains.get(0) cannot run.
			delayColor = -1;
			hasDepartureTime = false;
		}

		if (appConfig.getSettings().showDelayTime && hasDepartureTime)
		{
			// Math.max stops a negative delay from moving the time back: a delay of -1 adds
			// nothing, a delay of 7 adds seven minutes.
			delayLabel.setText(TrainTextFormatter.htmlToSpanned(getContext(), TimeFormats.formatRelativeTime(getContext(),
					new DateTime(departureTime).plusMinutes(Math.max(trains.get(0).getDelay(), 0)), false, null, false, true, false)));
			statusIcon.setVisibility(View.VISIBLE);
			delayLabel.setPadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8.0f, getResources().getDisplayMetrics()), 0,
					delayLabel.getPaddingRight(), 0);
			// A delay of -1 or less with empty delay text gets the grey icon instead of the delay
			// colour.
			if (trains.get(0).getDelay() <= -1 && trains.get(0).getDelayText().isEmpty())
				statusIcon.getDrawable().mutate().setColorFilter(ContextCompat.getColor(getContext(), R.color.text_secondary_light), PorterDuff.Mode.SRC_IN);
			else
				statusIcon.getDrawable().mutate().setColorFilter(delayColor, PorterDuff.Mode.SRC_IN);
		}
		else
		{
			delayLabel.setText(TrainTextFormatter.htmlToSpanned(getContext(),
					TimeFormats.formatRelativeTime(getContext(), new DateTime(departureTime), false, null, false, true, false)));
			// Without delays, the status icon is hidden and the 8 dp start padding is removed.
			statusIcon.setVisibility(View.GONE);
			delayLabel.setPadding(0, 0, delayLabel.getPaddingRight(), 0);
		}
		listener = resultListener;

		if (ticket != null)
		{
			// Direction 3 is the only code whose back part can be read, and showThere chooses it.
			// Codes 1 and 2 change only the label and still read the there part; 0 and unknown
			// codes leave the label empty.
			EswsBasketTicketsThereAndBackInfo there;
			if (ticket.getDirection() == 3)
			{
				if (showThere)
				{
					directionLabel.setText(getResources().getText(R.string.tickets_summary_journey_there));
					there = ticket.getThere();
				}
				else
				{
					directionLabel.setText(getResources().getText(R.string.tickets_summary_journey_back));
					there = ticket.getBack();
				}
			}
			else if (ticket.getDirection() == 0)
			{
				directionLabel.setText("");
				there = ticket.getThere();
			}
			else if (ticket.getDirection() == 1)
			{
				directionLabel.setText(getResources().getText(R.string.tickets_summary_journey_there));
				there = ticket.getThere();
			}
			else if (ticket.getDirection() == 2)
			{
				directionLabel.setText(getResources().getText(R.string.tickets_summary_journey_back));
				there = ticket.getThere();
			}
			else
			{
				directionLabel.setText("");
				there = ticket.getThere();
			}
			// auxDesc and connection always come from the chosen part, whichever branch follows.
			auxDesc = there.getConn().getAuxDesc();
			connection = there.getConn();
			// Every ticket bind starts placing rows right after the header.
			childInsertIndex = baseChildIndex + 1;
			findViewById(R.id.ll_header_left).setOnClickListener(new ActionClickListener2(1, this, resultListener));

			// The ticket kinds that have their own parsers share one pattern. A ticket that parses
			// and is inactive or refunded either gets no trip rows (while it is still valid) or is
			// checked further. An active, non-refunded ticket, or one that does not parse, gets
			// normal trip rows.
			if (ticket.isIdsJmk())
			{
				IdsJmkTicket idsJmkTicket = IdsJmkTicket.fromEsws(ticket);
				Objects.toString(idsJmkTicket);
				if (idsJmkTicket != null && (!AppUtils.isTicketActive(ticket) || ticket.isRefunded()))
				{
					if (!idsJmkTicket.isNowValidOrProtected())
					{
						// True when the server clock is already past the last train's arrival.
						boolean journeyEnded = !trains.isEmpty() && ServerTimeSync.instance.getNow()
								.isAfter(((CrwsConnectionTrainInfo) ListUtils.getFromEnd(1, trains)).getDateTime2());
						// Set when some ticket of the order parses as this kind while this ticket
						// has activation type 1 and a validFrom after the last arrival. The other
						// ticket's own activation type and validFrom are not read.
						boolean validAfterArrival = false;
						for (EswsBasketTicketsInfo other : tickets)
						{
							if (IdsJmkTicket.fromEsws(other) != null
									&& idsJmkTicket.getIdsInfo().getActivationType() == 1 && idsJmkTicket.getValidFrom() != null && !trains.isEmpty()
									&& idsJmkTicket.getValidFrom().isAfter(((CrwsConnectionTrainInfo) ListUtils.getFromEnd(1, trains)).getDateTime2()))
							{
								validAfterArrival = true;
								break;
							}
						}
						// Normal trip rows while the journey is still ahead and validity does not
						// start after it. Otherwise the header time becomes a validity text, the
						// header is hidden, and one inactive summary row replaces the first trip
						// row.
						if (!journeyEnded && !validAfterArrival)
							addJourneyTrips(trains, there, ticket, tickets, resultListener, showThere, ticketCode);
						else
						{
							delayLabel.setText(getContext().getString(R.string.tickets_history_departure_at_validity));
							findViewById(R.id.ll_header_left).setOnClickListener(null);
							statusIcon.setVisibility(View.GONE);
							View view = getChildAtSafe(childInsertIndex);
							findViewById(R.id.root_header).setVisibility(View.GONE);
							if (view != null && view.getTag() instanceof ViewHolderTrip)
							{
								ViewHolderTrip holder = (ViewHolderTrip) view.getTag();
								findViewById(R.id.root_header).setVisibility(View.GONE);
								holder.setupForHistoryIdsJmkGoneState(there.getTrains(), there.getConn(), resultListener, getContext());
								childInsertIndex++;
							}
							else
							{
								removeViewAndSave(childInsertIndex);
								addView(viewCache.loadTripForHistoryIdsJmkInactive(this, ticket, there.getTrains(),
										there.getConn(), resultListener, getContext()).getView(), childInsertIndex++);
							}
						}
					}
					else
					{
						// Still valid: the header is hidden and every passenger line is removed,
						// so this bind adds no trip rows.
						findViewById(R.id.root_header).setVisibility(View.GONE);
						// The i-- after each removal keeps the index on the child that shifted
						// into the freed slot. Lines at 3 and 4 are both removed, with the second
						// one found again at 3.
						for (int i = 0; i < getChildCount(); i++)
							if (getChildAt(i) instanceof TicketHistoryPassengerLine)
								removeViewAt(i--);
					}
				}
				else
					addJourneyTrips(trains, there, ticket, tickets, resultListener, showThere, ticketCode);
			}
			else if (ticket.isIdsOk())
			{
				// Same pattern as above, using IdsOkTicket and its isNowValid check.
				IdsOkTicket idsOkTicket = IdsOkTicket.fromEsws(ticket);
				Objects.toString(idsOkTicket);
				if (idsOkTicket != null && (!AppUtils.isTicketActive(ticket) || ticket.isRefunded()))
				{
					if (!idsOkTicket.isNowValid())
					{
						boolean journeyEnded = !trains.isEmpty() && ServerTimeSync.instance.getNow()
								.isAfter(((CrwsConnectionTrainInfo) ListUtils.getFromEnd(1, trains)).getDateTime2());
						boolean validAfterArrival = false;
						for (EswsBasketTicketsInfo other : tickets)
						{
							if (IdsOkTicket.fromEsws(other) != null
									&& idsOkTicket.getIdsInfo().getActivationType() == 1 && idsOkTicket.getValidFrom() != null && !trains.isEmpty()
									&& idsOkTicket.getValidFrom().isAfter(((CrwsConnectionTrainInfo) ListUtils.getFromEnd(1, trains)).getDateTime2()))
							{
								validAfterArrival = true;
								break;
							}
						}
						if (!journeyEnded && !validAfterArrival)
							addJourneyTrips(trains, there, ticket, tickets, resultListener, showThere, ticketCode);
						else
						{
							delayLabel.setText(getContext().getString(R.string.tickets_history_departure_at_validity));
							findViewById(R.id.ll_header_left).setOnClickListener(null);
							statusIcon.setVisibility(View.GONE);
							View view = getChildAtSafe(childInsertIndex);
							findViewById(R.id.root_header).setVisibility(View.GONE);
							if (view != null && view.getTag() instanceof ViewHolderTrip)
							{
								ViewHolderTrip holder = (ViewHolderTrip) view.getTag();
								findViewById(R.id.root_header).setVisibility(View.GONE);
								holder.setupForHistoryIdsOkGoneState(ticket, there.getTrains(), there.getConn(), resultListener, getContext());
								childInsertIndex++;
							}
							else
							{
								removeViewAndSave(childInsertIndex);
								addView(viewCache.loadTripForHistoryIdsOkInactive(this, ticket, there.getTrains(),
										there.getConn(), resultListener, getContext()).getView(), childInsertIndex++);
							}
						}
					}
					else
					{
						findViewById(R.id.root_header).setVisibility(View.GONE);
						for (int i = 0; i < getChildCount(); i++)
							if (getChildAt(i) instanceof TicketHistoryPassengerLine)
								removeViewAt(i--);
					}
				}
				else
					addJourneyTrips(trains, there, ticket, tickets, resultListener, showThere, ticketCode);
			}
			else if (ticket.isIdeska())
			{
				// Ideska tests validity in the opposite order: a currently valid ticket hides the
				// rows first. Its validity search runs only when trains exist, and it reads each
				// other ticket's own activation type and validFrom.
				IdeskaTicket ideskaTicket = IdeskaTicket.fromEsws(ticket);
				if (ideskaTicket != null && (!AppUtils.isTicketActive(ticket) || ticket.isRefunded()))
				{
					if (ideskaTicket.isNowValid())
					{
						findViewById(R.id.root_header).setVisibility(View.GONE);
						for (int i = 0; i < getChildCount(); i++)
							if (getChildAt(i) instanceof TicketHistoryPassengerLine)
								removeViewAt(i--);
					}
					else
					{
						boolean journeyEnded = !trains.isEmpty() && ServerTimeSync.instance.getNow()
								.isAfter(((CrwsConnectionTrainInfo) ListUtils.getFromEnd(1, trains)).getDateTime2());
						boolean validAfterArrival = false;
						if (!trains.isEmpty())
						{
							for (EswsBasketTicketsInfo other : tickets)
							{
								IdeskaTicket otherTicket = IdeskaTicket.fromEsws(other);
								if (otherTicket != null && otherTicket.getIdsInfo().getActivationType() == 1
										&& otherTicket.getValidFrom() != null
										&& otherTicket.getValidFrom().isAfter(((CrwsConnectionTrainInfo) ListUtils.getFromEnd(1, trains)).getDateTime2()))
								{
									validAfterArrival = true;
									break;
								}
							}
						}
						if (!journeyEnded && !validAfterArrival)
							addJourneyTrips(trains, there, ticket, tickets, resultListener, showThere, ticketCode);
						else
						{
							delayLabel.setText(getContext().getString(R.string.tickets_history_departure_at_validity));
							findViewById(R.id.ll_header_left).setOnClickListener(null);
							statusIcon.setVisibility(View.GONE);
							View view = getChildAtSafe(childInsertIndex);
							findViewById(R.id.root_header).setVisibility(View.GONE);
							if (view != null && view.getTag() instanceof ViewHolderTrip)
							{
								ViewHolderTrip holder = (ViewHolderTrip) view.getTag();
								findViewById(R.id.root_header).setVisibility(View.GONE);
								holder.setupForHistoryIdeskaGoneState(ticket, there.getTrains(), there.getConn(), resultListener, getContext());
								childInsertIndex++;
							}
							else
							{
								removeViewAndSave(childInsertIndex);
								addView(viewCache.loadTripForHistoryIdeskaInactive(this, ticket, there.getTrains(),
										there.getConn(), resultListener, getContext()).getView(), childInsertIndex++);
							}
						}
					}
				}
				else
					addJourneyTrips(trains, there, ticket, tickets, resultListener, showThere, ticketCode);
			}
			else if (ticket.isIdzk())
			{
				// Same pattern as the IdsJmk branch, using IdzkTicket and isNowValid.
				IdzkTicket idzkTicket = IdzkTicket.fromEsws(ticket);
				if (idzkTicket != null && (!AppUtils.isTicketActive(ticket) || ticket.isRefunded()))
				{
					if (!idzkTicket.isNowValid())
					{
						boolean journeyEnded = !trains.isEmpty() && ServerTimeSync.instance.getNow()
								.isAfter(((CrwsConnectionTrainInfo) ListUtils.getFromEnd(1, trains)).getDateTime2());
						boolean validAfterArrival = false;
						for (EswsBasketTicketsInfo other : tickets)
						{
							if (IdzkTicket.fromEsws(other) != null
									&& idzkTicket.getIdsInfo().getActivationType() == 1 && idzkTicket.getValidFrom() != null && !trains.isEmpty()
									&& idzkTicket.getValidFrom().isAfter(((CrwsConnectionTrainInfo) ListUtils.getFromEnd(1, trains)).getDateTime2()))
							{
								validAfterArrival = true;
								break;
							}
						}
						if (!journeyEnded && !validAfterArrival)
							addJourneyTrips(trains, there, ticket, tickets, resultListener, showThere, ticketCode);
						else
						{
							delayLabel.setText(getContext().getString(R.string.tickets_history_departure_at_validity));
							findViewById(R.id.ll_header_left).setOnClickListener(null);
							statusIcon.setVisibility(View.GONE);
							View view = getChildAtSafe(childInsertIndex);
							findViewById(R.id.root_header).setVisibility(View.GONE);
							if (view != null && view.getTag() instanceof ViewHolderTrip)
							{
								((ViewHolderTrip) view.getTag()).setupForHistoryIdzkGoneState(ticket, there.getTrains(), there.getConn(),
										resultListener, getContext());
								childInsertIndex++;
							}
							else
							{
								removeViewAndSave(childInsertIndex);
								addView(viewCache.loadTripForHistoryIdzkInactive(this, ticket, there.getTrains(), there.getConn(),
										resultListener, getContext()).getView(), childInsertIndex++);
							}
						}
					}
					else
					{
						findViewById(R.id.root_header).setVisibility(View.GONE);
						for (int i = 0; i < getChildCount(); i++)
							if (getChildAt(i) instanceof TicketHistoryPassengerLine)
								removeViewAt(i--);
					}
				}
				else
					addJourneyTrips(trains, there, ticket, tickets, resultListener, showThere, ticketCode);
			}
			else if (ticket.isIdpk())
			{
				// Same pattern as the IdsJmk branch, using IdpkTicket and isNowValidOrProtected.
				IdpkTicket idpkTicket = IdpkTicket.fromEsws(ticket);
				if (idpkTicket != null && (!AppUtils.isTicketActive(ticket) || ticket.isRefunded()))
				{
					if (!idpkTicket.isNowValidOrProtected())
					{
						boolean journeyEnded = !trains.isEmpty() && ServerTimeSync.instance.getNow()
								.isAfter(((CrwsConnectionTrainInfo) ListUtils.getFromEnd(1, trains)).getDateTime2());
						boolean validAfterArrival = false;
						for (EswsBasketTicketsInfo other : tickets)
						{
							if (IdpkTicket.fromEsws(other) != null
									&& idpkTicket.getIdsInfo().getActivationType() == 1 && idpkTicket.getValidFrom() != null && !trains.isEmpty()
									&& idpkTicket.getValidFrom().isAfter(((CrwsConnectionTrainInfo) ListUtils.getFromEnd(1, trains)).getDateTime2()))
							{
								validAfterArrival = true;
								break;
							}
						}
						if (!journeyEnded && !validAfterArrival)
							addJourneyTrips(trains, there, ticket, tickets, resultListener, showThere, ticketCode);
						else
						{
							delayLabel.setText(getContext().getString(R.string.tickets_history_departure_at_validity));
							findViewById(R.id.ll_header_left).setOnClickListener(null);
							statusIcon.setVisibility(View.GONE);
							View view = getChildAtSafe(childInsertIndex);
							findViewById(R.id.root_header).setVisibility(View.GONE);
							if (view != null && view.getTag() instanceof ViewHolderTrip)
							{
								((ViewHolderTrip) view.getTag()).setupForHistoryIdpkGoneState(ticket, there.getTrains(), there.getConn(),
										resultListener, getContext());
								childInsertIndex++;
							}
							else
							{
								removeViewAndSave(childInsertIndex);
								addView(viewCache.loadTripForHistoryIdpkInactive(this, ticket, there.getTrains(), there.getConn(),
										resultListener, getContext()).getView(), childInsertIndex++);
							}
						}
					}
					else
					{
						findViewById(R.id.root_header).setVisibility(View.GONE);
						for (int i = 0; i < getChildCount(); i++)
							if (getChildAt(i) instanceof TicketHistoryPassengerLine)
								removeViewAt(i--);
					}
				}
				else
					addJourneyTrips(trains, there, ticket, tickets, resultListener, showThere, ticketCode);
			}
			else if (ticket.isDuk())
			{
				// DukTicket is parsed only to confirm the kind. Validity comes from the ticket
				// itself: not valid, and either not refunded or without attachments. The search
				// reads each other ticket's validSince, and unlike the other kinds the inactive
				// state keeps the header visible.
				DukTicket dukTicket = DukTicket.fromEsws(ticket);
				Objects.toString(dukTicket);
				if (dukTicket != null && (!AppUtils.isTicketActive(ticket) || ticket.isRefunded()))
				{
					if (!ticket.isValid() && (!ticket.isRefunded() || ticket.getAttachments().isEmpty()))
					{
						boolean journeyEnded = !trains.isEmpty() && ServerTimeSync.instance.getNow()
								.isAfter(((CrwsConnectionTrainInfo) ListUtils.getFromEnd(1, trains)).getDateTime2());
						boolean validAfterArrival = false;
						for (EswsBasketTicketsInfo other : tickets)
						{
							DukTicket otherTicket = DukTicket.fromEsws(other);
							if (otherTicket != null && otherTicket.getValidSince() != null && !trains.isEmpty()
									&& otherTicket.getValidSince().isAfter(((CrwsConnectionTrainInfo) ListUtils.getFromEnd(1, trains)).getDateTime2()))
							{
								validAfterArrival = true;
								break;
							}
						}
						if (!journeyEnded && !validAfterArrival)
							addJourneyTrips(trains, there, ticket, tickets, resultListener, showThere, ticketCode);
						else
						{
							delayLabel.setText(getContext().getString(R.string.tickets_history_departure_at_validity));
							findViewById(R.id.ll_header_left).setOnClickListener(null);
							statusIcon.setVisibility(View.GONE);
							View view = getChildAtSafe(childInsertIndex);
							if (view != null && view.getTag() instanceof ViewHolderTrip)
							{
								((ViewHolderTrip) view.getTag()).setupForHistoryDukGoneState(ticket, there.getTrains(), there.getConn(),
										resultListener, getContext());
								childInsertIndex++;
							}
							else
							{
								removeViewAndSave(childInsertIndex);
								addView(viewCache.loadTripForHistoryDukInactive(this, ticket, there.getTrains(), there.getConn(),
										resultListener, getContext()).getView(), childInsertIndex++);
							}
						}
					}
					else
					{
						findViewById(R.id.root_header).setVisibility(View.GONE);
						for (int i = 0; i < getChildCount(); i++)
							if (getChildAt(i) instanceof TicketHistoryPassengerLine)
								removeViewAt(i--);
					}
				}
				else
					addJourneyTrips(trains, there, ticket, tickets, resultListener, showThere, ticketCode);
			}
			else if (ticket.isValid() && !ticket.getAttachments().isEmpty()
					&& ((EswsBasketTicketsAttachmentInfo) ticket.getAttachments().get(0)).getType() == 3)
			{
				// Reached only for tickets outside the kinds handled above: a valid ticket whose
				// first attachment has type 3 gets no trip rows and a hidden header.
				findViewById(R.id.root_header).setVisibility(View.GONE);
				if (ticket.isIdsJmk() || ticket.isIdsOk() || ticket.isIdeska() || ticket.isIdzk() || ticket.isIdpk()
						|| ticket.isDuk())
				{
					for (int i = 0; i < getChildCount(); i++)
						if (getChildAt(i) instanceof TicketHistoryPassengerLine)
							removeViewAt(i--);
				}
			}
			else
				addJourneyTrips(trains, there, ticket, tickets, resultListener, showThere, ticketCode);

			// For these three kinds, every passenger line anywhere in the card is removed first;
			// the loop below then adds fresh lines for all tickets.
			if (ticket.isIdsJmk() || ticket.isIdzk() || ticket.isIdpk())
			{
				for (int i = 0; i < getChildCount(); i++)
					if (getChildAt(i) instanceof TicketHistoryPassengerLine)
						removeViewAt(i--);
			}

			// one passenger line per ticket
			for (int i = 0; i < tickets.size(); i++)
			{
				// Replaces whatever sits at the cursor, pooling it if it is a holder, before the
				// new line goes in. If the cursor points at the last child, nothing is removed.
				removeViewAndSave(childInsertIndex);
				EventRouter eventRouter = new EventRouter(this, 10);
				// Passenger lines are inflated anew on every bind and are never pooled.
				TicketHistoryPassengerLine line = (TicketHistoryPassengerLine) inflater.inflate(R.layout.ticket_history_passenger_item, this, false);
				JourneyPartMode position;
				// The first line is always JUST_ONE, even when more lines follow; lines in between
				// are NEXT_FROM_MORE, and the last of several is LAST_FROM_MORE. Three tickets
				// give JUST_ONE, NEXT_FROM_MORE, LAST_FROM_MORE.
				if (i == 0)
				{
					position = JourneyPartMode.JUST_ONE;
					// Each branch sets a negative bottom padding, but the call after the loop
					// overwrites it, so only that final value remains.
					setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(),
							-getResources().getDimensionPixelOffset(R.dimen.margin_vert_normal));
				}
				else if (i == tickets.size() - 1)
				{
					position = JourneyPartMode.LAST_FROM_MORE;
					setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(),
							-getResources().getDimensionPixelOffset(R.dimen.margin_vert_normal));
				}
				else
				{
					position = JourneyPartMode.NEXT_FROM_MORE;
					setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(),
							-getResources().getDimensionPixelOffset(R.dimen.margin_vert_none));
				}
				// The last argument is true here, whereas setJourneyTicketHistory passes false.
				line.setParam(eventRouter, tickets.get(i), position, true);
				addView(line, childInsertIndex++);
			}
			setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(),
					-getResources().getDimensionPixelOffset(R.dimen.margin_vert_normal));
			// findViewById returns the first matching descendant, so only the first row containing
			// rl_root_overlay gets the extra top padding.
			View overlay = findViewById(R.id.rl_root_overlay);
			if (overlay != null)
			{
				overlay.setPadding(overlay.getPaddingLeft(),
						getResources().getDimensionPixelOffset(R.dimen.margin_vert_small_normal),
						overlay.getPaddingRight(), overlay.getPaddingBottom());
			}
			// The buy area is always hidden for a bought ticket.
			bottomDivider.setVisibility(View.GONE);
		}
		else
			AppLog.warn("FjResultJourney", "setJourneyTicketHistory - null ticket");

		// Updated even for a null ticket, from whatever the header texts currently hold.
		findViewById(R.id.root_header).setContentDescription(getContext().getResources().getString(R.string.fj_result_header_description)
				.replace("^s^", delayLabel.getText().toString()).replace("^c^", directionLabel.getText().toString()));
	}
    public final TextView departureTimeText;

    /**
     * Binds one direction of a bought ticket in the history list. The header uses the ticket's
     * reference time, plus the first train's delay when showDelays is on. A labelled block decides
     * whether a finished journey shows its inactive summary row; otherwise normal trip rows follow
     * unless tripsHidden is set. Passenger lines are then rebuilt after the rows, each with a mode
     * that depends on complexLast, moreFollowing and its position.
     */
    public void setJourneyTicketHistory(EswsBasketTicketsInfo ticketsInfo,
            List<CrwsConnectionTrainInfo> trains, SearchResultListener listener, boolean complexLast,
            boolean moreFollowing, List<EswsBasketTicketsInfo> passengerTickets, boolean isThere,
            boolean tripsHidden, String label) {
        boolean hasRealtime;
        int delayColor;
        if (!trains.isEmpty()) {
            hasRealtime = !TimeFormats.isNullDate(trains.get(0).getDateTime1());
            // delay data younger than five minutes counts as current
            delayColor = TrainTextFormatter.connectionDelayColor(getContext(), trains.get(0), trains.get(0).getDelay(),
                    trains.get(0).getDelayText(),
                    trains.get(0).getTimestamp() + 300000L > System.currentTimeMillis(), appConfig.isDaytime());
        } else {
            // With no trains, hasRealtime is false, so trains.get(0) below is read only when a
            // train exists.
            delayColor = -1;
            hasRealtime = false;
        }
        boolean showDelays = appConfig.getSettings().showDelays;
        if (showDelays && hasRealtime) {
            // Math.max stops a negative delay from moving the reference time back: a delay of -1
            // adds nothing.
            departureTimeText.setText(TrainTextFormatter.htmlToSpanned(getContext(),
                    TimeFormats.formatRelativeTime(getContext(),
                    ticketsInfo.getRefTime().plusMinutes(Math.max(trains.get(0).getDelay(), 0)), false, null, false,
                    true, false)));
            statusIcon.setVisibility(View.VISIBLE);
            departureTimeText.setPadding(
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8.0F, getResources().getDisplayMetrics()), 0,
                    departureTimeText.getPaddingRight(), 0);
            if (trains.get(0).getDelay() <= -1 && trains.get(0).getDelayText().isEmpty()) {
                statusIcon.getDrawable().mutate()
                        .setColorFilter(ContextCompat.getColor(getContext(), R.color.text_secondary_light),
                        PorterDuff.Mode.SRC_IN);
            } else {
                statusIcon.getDrawable().mutate().setColorFilter(delayColor, PorterDuff.Mode.SRC_IN);
            }
        } else {
            departureTimeText.setText(TrainTextFormatter.htmlToSpanned(getContext(),
                    TimeFormats.formatRelativeTime(getContext(), ticketsInfo.getRefTime(), false, null, false, true, false)));
            statusIcon.setVisibility(View.GONE);
            departureTimeText.setPadding(0, 0, departureTimeText.getPaddingRight(), 0);
        }
        this.listener = listener;
        // Same direction rules as the detail binder: only code 3 can read the back part, and
        // isThere chooses it.
        int direction = ticketsInfo.getDirection();
        EswsBasketTicketsThereAndBackInfo journeyPart;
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
        auxDesc = journeyPart.getConn().getAuxDesc();
        connection = journeyPart.getConn();
        int firstTripIndex = baseChildIndex + 1;
        // Here a header tap goes to JourneyDelayClickListener, whereas the detail binder uses
        // ActionClickListener2.
        findViewById(R.id.ll_header_left).setOnClickListener(new JourneyDelayClickListener(this, listener, 0));

        // a finished journey of an integrated-transport ticket may be shown in its inactive state
        boolean showGoneState;
        // Decides showGoneState. Only a journey whose last arrival lies before server time, on a
        // ticket of one of the listed kinds, is examined; anything else ends false at the bottom
        // of the block. The passenger tickets are then scanned. A non-Duk kind meeting its
        // condition ends the block true at once. A Duk ticket that is null or valid since before
        // the arrival, or a ticket of none of these kinds, breaks the while loop and ends false.
        // An empty list ends true.
        checkGone: {
            if (!trains.isEmpty()
                    && ((CrwsConnectionTrainInfo) ListUtils.fromEnd(1, trains)).getDateTime2()
                    .isBefore(ServerTimeSync.instance.getServerTime().getTime())
                    && (ticketsInfo.isDuk() || ticketsInfo.isIdsJmk() || ticketsInfo.isIdsOk() || ticketsInfo.isIdeska()
                    || ticketsInfo.isIdzk() || ticketsInfo.isIdpk())) {
                Iterator<EswsBasketTicketsInfo> iterator = passengerTickets.iterator();
                // Starts true. If the list runs out, the value left is true when only qualifying
                // Duk tickets were seen, and false once any non-Duk ticket failed its check.
                showGoneState = true;
                while (true) {
                    if (!iterator.hasNext()) {
                        // Running out of tickets leaves the block with showGoneState as it stands.
                        break checkGone;
                    }
                    EswsBasketTicketsInfo passengerTicket = iterator.next();
                    if (passengerTicket.isDuk()) {
                        DukTicket ticket = DukTicket.fromEsws(passengerTicket);
                        // A Duk ticket lets the scan continue only when it parses and its
                        // validSince is null or not before the last arrival.
                        if (ticket == null || ticket.getValidSince() != null && ticket.getValidSince()
                                .isBefore(((CrwsConnectionTrainInfo) ListUtils.fromEnd(1, trains)).getDateTime2())) {
                            break;
                        }
                    } else {
                        if (passengerTicket.isIdsJmk()) {
                            IdsJmkTicket ticket = IdsJmkTicket.fromEsws(passengerTicket);
                            // Activation type 1 together with a validFrom that is null or not
                            // before the last arrival shows the inactive row. For example, a
                            // validFrom one hour after the arrival qualifies; the kinds below also
                            // accept isAfterValidity.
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
                            // A ticket of none of the checked kinds stops the scan, which gives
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
                        // A non-Duk ticket that failed its check. The scan goes on, but it ends
                        // false unless a later ticket qualifies.
                        showGoneState = false;
                    }
                }
            }
            // Reached after a break out of the while loop, or when the outer condition fails.
            showGoneState = false;
        }

        int childIndex;
        // tripsHidden skips both the inactive and the normal rows and only tidies the passenger
        // lines.
        if (!tripsHidden) {
            if (showGoneState) {
                // Inactive row: the header time is replaced by a validity text, the header tap and
                // status icon are removed, and one summary row replaces the first trip child.
                // childIndex ends at baseChildIndex + 2, right after that row.
                departureTimeText.setText(getContext().getString(R.string.tickets_history_departure_at_validity));
                findViewById(R.id.ll_header_left).setOnClickListener(null);
                statusIcon.setVisibility(View.GONE);
                View view = getChildAtSafe(firstTripIndex);
                // A Duk ticket keeps its header visible. The other kinds hide the header only when
                // an existing row is reused, not when a new row is inserted.
                if (ticketsInfo.isDuk()) {
                    if (view != null && view.getTag() instanceof ViewHolderTrip) {
                        ((ViewHolderTrip) view.getTag()).setupForHistoryDukGoneState(ticketsInfo, journeyPart.getTrains(),
                                journeyPart.getConn(), listener, getContext());
                        childIndex = baseChildIndex + 2;
                    } else {
                        removeViewAndSave(firstTripIndex);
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
                        removeViewAndSave(firstTripIndex);
                        View tripView = viewCache.loadTripForHistoryIdsJmkInactive(this, ticketsInfo, journeyPart.getTrains(),
                                journeyPart.getConn(), listener, getContext()).getView();
                        childIndex = baseChildIndex + 2;
                        addView(tripView, firstTripIndex);
                    }
                } else if (ticketsInfo.isIdsOk()) {
                    if (view == null || !(view.getTag() instanceof ViewHolderTrip)) {
                        removeViewAndSave(firstTripIndex);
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
                        removeViewAndSave(firstTripIndex);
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
                        removeViewAndSave(firstTripIndex);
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
                    removeViewAndSave(firstTripIndex);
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
                // Normal rows: the header is shown again, which undoes a hide left over from an
                // earlier bind of this card.
                findViewById(R.id.root_header).setVisibility(View.VISIBLE);
                // When the lists differ in length, existing rows are left untouched and the
                // passenger lines start right after the header.
                if (trains.size() != journeyPart.getTrains().size()) {
                    childIndex = firstTripIndex;
                } else {
                    childIndex = firstTripIndex;
                    int trainIndex = 0;
                    while (trainIndex < journeyPart.getTrains().size()) {
                        CrwsConnectionTrainInfo trainInfo = trains.get(trainIndex);
                        EswsBasketTicketsTrainsInfo ticketTrain = (EswsBasketTicketsTrainsInfo) journeyPart.getTrains()
                                .get(trainIndex);
                        // Read before the transfer step, following the same trace as in
                        // addJourneyTrips.
                        View view = getChildAtSafe(childIndex);
                        // Seats for this train position, gathered across all passenger tickets.
                        TicketPlacesWrapper places = buildTicketPlaces(trainIndex, passengerTickets);
                        if (trainIndex > 0) {
                            childIndex = addTransferView(view, childIndex, ticketTrain.getConnIndex(),
                                    ((EswsBasketTicketsTrainsInfo) journeyPart.getTrains().get(trainIndex - 1))
                                    .getConnIndex(), trainInfo, listener);
                        }
                        boolean isFirst = trainIndex == 0;
                        // trainIndex is incremented before isLast is computed, so isLast is true
                        // when this was the final train.
                        trainIndex++;
                        boolean isLast;
                        if (trainIndex >= journeyPart.getTrains().size()) {
                            isLast = true;
                        } else {
                            isLast = false;
                        }
                        if (view != null && view.getTag() instanceof ViewHolderTrip) {
                            ViewHolderTrip holder = (ViewHolderTrip) view.getTag();
                            CrwsConnectionInfo conn = journeyPart.getConn();
                            boolean isRecent;
                            if (trainInfo.getTimestamp() + 300000L > System.currentTimeMillis()) {
                                isRecent = true;
                            } else {
                                isRecent = false;
                            }
                            // isFirst lands in setupForHistory's delay-prediction flag, while
                            // isThere and label become isPast and sourceId.
                            holder.setupForHistory(ticketsInfo, ticketTrain, conn, trainInfo, isFirst, isLast, places,
                                    isRecent, listener, isThere, label);
                            childIndex++;
                        } else {
                            int insertIndex = childIndex;
                            removeViewAndSave(insertIndex);
                            View tripView = viewCache.loadTripForHistory(this, ticketsInfo, ticketTrain, journeyPart.getConn(),
                                    trainInfo, isFirst, isLast, places, listener, isThere, label).getView();
                            childIndex = insertIndex + 1;
                            addView(tripView, insertIndex);
                        }
                    }
                }
            }
        } else {
            // The header is hidden. Passenger lines are removed for tickets of none of the kinds
            // IdsJmk, IdsOk, Ideska, Idzk and Idpk, and for Duk tickets, since && binds tighter
            // than || in the condition below.
            findViewById(R.id.root_header).setVisibility(View.GONE);
            if (!ticketsInfo.isIdsJmk() && !ticketsInfo.isIdsOk() && !ticketsInfo.isIdeska() && !ticketsInfo.isIdzk()
                    && !ticketsInfo.isIdpk() || ticketsInfo.isDuk()) {
                for (int child = 0; child < getChildCount(); child++) {
                    if (getChildAt(child) instanceof TicketHistoryPassengerLine) {
                        removeViewAt(child);
                        child--;
                    }
                }
            }
            childIndex = firstTripIndex;
        }
        // IdsJmk and Idpk tickets lose every passenger line on every bind, before fresh lines are
        // added below.
        if (ticketsInfo.isIdsJmk() || ticketsInfo.isIdpk()) {
            for (int child = 0; child < getChildCount(); child++) {
                if (getChildAt(child) instanceof TicketHistoryPassengerLine) {
                    removeViewAt(child);
                    child--;
                }
            }
        }
        // One fresh line per passenger ticket, each replacing the child at childIndex.
        int position = 0;
        while (position < passengerTickets.size()) {
            removeViewAndSave(childIndex);
            EventRouter callback = new EventRouter(this, 10);
            TicketHistoryPassengerLine line = (TicketHistoryPassengerLine) inflater.inflate(
                    R.layout.ticket_history_passenger_item, this, false);
            JourneyPartMode linePosition;
            // First line: FIRST_FROM_MORE when more follow, otherwise JUST_ONE_COMPLEX_LAST with
            // complexLast or JUST_ONE without it. Later lines: COMPLEX_LAST_FROM_MORE or
            // LAST_FROM_MORE for the last one, NEXT_FROM_MORE in between. Three tickets with
            // moreFollowing true and complexLast false give FIRST_FROM_MORE, NEXT_FROM_MORE,
            // LAST_FROM_MORE.
            if (position == 0) {
                if (complexLast) {
                    if (moreFollowing) {
                        linePosition = JourneyPartMode.FIRST_FROM_MORE;
                        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(),
                                -getResources().getDimensionPixelOffset(R.dimen.margin_vert_none));
                    } else {
                        // This mode and COMPLEX_LAST_FROM_MORE leave the bottom padding as it was.
                        // There is no padding call after this loop, so the last branch that set a
                        // padding decides the final value.
                        linePosition = JourneyPartMode.JUST_ONE_COMPLEX_LAST;
                    }
                } else if (moreFollowing) {
                    linePosition = JourneyPartMode.FIRST_FROM_MORE;
                    setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(),
                            -getResources().getDimensionPixelOffset(R.dimen.margin_vert_none));
                } else {
                    linePosition = JourneyPartMode.JUST_ONE;
                    setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(),
                            -getResources().getDimensionPixelOffset(R.dimen.margin_vert_normal));
                }
            } else if (complexLast && position == passengerTickets.size() - 1) {
                linePosition = JourneyPartMode.COMPLEX_LAST_FROM_MORE;
            } else if (position == passengerTickets.size() - 1) {
                linePosition = JourneyPartMode.LAST_FROM_MORE;
                setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(),
                        -getResources().getDimensionPixelOffset(R.dimen.margin_vert_normal));
            } else {
                linePosition = JourneyPartMode.NEXT_FROM_MORE;
                setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(),
                        -getResources().getDimensionPixelOffset(R.dimen.margin_vert_none));
            }
            line.setParam(callback, passengerTickets.get(position), linePosition, false);
            addView(line, childIndex);
            position++;
            childIndex++;
        }
        bottomDivider.setVisibility(View.GONE);
        findViewById(R.id.root_header)
                .setContentDescription(getContext().getResources().getString(R.string.fj_result_header_description)
                .replace("^s^", departureTimeText.getText().toString())
                .replace("^c^", directionLabel.getText().toString()));
    }

	/**
	 * Holder for one transfer row inflated from fj_result_transfer. The view is tagged with the
	 * holder so the binders can recognise and reuse it. setup fills the text and colours, and the
	 * static accessors give the click listener the connection id and info.
	 */
	public static class ViewHolderTransfer extends AbstractViewHolder
	{
		private final View view;
		private final TextView txtTransferIcon;
		private final TextView txtTransfer;
		private final DotLineView dotLineView;
		private final Context context;
		private int connectionId;
		private CrwsConnections.CrwsConnectionInfo connInfo;

		public ViewHolderTransfer(Context context, LayoutInflater inflater, ViewGroup parent, ViewCallback viewCallback, SearchResultListener delegate)
		{
			this.view = inflater.inflate(R.layout.fj_result_transfer, parent, false);
			this.txtTransferIcon = (TextView) this.view.findViewById(R.id.txt_transfer_icon);
			this.txtTransfer = (TextView) this.view.findViewById(R.id.txt_transfer);
			this.dotLineView = (DotLineView) this.view.findViewById(R.id.dot_line_view);
			this.context = context;
			// The icon text is set once here; setup changes only its colour.
			this.txtTransferIcon.setText(TrainTextFormatter.htmlToSpanned(context, TrainTextFormatter.ttFontSpan(248)));
			// Lets the dot line draw 8 dp past its own bottom.
			this.dotLineView.setBottomOverdraw(DisplayUtils.dpToPx(context, 8.0F));

			// The binders test this tag with instanceof ViewHolderTransfer to decide whether to
			// reuse the row.
			this.view.setTag(this);
			// TransferClickListener receives this holder, so on a tap it reads the connection id
			// and info last set by setup.
			this.view.setOnClickListener(new TransferClickListener(this, viewCallback, delegate));
		}

		public View getView()
		{
			return this.view;
		}

		public boolean isTransfer()
		{
			return true;
		}

		/**
		 * Sets connInfo after the text. Calling the six-argument form on its own leaves connInfo
		 * from an earlier binding.
		 */
		public void setup(int time, int delay, int connectionId, String unit, CrwsConnections.CrwsConnectionInfo connInfo, String txtReachable, String txtUnreachable)
		{
			this.setup(time, delay, connectionId, unit, txtReachable, txtUnreachable);
			this.connInfo = connInfo;
		}

		/**
		 * A time above -1 formats a duration: the reachable text is tried first, then the
		 * unreachable text, then transfer_cca with time and unit. A time of -1 gives
		 * transfer_unknown followed directly by unit. For example, (5, desc) shows the cca text
		 * for 5 and desc, while (-1, desc) shows the unknown text and then desc.
		 */
		public void setup(int time, int delay, int connectionId, String unit, String txtReachable, String txtUnreachable)
		{
			this.connectionId = connectionId;
			if (time > -1)
			{
				if (txtReachable != null)
					this.txtTransfer.setText(AppUtils.buildTransferCcaText(this.context, true, time, txtReachable));
				else if (txtUnreachable != null)
					this.txtTransfer.setText(AppUtils.buildTransferCcaText(this.context, false, time, txtUnreachable));
				else
					this.txtTransfer.setText(this.context.getString(R.string.transfer_cca, time, unit));
			}
			else
				this.txtTransfer.setText(this.context.getString(R.string.transfer_unknown) + unit);

			// A delay of 1 or 2 colours both texts red; any other value uses the secondary text
			// colour.
			this.txtTransferIcon.setTextColor(ContextCompat.getColor(this.context, (delay == 2 || delay == 1) ?
					R.color.red_3 : R.color.text_secondary_light));
			this.txtTransfer.setTextColor(ContextCompat.getColor(this.context, (delay == 2 || delay == 1) ?
					R.color.red_3 : R.color.text_secondary_light));

			// A row with unreachable text hides its dot line. Every other call shows the line
			// again, which matters for holders reused from the pool.
			this.dotLineView.setVisibility((txtUnreachable != null) ? View.GONE : View.VISIBLE);
		}

		public static CrwsConnections.CrwsConnectionInfo getConnInfo(ViewHolderTransfer holder)
		{
			return holder.connInfo;
		}
		
		public static int getConnectionId(ViewHolderTransfer holder)
		{
			return holder.connectionId;
		}
	}

	/**
	 * Binds one basket offer part. The header shows the first train's planned time without delay,
	 * and the direction label comes from journeyType 1 or 2. Rows and passenger price lines are
	 * rebuilt only when connection differs from the last bound one. The i-th connection train is
	 * paired with the i-th offer train, so the offer needs at least as many trains as the
	 * connection.
	 */
	public void setJourneyTicketSummary(CrwsConnections.CrwsConnectionInfo connection, EswsBasket.EswsBasketOffersPartsInfo offerPart, List<CommonDb.Passenger> passengers, ViewActionCallback callback, FragmentManager fragmentManager, int journeyType, String preselectedCB, ItemsWithTitle classes, boolean removable, View.OnClickListener removeListener)
	{
		// An empty connection hides the header, and delayLabel keeps its earlier text.
		if (connection.getTrains().isEmpty())
			findViewById(R.id.root_header).setVisibility(View.GONE);
		else
			this.delayLabel.setText(TrainTextFormatter.htmlToSpanned(getContext(), TimeFormats.formatRelativeTime(getContext(),
					((CrwsConnections.CrwsConnectionTrainInfo) connection.getTrains().get(0)).getDateTime1(), false, null, false, true, false)));
		this.delayLabel.setPadding(0, 0, this.delayLabel.getPaddingRight(), 0);

		if (journeyType == 1)
			this.directionLabel.setText(getResources().getText(R.string.tickets_summary_journey_there));
		else if (journeyType == 2)
			this.directionLabel.setText(getResources().getText(R.string.tickets_summary_journey_back));
		else
			this.directionLabel.setText("");

		// A removable part shows the remove button; otherwise the label gets a 22 dp right padding
		// instead.
		if (removable)
		{
			this.actionButton.setVisibility(View.VISIBLE);
			this.actionButton.setOnClickListener(removeListener);
			this.directionLabel.setPadding(this.directionLabel.getPaddingLeft(), this.directionLabel.getPaddingTop(), 0, this.directionLabel.getPaddingBottom());
		}
		else
		{
			this.actionButton.setVisibility(View.GONE);
			this.actionButton.setOnClickListener(null);
			this.directionLabel.setPadding(this.directionLabel.getPaddingLeft(), this.directionLabel.getPaddingTop(),
					(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22, getContext().getResources().getDisplayMetrics()),
					this.directionLabel.getPaddingBottom());
		}

		// An equal connection skips the whole rebuild, passenger lines included.
		if (!AppUtils.objectsEqual(this.connection, connection))
		{
			this.connection = connection;
			int childIndex = this.baseChildIndex + 1;
			int trainIndex = 0;
			while (trainIndex < connection.getTrains().size())
			{
				CrwsConnections.CrwsConnectionTrainInfo train = (CrwsConnections.CrwsConnectionTrainInfo) connection.getTrains().get(trainIndex);
				EswsBasket.EswsBasketOffersTrainsInfo offerTrain = (EswsBasket.EswsBasketOffersTrainsInfo) offerPart.getTrains().get(trainIndex);
				View view = getChildAtSafe(childIndex);
				// Transfers follow the same neighbour rule as the ticket views, using the offer
				// trains' connection indexes and no listener.
				if (trainIndex > 0)
					childIndex = addTransferView(view, childIndex, offerTrain.getConnectionTrain(),
							((EswsBasket.EswsBasketOffersTrainsInfo) offerPart.getTrains().get(trainIndex - 1)).getConnectionTrain(), train, null);
				// Incremented early, so trainIndex now points at the next train for the look-ahead
				// below.
				trainIndex++;

				// With offer trains at connection indexes 0 and 2, the first row sees 0 + 1 != 2
				// and gets hasTransfer. With indexes 0 and 1, it depends on the next connection
				// train's walk distance.
				boolean isLastTrainInJourney = trainIndex >= connection.getTrains().size();
				// a transfer follows when the next offered train is not the next connection train, or there is a walk to it
				boolean hasTransfer = (trainIndex < offerPart.getTrains().size()
						&& offerTrain.getConnectionTrain() + 1 != ((EswsBasket.EswsBasketOffersTrainsInfo) offerPart.getTrains().get(trainIndex)).getConnectionTrain())
						|| (!isLastTrainInJourney && ((CrwsConnections.CrwsConnectionTrainInfo) connection.getTrains().get(trainIndex)).getLinkDist() > 0);

				// An explicit classes argument wins; otherwise the offer's own current class and
				// class list are used.
				ItemsWithTitle trainClasses;
				if (classes != null)
					trainClasses = classes;
				else
				{
					ImmutableList offerClasses = offerPart.getClasses();
					String currentClass = offerPart.getCurrentClass();
					trainClasses = new ItemsWithTitle(currentClass, offerClasses);
				}
				// Only a back journey (type 2) whose offer refers to a there part may change its
				// part.
				boolean allowChangePart = journeyType == 2 && offerPart.getTherePart() != -1;

				if (view != null && view.getTag() instanceof ViewHolderTrip)
				{
					ViewHolderTrip holder = (ViewHolderTrip) view.getTag();
					// The argument order maps loaded to cddisabled, allowChangePart to couponUsed
					// and offerPart.getIndex() to reservationIndex in setupForTicketSummary.
					holder.setupForTicketSummary(train, offerTrain, callback, isLastTrainInJourney, hasTransfer, trainClasses, journeyType, preselectedCB,
							offerPart.getProvider(), this.loaded, allowChangePart, offerPart.getIndex());
					childIndex++;
				}
				else
				{
					removeViewAndSave(childIndex);
					View tripView = this.viewCache.loadTripForSummary(this, train, offerTrain, callback, isLastTrainInJourney, hasTransfer, trainClasses,
							journeyType, preselectedCB, offerPart.getProvider(), this.loaded, allowChangePart, offerPart.getIndex()).getView();
					addView(tripView, childIndex);
					childIndex++;
				}
				// Updated after each trip. The first trip therefore uses the value from
				// setPrevJourneyCD or from the previous bind, and later trips use whether this
				// offer's provider equals the fixed code.
				this.loaded = "ZSSK".equals(offerPart.getProvider());
			}

			// Summary cards never show the buy button.
			this.btnBuyTicket.setVisibility(View.GONE);
			if (offerPart != null && passengers != null)
			{
				// Flag bit 1 asks for one line per price; without it, a single line without price
				// data is added.
				if ((offerPart.getFlags() & 1) != 0)
				{
					boolean first = true;
					for (int priceIndex = 0; priceIndex < offerPart.getPrices().size(); priceIndex++)
					{
						EswsBasket.EswsBasketOffersPricesInfo price = (EswsBasket.EswsBasketOffersPricesInfo) offerPart.getPrices().get(priceIndex);
						removeViewAndSave(childIndex);
						TicketSummaryPassengerLine line = (TicketSummaryPassengerLine) this.inflater.inflate(R.layout.ticket_summary_passenger_item, this, false);
						// A price that covers more than one passenger gets a single line with
						// index 0, marked last, and no further prices are shown. Prices covering
						// one passenger each get one line each, with the final one marked last.
						if (price.getPassengerIdx().size() > 1)
						{
							line.setParam(offerPart, price, passengers, 0, true, false, first, preselectedCB);
							addView(line, childIndex);
							break;
						}
						line.setParam(offerPart, price, passengers, priceIndex, priceIndex == offerPart.getPrices().size() - 1, false, first, preselectedCB);
						addView(line, childIndex);
						childIndex++;
						// Only the first line added is flagged first.
						first = false;
					}
				}
				else
				{
					removeViewAndSave(childIndex);
					TicketSummaryPassengerLine line = (TicketSummaryPassengerLine) this.inflater.inflate(R.layout.ticket_summary_passenger_item, this, false);
					line.setParam(offerPart, null, null, 0, true, false, true, preselectedCB);
					addView(line, childIndex);
				}
			}
		}

		findViewById(R.id.root_header).setContentDescription(getContext().getResources().getString(R.string.fj_result_header_description)
				.replace("^s^", this.delayLabel.getText().toString()).replace("^c^", this.directionLabel.getText().toString()));
	}

	public void setLoading(boolean mode)
	{
		this.buyProgressBar.setVisibility(mode ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Sets loaded, which the next setJourneyTicketSummary passes to its first trip row.
	 */
	public void setPrevJourneyCD(boolean loaded)
	{
		this.loaded = loaded;
	}

	public void setRightHeaderVisibility(int visibility)
	{
		this.directionLabel.setVisibility(visibility);
	}
	
	/**
	 * Inflates fj_result_journey into this view and binds the header and buy-area views by id.
	 * Trip rows are later inserted right after root_header.
	 */
	public FjResultJourney(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		this.inflater = LayoutInflater.from(context);
		LayoutInflater.from(context).inflate(R.layout.fj_result_journey, this);
		this.setOrientation(LinearLayout.VERTICAL);
		// Children, such as dot lines with bottom overdraw, may draw past their own bounds and
		// over this view's padding.
		this.setClipChildren(false);
		this.setClipToPadding(false);
		// Default bottom padding; the ticket binders later replace it with a negative value.
		this.setPadding(this.getPaddingLeft(), this.getPaddingTop(), this.getPaddingRight(), context.getResources().getDimensionPixelOffset(R.dimen.margin_vert_small));

		buyIcon = (ImageView) findViewById(R.id.iv_delay_indicator_header);
		delayLabel = (TextView) findViewById(R.id.txt_header_left);
		// The ticket history binding names the same header label departureTimeText.
		departureTimeText = delayLabel;
		directionLabel = (TextView) findViewById(R.id.txt_header_right);
		actionButton = (ImageButton) findViewById(R.id.btn_header_remove);
		btnBuyTicket = findViewById(R.id.btn_buy_ticket);
		bottomDivider = findViewById(R.id.buy_ticket_area);
		bottomDivider2 = findViewById(R.id.buy_price_area);
		basketIcon = (ImageView) findViewById(R.id.iv_basket_icon);
		buyLabel = (TextView) findViewById(R.id.tv_buy_label);
		durationText = (TextView) findViewById(R.id.tv_btn_price_value);
		txtPrice = (TextView) findViewById(R.id.tv_btn_price_caption);
		buyProgressBar = (ProgressBar) findViewById(R.id.buy_btn_progress_bar);
		btnBuyWarningIcon = (ImageView) findViewById(R.id.buy_btn_warning_icon);
		statusIcon = (ImageView) findViewById(R.id.btn_buy_more);
		buyDivider = findViewById(R.id.buy_btn_divider);
		// indexOfChild gives -1 when root_header is not a direct child, which would make rows
		// start at index 0.
		baseChildIndex = indexOfChild(findViewById(R.id.root_header));

		delayLabel.setText("");
		directionLabel.setText("");

		// No descendant of the card can take focus.
		setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

		btnBuyTicket.setOnClickListener(new com.google.android.material.textfield.TargetClickListener(this, 25));
		textPrimaryValue = new TypedValue();
		// Resolved with references followed, so resourceId names the colour resource used for the
		// summary place messages.
		context.getTheme().resolveAttribute(R.attr.text_primary_color, FjResultJourney.textPrimaryValue, true);

		TypedValue accentColor = new TypedValue();
		context.getTheme().resolveAttribute(R.attr.buy_btn_color, accentColor, true);
		// data holds the colour directly when the attribute is a colour value, so no further
		// lookup is needed.
		this.buyButtonColor = accentColor.data;
		this.colorBuyDisabled = ContextCompat.getColor(context, R.color.primary_normal_disabled);
	}

	/**
	 * Per-type pools of detached holders. save pushes holders; each load method pops the most
	 * recently saved one, or builds a new one, and then binds it, so a returned holder is always
	 * fully rebound. A new trip holder takes its layout from the load method that builds it, while
	 * a popped one keeps the layout it was built with.
	 */
	public static class FjResultJourneyViewCache
	{
		private final Stack<ViewHolderTrip> trips = new Stack<>();
		private final Stack<ViewHolderTransfer> transfers = new Stack<>();
		private final Context context;
		private final LayoutInflater inflater;
		private final AppSession gct;

		public FjResultJourneyViewCache(AppSession gct, Context context)
		{
			this.gct = gct;
			this.context = context;
			this.inflater = LayoutInflater.from(this.context);
		}

		public AppSession getGct()
		{
			return gct;
		}

		/**
		 * New transfer holders get a null delegate here; loadTransferForHistory passes one in.
		 */
		public ViewHolderTransfer loadTransfer(ViewGroup parent, int time, int delay, ViewCallback viewCallback, int connectionId, String unit, String txtReachable, String txtUnreachable)
		{
			ViewHolderTransfer holder;
			if (!transfers.isEmpty())
				holder = transfers.pop();
			else
				holder = new ViewHolderTransfer(this.context, this.inflater, parent, viewCallback, null);
			holder.setup(time, delay, connectionId, unit, txtReachable, txtUnreachable);
			return holder;
		}

		/**
		 * Binds through the seven-argument setup, so connInfo is set as well.
		 */
		public ViewHolderTransfer loadTransferForHistory(ViewGroup parent, int time, int delay, ViewCallback viewCallback, int connectionId, String unit, SearchResultListener delegate, CrwsConnections.CrwsConnectionInfo connInfo, String txtReachable, String txtUnreachable)
		{
			ViewHolderTransfer holder;
			if (!transfers.isEmpty())
				holder = transfers.pop();
			else
				holder = new ViewHolderTransfer(this.context, this.inflater, parent, viewCallback, delegate);
			holder.setup(time, delay, connectionId, unit, connInfo, txtReachable, txtUnreachable);
			return holder;
		}

		/**
		 * The arguments reach setup in the same order, so the names here do not match their use:
		 * last carries disableDelayPrediction, first carries isLast, detailsShown carries
		 * isCurrent, and loading carries isReg.
		 */
		public ViewHolderTrip loadTrip(ViewGroup parent, CrwsConnections.CrwsConnectionTrainInfo train, boolean last, boolean first, boolean detailsShown, ViewCallback viewCallback, int connectionId, int destinationIndex, int sourceIndex, boolean loading)
		{
			ViewHolderTrip holder;
			if (trips.size() > 0)
				holder = trips.pop();
			else
				holder = new ViewHolderTrip(this.context, this.inflater, parent, false, false, viewCallback);
			holder.setup(train, last, first, detailsShown, connectionId, destinationIndex, sourceIndex, loading);
			return holder;
		}

		/**
		 * Same order-preserving handoff to setupForHistory: last becomes its delay-prediction
		 * flag, first becomes isLast, loading becomes isPast, and sISK becomes sourceId. isCurrent
		 * is recomputed from the five-minute window.
		 */
		public ViewHolderTrip loadTripForHistory(ViewGroup parent, EswsBasket.EswsBasketTicketsInfo ticket, EswsBasket.EswsBasketTicketsTrainsInfo offer, CrwsConnections.CrwsConnectionInfo connection, CrwsConnections.CrwsConnectionTrainInfo train, boolean last, boolean first, TicketPlacesWrapper ticketPlacesWrapper, SearchResultListener searchResultListener, boolean loading, String sISK)
		{
			ViewHolderTrip holder;
			if (trips.size() > 0)
				holder = trips.pop();
			else
				holder = new ViewHolderTrip(this.context, this.inflater, parent, false, true, null);
			holder.setupForHistory(ticket, offer, connection, train, last, first, ticketPlacesWrapper, (train.getTimestamp() + 300000L) > System.currentTimeMillis(), searchResultListener, loading, sISK);
			return holder;
		}

		/**
		 * New holders are built with the context passed in, not the cache's own context; the other
		 * inactive loaders do the same.
		 */
		public ViewHolderTrip loadTripForHistoryDukInactive(ViewGroup parent, EswsBasket.EswsBasketTicketsInfo ticket, ImmutableList classes, CrwsConnections.CrwsConnectionInfo connection, SearchResultListener searchResultListener, Context context)
		{
			ViewHolderTrip holder;
			if (trips.size() > 0)
				holder = trips.pop();
			else
				holder = new ViewHolderTrip(context, this.inflater, parent, false, true, null);
			holder.setupForHistoryDukGoneState(ticket, classes, connection, searchResultListener, context);
			return holder;
		}

		public ViewHolderTrip loadTripForHistoryIdeskaInactive(ViewGroup parent, EswsBasket.EswsBasketTicketsInfo ticket, ImmutableList classes, CrwsConnections.CrwsConnectionInfo connection, SearchResultListener searchResultListener, Context context)
		{
			ViewHolderTrip holder;
			if (trips.size() > 0)
				holder = trips.pop();
			else
				holder = new ViewHolderTrip(context, this.inflater, parent, false, true, null);
			holder.setupForHistoryIdeskaGoneState(ticket, classes, connection, searchResultListener, context);
			return holder;
		}

		public ViewHolderTrip loadTripForHistoryIdpkInactive(ViewGroup parent, EswsBasket.EswsBasketTicketsInfo ticket, ImmutableList classes, CrwsConnections.CrwsConnectionInfo connection, SearchResultListener searchResultListener, Context context)
		{
			ViewHolderTrip holder;
			if (trips.size() > 0)
				holder = trips.pop();
			else
				holder = new ViewHolderTrip(context, this.inflater, parent, false, true, null);
			holder.setupForHistoryIdpkGoneState(ticket, classes, connection, searchResultListener, context);
			return holder;
		}

		public ViewHolderTrip loadTripForHistoryIdsJmkInactive(ViewGroup parent, EswsBasket.EswsBasketTicketsInfo ticket, ImmutableList classes, CrwsConnections.CrwsConnectionInfo connection, SearchResultListener searchResultListener, Context context)
		{
			ViewHolderTrip holder;
			if (trips.size() > 0)
				holder = trips.pop();
			else
				holder = new ViewHolderTrip(context, this.inflater, parent, false, true, null);
			// The ticket argument is not passed on, because the IdsJmk inactive row is bound from
			// the trains and the connection alone.
			holder.setupForHistoryIdsJmkGoneState(classes, connection, searchResultListener, context);
			return holder;
		}

		public ViewHolderTrip loadTripForHistoryIdsOkInactive(ViewGroup parent, EswsBasket.EswsBasketTicketsInfo ticket, ImmutableList classes, CrwsConnections.CrwsConnectionInfo connection, SearchResultListener searchResultListener, Context context)
		{
			ViewHolderTrip holder;
			if (trips.size() > 0)
				holder = trips.pop();
			else
				holder = new ViewHolderTrip(context, this.inflater, parent, false, true, null);
			holder.setupForHistoryIdsOkGoneState(ticket, classes, connection, searchResultListener, context);
			return holder;
		}

		public ViewHolderTrip loadTripForHistoryIdzkInactive(ViewGroup parent, EswsBasket.EswsBasketTicketsInfo ticket, ImmutableList classes, CrwsConnections.CrwsConnectionInfo connection, SearchResultListener searchResultListener, Context context)
		{
			ViewHolderTrip holder;
			if (trips.size() > 0)
				holder = trips.pop();
			else
				holder = new ViewHolderTrip(context, this.inflater, parent, false, true, null);
			holder.setupForHistoryIdzkGoneState(ticket, classes, connection, searchResultListener, context);
			return holder;
		}

		/**
		 * New holders built here use the ticket summary layout.
		 */
		public ViewHolderTrip loadTripForSummary(ViewGroup parent, CrwsConnections.CrwsConnectionTrainInfo trainInfo, EswsBasket.EswsBasketOffersTrainsInfo offerTrain, ViewActionCallback callback, boolean isLastTrainInJourney, boolean hasTransfer, ItemsWithTitle classes, int journeyType, String preselectedCB, String providerStr, boolean loading, boolean allowChangePart, int offerIndex)
		{
			ViewHolderTrip holder;
			if (trips.size() > 0)
				holder = trips.pop();
			else
				holder = new ViewHolderTrip(this.context, this.inflater, parent, true, false, null);
			holder.setupForTicketSummary(trainInfo, offerTrain, callback, isLastTrainInJourney, hasTransfer, classes, journeyType, preselectedCB, providerStr, loading, allowChangePart, offerIndex);
			return holder;
		}

		/**
		 * Null and holders of any other type are ignored.
		 */
		public void save(AbstractViewHolder holder)
		{
			if (holder instanceof ViewHolderTrip)
				trips.push((ViewHolderTrip) holder);
			else if (holder instanceof ViewHolderTransfer)
				transfers.push((ViewHolderTransfer) holder);
		}
	}

	/**
	 * Same value as BUNDLE_CURRENT_CLASS_KEY, built from the same class name and suffix.
	 */
	public static final String BUNDLE_CURRENT_CLASS = TicketSummaryActivity.class.getName() + ".BUNDLE_CURRENT_CLASS";

	public TextView badgeText;
	public TextView txtName;
	public ImageView secondaryIcon;
	public ImageView trailingIcon;

	/**
	 * A list which only keeps the last maxSize added items
	 * @param <K>
     * A list capped at maxSize. Only add(K) enforces the cap: addAll and add(index, k) bypass it.
     * For example, with maxSize 3, adding 1, 2, 3, 4 leaves [2, 3, 4].
	 */
	public static class LimitedSizeQueue<K> extends ArrayList<K> {

	    private int maxSize;

	    public LimitedSizeQueue(int size){
	        this.maxSize = size;
	    }

	    /**
	     * Only this overload trims the list, and what it removes is always the oldest element, at
	     * index 0.
	     */
	    @Override
	    public boolean add(K k){
	        boolean r = super.add(k);
	        if (size() > maxSize){
	            remove(0);
	        }
	        return r;
	    }

		/**
		 * Throws IndexOutOfBoundsException on an empty list, as ArrayList.get does.
		 */
		public K getOldest() {
			return get(0);
		}

		/**
		 * Returns the most recently added element, and throws on an empty list just like
		 * getOldest.
		 */
		public K getYongest() {
			return get(size() - 1);
		}
	}

	/**
	 * Holds the views of one trip row. The same holder is rebound through setup or
	 * setupForHistory, so every branch sets each view's visibility explicitly.
	 * Holds the views of one trip row. Each setupForHistory...GoneState method turns the row into
	 * a summary of a ticket from a transit system, using one logo and name, hiding times, the dot
	 * line, delay and table, and linking to a new connection search.
	 */
	public static class ViewHolderTrip extends AbstractViewHolder {

		private final View view;

		private final TextView txtVehIcon;
		private final TextView txtVehName;

		private final TextView txtDepTime;
		private final TextView txtDepStop;
		private final TextView txtArrTime;
		private final TextView txtArrStop;

		private final LinearLayout llDelay;
		private final ImageView ivDelayIndicator;
		private final TextView txtDelay;
		private final ImageView ivDelayHistoryIndicator;
		private final TextView txtExtraordinaryChange;

		/**
		 * These logo views exist only in the ticket history layout. Elsewhere they stay null,
		 * which is why setAllHistoryIdsLogoGone checks each one.
		 */
		private ImageView ivDukLogo;
		private ImageView ivIdsJmkLogo;
		private ImageView ivIdsOkLogo;
		private ImageView ivIdzkLogo;
		private ImageView ivIdpkLogo;
		private ImageView ivIdeskaLogo;
		private TextView txtVehicleTitle;
		private TextView txtClassTitle;
		private TextView txtClassValue;
		private TextView txtVehicleValue;
		/**
		 * Top paddings of the vehicle title and value as inflated. Storing them lets the summary
		 * add the class row's padding without the value growing across rebinds.
		 */
		private int vehicleTitlePaddingTop;
		private int vehicleValuePaddingTop;
		private TextView txtReservationValue;
		private TextView txtPlaceValue;
		private TextView txtClassButton;
		private TextView txtReservationButton;
		private TextView txtPlaceButton;
		private TextView tvFindConnection;
		private ImageView anomalyIndicator;

		private LinearLayout llClassCD;
		private TextView txtClassValueCD;
		private TextView txtClassButtonCD;
		private RelativeLayout rlRoot;
		private TableLayout tableLayout;
		private TextView txtPlaceFlagsMessage;
		private LinearLayout llPlaceDetail;
		private TextView tvPlaceDetail;

		private final View fakeSpace;
		private final DotLineView dotLineView;

		private final TextView fakeViewConnId;
		private final TextView fakeViewTripInd;
		private final TextView fakeViewDelayQuery;

		/**
		 * Whether the delay data counted as fresh at the last bind.
		 */
		boolean isCurrent;
		/**
		 * These timestamps are read and written only through the static get and set accessors
		 * below.
		 */
		private long lastRefreshDragging;
		private long lastEdgeReturning;
		private long lastNextItem;
		private static final int DOT_LINE_HEIGHT = 16;
		private static final int SUMMARY_DOT_LINE_HEIGHT = 24;
		private static final int SUMMARY_DOT_LINE_HEIGHT_TRANSFER = 10;
		private RelativeLayout rlReservation;
		private CrwsConnections.CrwsConnectionTrainInfo connectionTrainInfo;
		private AppSession gct;
		private final Context context;

		private TableRow trClass, trPlace, trVehicle;

		/**
		 * Static and capped at the 50 most recent entries, so one list is shared by every trip
		 * holder.
		 */
		public static LimitedSizeQueue<Pair<Long, Integer>> lastPositionsSet = new LimitedSizeQueue<>(50);
		/**
		 * Static, so every trip holder shares this one value.
		 */
		public static int lastSelectedIndex = 0;
		public static String lastAuxDesc = null;
		public static long lastRefreshIdle = 0;
		/**
		 * Only ever set to true, in setupForTicketSummary. Once a pooled holder has shown places,
		 * the vehicle row check treats places as set on all later binds.
		 */
		private boolean isPlaceSet = false;

		/**
		 * setup casts it to FjResultJourneyCallbacks, so rows bound through setup need that
		 * callback type. Summary and history holders are built with null.
		 */
		ViewCallback callbacks;

		/**
		 * Inflates one of three layouts: summary wins when both flags are set, history comes next,
		 * and the search-result layout is used otherwise. findViewById returns null for views
		 * missing from the chosen layout, so each setup method may only touch views that its
		 * layout has.
		 */
		public ViewHolderTrip (Context context, LayoutInflater inflater, ViewGroup parent, boolean isTicketSummaryActivity, boolean isTicketHistoryActivity, ViewCallback callback) {
			if (isTicketSummaryActivity) {
				this.view = inflater.inflate( R.layout.ticket_summary_result_trip, parent, false );
			}
			else if (isTicketHistoryActivity) {
				this.view = inflater.inflate( R.layout.ticket_history_result_trip, parent, false );
			}
			else {
				this.view = inflater.inflate( R.layout.fj_result_trip_parent, parent, false );
			}
			this.rlRoot = (RelativeLayout) view.findViewById(R.id.rl_root);
			this.txtVehIcon = (TextView) view.findViewById(R.id.txt_veh_icon);
			this.txtVehName = (TextView) view.findViewById( R.id.txt_veh_name );

			this.txtDepTime = (TextView) view.findViewById( R.id.txt_dep_time );
			this.txtDepStop = (TextView) view.findViewById( R.id.txt_dep_stop );
			this.txtArrTime = (TextView) view.findViewById( R.id.txt_arr_time );
			this.txtArrStop = (TextView) view.findViewById( R.id.txt_arr_stop );

			this.llDelay = (LinearLayout) view.findViewById( R.id.ll_delay );
			this.ivDelayIndicator = (ImageView) view.findViewById( R.id.iv_delay_indicator );
			this.txtDelay = (TextView) view.findViewById( R.id.txt_delay );
			this.ivDelayHistoryIndicator = (ImageView) view.findViewById( R.id.iv_delay_history_indicator );
			this.txtExtraordinaryChange = (TextView) view.findViewById( R.id.txt_extraordinary_change );

			this.viewPager = (CustomViewPager) view.findViewById(R.id.viewpager);
			// These three text views hold the connection id, trip index and delay query as text;
			// setup fills them.
			this.fakeViewConnId = (TextView) view.findViewById(R.id.fake_view_connid);
			this.fakeViewTripInd = (TextView) view.findViewById(R.id.fake_view_tripind);
			this.fakeViewDelayQuery = (TextView) view.findViewById(R.id.fake_view_delayquery);

			this.tvFindConnection = (TextView) view.findViewById(R.id.tv_find_connection);
			this.trPlace = (TableRow) view.findViewById(R.id.tableRowPlace);
			this.txtPlaceButton = (TextView) view.findViewById(R.id.txt_place_button);

			if (isTicketSummaryActivity) {
				this.trClass = (TableRow) view.findViewById(R.id.tableRowClass);
				this.trVehicle = (TableRow) view.findViewById(R.id.tableRowVehicle);
				this.trPlace = (TableRow) view.findViewById(R.id.tableRowPlace);

				this.rlReservation = (RelativeLayout) view.findViewById(R.id.rlReservation);
				this.llClassCD = (LinearLayout) view.findViewById(R.id.ll_class_CD);
				this.txtClassValueCD = (TextView) view.findViewById(R.id.txt_class_value_CD);
				this.txtClassButtonCD = (TextView) view.findViewById(R.id.txt_class_button_CD);

				this.txtVehicleTitle = (TextView) view.findViewById(R.id.txt_vehicle_title);
				this.txtClassTitle = (TextView) view.findViewById(R.id.txt_class_title);
				this.txtClassValue = (TextView) view.findViewById(R.id.txt_class_value);
				this.txtVehicleValue = (TextView) view.findViewById(R.id.txt_vehicle_value);
				this.vehicleTitlePaddingTop = this.txtVehicleTitle.getPaddingTop();
				this.vehicleValuePaddingTop = this.txtVehicleValue.getPaddingTop();
				this.txtReservationValue = (TextView) view.findViewById(R.id.txt_reservation_value);
				this.txtPlaceValue = (TextView) view.findViewById(R.id.txt_place_value);
				this.txtClassButton = (TextView) view.findViewById(R.id.txt_class_button);
				this.txtReservationButton = (TextView) view.findViewById(R.id.txt_reservation_button);
				this.tableLayout = (TableLayout) view.findViewById(R.id.table_layout);
				this.txtPlaceFlagsMessage = (TextView) view.findViewById(R.id.place_flags_message);
				this.llPlaceDetail = (LinearLayout) view.findViewById(R.id.ll_place_detail);
				this.tvPlaceDetail = (TextView) view.findViewById(R.id.tv_place_detail);
			}
			else if (isTicketHistoryActivity) {

				// History rows use rl_root_overlay as rlRoot, so the inactive-row click listeners
				// attach to the overlay.
				this.rlRoot = (RelativeLayout) view.findViewById(R.id.rl_root_overlay);
				this.trClass = (TableRow) view.findViewById(R.id.tableRowClass);
				this.trVehicle = (TableRow) view.findViewById(R.id.tableRowVehicle);
				this.txtClassTitle = (TextView) view.findViewById(R.id.txt_class_title);
				this.txtVehicleTitle = (TextView) view.findViewById(R.id.txt_vehicle_title);
				this.txtClassValue = (TextView) view.findViewById(R.id.txt_class_value);
				this.txtVehicleValue = (TextView) view.findViewById(R.id.txt_vehicle_value);
				this.txtPlaceValue = (TextView) view.findViewById(R.id.txt_place_value);
				this.tableLayout = (TableLayout) view.findViewById(R.id.table_layout);
				this.ivDukLogo = (ImageView) view.findViewById(R.id.iv_duk_logo);
				this.ivIdsJmkLogo = (ImageView) view.findViewById(R.id.iv_idsjmk_logo);
				this.ivIdsOkLogo = (ImageView) view.findViewById(R.id.iv_idsok_logo);
				this.ivIdzkLogo = (ImageView) view.findViewById(R.id.iv_idzk_logo);
				this.ivIdpkLogo = (ImageView) view.findViewById(R.id.iv_idpk_logo);
				this.ivIdeskaLogo = (ImageView) view.findViewById(R.id.iv_ideska_logo);
			}

			this.fakeSpace = view.findViewById( R.id.fake_space );
			this.dotLineView = (DotLineView) view.findViewById( R.id.dot_line_view );
			this.anomalyIndicator = (ImageView) view.findViewById( R.id.anomaly_indicator );
			this.callbacks = callback;

			this.context = context;
			// The session comes from BaseTaskHost.instance, not from the cache's gct.
			gct = BaseTaskHost.instance;

			// The binders recognise this row by testing the tag with instanceof ViewHolderTrip.
			this.view.setTag( this );
		}

		/**
		 * setup adds it to the pager once per holder, and it is kept across rebinds.
		 */
		ViewPager.OnPageChangeListener onPageChangeListener;

		private CustomViewPager viewPager;

		/**
		 * Copies rlRoot's current height to the pager's minimum height before hiding rlRoot, so
		 * the row keeps its height after the switch.
		 */
		public void changeViewPagerVisibility () {
			viewPager.setMinimumHeight(rlRoot.getHeight());
			rlRoot.setVisibility(GONE);
			viewPager.setVisibility(VISIBLE);
		}

		@Override
		public View getView () {
			return view;
		}

		@Override
		public boolean isTransfer () {
			return false;
		}

		/**
		 * The null checks cover layouts without logos; every history bind starts with all logos
		 * hidden.
		 */
		private void setAllHistoryIdsLogoGone() {
			if (ivDukLogo != null)
				ivDukLogo.setVisibility(View.GONE);
			if (ivIdsJmkLogo != null)
				ivIdsJmkLogo.setVisibility(View.GONE);
			if (ivIdsOkLogo != null)
				ivIdsOkLogo.setVisibility(View.GONE);
			if (ivIdzkLogo != null)
				ivIdzkLogo.setVisibility(View.GONE);
			if (ivIdpkLogo != null)
				ivIdpkLogo.setVisibility(View.GONE);
			if (ivIdeskaLogo != null)
				ivIdeskaLogo.setVisibility(View.GONE);
		}

		/**
		 * Unique vehicle numbers of places without flag bit 1, sorted as strings and joined with
		 * ", ". Vehicles "12", "3", "12" give "12, 3", because "12" sorts before "3".
		 */
		private String getVehicleString(EswsBasket.EswsBasketOffersTrainsInfo bbti) {
			StringBuilder sb = new StringBuilder();
			// unique vehicle numbers of places without flag 1, sorted
			Set<String> mySet = new HashSet<String>();
			for (EswsBasket.EswsBasketOffersPlacesDescInfo bbti2 : bbti.getPlacesDescription()) {
				if ((bbti2.getFlags() & 1) != 0)
					continue;
				mySet.add(bbti2.getVehicleNum());
			}
			List<String> sortedList = new ArrayList<>(mySet);
			Collections.sort(sortedList);
			for (int i=0; i<sortedList.size(); i++) {
				sb.append(sortedList.get(i));
				if (i < sortedList.size()-1) {
					sb.append(", ");
				}
			}
			return sb.toString();
		}

		/**
		 * The intent is built with the session's context but started from the holder's context.
		 */
		private void onDelayClick(CrwsConnections.CrwsConnectionTrainInfo connectionTrainInfo, View view) {
			context.startActivity( DelayHistoryActivity.createIntent( gct.context, connectionTrainInfo ) );
		}

		/** The places of the wrapper as one text, e.g. "12/34, 12/35". */
		private static String placesText(TicketPlacesWrapper wrapper) {
			StringBuilder sb = new StringBuilder();
			for (TicketPlace ticketPlace : wrapper.getPlaces()) {
				if (sb.length() > 0)
					sb.append(", ");
				sb.append(ticketPlace.getCompoundPlace());
			}
			return sb.toString();
		}

		/**
		 * Logs a ViewPlace tap with combId as both of the first two values, then hands the seat
		 * wrapper to the listener.
		 */
		private void onHistoryClick(EswsBasket.EswsBasketTicketsInfo ti, EswsBasket.EswsBasketTicketsTrainsInfo history, String combId, SearchResultListener searchResultListener, TicketPlacesWrapper ticketPlacesWrapper, View view) {
			ti.getId();
			ti.isBack();
			history.getConnIndex();
			gct.analyticsTracker.logAction( combId, combId,
					"OnTap:Action", "ViewPlace" );
			searchResultListener.onTicketPlaces(ticketPlacesWrapper);
		}

		/**
		 * Builds an HTML message in which each detail's header is bold and its text is a list
		 * item, e.g. <b>header</b><ul><li>text</li></ul>, and opens it in WebActivity under the
		 * place detail title.
		 */
		private void onPlaceDetailClick (EswsBasket.EswsBasketOffersTrainsInfo bti, View view) {

			Context context = this.context;
			String title = context.getString(R.string.tickets_summary_place_detail_title);

			StringBuilder message = new StringBuilder();
			for (EswsBasket.EswsPriceOfferPlaceDetailInfo detail : bti.getPlaceDetails()) {
				message.append("<b>");
				message.append(detail.getHeader());
				message.append("</b><ul><li>");
				message.append(detail.getText());
				message.append("</li></ul>\n");
			}

			Intent intent = WebActivity.createIntent(context, "", title, false, message.toString(), "ChosenPlaceWarning");
			this.context.startActivity(intent);

		}

		/**
		 * Each kind's inactive row starts a new search from fromId to toId, using the connection's
		 * combId with its region suffix stripped; all six handlers do exactly the same.
		 */
		public static void handleDukGoneClick(SearchResultListener searchResultListener, String fromId, String toId, CrwsConnections.CrwsConnectionInfo ci, View view) {
			searchResultListener.onSelected( fromId, toId, CrwsFormats.stripRegionSuffix( ci.getCombId() ) );
		}

		public static void handleIdsJmkGoneClick(SearchResultListener searchResultListener, String fromId, String toId, CrwsConnections.CrwsConnectionInfo ci, View view) {
			searchResultListener.onSelected( fromId, toId, CrwsFormats.stripRegionSuffix( ci.getCombId() ) );
		}

		public static void handleIdsOkGoneClick(SearchResultListener searchResultListener, String fromId, String toId, CrwsConnections.CrwsConnectionInfo ci, View view) {
			searchResultListener.onSelected( fromId, toId, CrwsFormats.stripRegionSuffix( ci.getCombId() ) );
		}

		public static void handleIdzkGoneClick(SearchResultListener searchResultListener, String fromId, String toId, CrwsConnections.CrwsConnectionInfo ci, View view) {
			searchResultListener.onSelected( fromId, toId, CrwsFormats.stripRegionSuffix( ci.getCombId() ) );
		}

		public static void handleIdpkGoneClick(SearchResultListener searchResultListener, String fromId, String toId, CrwsConnections.CrwsConnectionInfo ci, View view) {
			searchResultListener.onSelected( fromId, toId, CrwsFormats.stripRegionSuffix( ci.getCombId() ) );
		}

		public static void handleIdeskaGoneClick(SearchResultListener searchResultListener, String fromId, String toId, CrwsConnections.CrwsConnectionInfo ci, View view) {
			searchResultListener.onSelected( fromId, toId, CrwsFormats.stripRegionSuffix( ci.getCombId() ) );
		}

		public static void openDelayHistory(ViewHolderTrip holder, CrwsConnections.CrwsConnectionTrainInfo connectionTrainInfo, View view) {
			holder.onDelayClick(connectionTrainInfo, view);
		}

		public static void openPlaceDetail(ViewHolderTrip holder, EswsBasket.EswsBasketOffersTrainsInfo bti, View view) {
			holder.onPlaceDetailClick(bti, view);
		}

		public static CustomViewPager getViewPager(ViewHolderTrip holder) {
			return holder.viewPager;
		}

		public static CrwsConnections.CrwsConnectionTrainInfo getConnectionTrainInfo(ViewHolderTrip holder) {
			return holder.connectionTrainInfo;
		}

		public static TextView getFakeViewConnId(ViewHolderTrip holder) {
			return holder.fakeViewConnId;
		}

		public static TextView getFakeViewTripInd(ViewHolderTrip holder) {
			return holder.fakeViewTripInd;
		}

		public static TextView getFakeViewDelayQuery(ViewHolderTrip holder) {
			return holder.fakeViewDelayQuery;
		}

		public static AppSession getGct2(ViewHolderTrip holder) {
			return holder.gct;
		}

		public static long getLastEdgeReturning(ViewHolderTrip holder) {
			return holder.lastEdgeReturning;
		}

		public static void setLastEdgeReturning(ViewHolderTrip holder, long time) {
			holder.lastEdgeReturning = time;
		}

		public static long getLastNextItem(ViewHolderTrip holder) {
			return holder.lastNextItem;
		}

		public static void setLastNextItem(ViewHolderTrip holder, long time) {
			holder.lastNextItem = time;
		}

		public static long getLastRefreshDragging(ViewHolderTrip holder) {
			return holder.lastRefreshDragging;
		}

		public static void setLastRefreshDragging(ViewHolderTrip holder, long time) {
			holder.lastRefreshDragging = time;
		}

		/**
		 * Only views with margin layout params are changed; any other view is left as it is.
		 */
		public static void setStartMargin(View view, int px) {
			Objects.toString(view);
			ViewGroup.LayoutParams layoutParams1 = view.getLayoutParams();
			if (layoutParams1 instanceof ViewGroup.MarginLayoutParams) {
				((ViewGroup.MarginLayoutParams) layoutParams1).setMarginStart(px);
				view.requestLayout();
			}

		}

		/**
		 * Binds a search-result row. disableDelayPrediction carries the first-train flag from
		 * setJourney and gates the delay indicator, while isReg keeps the last row's dot line when
		 * a closing walk follows. The pager adapter is rebuilt on every bind, but the page
		 * listener is added only once.
		 */
		public void setup(CrwsConnections.CrwsConnectionTrainInfo connectionTrainInfo, boolean disableDelayPrediction, boolean isLast, boolean isCurrent, int connId, int tripInd, int trainCount, boolean isReg) {
			this.connectionTrainInfo = connectionTrainInfo;
			this.isCurrent = isCurrent;
			// When the pager is disabled, the plain rlRoot is shown; otherwise the pager replaces
			// it.
			if (((FjResultJourneyCallbacks) callbacks).fragment.pagerDisabled) {
				rlRoot.setVisibility(View.VISIBLE);
				viewPager.setVisibility(View.GONE);
			} else {
				rlRoot.setVisibility(View.GONE);
				viewPager.setVisibility(View.VISIBLE);

			}
			// Rows with a non-zero selected train index are dimmed to 45% opacity.
			if (connectionTrainInfo.getSelectedTrainIndex() == 0)
				rlRoot.setAlpha(1f);
			else
				rlRoot.setAlpha(0.45f);
			TripPagerAdapter adapter = new TripPagerAdapter(this, context, tripInd, trainCount, isReg);
			viewPager.setAdapter(adapter);
			// The current page is the selected train index offset by 7: index 0 opens page 7,
			// index 2 opens page 9.
			viewPager.setCurrentItem(7 + connectionTrainInfo.getSelectedTrainIndex());
			if (onPageChangeListener == null) {
				onPageChangeListener = new TripPageChangeListener(this);
				viewPager.addOnPageChangeListener(onPageChangeListener);
			}
			CrwsTrains.CrwsTrainDataInfo trainData = connectionTrainInfo.getTrainData();
			CrwsTrains.CrwsTrainRouteInfo fromRoute = trainData.getRoute().get(connectionTrainInfo.getFrom());
			CrwsTrains.CrwsTrainRouteInfo toRoute = trainData.getRoute().get(connectionTrainInfo.getTo());
			txtVehIcon.setText(TrainTextFormatter.htmlToSpanned(this.context, TrainTextFormatter.ttSymbol(CrwsTrains.CrwsTrainInfo.getTrTypeFromTrTypeId(trainData.getInfo().getId()))));
			txtVehIcon.setTextColor(trainData.getInfo().getColor(gct.isDaytime()));
			txtVehName.setText(TrainTextFormatter.appendFixedCodesColored(context, trainData.getName(), trainData.getInfo().getFixedCodes(), DisplayMode.COMMON));
			txtVehName.setTextColor(trainData.getInfo().getColor(gct.isDaytime()));
			// When the departure is flagged on the route, both the time and the station name are
			// struck through. A leading U+2007 figure space is left out of the strike, so a time
			// padded with one such space is struck from index 1.
			if (CommonHelpers.hasRouteFlag(fromRoute, true)) {
				String dateTime = TimeFormats.formatTime(connectionTrainInfo.getDateTime1(), false, true);
				SpannableString ss = new SpannableString(dateTime);
				ss.setSpan(new StrikethroughSpan(), dateTime.length() <= 0 || dateTime.charAt(0) != '\u2007' ? 0 : 1, ss.length(), 0);
				txtDepTime.setText(ss, TextView.BufferType.SPANNABLE);
				// Odjezd
				ss = new SpannableString(TrainTextFormatter.appendFixedCodes(this.context, fromRoute.getStation().getName(), fromRoute.getStation().getFixedCodes(), fromRoute.getFixedCodes(), DisplayMode.NONE));
				// Only the length of the station name is struck; codes appended after it stay
				// plain.
				ss.setSpan(new StrikethroughSpan(), 0, fromRoute.getStation().getName().length(), 0);
				txtDepStop.setText(ss, TextView.BufferType.SPANNABLE);
			} else {
				txtDepTime.setText(TimeFormats.formatTime(connectionTrainInfo.getDateTime1(), false, true));
				// Odjezd
				txtDepStop.setText(TrainTextFormatter.appendFixedCodes(this.context, fromRoute.getStation().getName(), fromRoute.getStation().getFixedCodes(), fromRoute.getFixedCodes(), DisplayMode.COMMON));
			}
			ViewHelpers.setDrtTextColor(this.context, trainData.getInfo(), txtDepTime);
			if (CommonHelpers.hasRouteFlag(toRoute, false)) {
				String dateTime = TimeFormats.formatTime(connectionTrainInfo.getDateTime2(), true, true);
				SpannableString ss = new SpannableString(dateTime);
				ss.setSpan(new StrikethroughSpan(), dateTime.length() <= 0 || dateTime.charAt(0) != '\u2007' ? 0 : 1, ss.length(), 0);
				txtArrTime.setText(ss, TextView.BufferType.SPANNABLE);
				// Prijezd
				ss = new SpannableString(TrainTextFormatter.appendFixedCodes(this.context, toRoute.getStation().getName(), toRoute.getStation().getFixedCodes(), toRoute.getFixedCodes(), DisplayMode.COMMON));
				ss.setSpan(new StrikethroughSpan(), 0, toRoute.getStation().getName().length(), 0);
				txtArrStop.setText(ss, TextView.BufferType.SPANNABLE);
			} else {
				txtArrTime.setText(TimeFormats.formatTime(connectionTrainInfo.getDateTime2(), true, true));
				// Prijezd
				txtArrStop.setText(TrainTextFormatter.appendFixedCodes(this.context, toRoute.getStation().getName(), toRoute.getStation().getFixedCodes(), toRoute.getFixedCodes(), DisplayMode.COMMON));
			}
			ViewHelpers.setDrtTextColor(this.context, trainData.getInfo(), txtArrTime);
			fakeViewConnId.setText(String.valueOf(connId));
			fakeViewTripInd.setText(String.valueOf(tripInd));
			fakeViewDelayQuery.setText(connectionTrainInfo.getDelayQuery());
			// A flag at either end means an extraordinary change; flags at both ends mean the
			// train is cancelled.
			boolean hasExtraordinaryChange = (CommonHelpers.hasRouteFlag(fromRoute, true) || CommonHelpers.hasRouteFlag(toRoute, false));
			boolean hasCancelledTrain = (CommonHelpers.hasRouteFlag(fromRoute, true) && CommonHelpers.hasRouteFlag(toRoute, false));
			// Stays empty when the change text is shown, so the delay line is then bound with
			// empty text.
			String extraordinaryWarningText = "";
			if (hasExtraordinaryChange) {
				setExtraordinaryChange(true, hasCancelledTrain);
			} else {
				setExtraordinaryChange(false, hasCancelledTrain);
				extraordinaryWarningText = TrainTextFormatter.delayPredictionText(
						this.context, connectionTrainInfo,
						connectionTrainInfo.getDelay(), connectionTrainInfo.getDelayText(),
						connectionTrainInfo.getFromTable(), isCurrent, gct.isDaytime());
			}
			// The indicator needs the first-train flag, a departure within ten minutes, no change,
			// and non-empty plain delay text.
			boolean predictionShown = disableDelayPrediction && !TimeFormats.isOverTenMinutesAway(connectionTrainInfo.getDateTime1()) && !hasExtraordinaryChange
					&& !TrainTextFormatter.delayText(this.context, connectionTrainInfo.getDelay(),
					connectionTrainInfo.getDelayText(), connectionTrainInfo.getFromTable(), isCurrent, gct.isDaytime()).isEmpty();
			int color = TrainTextFormatter.connectionDelayColor(this.context,
					connectionTrainInfo, connectionTrainInfo.getDelay(),
					connectionTrainInfo.getDelayText(), isCurrent, gct.isDaytime());
			if (connectionTrainInfo.getTrainData().getInfo().isDRT()) {
				setDrtNote();
			} else {
				setDelay(extraordinaryWarningText, color, predictionShown, connectionTrainInfo);
			}
			// A positive icon resource means a restriction applies; 0 or less hides the indicator.
			int drawable = RestrictionIconResolver.getIconResId(connectionTrainInfo.getTrainData().getRemarks().getBeeperEvents(), connectionTrainInfo.getTrainData().getRestrictions());
			if (drawable > 0) {
				anomalyIndicator.setVisibility(View.VISIBLE);
				anomalyIndicator.setImageResource(drawable);
				anomalyIndicator.setContentDescription(this.context.getString(R.string.fj_result_restriction_on_connection));
			} else {
				anomalyIndicator.setVisibility(View.GONE);
			}
			// The last row has no dot line unless a closing walk follows, and in that case the
			// layout rule below is skipped.
			if (isLast && !isReg) {
				dotLineView.setVisibility(View.GONE);
				return;
			} else {
				dotLineView.setVisibility(View.VISIBLE);
			}
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) fakeSpace.getLayoutParams();
			// fakeSpace sits below the arrival stop when there is no delay line, note or change
			// text, and below the delay block otherwise. The rule is changed, and layout
			// requested, only when it differs from the current one.
			int specialId = (extraordinaryWarningText.isEmpty() && !connectionTrainInfo.getTrainData().getInfo().isDRT() && !hasExtraordinaryChange) ? R.id.txt_arr_stop : R.id.ll_delay;
			if (lp.getRules()[RelativeLayout.BELOW] != specialId) {
				lp.addRule(RelativeLayout.BELOW, specialId);
				fakeSpace.requestLayout();
				dotLineView.requestLayout();
			}
			dotLineView.setBottomOverdraw(DisplayUtils.dpToPx(this.context, 16f));
		}

		/**
		 * Binds a ticket history row: plain times and stops, a table of class, seats and vehicle,
		 * and the delay line. Tapping the row overlay opens the connection. The dot line's
		 * overdraw is sized from the measured table rows so that it reaches the next row.
		 */
		public void setupForHistory(EswsBasketTicketsInfo e2, EswsBasketTicketsTrainsInfo e3, CrwsConnections.CrwsConnectionInfo e0, CrwsConnections.CrwsConnectionTrainInfo e1, boolean disableDelayPrediction, boolean isLast, TicketPlacesWrapper wrapper, boolean isCurrent, SearchResultListener sourceActivity, boolean isPast, String sourceId) {
			CrwsTrains.CrwsTrainDataInfo trainData = e1.getTrainData();
			CrwsTrains.CrwsTrainRouteInfo fromRoute = trainData.getRoute().get(e1.getFrom());
			CrwsTrains.CrwsTrainRouteInfo toRoute = trainData.getRoute().get(e1.getTo());
			this.isCurrent = isCurrent;
			setAllHistoryIdsLogoGone();
			txtVehIcon.setText(TrainTextFormatter.htmlToSpanned(this.context, TrainTextFormatter.ttSymbol(CrwsTrains.CrwsTrainInfo.getTrTypeFromTrTypeId(trainData.getInfo().getId()))));
			txtVehIcon.setTextColor(trainData.getInfo().getColor(gct.isDaytime()));
			txtVehName.setText(TrainTextFormatter.appendFixedCodesColored(context, trainData.getName(), trainData.getInfo().getFixedCodes(), DisplayMode.NONE));
			txtVehName.setTextColor(trainData.getInfo().getColor(gct.isDaytime()));
			txtDepTime.setText(TimeFormats.formatTime(e1.getDateTime1(), false, true));
			// Odjezd
			txtDepStop.setText(TrainTextFormatter.appendFixedCodes(this.context, fromRoute.getStation().getName(), fromRoute.getStation().getFixedCodes(), fromRoute.getFixedCodes(), DisplayMode.NONE));
			txtArrTime.setText(TimeFormats.formatTime(e1.getDateTime2(), true, true));
			// Prijezd
			txtArrStop.setText(TrainTextFormatter.appendFixedCodes(this.context, toRoute.getStation().getName(), toRoute.getStation().getFixedCodes(), toRoute.getFixedCodes(), DisplayMode.NONE));
			ViewHelpers.setDrtTextColor(this.context, trainData.getInfo(), txtArrTime);
			ViewHelpers.setDrtTextColor(this.context, trainData.getInfo(), txtDepTime);
			view.findViewById(R.id.rl_root_overlay).setOnClickListener(new ConnectionClickListener(sourceActivity, e0));

			int widthClassCorrected = 0;
			int widthVehicleCorrected = 0;
			int widthPlaceCorrected = 0;
			boolean anyUsage = false;
			// Class row: only for a valid ticket with class info whose provider is not the fixed
			// code.
			if (e2.getClassTicketInfo() != null && !e2.getClassTicketInfo().isEmpty() && e2.isValid() && !"ZSSK".equals(e2.getProvider())) {
				trClass.setVisibility(View.VISIBLE);
				txtClassValue.setText(e2.getClassTicketInfo());
				int msw = DisplayUtils.getScreenWidth(getView().getContext());
				widthClassCorrected = DisplayUtils.measureHeight(txtClassValue, msw);
				anyUsage = true;
			} else {
				trClass.setVisibility(View.GONE);
			}
			// Bottom padding of 16 dp for the last row, 4 dp otherwise.
			view.findViewById(R.id.rl_root_overlay).setPadding(0, 0, 0, (int) (isLast ? TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, this.context.getResources().getDisplayMetrics()) : TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, this.context.getResources().getDisplayMetrics())));
			String vehicle = "";

			String place = "";
			// Seat text joined from the wrapper, e.g. "12/34, 12/35"; an empty result hides the
			// seat row.
			if (!wrapper.getPlaces().isEmpty()) {
				place = placesText(wrapper);
			}
			if (place.isEmpty()) {
				trPlace.setVisibility(View.GONE);
			} else {
				anyUsage = true;
				trPlace.setVisibility(View.VISIBLE);
				txtPlaceValue.setText(place);
				int msw = DisplayUtils.getScreenWidth(getView().getContext());
				widthPlaceCorrected = DisplayUtils.measureHeight(txtPlaceValue, msw);
				// The seat button needs a schema-enabled wrapper and a connection that
				// isConnectionFinished(isPast) does not report as finished.
				if (wrapper.isBack() && !e2.isConnectionFinished(isPast)) {
					txtPlaceButton.setVisibility(View.VISIBLE);
					txtPlaceButton.setText(AppUtils.underlineText(getView().getContext().getString(R.string.tickets_history_place_show_btn)));
					txtPlaceButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ViewHolderTrip.this.onHistoryClick(e2, e3, sourceId, sourceActivity, wrapper, v);
						}
					});
				} else {
					txtPlaceButton.setVisibility(View.GONE);
				}
			}

			// vozidlo
			if (e3.getVehicle().isEmpty() || place.isEmpty()) { // not loaded or empty
				// The vehicle row needs both a vehicle and a seat text.
				trVehicle.setVisibility(View.GONE);
			} else {
				anyUsage = true;
				trVehicle.setVisibility(View.VISIBLE);
				vehicle = e3.getVehicle();
				txtVehicleValue.setText(vehicle);
				int msw = DisplayUtils.getScreenWidth(getView().getContext());
				widthVehicleCorrected = DisplayUtils.measureHeight(txtVehicleValue, msw);
			}

			// The table is shown only when at least one of its rows is visible.
			tableLayout.setVisibility(anyUsage ? View.VISIBLE : View.GONE);

			boolean predictionShown = disableDelayPrediction && !TimeFormats.isOverTenMinutesAway(e1.getDateTime1()) && !TrainTextFormatter.delayText(this.context,
					e1.getDelay(), e1.getDelayText(), e1.getFromTable(), isCurrent, gct.isDaytime()).isEmpty();
			String extraordinaryWarningText = TrainTextFormatter.delayPredictionText(
					this.context, e1, e1.getDelay(), e1.getDelayText(),
					e1.getFromTable(), isCurrent, gct.isDaytime());
			int color = TrainTextFormatter.connectionDelayColor(this.context,
					e1, e1.getDelay(), e1.getDelayText(), isCurrent, gct.isDaytime());
			if (e1.getTrainData().getInfo().isDRT()) {
				setDrtNote();
			} else {
				setDelay(extraordinaryWarningText, color, predictionShown, e1);
			}

			if (isLast) {
				dotLineView.setVisibility(View.GONE);
				return;
			} else {
				dotLineView.setVisibility(View.VISIBLE);
			}
			// Sum of the measured heights of the visible rows; hidden rows add 0. With no delay
			// text, a 40 px class row, a 40 px seat row and 8 px table padding on each side, the
			// overdraw comes to dp(4) + 96.
			int totalCorrect = widthVehicleCorrected + widthPlaceCorrected + widthClassCorrected;
			// Top plus bottom table padding, added to the overdraw only when the table is shown.
			int CORRECTION = tableLayout.getPaddingTop() + tableLayout.getPaddingBottom();
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) dotLineView.getLayoutParams();
			if (lp.getRules()[RelativeLayout.ALIGN_BOTTOM] != R.id.txt_arr_stop) {
				lp.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.txt_arr_stop);
				dotLineView.requestLayout();
			}
			// The dotted line is extended over the delay text and the ticket detail table
			dotLineView.setBottomOverdraw(DisplayUtils.dpToPx(this.context, extraordinaryWarningText.isEmpty() && !e1.getTrainData().getInfo().isDRT() ? 4 : 12) + (anyUsage ? (totalCorrect + CORRECTION) : 0));
		}

		/**
		 * Empty text hides the whole delay block and leaves its inner views as they were.
		 * Otherwise the text is shown; the indicator appears only when the setting allows it and
		 * isPrediction is set. The history indicator, with a click through action 8, appears only
		 * when delay history exists.
		 */
		public void setDelay(String text, int color, boolean isPrediction, final CrwsConnections.CrwsConnectionTrainInfo connectionTrainInfo) {
			if (text.isEmpty()) {
				llDelay.setVisibility(View.GONE);
			} else {
				llDelay.setVisibility(View.VISIBLE);
				if (gct.getSettings().delayIndicatorEnabled && isPrediction) {
					ivDelayIndicator.setVisibility(View.VISIBLE);
					ivDelayIndicator.getDrawable().mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
				} else {
					ivDelayIndicator.setVisibility(View.GONE);
				}
				txtDelay.setVisibility(View.VISIBLE);
				txtDelay.setText(TrainTextFormatter.htmlToSpanned(context, text));
				if (connectionTrainInfo.hasSomethingInDelayHistory()) {
					ivDelayHistoryIndicator.setVisibility(View.VISIBLE);
					ivDelayHistoryIndicator.getDrawable().mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
					llDelay.setOnClickListener(new ActionClickListener(8, this, connectionTrainInfo));
				} else {
					ivDelayHistoryIndicator.setVisibility(View.GONE);
					llDelay.setOnClickListener(null);
				}
			}
		}

		/**
		 * Shows the fixed note in the secondary colour, with both indicators hidden.
		 */
		public void setDrtNote() {
			llDelay.setVisibility(View.VISIBLE);
			ivDelayIndicator.setVisibility(View.GONE);
			ivDelayHistoryIndicator.setVisibility(View.GONE);
			txtDelay.setVisibility(View.VISIBLE);
			txtDelay.setText(getView().getContext().getString(R.string.drt_note));
			txtDelay.setTextColor(ContextCompat.getColor(context, R.color.text_secondary_light));
		}

		/**
		 * The change text replaces the delay views, and night mode uses a lighter red. Hiding it
		 * leaves the delay views for setDelay to handle.
		 */
		public void setExtraordinaryChange(boolean showOnGui, boolean reallyCancelledTrain) {
			if (showOnGui) {
				ivDelayIndicator.setVisibility(View.GONE);
				txtDelay.setVisibility(View.GONE);
				ivDelayHistoryIndicator.setVisibility(View.GONE);
				txtExtraordinaryChange.setVisibility(View.VISIBLE);
				if (reallyCancelledTrain) {
					txtExtraordinaryChange.setText(getView().getContext().getString(R.string.trip_detail_cancelled_train));
				} else {
					txtExtraordinaryChange.setText(getView().getContext().getString(R.string.trip_detail_extraordinary_change));
				}
				txtExtraordinaryChange.setTextColor(gct.isDaytime() ? ContextCompat.getColor(context, R.color.red_3) : CrwsTrains.CrwsTrainInfo.getLighterColor(ContextCompat.getColor(context, R.color.red_3)));
			} else {
				txtExtraordinaryChange.setVisibility(View.GONE);
			}
		}

		/**
		 * Duk variant: the stop names get the ticket's there from and to texts appended. The
		 * connection indexes of the first and last ticket trains pick the end trains in result, so
		 * trains must not be empty. The tap uses code 0.
		 */
		public void setupForHistoryDukGoneState(EswsBasket.EswsBasketTicketsInfo te,
				ImmutableList<EswsBasket.EswsBasketTicketsTrainsInfo> trains, CrwsConnections.CrwsConnectionInfo result,
				SearchResultListener clickListener, Context ctx)
		{
			txtVehIcon.setVisibility(View.GONE);
			setAllHistoryIdsLogoGone();
			ivDukLogo.setVisibility(View.VISIBLE);
			dotLineView.setVisibility(View.GONE);
			llDelay.setVisibility(View.GONE);
			tableLayout.setVisibility(View.GONE);
			txtVehName.setText(R.string.tickets_history_duk_ticket_veh_name);
			txtVehName.setTextColor(ContextCompat.getColor(ctx, R.color.green_2));
			txtDepTime.setVisibility(View.GONE);
			txtArrTime.setVisibility(View.GONE);
			int maxWidth = (int) ctx.getResources().getDimension(R.dimen.column_width_large);
			setStartMargin(txtArrStop, maxWidth);
			setStartMargin(txtDepStop, maxWidth);
			CrwsConnections.CrwsConnectionTrainInfo firstTrain = result.getTrains().get(
				trains.get(0).getConnIndex());
			CrwsConnections.CrwsConnectionTrainInfo lastTrain = result.getTrains().get(
				trains.get(trains.size() - 1).getConnIndex());
			CrwsTrains.CrwsStationInfo depStation = firstTrain.getDepStop().getStation();
			CrwsTrains.CrwsStationInfo arrStation = lastTrain.getArrStop().getStation();
			CharSequence depStationText = depStation.getName();
			CharSequence arrStationText = arrStation.getName();
			depStationText = TrainTextFormatter.appendText(ctx, depStationText, te.getThere().getFrom());
			arrStationText = TrainTextFormatter.appendText(ctx, arrStationText, te.getThere().getTo());
			txtDepStop.setText(depStationText);
			txtArrStop.setText(arrStationText);
			tvFindConnection.setVisibility(View.VISIBLE);
			tvFindConnection.setText(AppUtils.underlineText(tvFindConnection.getText().toString()));
			// Each request id combines an end train's category and subcategory with its station
			// name.
			String depRequestId = CrwsFormats.buildRequestId(firstTrain.getCategory(), firstTrain.getSubCategory(),
				depStation.getName());
			String arrRequestId = CrwsFormats.buildRequestId(lastTrain.getCategory(), lastTrain.getSubCategory(),
				arrStation.getName());
			rlRoot.setOnClickListener(new TripClickListener(clickListener, depRequestId, arrRequestId, result, 0));
		}

		/**
		 * Ideska variant: the logo and name colour follow the daytime flag, and the stops show the
		 * ticket's zone names when those are non-empty. Missing trains or a missing connection
		 * hide the search link and leave the stop texts unchanged. The tap uses code 3.
		 */
		public void setupForHistoryIdeskaGoneState(EswsBasket.EswsBasketTicketsInfo te,
				ImmutableList<EswsBasket.EswsBasketTicketsTrainsInfo> trains, CrwsConnections.CrwsConnectionInfo result,
				SearchResultListener clickListener, Context ctx)
		{
			txtVehIcon.setVisibility(View.GONE);
			setAllHistoryIdsLogoGone();
			ivIdeskaLogo.setVisibility(View.VISIBLE);
			ivIdeskaLogo.setImageDrawable(ContextCompat.getDrawable(ctx, BaseTaskHost.instance.isDaytime()
				? R.drawable.ic_ideska_logo
				: R.drawable.ic_ideska_logo_dark));
			dotLineView.setVisibility(View.GONE);
			llDelay.setVisibility(View.GONE);
			tableLayout.setVisibility(View.GONE);
			txtVehName.setText(R.string.tickets_history_ideska_ticket_veh_name);
			txtVehName.setTextColor(ContextCompat.getColor(ctx, BaseTaskHost.instance.isDaytime()
				? R.color.ideska_primary
				: R.color.ideska_accent));
			txtDepTime.setVisibility(View.GONE);
			txtArrTime.setVisibility(View.GONE);
			int maxWidth = (int) ctx.getResources().getDimension(R.dimen.column_width_large);
			setStartMargin(txtArrStop, maxWidth);
			setStartMargin(txtDepStop, maxWidth);
			if (result == null || result.getTrains() == null || result.getTrains().isEmpty() || trains == null
					|| trains.isEmpty())
			{
				tvFindConnection.setVisibility(View.GONE);
				return;
			}

			CrwsConnections.CrwsConnectionTrainInfo firstTrain = result.getTrains().get(
				trains.get(0).getConnIndex());
			CrwsConnections.CrwsConnectionTrainInfo lastTrain = result.getTrains().get(
				trains.get(trains.size() - 1).getConnIndex());
			CrwsTrains.CrwsStationInfo depStation = firstTrain.getDepStop().getStation();
			CrwsTrains.CrwsStationInfo arrStation = lastTrain.getArrStop().getStation();
			IdeskaTicket ideskaTicketData = IdeskaTicket.fromEsws(te);
			String zoneFromName = ideskaTicketData != null? ideskaTicketData.getZoneFrom() : "";
			String zoneToName = ideskaTicketData != null? ideskaTicketData.getZoneTo() : "";
			txtDepStop.setText(zoneFromName.isEmpty() ? depStation.getName() : zoneFromName);
			txtArrStop.setText(zoneToName.isEmpty() ? arrStation.getName() : zoneToName);
			tvFindConnection.setVisibility(View.VISIBLE);
			tvFindConnection.setText(AppUtils.underlineText(tvFindConnection.getText().toString()));
			String depRequestId = CrwsFormats.buildRequestId(firstTrain.getCategory(), firstTrain.getSubCategory(),
					depStation.getName());
			String arrRequestId = CrwsFormats.buildRequestId(lastTrain.getCategory(), lastTrain.getSubCategory(),
					arrStation.getName());
			rlRoot.setOnClickListener(new TripClickListener(clickListener, depRequestId, arrRequestId, result, 3));
		}

		/**
		 * Idpk variant: the stops always show the ticket's station names, which are empty when the
		 * ticket does not parse. Missing trains or a missing connection only hide the search link.
		 * The tap uses code 5.
		 */
		public void setupForHistoryIdpkGoneState(EswsBasket.EswsBasketTicketsInfo te,
				ImmutableList<EswsBasket.EswsBasketTicketsTrainsInfo> trains, CrwsConnections.CrwsConnectionInfo result,
				SearchResultListener clickListener, Context ctx)
		{
			txtVehIcon.setVisibility(View.GONE);
			setAllHistoryIdsLogoGone();
			ivIdpkLogo.setVisibility(View.VISIBLE);
			dotLineView.setVisibility(View.GONE);
			llDelay.setVisibility(View.GONE);
			tableLayout.setVisibility(View.GONE);
			txtVehName.setText(R.string.tickets_history_idpk_ticket_veh_name);
			txtVehName.setTextColor(ContextCompat.getColor(ctx, gct.isDaytime()? R.color.idpk_blue : R.color.idpk_yellow));
			txtDepTime.setVisibility(View.GONE);
			txtArrTime.setVisibility(View.GONE);
			int maxWidth = (int) ctx.getResources().getDimension(R.dimen.column_width_large);
			setStartMargin(txtArrStop, maxWidth);
			setStartMargin(txtDepStop, maxWidth);
			IdpkTicket idpkTicketData = IdpkTicket.fromEsws(te);
			String zoneFromName = idpkTicketData != null? idpkTicketData.getStationFrom() : "";
			String zoneToName = idpkTicketData != null? idpkTicketData.getStationTo() : "";
			if (result == null || trains.isEmpty() || result.getTrains() == null || result.getTrains().isEmpty())
			{
				tvFindConnection.setVisibility(View.GONE);
			}
			else
			{
				CrwsConnections.CrwsConnectionTrainInfo firstTrain = result.getTrains().get(
					trains.get(0).getConnIndex());
				CrwsConnections.CrwsConnectionTrainInfo lastTrain = result.getTrains().get(
					trains.get(trains.size() - 1).getConnIndex());
				CrwsTrains.CrwsStationInfo depStation = firstTrain.getDepStop().getStation();
				CrwsTrains.CrwsStationInfo arrStation = lastTrain.getArrStop().getStation();
				tvFindConnection.setVisibility(View.VISIBLE);
				tvFindConnection.setText(AppUtils.underlineText(tvFindConnection.getText().toString()));
				String depRequestId = CrwsFormats.buildRequestId(firstTrain.getCategory(), firstTrain.getSubCategory(),
					depStation.getName());
				String arrRequestId = CrwsFormats.buildRequestId(lastTrain.getCategory(), lastTrain.getSubCategory(),
					arrStation.getName());
				rlRoot.setOnClickListener(new TripClickListener(clickListener, depRequestId, arrRequestId, result, 5));
			}
			txtDepStop.setText(zoneFromName);
			txtArrStop.setText(zoneToName);
		}

		/**
		 * IdsJmk variant: each stop gets the text of its last zone fixed code appended, or an
		 * empty string when it has none. The tap uses code 1.
		 */
		public void setupForHistoryIdsJmkGoneState(ImmutableList<EswsBasket.EswsBasketTicketsTrainsInfo> trains,
				CrwsConnections.CrwsConnectionInfo result, SearchResultListener clickListener, Context ctx)
		{
			txtVehIcon.setVisibility(View.GONE);
			setAllHistoryIdsLogoGone();
			ivIdsJmkLogo.setVisibility(View.VISIBLE);
			dotLineView.setVisibility(View.GONE);
			llDelay.setVisibility(View.GONE);
			tableLayout.setVisibility(View.GONE);
			txtVehName.setText(R.string.tickets_history_idsjmk_ticket_veh_name);
			txtVehName.setTextColor(ContextCompat.getColor(ctx, R.color.ids_jmk));
			txtDepTime.setVisibility(View.GONE);
			txtArrTime.setVisibility(View.GONE);
			int maxWidth = (int) ctx.getResources().getDimension(R.dimen.column_width_large);
			setStartMargin(txtArrStop, maxWidth);
			setStartMargin(txtDepStop, maxWidth);
			CrwsConnections.CrwsConnectionTrainInfo firstTrain = result.getTrains().get(
				trains.get(0).getConnIndex());
			CrwsConnections.CrwsConnectionTrainInfo lastTrain = result.getTrains().get(
				trains.get(trains.size() - 1).getConnIndex());
			CrwsTrains.CrwsStationInfo depStation = firstTrain.getDepStop().getStation();
			CrwsTrains.CrwsStationInfo arrStation = lastTrain.getArrStop().getStation();
			CharSequence depStationText = depStation.getName();
			CharSequence arrStationText = arrStation.getName();
			ListIterator<CrwsTrains.CrwsFixedCodeInfo> depCodes =
				firstTrain.getDepStop().getFixedCodes().listIterator(0);
			String depAdditionalInfo = "";
			String arrAdditionalInfo = "";
			// Later zone codes overwrite earlier ones, so with two zone codes on a stop, the
			// second one's text is appended.
			while (depCodes.hasNext())
			{
				CrwsTrains.CrwsFixedCodeInfo fci = depCodes.next();
				if (fci.getIsZone())
					depAdditionalInfo = fci.getText();
			}
			ListIterator<CrwsTrains.CrwsFixedCodeInfo> arrCodes =
				lastTrain.getArrStop().getFixedCodes().listIterator(0);
			while (arrCodes.hasNext())
			{
				CrwsTrains.CrwsFixedCodeInfo fci = arrCodes.next();
				if (fci.getIsZone())
					arrAdditionalInfo = fci.getText();
			}
			depStationText = TrainTextFormatter.appendText(ctx, depStationText, depAdditionalInfo);
			arrStationText = TrainTextFormatter.appendText(ctx, arrStationText, arrAdditionalInfo);
			txtDepStop.setText(depStationText);
			txtArrStop.setText(arrStationText);
			tvFindConnection.setVisibility(View.VISIBLE);
			tvFindConnection.setText(AppUtils.underlineText(tvFindConnection.getText().toString()));
			String depRequestId = CrwsFormats.buildRequestId(firstTrain.getCategory(), firstTrain.getSubCategory(),
				depStation.getName());
			String arrRequestId = CrwsFormats.buildRequestId(lastTrain.getCategory(), lastTrain.getSubCategory(),
				arrStation.getName());
			rlRoot.setOnClickListener(new TripClickListener(clickListener, depRequestId, arrRequestId, result, 1));
		}

		/**
		 * IdsOk variant: like the Duk variant, it appends the ticket's there from and to texts,
		 * but its name colour follows the daytime flag. The tap uses code 2.
		 */
		public void setupForHistoryIdsOkGoneState(EswsBasket.EswsBasketTicketsInfo te,
				ImmutableList<EswsBasket.EswsBasketTicketsTrainsInfo> trains, CrwsConnections.CrwsConnectionInfo result,
				SearchResultListener clickListener, Context ctx)
		{
			txtVehIcon.setVisibility(View.GONE);
			setAllHistoryIdsLogoGone();
			ivIdsOkLogo.setVisibility(View.VISIBLE);
			dotLineView.setVisibility(View.GONE);
			llDelay.setVisibility(View.GONE);
			tableLayout.setVisibility(View.GONE);
			txtVehName.setText(R.string.tickets_history_idsok_ticket_veh_name);
			txtVehName.setTextColor(ContextCompat.getColor(ctx, BaseTaskHost.instance.isDaytime()
				? R.color.idsok_color_app_dark_blue
				: R.color.idsok_color_app_yellow));
			txtDepTime.setVisibility(View.GONE);
			txtArrTime.setVisibility(View.GONE);
			int maxWidth = (int) ctx.getResources().getDimension(R.dimen.column_width_large);
			setStartMargin(txtArrStop, maxWidth);
			setStartMargin(txtDepStop, maxWidth);
			CrwsConnections.CrwsConnectionTrainInfo firstTrain = result.getTrains().get(
				trains.get(0).getConnIndex());
			CrwsConnections.CrwsConnectionTrainInfo lastTrain = result.getTrains().get(
				trains.get(trains.size() - 1).getConnIndex());
			CrwsTrains.CrwsStationInfo depStation = firstTrain.getDepStop().getStation();
			CrwsTrains.CrwsStationInfo arrStation = lastTrain.getArrStop().getStation();
			CharSequence depStationText = depStation.getName();
			CharSequence arrStationText = arrStation.getName();
			depStationText = TrainTextFormatter.appendText(ctx, depStationText, te.getThere().getFrom());
			arrStationText = TrainTextFormatter.appendText(ctx, arrStationText, te.getThere().getTo());
			txtDepStop.setText(depStationText);
			txtArrStop.setText(arrStationText);
			tvFindConnection.setVisibility(View.VISIBLE);
			tvFindConnection.setText(AppUtils.underlineText(tvFindConnection.getText().toString()));
			String depRequestId = CrwsFormats.buildRequestId(firstTrain.getCategory(), firstTrain.getSubCategory(),
				depStation.getName());
			String arrRequestId = CrwsFormats.buildRequestId(lastTrain.getCategory(), lastTrain.getSubCategory(),
				arrStation.getName());
			rlRoot.setOnClickListener(new TripClickListener(clickListener, depRequestId, arrRequestId, result, 2));
		}


		/**
		 * Idzk variant: plain station names, with the logo and colour depending on the daytime
		 * flag. The tap uses code 4.
		 */
		public void setupForHistoryIdzkGoneState(EswsBasket.EswsBasketTicketsInfo te,
				ImmutableList<EswsBasket.EswsBasketTicketsTrainsInfo> trains, CrwsConnections.CrwsConnectionInfo result,
				SearchResultListener clickListener, Context ctx)
		{
			txtVehIcon.setVisibility(View.GONE);
			setAllHistoryIdsLogoGone();
			ivIdzkLogo.setVisibility(View.VISIBLE);
			ivIdzkLogo.setImageDrawable(ContextCompat.getDrawable(ctx, BaseTaskHost.instance.isDaytime()
				? R.drawable.ic_idzk_logo
				: R.drawable.ic_idzk_logo_dark));
			dotLineView.setVisibility(View.GONE);
			llDelay.setVisibility(View.GONE);
			tableLayout.setVisibility(View.GONE);
			txtVehName.setText(R.string.tickets_history_idzk_ticket_veh_name);
			txtVehName.setTextColor(ContextCompat.getColor(ctx, BaseTaskHost.instance.isDaytime()
				? R.color.idzk_main
				: R.color.idzk_main_dark));
			txtDepTime.setVisibility(View.GONE);
			txtArrTime.setVisibility(View.GONE);
			int maxWidth = (int) ctx.getResources().getDimension(R.dimen.column_width_large);
			setStartMargin(txtArrStop, maxWidth);
			setStartMargin(txtDepStop, maxWidth);
			CrwsConnections.CrwsConnectionTrainInfo firstTrain = result.getTrains().get(
				trains.get(0).getConnIndex());
			CrwsConnections.CrwsConnectionTrainInfo lastTrain = result.getTrains().get(
				trains.get(trains.size() - 1).getConnIndex());
			CrwsTrains.CrwsStationInfo depStation = firstTrain.getDepStop().getStation();
			CrwsTrains.CrwsStationInfo arrStation = lastTrain.getArrStop().getStation();
			txtDepStop.setText(depStation.getName());
			txtArrStop.setText(arrStation.getName());
			tvFindConnection.setVisibility(View.VISIBLE);
			tvFindConnection.setText(AppUtils.underlineText(tvFindConnection.getText().toString()));
			String depRequestId = CrwsFormats.buildRequestId(firstTrain.getCategory(), firstTrain.getSubCategory(),
				depStation.getName());
			String arrRequestId = CrwsFormats.buildRequestId(lastTrain.getCategory(), lastTrain.getSubCategory(),
				arrStation.getName());
			rlRoot.setOnClickListener(new TripClickListener(clickListener, depRequestId, arrRequestId, result, 4));
		}

        /**
         * Binds a basket offer row. From setJourneyTicketSummary, isSimpleTrip carries
         * hasTransfer, tripNumber the journey type, basketAuthId the preselected value, authId the
         * provider, cddisabled the loaded flag, couponUsed the allow-change-part flag, and
         * reservationIndex the offer index. It builds the class description text, then the class,
         * reservation, seat and vehicle rows, and sizes the dot line from their heights.
         */
        public void setupForTicketSummary(CrwsConnections.CrwsConnectionTrainInfo connectionTrainInfo, EswsBasket.EswsBasketOffersTrainsInfo trainInfo,
                                          final ViewActionCallback ticketSummaryData, final boolean isLastComponent, final boolean isSimpleTrip,
                                          final ItemsWithTitle classSelection, final int tripNumber, final String basketAuthId,
                                          final String authId, final boolean cddisabled, final boolean couponUsed, int reservationIndex)
        {

            final CrwsTrains.CrwsTrainDataInfo trainDataInfo = connectionTrainInfo.getTrainData();
            final CrwsTrains.CrwsTrainRouteInfo fromRouteInfo = trainDataInfo.getRoute().get(connectionTrainInfo.getFrom());
            final CrwsTrains.CrwsTrainRouteInfo toRouteInfo = trainDataInfo.getRoute().get(connectionTrainInfo.getTo());

            txtVehIcon.setText(TrainTextFormatter.htmlToSpanned(context, TrainTextFormatter.ttSymbol(CrwsTrains.CrwsTrainInfo.getTrTypeFromTrTypeId(trainDataInfo.getInfo().getId()))));
            txtVehIcon.setTextColor(trainDataInfo.getInfo().getColor(gct.isDaytime()));

            txtVehName.setText(TrainTextFormatter.appendFixedCodesColored(context, trainDataInfo.getName(), trainDataInfo.getInfo().getFixedCodes(), DisplayMode.NONE));
            txtVehName.setTextColor(trainDataInfo.getInfo().getColor(gct.isDaytime()));


            txtDepTime.setText(TimeFormats.formatTime(connectionTrainInfo.getDateTime1(), false, true));
            txtDepStop.setText(TrainTextFormatter.appendFixedCodes(context, fromRouteInfo.getStation().getName(), fromRouteInfo.getStation().getFixedCodes(), fromRouteInfo.getFixedCodes(), DisplayMode.NONE));


            txtArrTime.setText(TimeFormats.formatTime(connectionTrainInfo.getDateTime2(), true, true));
            txtArrStop.setText(TrainTextFormatter.appendFixedCodes(context, toRouteInfo.getStation().getName(), toRouteInfo.getStation().getFixedCodes(), toRouteInfo.getFixedCodes(), DisplayMode.NONE));

            ViewHelpers.setDrtTextColor(context, trainDataInfo.getInfo(), txtDepTime);
            ViewHelpers.setDrtTextColor(context, trainDataInfo.getInfo(), txtArrTime);

            // get class description in current language
            long plugin = gct.getCppManager().getDataFile().getPointer();

            final ImmutableList<CppClassDescriptions.CppClassDescription> cppClassDescriptions;
            ImmutableList.Builder<CppClassDescriptions.CppClassDescription> descriptions = ImmutableList.builder();


            // Reads every class description from the native data file on each bind, using the
            // handle obtained from getCppManager().
            int count = WrpFileDef.WrpClassDescriptions.getCount(plugin);
            for (int i = 0; i < count; i++)
            {
                descriptions.add(new CppClassDescriptions.CppClassDescription(
                        CppUtils.CppStringUtils.getFromCpp(WrpFileDef.WrpClassDescriptions.getIdS(plugin, i), true),
                        CppUtils.CppStringUtils.getFromCpp(WrpFileDef.WrpClassDescriptions.getTextS(plugin, i), true),
                        CppUtils.CppStringUtils.getFromCpp(WrpFileDef.WrpClassDescriptions.getPluginS(plugin, i), true),
                        WrpFileDef.WrpClassDescriptions.getLang(plugin, i)));
            }

            cppClassDescriptions = descriptions.build();


            // Class dialog text: the ***HEADER*** entry, then one description per offered class,
            // then the ***FOOTER*** entry. Classes A and B give the header, A's text, B's text and
            // the footer.
            StringBuilder descBuilder = new StringBuilder();

            for (CppClassDescriptions.CppClassDescription description : cppClassDescriptions)
            {

                if (description.getId().equals("***HEADER***")) //$NON-NLS-1$
                {
                    // Night mode recolours the header and footer through applyDynamicColors; class
                    // texts are appended unchanged.
                    descBuilder.append(!gct.isDaytime() ? ViewHelpers.applyDynamicColors(description.getText()) : description.getText());
                    break;
                }
            }

            final ArrayList<EswsBasket.BasketOffersPartsInfoClass> classes = classSelection.items;
            final String selectedClassId = classSelection.title;

            for (EswsBasket.BasketOffersPartsInfoClass aClass : classes)
            {
                for (CppClassDescriptions.CppClassDescription description : cppClassDescriptions)
                {
                    // For each class, the first description that matches it for this provider and
                    // language wins.
                    if (aClass.equalsWithOfflineClassDescription(authId,
                            CrwsFormats.languageIndex(gct.getLanguageCode()), description))
                    {
                        descBuilder.append(description.getText());
                        break;
                    }
                }
            }

            for (CppClassDescriptions.CppClassDescription description : cppClassDescriptions)
            {
                if (description.getId().equals("***FOOTER***")) //$NON-NLS-1$
                {
                    descBuilder.append(!gct.isDaytime() ? ViewHelpers.applyDynamicColors(description.getText()) : description.getText());
                    break;
                }
            }


            int trClassHeight = 0, trVehicleHeight = 0, reservationHeight = 0, trPlaceHeight = 0;

            // With no selected class, the class row is hidden and the vehicle row takes over its
            // top padding. The padding is added to the stored base value, so rebinds do not make
            // it grow.
            if (selectedClassId == null || selectedClassId.length() == 0)
            {
                trClass.setVisibility(View.GONE);
                txtVehicleTitle.setPadding(
                        txtVehicleTitle.getPaddingLeft(),
                        vehicleTitlePaddingTop + txtClassTitle.getPaddingTop(),
                        txtVehicleTitle.getPaddingRight(),
                        txtVehicleTitle.getPaddingBottom());
                txtVehicleValue.setPadding(
                        txtVehicleValue.getPaddingLeft(),
                        vehicleValuePaddingTop + txtClassValue.getPaddingTop(),
                        txtVehicleValue.getPaddingRight(),
                        txtVehicleValue.getPaddingBottom());
            }
            else if ("ZSSK".equals(authId) && !cddisabled)
            {
                // Provider equal to the fixed code with cddisabled false uses the alternate class
                // layout. With cddisabled true, neither branch runs and both class layouts keep
                // their previous state.
                trClass.setVisibility(View.GONE);
                if (classes != null && classes.size() > 0 && !couponUsed)
                {
                    llClassCD.setVisibility(View.VISIBLE);
                    String classDescriptionText = EswsBasket.BasketOffersPartsInfoClass.getClassNameForId(selectedClassId, classes);
                    txtClassValueCD.setText(classDescriptionText);
                    if (classes.size() > 0 && !couponUsed)
                    {
                        txtClassButtonCD.setVisibility(View.VISIBLE);
                        txtClassButtonCD.setText(AppUtils.underlineText(getView().getContext().getString(R.string.tickets_summary_journey_change)));
                        txtClassButtonCD.setOnClickListener(new TripChangeClassClickListener(this, classSelection, trainInfo, tripNumber, descBuilder, basketAuthId));
                    }
                    else
                    {
                        txtClassButtonCD.setVisibility(View.GONE);
                    }
                }
                else
                {
                    llClassCD.setVisibility(View.GONE);
                }
            }
            else if (!"ZSSK".equals(authId))
            {
                llClassCD.setVisibility(View.GONE);
                trClass.setVisibility(View.VISIBLE);
                String classDescriptionText = EswsBasket.BasketOffersPartsInfoClass.getClassNameForId(selectedClassId, classes);
                txtClassValue.setText(classDescriptionText);
                if (classes != null && classes.size() > 0)
                {
                    txtClassButton.setVisibility(View.VISIBLE);
                    txtClassButton.setText(AppUtils.underlineText(getView().getContext().getString(R.string.tickets_summary_journey_change)));
                    txtClassButton.setOnClickListener(new ChangeClassClickListener(this, classSelection, trainInfo, tripNumber, descBuilder, basketAuthId));
                }
                else
                {
                    txtClassButton.setVisibility(View.GONE);
                }

                // cachedDimension is resolved once and then shared by all holders; -1 means it has
                // not been resolved yet.
                int textSize = cachedDimension;
                if (textSize == -1)
                {
                    textSize = DisplayUtils.resolveDefaultTextSize(getView().getContext());
                    cachedDimension = textSize;
                }
                trClassHeight = DisplayUtils.applyTextSize(txtClassValue, textSize);
            }

            // Reservation row, unless the offer says reservation is impossible. It shows the name
            // of the type equal to the offer's reservationType; with no match, the text keeps its
            // previous value.
            if (!trainInfo.getReservationsInfo().reservationNotPossible())
            {
                // Bottom padding of 12 dp for the last row, 4 dp otherwise.
                view.findViewById(R.id.rl_root_overlay).setPadding(0, 0, 0, isLastComponent ? (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, context.getResources().getDisplayMetrics()) :
                        (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, context.getResources().getDisplayMetrics()));
                rlReservation.setVisibility(View.VISIBLE);
                for (EswsBasket.EswsReservationType resType : trainInfo.getReservationsInfo().getReservationTypes())
                {
                    if (resType.getType() == (trainInfo.getReservationType()))
                    {
                        txtReservationValue.setText(resType.getName());
                        break;
                    }
                }

                txtReservationButton.setText(AppUtils.underlineText(getView().getContext().getString(R.string.tickets_summary_journey_change)));

                txtReservationButton.setOnClickListener(
                        new ReservationTypeClickListener(this, trainInfo, reservationIndex, tripNumber, basketAuthId));

                int textSize = cachedDimension;
                if (textSize == -1)
                {
                    textSize = DisplayUtils.resolveDefaultTextSize(getView().getContext());
                    cachedDimension = textSize;
                }
                reservationHeight = DisplayUtils.applyTextSize(txtReservationValue, textSize);
            }
            else
                rlReservation.setVisibility(View.GONE);

            String veicleContent = getVehicleString(trainInfo);

            boolean hasPlcDesc = trainInfo.getPlacesDescription() != null && !trainInfo.getPlacesDescription().isEmpty();
            boolean hasPlcInfo = trainInfo.getPlaces() != null && !trainInfo.getPlaces().isEmpty();

            // Seat row when seat descriptions or seat numbers exist and reservationType is not 2.
            if ((hasPlcDesc || hasPlcInfo) && trainInfo.getReservationType() != 2)
            {
                trPlace.setVisibility(View.VISIBLE);

                String placeLabelText = "";

                // Descriptions win over plain numbers. Each description contributes its ticket
                // name, or its name when the ticket name is empty.
                if (trainInfo.getPlacesDescription() != null && !trainInfo.getPlacesDescription().isEmpty())
                {
                    HashSet<String> flagsSet = new HashSet<>();
                    boolean isRed = false;

                    for (EswsBasket.EswsBasketOffersPlacesDescInfo placeDesc : trainInfo.getPlacesDescription())
                    {
                        placeLabelText = placeLabelText + ((placeDesc.getTicketName() != null && !placeDesc.getTicketName().isEmpty()) ?
                                placeDesc.getTicketName() :
                                placeDesc.getName()) + ", ";
                        isPlaceSet = true;
                        if (!placeDesc.getInfo().isEmpty())
                            flagsSet.add(placeDesc.getInfo());

                        if ((placeDesc.getPlaceFlags() & 2) != 0)
                            isRed = true;
                    }

                    // Drops the trailing ", ": "A, B, " becomes "A, B".
                    if (placeLabelText.length() > 2)
                        placeLabelText = placeLabelText.substring(0, placeLabelText.length() - 2);

                    // Distinct info texts joined with "; ", in HashSet order, which is
                    // unspecified.
                    Iterator<String> iterator = flagsSet.iterator();
                    StringBuilder builder = new StringBuilder();
                    while (iterator.hasNext())
                    {
                        builder.append(iterator.next());
                        if (iterator.hasNext())
                        {
                            builder.append("; "); //$NON-NLS-1$
                        }
                    }

                    // Red when any place has flag bit 2 or place details exist; otherwise the
                    // theme's primary text colour from the static textPrimaryValue.
                    txtPlaceFlagsMessage.setTextColor(ContextCompat.getColor(context, (!isRed && (trainInfo.getPlaceDetails() == null || trainInfo.getPlaceDetails().isEmpty())) ?
                            textPrimaryValue.resourceId : R.color.red_3));

                    txtPlaceFlagsMessage.setVisibility(!builder.toString().isEmpty() ? View.VISIBLE : View.GONE);
                    txtPlaceFlagsMessage.setText(builder.toString());

                }
                else
                {
                    // Plain seat numbers: 12 and 13 give "12, 13". The flags message is not
                    // touched in this branch.
                    for (Integer placeNumber : trainInfo.getPlaces())
                    {
                        placeLabelText += placeNumber + ", "; //$NON-NLS-1$
                        isPlaceSet = true;
                    }
                    if (placeLabelText.length() > 2)
                        placeLabelText = placeLabelText.substring(0, placeLabelText.length() - 2);
                }
                txtPlaceValue.setText(placeLabelText);

                txtPlaceButton.setText(AppUtils.underlineText(getView().getContext().getString(R.string.tickets_summary_journey_change)));

                txtPlaceButton.setOnClickListener(
                        new ChangePlaceClickListener(this, ticketSummaryData, trainInfo, tripNumber, classSelection, basketAuthId));

                int textSize = cachedDimension;
                if (textSize == -1)
                {
                    textSize = DisplayUtils.resolveDefaultTextSize(getView().getContext());
                    cachedDimension = textSize;
                }
                trPlaceHeight = DisplayUtils.applyTextSize(txtPlaceValue, textSize);
            }
            else
                trPlace.setVisibility(View.GONE);


            // The vehicle row also requires a place seen in this or any earlier bind of this
            // holder.
            if (isPlaceSet && !veicleContent.isEmpty() && trainInfo.getReservationType() != 2)
            {
                trVehicle.setVisibility(View.VISIBLE);

                txtVehicleValue.setText(veicleContent);

                int textSize = cachedDimension;
                if (textSize == -1)
                {
                    textSize = DisplayUtils.resolveDefaultTextSize(getView().getContext());
                    cachedDimension = textSize;
                }
                trVehicleHeight = DisplayUtils.applyTextSize(txtVehicleValue, textSize);
            }
            else
                trVehicle.setVisibility(View.GONE);

            // The place detail link, through action 9, appears only when details exist.
            if (trainInfo.getPlaceDetails() != null && !trainInfo.getPlaceDetails().isEmpty())
            {
                llPlaceDetail.setOnClickListener(new ActionClickListener(9, this, trainInfo));
                llPlaceDetail.setVisibility(VISIBLE);
                tvPlaceDetail.setText(AppUtils.underlineText(context.getString(R.string.tickets_summary_place_detail)));
            }
            else
                llPlaceDetail.setVisibility(View.GONE);


            // Summary rows never show delay text.
            txtDelay.setVisibility(View.GONE);

            if (isLastComponent)
            {
                dotLineView.setVisibility(View.GONE);
            }
            else
            {
                dotLineView.setVisibility(View.VISIBLE);

                // The heights of the visible rows plus the table padding extend the dot line, on
                // top of a 10 dp base when a transfer follows and 24 dp otherwise.
                int totalHeight = trClassHeight + trVehicleHeight + reservationHeight + trPlaceHeight;

                int spaceBlock = tableLayout.getPaddingTop() + tableLayout.getPaddingBottom();

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) dotLineView.getLayoutParams();

                if (params.getRules()[RelativeLayout.ALIGN_BOTTOM] != R.id.txt_arr_stop)
                {
                    params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.txt_arr_stop);
                    dotLineView.requestLayout();
                }
                dotLineView.setBottomOverdraw(DisplayUtils.dpToPx(context, isSimpleTrip ? 10 : 24) + totalHeight + spaceBlock);
            }

        }

	}

	// Shared text size used when sizing the ticket summary rows
	public static int cachedDimension = -1;
}
