/*
 * Shows one leg of a found connection as a card: the vehicle symbol, its name and direction,
 * departure and arrival stops with times, a collapsible list of intermediate stops, delay or
 * disruption notes, recommended coaches and a restriction icon. setTrip is the entry point, and
 * onFinishInflate must have bound the child views first. setTrip stores the trip that bindStopInfo
 * and setExpanded later read. Expansion state is not kept in a flag: it is read from how many
 * views sit between intermediateStopsView and arrStopView in stopsContainer. A running collapse
 * animation is held in expandAnimator so that a later state check can end it first.
 */
package cz.aldetor.cpsk.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.activity.GlobalLayoutHandler;
import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.crws.CrwsConnections;
import cz.aldetor.cpsk.crws.CrwsTrains;
import cz.aldetor.cpsk.dialog.ActionClickListener;
import cz.aldetor.cpsk.style.TrainTextFormatter;

import app.container.BaseTaskHost;
import app.log.CommonUtils;
import app.ranges2.CommonHelpers;
import app.ui.TimeFormats;
import app.ui.ViewHelpers;
import display.DisplayMode;
import display.DisplayUtils;
import restrictions.RestrictionIconResolver;

import java.util.ArrayList;

public class FjDetailTrip extends RelativeLayout {

    /**
     * Used as the arrival row's top padding when intermediate stops exist but are collapsed.
     */
    public static final int ZERO_VALUE =
            0;
    /**
     * Set by setTrip. bindStopInfo and setExpanded read it, so they rely on setTrip having run,
     * and setExpanded does nothing while it is null.
     */
    public CrwsConnections.CrwsConnectionTrainInfo trip;
    public AppLog tripState;

    public AppSession appConfig;

    public LinearLayout rootLayout;
    public LinearLayout progressBar;
    public TextView vehicleIconText;
    public TextView vehicleNameText;
    public TextView directionText;
    public ViewGroup stopsContainer;
    public TextView depTimeText;
    public TextView depStopText;
    public View intermediateStopsView;
    public ImageView intermediateStopsIcon;
    public TextView intermediateStopsText;
    public View arrStopView;
    public TextView arrTimeText;
    public TextView arrStopText;
    public ImageView delayIndicator;
    public LinearLayout delayLayout;
    public TextView delayText;
    public ImageView delayHistoryIndicator;
    public TextView extraordinaryChangeText;
    public LinearLayout recommendedCoachesLayout;
    public DotLineView dotLineView;
    public ImageView anomalyIndicator;

    /**
     * Holds only the collapse animation. hasIntermediateStops(true) ends it, which runs its end
     * listener and removes the stop views before the state is read.
     */
    public AnimatorSet expandAnimator;
    /**
     * Accessibility labels indexed by coach position, so only the first five coaches get a content
     * description.
     */
    public final int[] recommendedCoachStrings = new int[]{R.string.recommended_coaches_first,
            R.string.recommended_coaches_second, R.string.recommended_coaches_third,
            R.string.recommended_coaches_fourth, R.string.recommended_coaches_fifth};
    /**
     * Views inflated by the last expansion. The collapse animation slides these, and it needs them
     * even after more rows are added.
     */
    public final ArrayList<View> intermediateStopViews = new ArrayList<>();
    /**
     * Only these coach icons are removed on rebinding, so other children of
     * recommendedCoachesLayout stay in place.
     */
    private final ArrayList<View> recommendedCoachViews = new ArrayList<>();

    public FjDetailTrip(Context context) {
        super(context);
    }

    public FjDetailTrip(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FjDetailTrip(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Reports whether stops are currently expanded. With true, it first finishes a pending
     * collapse animation, so a half-collapsed list counts as collapsed.
     */
    public final boolean hasIntermediateStops(boolean isAnimated) {
        if (isAnimated && expandAnimator != null) {
            expandAnimator.end();
            expandAnimator = null;
        }

        // Expanded means at least one view lies between the two rows. For example, if
        // intermediateStopsView is at index 2 and arrStopView is at 3, then 3 < 3 is false and the
        // list is collapsed; after three stops are inserted, arrStopView is at 6 and the check is
        // true.
        return (stopsContainer.indexOfChild(intermediateStopsView) + 1) <
                stopsContainer.indexOfChild(arrStopView);
    }

    public final void collapseIntermediateStops() {
        final int intermediateStopsViewIdx = stopsContainer.indexOfChild(intermediateStopsView);
        final int arrStopViewIdx = stopsContainer.indexOfChild(arrStopView);
        if ((intermediateStopsViewIdx + 1) < arrStopViewIdx) {
            // Removes the whole gap in one call. With indices 2 and 6, removeViews(3, 3) drops the
            // three stop rows.
            stopsContainer.removeViews(intermediateStopsViewIdx + 1, arrStopViewIdx
                    - intermediateStopsViewIdx - 1);
        }
        // Clears the extra top padding that expansion put on the arrival row. setTrip may override
        // it afterwards when no stops exist.
        arrStopView.setPadding(arrStopView.getPaddingLeft(), 0, arrStopView.getPaddingRight(),
                arrStopView.getPaddingBottom());
    }

    /**
     * Fills a time and station pair from one route entry. When CommonHelpers.hasRouteFlag holds
     * for the entry and includeStop, both texts are struck through. The time is the arrival or the
     * departure according to isArrivalTime. Fixed codes are appended only when colorizeFixedCodes
     * is set.
     */
    public final void bindStopInfo(CrwsTrains.CrwsTrainRouteInfo routeInfo, boolean isArrivalTime,
                              TextView timeTextView, TextView stopTextView,
                              boolean colorizeFixedCodes, Boolean includeStop) {
        if (CommonHelpers.hasRouteFlag(routeInfo, includeStop)) {
            final SpannableString str = new SpannableString(TimeFormats.formatTime(
                    isArrivalTime ? routeInfo.getArrDateTimeValid() : routeInfo.getDepDateTimeValid(), isArrivalTime, false));
            str.setSpan(new StrikethroughSpan(), 0, str.length(), 0);
            timeTextView.setText(str, TextView.BufferType.SPANNABLE);
            final CharSequence stopStr;
            if (colorizeFixedCodes) {
                stopStr = TrainTextFormatter.appendFixedCodes(getContext(), routeInfo.getStation().getName(),
                        routeInfo.getStation().getFixedCodes(), routeInfo.getFixedCodes(),
                        DisplayMode.DETAILED);
            } else {
                stopStr = routeInfo.getStation().getName();
            }
            SpannableString strStop = new SpannableString(stopStr);
            // The strike covers only the station name's length, so any appended fixed codes stay
            // unstruck.
            strStop.setSpan(new StrikethroughSpan(), 0, routeInfo.getStation().getName().length(),
                    0);
            stopTextView.setText(strStop, TextView.BufferType.SPANNABLE);
        } else {
            timeTextView.setText(TimeFormats.formatTime(isArrivalTime ?
                    routeInfo.getArrDateTimeValid() : routeInfo.getDepDateTimeValid(), isArrivalTime, false));
            final CharSequence stopStr;
            if (colorizeFixedCodes) {
                stopStr = TrainTextFormatter.appendFixedCodes(getContext(), routeInfo.getStation().getName(),
                        routeInfo.getStation().getFixedCodes(), routeInfo.getFixedCodes(),
                        DisplayMode.DETAILED);
            } else {
                stopStr = routeInfo.getStation().getName();
            }
            stopTextView.setText(stopStr);
        }
        // Reads the trip field rather than routeInfo, so it throws if setTrip has not stored a
        // trip yet.
        ViewHelpers.setDrtTextColor(getContext(), trip.getTrainData().getInfo(), timeTextView);
    }

    public CrwsConnections.CrwsConnectionTrainInfo getTrip() {
        return trip;
    }

    /**
     * Binds all child views once after inflation. The field lookups must finish before any setter
     * runs, since every setter reads them.
     */
    @Override
    public final void onFinishInflate() {
        super.onFinishInflate();
        // Shared app session; later code reads its settings and isDaytime from it.
        appConfig = BaseTaskHost.instance;

        rootLayout = findViewById(R.id.ll_root);
        progressBar = findViewById(R.id.ll_progress_bar);
        vehicleIconText = findViewById(R.id.txt_veh_icon);
        vehicleNameText = findViewById(R.id.txt_veh_name);
        directionText = findViewById(R.id.txt_dir);
        stopsContainer = findViewById(R.id.root_stops);
        depTimeText = findViewById(R.id.txt_dep_time);
        depStopText = findViewById(R.id.txt_dep_stop);
        intermediateStopsView = findViewById(R.id.root_intermediate_stops);
        intermediateStopsIcon = findViewById(R.id.icon_intermediate_stops);
        intermediateStopsText = findViewById(R.id.txt_intermediate_stops);
        arrStopView = findViewById(R.id.root_arr_stop);
        arrTimeText = findViewById(R.id.txt_arr_time);
        arrStopText = findViewById(R.id.txt_arr_stop);
        delayIndicator = findViewById(R.id.iv_delay_indicator);
        delayLayout = findViewById(R.id.ll_delay);
        delayText = findViewById(R.id.txt_delay);
        delayHistoryIndicator = findViewById(R.id.iv_delay_history_indicator);
        extraordinaryChangeText = findViewById(R.id.txt_extraordinary_change);
        recommendedCoachesLayout = findViewById(R.id.ll_recommended_coaches);
        dotLineView = findViewById(R.id.dot_line_view);
        anomalyIndicator = findViewById(R.id.anomaly_indicator);

        dotLineView = findViewById(R.id.dot_line_view);
        anomalyIndicator = findViewById(R.id.anomaly_indicator);
        dotLineView.setBottomOverdraw(DisplayUtils.dpToPx(getContext(), 20.0F));

        // Tapping the stops row toggles the state. Passing true ends any running collapse first,
        // so a tap during that animation expands the list again.
        intermediateStopsView.setOnClickListener(v -> setExpanded(!hasIntermediateStops(true),
                true));
    }

    /**
     * Shows the delay line, or hides the whole delay layout when delayString is empty.
     */
    public void setDelay(String delayString, @ColorInt int color, boolean showWarning,
                         @NonNull CrwsConnections.CrwsConnectionTrainInfo trip) {
        if (delayString.isEmpty()) {
            delayLayout.setVisibility(GONE);
            return;
        }
        delayLayout.setVisibility(VISIBLE);
        // The warning icon needs both the user setting and the caller's showWarning.
        if (appConfig.getSettings().showDelayWarning && showWarning) {
            delayIndicator.setVisibility(VISIBLE);
            // mutate() gives this view its own drawable state, so tinting it does not recolour
            // other users of the same drawable.
            delayIndicator.getDrawable().mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        } else {
            delayIndicator.setVisibility(GONE);
        }
        delayText.setVisibility(VISIBLE);
        delayText.setText(TrainTextFormatter.htmlToSpanned(getContext(), delayString));
        // The history icon and the tap handler appear together. Clearing the listener otherwise
        // keeps a handler from an earlier trip from staying active.
        if (trip.hasSomethingInDelayHistory()) {
            delayHistoryIndicator.setVisibility(VISIBLE);
            delayHistoryIndicator.getDrawable().mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
            delayLayout.setOnClickListener(new ActionClickListener(5,
                    this, trip));
        } else {
            delayHistoryIndicator.setVisibility(GONE);
            delayLayout.setOnClickListener(null);
        }
    }

    /**
     * Inserts or removes one row per stop strictly between the trip's from and to route indices,
     * optionally animated.
     */
    public void setExpanded(boolean expanded, boolean animate) {
        // Nothing to expand when from and to are adjacent. For example, from 3 and to 4 gives 4 >=
        // 4.
        if (trip == null || (trip.getFrom() + 1) >= trip.getTo()) {
            return;
        }
        // The call is a no-op when the requested state already holds.
        if (hasIntermediateStops(true) == expanded) {
            return;
        }

        Context context = getContext();
        if (expanded) {
            LayoutInflater inflater = LayoutInflater.from(context);
            // Drops references from a previous expansion; collapseIntermediateStops has already
            // removed those views from the container.
            intermediateStopViews.clear();
            // Each stop is inserted right before the arrival stop, so they keep the route order.
            for (int k = (trip.getFrom() + 1); k < trip.getTo(); ++k) {
                View view = inflater.inflate(R.layout.fj_detail_intermediate_stop, stopsContainer,
                        false);
                // Marked so that the parent layout clips its drawing.
                view.setTag(R.id.fj_detail_trip_intermediate_stop, true);
                // Intermediate rows always show departure times without fixed codes. A null
                // includeStop is passed to the flag check for these middle stops.
                bindStopInfo(trip.getTrainData().getRoute().get(k), false,
                        view.findViewById(R.id.txt_time),
                        view.findViewById(R.id.txt_stop), false, null);
                stopsContainer.addView(view, stopsContainer.indexOfChild(arrStopView));
                intermediateStopViews.add(view);
            }

            // Gives the arrival row spacing below the last inserted stop; collapsing resets it to
            // 0.
            arrStopView.setPadding(arrStopView.getPaddingLeft(),
                    getResources().getDimensionPixelOffset(R.dimen.margin_vert_small_normal),
                    arrStopView.getPaddingRight(), arrStopView.getPaddingBottom());

            if (animate) {
                // We have to wait until all views are laid out and only then we can start the
                // animation.
                DisplayUtils.doOnGlobalLayout(stopsContainer, new
                        GlobalLayoutHandler(this, 10));
            } else {
                // Without animation, the icon flips to the collapse arrow at once.
                intermediateStopsIcon.setImageResource(R.drawable.ic_collapse_up);
            }
        } else {
            if (animate) {
                // diff is the gap the stops occupy, from the bottom of the stops header to the top
                // of the arrival row. Each stop slides up by that amount so it disappears under
                // the clip applied by FjDetailTripTableLayout.
                final int aboveDest = arrStopView.getTop();
                final int aboveHeight = intermediateStopsView.getBottom();
                final int diff = aboveDest - aboveHeight;
                ArrayList<Animator> animators = new ArrayList<>(intermediateStopViews.size());
                for (View i : intermediateStopViews) {
                    animators.add(ObjectAnimator.ofFloat(i, View.TRANSLATION_Y, -diff));
                }
                AnimatorSet animatorSet = new AnimatorSet();

                animatorSet.playTogether(animators);
                animatorSet.setDuration(200);
                // Views are removed only after the slide ends. If the animator is ended early via
                // hasIntermediateStops(true), this listener still runs.
                animatorSet.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        collapseIntermediateStops();
                        intermediateStopsIcon.setImageResource(R.drawable.ic_collapse_down);
                    }
                });
                // Stored so that a tap or a later state check can end the slide before reading the
                // view count.
                expandAnimator = animatorSet;
                animatorSet.start();
            } else {
                collapseIntermediateStops();
                intermediateStopsIcon.setImageResource(R.drawable.ic_collapse_down);
            }
        }
    }

    /**
     * Replaces the delay texts with a red notice. The text reads cancelled train when
     * allStopsCancelled is set, and extraordinary change otherwise.
     */
    public void setExtraordinaryChange(boolean extraordinaryChange, boolean allStopsCancelled) {
        if (extraordinaryChange) {
            delayIndicator.setVisibility(GONE);
            delayText.setVisibility(GONE);
            delayHistoryIndicator.setVisibility(GONE);
            extraordinaryChangeText.setVisibility(VISIBLE);
            if (allStopsCancelled) {
                extraordinaryChangeText.setText(getContext().getString(R.string.
                        trip_detail_cancelled_train));
            } else {
                extraordinaryChangeText.setText(getContext().getString(R.string.
                        trip_detail_extraordinary_change));
            }
            final int color;
            // When isDaytime is false, the colour is lightened through
            // CrwsTrainInfo.getLighterColor.
            if (!appConfig.isDaytime()) {
                color = CrwsTrains.CrwsTrainInfo.getLighterColor(ContextCompat.getColor(
                        getContext(), R.color.red_3));
            } else {
                color = ContextCompat.getColor(getContext(), R.color.red_3);
            }
            extraordinaryChangeText.setTextColor(color);
        } else {
            extraordinaryChangeText.setVisibility(GONE);
        }
    }

    /**
     * Draws one coach icon per coach and tints the recommended ones. The method returns without
     * changes when there is no info, the count is not positive or the coach list string is empty.
     */
    public void setRecommendedCoaches(
            @Nullable CrwsConnections.CrwsRecommendedCoachInfo recommendedCoachInfo,
            @ColorInt int color, boolean connectionEnd) {
        if (recommendedCoachInfo == null || recommendedCoachInfo.getCount() <= 0
                || recommendedCoachInfo.getCoaches().isEmpty()) {
            return;
        }

        recommendedCoachesLayout.setVisibility(VISIBLE);
        // Removes only icons from a previous call before adding new ones, so repeated binding does
        // not pile them up.
        for (View v : recommendedCoachViews) {
            recommendedCoachesLayout.removeView(v);
        }
        recommendedCoachViews.clear();

        // Parses a comma list of 1-based coach numbers. For example, " 2, 3,," yields [2, 3];
        // empty items are skipped and non-numbers are reported and skipped.
        final String[] coaches = recommendedCoachInfo.getCoaches().split(",");
        final ArrayList<Integer> recommendedCoachesNumbers = new ArrayList<>();
        for (String i : coaches) {
            i = i.trim();
            if (i.isEmpty()) {
                continue;
            }
            try {
                recommendedCoachesNumbers.add(Integer.parseInt(i));
            } catch (NumberFormatException e) {
                CommonUtils.reportError("FjDetailTrip",
                        "NumberFormatException: " + e.getLocalizedMessage());
            }
        }

        // The first coach in rev order is the last in normal order.
        for (int i = 0; i < recommendedCoachInfo.getCount(); ++i) {
            ImageView imageView = new ImageView(getContext());
            final int drawableToLoad;
            // In normal order, the first icon gets the left end shape. In reverse order, the last
            // icon gets the right end shape. All others use the middle shape.
            if (i == 0 && !recommendedCoachInfo.isRev()) {
                drawableToLoad = R.drawable.ic_metro_left;
            } else if (i == (recommendedCoachInfo.getCount() - 1) && recommendedCoachInfo.isRev()) {
                drawableToLoad = R.drawable.ic_metro_right;
            } else {
                drawableToLoad = R.drawable.ic_metro_middle;
            }
            imageView.setImageDrawable(ContextCompat.getDrawable(getContext(), drawableToLoad));
            final boolean colorize;
            // Maps the position to a coach number. Normally coach i + 1; reversed, coach count -
            // i. For example, with count 4 reversed, position 0 is coach 4.
            if (!recommendedCoachInfo.isRev() && recommendedCoachesNumbers.contains(i + 1)) {
                colorize = true;
                imageView.setImageTintList(ColorStateList.valueOf(color));
            } else if (recommendedCoachInfo.isRev() &&
                    recommendedCoachesNumbers.contains(recommendedCoachInfo.getCount() - i)) {
                colorize = true;
                imageView.setImageTintList(ColorStateList.valueOf(color));
            } else {
                colorize = false;
            }

            // A 6 dp left gap separates each icon from the previous one.
            if (i > 0) {
                final int leftPadding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        6,
                        getResources().getDisplayMetrics());
                imageView.setPadding(leftPadding, 0, 0, 0);
            }
            final int strOrder;
            // Reversed order picks the label from the far end. With count 4 reversed, position 0
            // uses index 3, the fourth label.
            if (recommendedCoachInfo.isRev()) {
                strOrder = (recommendedCoachInfo.getCount() - i) - 1;
            } else {
                strOrder = i;
            }
            // Positions beyond the five labels get no content description.
            if (strOrder >= 0 && strOrder < recommendedCoachStrings.length) {
                String s = getContext().getString(recommendedCoachStrings[strOrder]);
                // Tinted coaches get a suffix for getting off when connectionEnd is set, and one
                // for transferring otherwise.
                if (colorize) {
                    if (connectionEnd) {
                        s = getContext()
                                .getString(R.string.recommended_coaches_suffix_get_off, s);
                    } else {
                        s = getContext()
                                .getString(R.string.recommended_coaches_suffix_transfer, s);
                    }
                }
                imageView.setContentDescription(s);
            }
            recommendedCoachesLayout.addView(imageView);
            recommendedCoachViews.add(imageView);
        }
    }

    /**
     * Binds the whole card for one leg. While loading, it only swaps in the progress bar and
     * leaves the trip field unchanged. travelState selects which train data and stop indices are
     * shown.
     */
    public void setTrip(CrwsConnections.CrwsConnectionTrainInfo trip, boolean withDelay,
                        boolean connectionEnd, boolean showTable, @NonNull AppLog state,
                        boolean loading, int travelState, boolean intermediateStopsExpanded,
                        boolean lastTrain) {
        if (loading) {
            progressBar.setVisibility(VISIBLE);
            rootLayout.setVisibility(GONE);
            return;
        }

        progressBar.setVisibility(GONE);
        rootLayout.setVisibility(VISIBLE);
        // The card is fully opaque only when travelState is 7; any other state dims it to 45%.
        rootLayout.setAlpha((travelState == 7) ? 1f : 0.45f);

        // Stored before the bindStopInfo calls below, because they read this field.
        this.trip = trip;
        this.tripState = state;
        final CrwsTrains.CrwsTrainDataInfo currentTrain = trip.getTrainData(travelState);

        vehicleIconText.setText(TrainTextFormatter.htmlToSpanned(getContext(),
                TrainTextFormatter.ttSymbol(CrwsTrains.CrwsTrainInfo.getTrTypeFromTrTypeId(
                        currentTrain.getInfo().getId()))));
        vehicleIconText.setTextColor(currentTrain.getInfo().getColor(appConfig.isDaytime()));

        vehicleNameText.setText(TrainTextFormatter.appendFixedCodesColored(getContext(),
                currentTrain.getName(), currentTrain.getInfo().getFixedCodes(),
                DisplayMode.COMMON));
        vehicleNameText.setTextColor(currentTrain.getInfo().getColor(appConfig.isDaytime()));

        // The direction is the station of the train's last route entry, not of this leg's arrival.
        directionText.setText(getContext().getString(R.string.direction) + " " +
                currentTrain.getRoute().get(currentTrain.getRoute().size() - 1)
                        .getStation().getName());
        // Removes stop rows left from a previous trip before rebinding. It also resets the arrival
        // padding, which the branch below may override.
        collapseIntermediateStops();
        bindStopInfo(currentTrain.getRoute().get(trip.getFrom(travelState)), false,
                depTimeText, depStopText, true, true);
        bindStopInfo(currentTrain.getRoute().get(trip.getTo(travelState)), true,
                arrTimeText, arrStopText, true, false);
        // Counts stops strictly between departure and arrival. For example, from 2 to 6 gives 3.
        final int stopCount = ((trip.getTo(travelState) - trip.getFrom(travelState)) - 1);
        if (stopCount <= 0) {
            intermediateStopsView.setVisibility(GONE);
            arrStopView.setPadding(arrStopView.getPaddingLeft(), getResources()
                            .getDimensionPixelOffset(R.dimen.margin_vert_small),
                    arrStopView.getPaddingRight(), arrStopView.getPaddingBottom());
        } else {
            intermediateStopsView.setVisibility(VISIBLE);
            intermediateStopsText.setText(getResources().getQuantityString(
                    R.plurals.intermediate_stop, stopCount, stopCount));
            arrStopView.setPadding(arrStopView.getPaddingLeft(), ZERO_VALUE,
                    arrStopView.getPaddingRight(), arrStopView.getPaddingBottom());
        }
        // Restores the caller's expansion state without animation. Because the rows were just
        // collapsed, this expands only when intermediateStopsExpanded is true.
        setExpanded(intermediateStopsExpanded, false);

        //  Extraordinary changes
        boolean extraordinaryChange = false;
        // Starts true and turns false at the first stop without the route flag. For example, flags
        // on stops 2, 3 and 4 of a 2-to-4 leg keep it true and show the cancelled notice.
        boolean allStopsCancelled = true;
        // Inclusive of both ends. The boundary stops pass true and false as in bindStopInfo;
        // middle stops pass null.
        for (int i = trip.getFrom(travelState); i <= trip.getTo(travelState); ++i) {
            Boolean includeStop = null;
            if (i == trip.getFrom(travelState)) {
                includeStop = true;
            } else if (i == trip.getTo(travelState)) {
                includeStop = false;
            }
            if (CommonHelpers.hasRouteFlag(trip.getTrainData(travelState)
                    .getRoute().get(i), includeStop)) {
                extraordinaryChange = true;
            } else { allStopsCancelled = false; }
        }
        // A disruption notice takes the place of the delay line.
        if (extraordinaryChange) {
            setExtraordinaryChange(true, allStopsCancelled);
        } else {
            setExtraordinaryChange(false, allStopsCancelled);
            extraordinaryChangeText.setVisibility(View.GONE);
            //  Delay prediction
            final boolean showDelays = withDelay &&
                    !TimeFormats.isOverTenMinutesAway(trip.getDateTime1()) &&
                    !TrainTextFormatter.delayText(getContext(), trip.getDelay(travelState),
                            trip.getDelayText(travelState), trip.getFromTable(travelState), showTable,
                            appConfig.isDaytime()).isEmpty();
            // The shown text comes from delayPredictionText, while showDelays checks delayText.
            // The colour is computed from getDelay() and getDelayText() without travelState.
            setDelay(TrainTextFormatter.delayPredictionText(getContext(), trip,
                    trip.getDelay(travelState), trip.getDelayText(travelState), trip.getFromTable(travelState),
                    showTable, appConfig.isDaytime()),
                    TrainTextFormatter.connectionDelayColor(getContext(), trip, trip.getDelay(),
                            trip.getDelayText(), showTable, appConfig.isDaytime()),
                    showDelays, trip);
        }

        // Coach icons are tinted with the vehicle's day or night colour.
        setRecommendedCoaches(trip.getRecommendedCoaches(), currentTrain.getInfo().getColor(appConfig.isDaytime()), connectionEnd);

        // The dotted line is hidden only on the final leg of a connection that is not marked
        // lastTrain.
        dotLineView.setVisibility(!connectionEnd || lastTrain ? View.VISIBLE : View.GONE);

        com.google.common.collect.ImmutableList<cz.aldetor.cpsk.crws.CrwsRestrictions.CrwsRestriction> restrictions = trip.getTrainData(travelState).getRestrictions();
        @DrawableRes int restrictionIcon = RestrictionIconResolver
                .getIconResId(trip.getTrainData(travelState).getRemarks().getBeeperEvents(), restrictions);
        // A positive id means the resolver found an icon for the beeper events and restrictions;
        // otherwise the indicator is hidden.
        if (restrictionIcon > 0) {
            anomalyIndicator.setVisibility(View.VISIBLE);
            anomalyIndicator.setImageResource(restrictionIcon);
            anomalyIndicator.setContentDescription(getContext().getString(R.string.fj_result_restriction_on_connection));
        } else {
            anomalyIndicator.setVisibility(View.GONE);
        }
    }
}
