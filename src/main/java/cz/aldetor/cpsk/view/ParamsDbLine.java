/*
 * Binds one ParamsDbItem, either an FjParamsDb.FjParam or an FdParamsDb.FdParam, to a list row and
 * fills in its child views. onFinishInflate looks up the child views and the AppSession, so it has
 * to run before setParam, which dereferences them all. setParam picks a transport icon, layers a
 * favorite or no-results badge over it, and sets the name, the relative time and the action
 * button's click listener. For a favorite row it also calls updateResultViews unless the caller
 * passes keepResults. updateResultViews copies up to four cached connections or departures into
 * the ll_result1 to ll_result4 sub-rows, with the row count set by the netMode setting.
 */
package cz.aldetor.cpsk.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.container.BaseTaskHost;
import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.crws.CrwsConnections;
import cz.aldetor.cpsk.crws.CrwsDepartures;
import cz.aldetor.cpsk.db.FdParamsDb;
import cz.aldetor.cpsk.db.FjParamsDb;
import cz.aldetor.cpsk.db.ParamsDbItem;
import cz.aldetor.cpsk.style.TrainTextFormatter;
import display.DisplayMode;
import app.ui.TimeFormats;
import cz.aldetor.cpsk.lib.utils.ObjectUtils;

import java.util.List;
import com.google.common.collect.ImmutableList;
import org.joda.time.DateTime;
import org.joda.time.Interval;

public class ParamsDbLine extends LinearLayout {
    /**
     * Currently bound item. setParam compares it with the incoming item and skips the rebind when
     * they are equal and the favorite flag is unchanged.
     */
    public ParamsDbItem param;
    /**
     * Chooses the favorite layout: favorite badge, visible drag handle, hidden time text and
     * filled result sub-rows.
     */
    public boolean favorite;
    public ImageView dragHandle;
    public ImageView icon;
    public TextView text;
    public ImageButton actionButton;
    public TextView timeStr;
    /**
     * Stored by setParam on every bind that is not skipped; nothing else in this class reads it.
     */
    public ParamsDbItemActions parent;
    /**
     * True only when param is an FjParam. It selects the connection variant of the arrival or
     * departure label in setParam.
     */
    public boolean isConnection;

    /**
     * Assigned only outside the layout editor. updateResultViews reads netMode, showDelays and
     * isDaytime from it, so it stays null in edit mode.
     */
    public AppSession settings;

    public ParamsDbLine(Context context) {
        super(context);
    }

    public ParamsDbLine(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Unchecked cast to whatever type the caller expects. A wrong T only fails with
     * ClassCastException where the caller uses the result as T, not inside this method.
     */
    @SuppressWarnings("unchecked")
    public <T extends ParamsDbItem> T getParam() {
        return (T) param;
    }

    /**
     * Final, so subclasses cannot skip the view lookups that setParam and updateResultViews depend
     * on. Placeholder texts from the layout are cleared at runtime so a row never shows them
     * before it is bound.
     */
    @Override
    public final void onFinishInflate() {
        super.onFinishInflate();
        dragHandle = (ImageView) this.findViewById(R.id.drag_and_drop_handle);
        icon = (ImageView) this.findViewById(R.id.icon);
        text = (TextView) this.findViewById(R.id.text);
        actionButton = (ImageButton) this.findViewById(R.id.btn_action);
        timeStr = (TextView) findViewById(R.id.txt_time);
        if (!isInEditMode()) {
            text.setText("");
            timeStr.setText("");
            settings = isInEditMode() ? null : BaseTaskHost.instance;
        }
    }

    /**
     * Binding happens in a fixed order: icon and badge, optional result refresh, drag handle,
     * name, time line, then the click listener. Every view set here was found in onFinishInflate,
     * so calling this before inflation finishes throws a NullPointerException.
     */
    public <T extends ParamsDbItem> void setParam(T param, boolean favorite, boolean keepResults,
                                                  FavoritesProvider favoritesFragment, ParamsDbItemActions parent) {
        // If ObjectUtils.isEqual holds for the old and new param and the favorite flag is unchanged, the whole
        // bind is skipped. In that case keepResults, favoritesFragment and parent from this call
        // are not applied, and the click listener is not replaced.
        if (ObjectUtils.isEqual(this.param, param) && this.favorite == favorite)
        {
            return;
        }
        // Fields are updated before any view work, so updateResultViews (called from the favorite
        // branch below) reads the new param.
        this.param = param;
        this.favorite = favorite;
        this.parent = parent;

        isConnection = param instanceof FjParamsDb.FjParam;

        // icon by transport type
        int iconResId = R.drawable.ic_timetable_bus_dark;
        // Types 1 to 5 each map to a day or night drawable pair chosen by isDaytime, and any other
        // type falls back to the bus pair. For example, type 3 in daytime gives
        // ic_timetable_trainbus, and type 9 at night gives ic_timetable_bus_dark. The initial
        // value above is always overwritten.
        switch (param.getType())
        {
            case 4:
                iconResId = BaseTaskHost.instance.isDaytime() ? R.drawable.ic_timetable_mhd : R.drawable.ic_timetable_mhd_dark;
                break;
            case 1:
                iconResId = BaseTaskHost.instance.isDaytime() ? R.drawable.ic_timetable_train : R.drawable.ic_timetable_train_dark;
                break;
            case 3:
                iconResId = BaseTaskHost.instance.isDaytime() ? R.drawable.ic_timetable_trainbus : R.drawable.ic_timetable_trainbus_dark;
                break;
            case 2:
                iconResId = BaseTaskHost.instance.isDaytime() ? R.drawable.ic_timetable_bus : R.drawable.ic_timetable_bus_dark;
                break;
            case 5:
                iconResId = BaseTaskHost.instance.isDaytime() ? R.drawable.ic_timetable_all : R.drawable.ic_timetable_all_dark;
                break;
            default:
                iconResId = BaseTaskHost.instance.isDaytime() ? R.drawable.ic_timetable_bus : R.drawable.ic_timetable_bus_dark;
                break;
        }

        // set icon
        if (favorite) {
            // The theme attributes are resolved with resolveRefs true, and their resourceId is
            // then read as a color resource, so both attributes must point to color resources.
            TypedValue backgroundColor = new TypedValue();
            TypedValue foregroundColor = new TypedValue();
            this.getContext().getTheme().resolveAttribute(R.attr.background_color, backgroundColor, true);
            this.getContext().getTheme().resolveAttribute(R.attr.db_params_small_icon_color, foregroundColor, true);
            Drawable background = getResources().getDrawable(R.drawable.content_ic_timetable_background_wt_gravity_br);
            // mutate() gives this drawable its own state, so the tint does not spread to other
            // rows that loaded the same resource.
            background
                    .mutate()
                    .setColorFilter(ContextCompat.getColor(getContext(), backgroundColor.resourceId), PorterDuff.Mode.SRC_IN);

            Drawable overlay = getResources().getDrawable(R.drawable.content_ic_timetable_favorite_wt_gravity_br);
            overlay
                    .mutate()
                    .setColorFilter(ContextCompat.getColor(getContext(), foregroundColor.resourceId), PorterDuff.Mode.SRC_IN);
            // Layer order matters: the transport icon is at the bottom, the tinted badge
            // background is drawn over its corner, and the favorite mark is drawn on top.
            Drawable[] layers = {
                    getResources().getDrawable(iconResId),
                    background,
                    overlay,
            };
            LayerDrawable layerDrawable = new LayerDrawable(layers);
            icon.setImageDrawable(layerDrawable);
            // With keepResults true the sub-rows keep whatever the previous bind rendered, and
            // only the icon and header are refreshed.
            if (!keepResults) {
                updateResultViews();
            }
            // Only favorite rows can be dragged. Non-favorite rows use INVISIBLE rather than GONE,
            // so the handle's space is kept.
            dragHandle.setVisibility(View.VISIBLE);
        } else {
            boolean noResults = false;
            // A connection item counts as empty when it has no results object or an empty
            // connection list. A departure item counts as empty when it has no result or no
            // records. Any other type leaves noResults false and gets the plain icon.
            if (param instanceof FjParamsDb.FjParam && (((FjParamsDb.FjParam) param).getConnectionResults() == null || ((FjParamsDb.FjParam) param).getConnectionResults()
                    .getInfo()
                    .getConnInfo()
                    .getConnections()
                    .isEmpty())) {
                noResults = true;
            } else if (param instanceof FdParamsDb.FdParam && (((FdParamsDb.FdParam) param).result == null || ((FdParamsDb.FdParam) param).result
                    .getInfo()
                    .getRecords()
                    .isEmpty())) {
                noResults = true;
            }

            if (noResults) {
                TypedValue backgroundColor = new TypedValue();
                TypedValue foregroundColor = new TypedValue();
                this.getContext().getTheme().resolveAttribute(R.attr.background_color, backgroundColor, true);
                this.getContext().getTheme().resolveAttribute(R.attr.db_params_small_icon_color, foregroundColor, true);

                Drawable background = getResources().getDrawable(R.drawable.content_ic_timetable_background_wt_gravity_br);
                background
                        .mutate()
                        .setColorFilter(ContextCompat.getColor(getContext(), backgroundColor.resourceId), PorterDuff.Mode.SRC_IN);

                // Same layering as the favorite badge, but with the no-results mark as the top
                // layer.
                Drawable overlay = getResources().getDrawable(R.drawable.content_ic_timetable_no_results_wt_gravity_br);
                overlay
                        .mutate()
                        .setColorFilter(ContextCompat.getColor(getContext(), foregroundColor.resourceId), PorterDuff.Mode.SRC_IN);
                Drawable[] layers = {
                        getResources().getDrawable(iconResId),
                        background,
                        overlay,
                };
                LayerDrawable layerDrawable = new LayerDrawable(layers);
                icon.setImageDrawable(layerDrawable);
            } else {
                // Items with results show the bare transport icon with no badge.
                icon.setImageResource(iconResId);
            }
            dragHandle.setVisibility(View.INVISIBLE);
        }

        // set text
        text.setText(param.getDisplayName(getContext()));

        // The time line appears only on non-favorite rows that carry a date-time. Otherwise it is
        // GONE and takes no space.
        if (!favorite && param.getDateTime() != null)
        {
            timeStr.setVisibility(View.VISIBLE);
            // A valid item gets the arrival label and passes true to formatRelativeTime, and an
            // invalid one gets the departure label and passes false. In both cases the label and
            // the time are joined by one space.
            if (param.isValid())
            {
                timeStr.setText(new StringBuilder()
                        .append(getContext().getString(isConnection ? R.string.arrival : R.string.arrivals))
                        .append(" ")
                        .append(TimeFormats.formatRelativeTime(getContext(), param.getDateTime(), true, null, true, true, false))
                        .toString());
            }
            else
            {
                timeStr.setText(new StringBuilder()
                        .append(getContext().getString(isConnection ? R.string.departure : R.string.departures))
                        .append(" ")
                        .append(TimeFormats.formatRelativeTime(getContext(), param.getDateTime(), false, null, true, true, false))
                        .toString());
            }
        } else {
            timeStr.setVisibility(View.GONE);
        }

        // A new listener is created on each bind that is not skipped. It captures this bind's
        // favorite, param and favoritesFragment values, so the listener from an earlier bind does
        // not hold stale values.
        actionButton.setOnClickListener(new ParamsDbLineClickListener(this, favorite, param, favoritesFragment));
    }

    /**
     * Fills the result sub-rows from cached results. Slot i always shows result i, and a result
     * whose first train has already left hides its slot instead of moving later results up. It
     * returns early, leaving the sub-rows untouched, when there are no results. It needs settings
     * to be set, so it cannot run in edit mode. Any param that is not an FjParam is treated as an
     * FdParam by the else branch.
     */
    public final void updateResultViews() {
        if (param instanceof FjParamsDb.FjParam) {
            FjParamsDb.FjParam p = (FjParamsDb.FjParam)param;
            if (p.getConnectionResults() == null || p.getConnectionResults()
                    .getInfo()
                    .getConnInfo()
                    .getConnections()
                    .isEmpty()) {
                return;
            }
            ImmutableList<CrwsConnections.CrwsConnectionInfo> connections = p.getConnectionResults()
                    .getInfo()
                    .getConnInfo().getConnections();
            // The loop runs up to the smaller of netMode and the result count. Indices of 4 or
            // more find no sub-row and are skipped below. For example, netMode 2 with 3
            // connections binds slots 0 and 1 only.
            for (int i = 0; i < Math.min(settings.getSettings().netMode, connections.size()); i++) {
                LinearLayout line;
                if (i==0) {
                    line = (LinearLayout) findViewById(R.id.ll_result1);
                } else if (i==1) {
                    line = (LinearLayout) findViewById(R.id.ll_result2);
                } else if (i==2) {
                    line = (LinearLayout) findViewById(R.id.ll_result3);
                } else if (i==3) {
                    line = (LinearLayout) findViewById(R.id.ll_result4);
                } else {
                    line = null;
                }

                // A missing row is skipped. A connection whose first train has left already has
                // its row hidden, so that row does not show a past departure.
                if (line == null || connections.get(i).firstTrainHasLeft(settings.getSettings().showDelays, true)) {
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    continue;
                }
                line.setVisibility(View.VISIBLE);

                TextView stationLineTimeText = null;
                TextView stationLineIconNameText = null;
                TextView stationLineFixedCodesText = null;
                ImageView stationLineDelayImage = null;
                // Child view ids carry the same 1 to 4 suffix as their row, and they are looked up
                // inside that row.
                if (i==0) {
                    stationLineDelayImage = (ImageView) line.findViewById(R.id.iv_delay_indicator1);
                    stationLineTimeText = (TextView) line.findViewById(R.id.tv_dep_time1);
                    stationLineIconNameText = (TextView) line.findViewById(R.id.tv_veh_name1);
                    stationLineFixedCodesText = (TextView) line.findViewById(R.id.tv_fixed_codes1);
                } else if (i==1) {
                    stationLineDelayImage = (ImageView) line.findViewById(R.id.iv_delay_indicator2);
                    stationLineTimeText = (TextView) line.findViewById(R.id.tv_dep_time2);
                    stationLineIconNameText = (TextView) line.findViewById(R.id.tv_veh_name2);
                    stationLineFixedCodesText = (TextView) line.findViewById(R.id.tv_fixed_codes2);
                } else if (i==2) {
                    stationLineDelayImage = (ImageView) line.findViewById(R.id.iv_delay_indicator3);
                    stationLineTimeText = (TextView) line.findViewById(R.id.tv_dep_time3);
                    stationLineIconNameText = (TextView) line.findViewById(R.id.tv_veh_name3);
                    stationLineFixedCodesText = (TextView) line.findViewById(R.id.tv_fixed_codes3);
                } else if (i==3) {
                    stationLineDelayImage = (ImageView) line.findViewById(R.id.iv_delay_indicator4);
                    stationLineTimeText = (TextView) line.findViewById(R.id.tv_dep_time4);
                    stationLineIconNameText = (TextView) line.findViewById(R.id.tv_veh_name4);
                    stationLineFixedCodesText = (TextView) line.findViewById(R.id.tv_fixed_codes4);
                }

                // Only the connection's first train is shown, so each connection is expected to
                // have at least one train.
                CrwsConnections.CrwsConnectionTrainInfo train = connections.get(i).getTrains().get(0);

                // The delay is added only when delays are shown and the train reports one. For
                // example, 10:05 with a delay of 7 becomes 10:12, and with showDelays off it stays
                // 10:05.
                DateTime departureTime = train.getDateTime1()
                        .plusMinutes(settings.getSettings().showDelays && train.hasDelay() ? train.getDelay() : 0);
                // The interval runs from the item's date-time to one day later, and it is null
                // when the item has no date-time.
                stationLineTimeText.setText(TrainTextFormatter.htmlToSpanned(
                        getContext(),
                        TimeFormats.formatRelativeTime(getContext(),
                                departureTime, param.isValid(),
                                param.getDateTime() == null ? null : new Interval(param.getDateTime(), param.getDateTime().plusDays(1)),
                                false, true, false)));

                // delay level
                int delayLevelColor = TrainTextFormatter.delayLevelColor(getContext(),
                        train.getDelay(),
                        train.getDelayText(),
                        (train.getTimestamp() + 300000L) > System.currentTimeMillis(),
                        settings.isDaytime());

                // show or use vehicle delay color
                if (settings.getSettings().showDelays) {
                    // show
                    stationLineDelayImage.setVisibility(View.VISIBLE);
                    // A white level color is swapped for the secondary text color before tinting.
                    // The drawable is mutated so the tint stays on this row only.
                    if (delayLevelColor != Color.WHITE) {
                        stationLineDelayImage.getDrawable().mutate().setColorFilter(delayLevelColor, PorterDuff.Mode.SRC_IN);
                    } else {
                        stationLineDelayImage.getDrawable().mutate().setColorFilter(ContextCompat.getColor(getContext(), R.color.text_secondary_light), PorterDuff.Mode.SRC_IN);
                    }
                } else {
                    // INVISIBLE keeps the indicator's space in the layout when delays are hidden.
                    stationLineDelayImage.setVisibility(View.INVISIBLE);
                }
                stationLineIconNameText.setText(TrainTextFormatter.appendFixedCodesColored(
                        getContext(),
                        train.getTrainData().getShortName(),
                        train.getTrainData().getInfo()
                                .getFixedCodes(), DisplayMode.NONE));
                // The name color comes from the train info and depends on day or night mode.
                stationLineIconNameText.setTextColor(train.getTrainData().getInfo().getColor(settings.isDaytime()));

                // The first set of codes belongs to the station at the train's boarding index in
                // its route, and the second belongs to that route stop itself. Both are read at
                // index train.getFrom().
                String firstService = TrainTextFormatter.fixedCodesText(getContext(),
                        train.getTrainData()
                                .getRoute()
                                .get(train.getFrom())
                                .getStation().getFixedCodes(),
                        DisplayMode.NONE);

                String secondService = TrainTextFormatter.fixedCodesText(getContext(),
                        train.getTrainData().getRoute().get(train.getFrom()).getFixedCodes(),
                        DisplayMode.NONE);

                // The result is an HTML string: a spacer before the station codes, and a single
                // space plus a secondary-colored span before the stop codes. When both sets are
                // empty the text is cleared, and when only the second set exists the text starts
                // with the space.
                StringBuilder fixedCodes = new StringBuilder();
                if (firstService.length() > 0) {
                    fixedCodes.append(TrainTextFormatter.spacer());
                    fixedCodes.append(firstService);
                }
                if (secondService.length() > 0) {
                    fixedCodes.append(" ");
                    fixedCodes.append(TrainTextFormatter.fontColorText(getContext().getResources().getColor(R.color.text_secondary_light), secondService));
                }
                stationLineFixedCodesText.setText(TrainTextFormatter.htmlToSpanned(
                        getContext(),
                        fixedCodes.toString()));
            }

            // fix according to maximum shown items in settings
            int[] resultIds = {R.id.ll_result1, R.id.ll_result2, R.id.ll_result3, R.id.ll_result4};
            // Hides the slots at index netMode and above, so lowering the setting clears rows
            // bound earlier. With netMode 2, ll_result3 and ll_result4 are hidden, and with
            // netMode 4 or more nothing is hidden here.
            for (int i = settings.getSettings().netMode; i < 4; i++) {
                View line = findViewById(resultIds[i]);
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
            }
        } else {
            // The cast is unconditional, so reaching this branch with a type other than FdParam
            // throws ClassCastException.
            if (((FdParamsDb.FdParam) param).result == null || ((FdParamsDb.FdParam) param).result
                    .getInfo()
                    .getRecords()
                    .isEmpty()) {
                return;
            }
            List<CrwsDepartures.CrwsDepartureTrain> departures = ((FdParamsDb.FdParam) param).result
                    .getInfo()
                    .getRecords();
            // This bound is the same as departures.size(), read again from the result.
            for (int i = 0; i < Math.min(settings.getSettings().netMode, ((FdParamsDb.FdParam) param).result
                    .getInfo()
                    .getRecords()
                    .size()); i++) {
                LinearLayout line = null;
                if (i==0) {
                    line = (LinearLayout) findViewById(R.id.ll_result1);
                } else if (i==1) {
                    line = (LinearLayout) findViewById(R.id.ll_result2);
                } else if (i==2) {
                    line = (LinearLayout) findViewById(R.id.ll_result3);
                } else if (i==3) {
                    line = (LinearLayout) findViewById(R.id.ll_result4);
                }

                // Departures that have already left hide their slot, just as connections do above.
                if (line == null || departures.get(i).hasLeft(settings.getSettings().showDelays, true)) {
                    if (line != null)
                        line.setVisibility(View.GONE);
                    continue;
                }
                line.setVisibility(View.VISIBLE);

                TextView stationLineTimeText = null;
                TextView stationLineDirectionText = null;
                TextView stationLineIconNameText = null;
                TextView stationLineFixedCodesText = null;
                ImageView stationLineDelayImage = null;
                // Departure rows also look up a direction view, which the connection rows do not
                // use.
                if (i==0) {
                    stationLineDelayImage = (ImageView)line.findViewById(R.id.iv_delay_indicator1);
                    stationLineTimeText = (TextView)line.findViewById(R.id.tv_dep_time1);
                    stationLineIconNameText = (TextView)line.findViewById(R.id.tv_veh_name1);
                    stationLineFixedCodesText = (TextView)line.findViewById(R.id.tv_fixed_codes1);
                    stationLineDirectionText = (TextView)line.findViewById(R.id.tv_direction1);
                } else if (i==1) {
                    stationLineDelayImage = (ImageView)line.findViewById(R.id.iv_delay_indicator2);
                    stationLineTimeText = (TextView)line.findViewById(R.id.tv_dep_time2);
                    stationLineIconNameText = (TextView)line.findViewById(R.id.tv_veh_name2);
                    stationLineFixedCodesText = (TextView)line.findViewById(R.id.tv_fixed_codes2);
                    stationLineDirectionText = (TextView)line.findViewById(R.id.tv_direction2);
                } else if (i==2) {
                    stationLineDelayImage = (ImageView)line.findViewById(R.id.iv_delay_indicator3);
                    stationLineTimeText = (TextView)line.findViewById(R.id.tv_dep_time3);
                    stationLineIconNameText = (TextView)line.findViewById(R.id.tv_veh_name3);
                    stationLineFixedCodesText = (TextView)line.findViewById(R.id.tv_fixed_codes3);
                    stationLineDirectionText = (TextView)line.findViewById(R.id.tv_direction3);
                } else if (i==3) {
                    stationLineDelayImage = (ImageView)line.findViewById(R.id.iv_delay_indicator4);
                    stationLineTimeText = (TextView)line.findViewById(R.id.tv_dep_time4);
                    stationLineIconNameText = (TextView)line.findViewById(R.id.tv_veh_name4);
                    stationLineFixedCodesText = (TextView)line.findViewById(R.id.tv_fixed_codes4);
                    stationLineDirectionText = (TextView)line.findViewById(R.id.tv_direction4);
                }

                // Guards against a row that lacks its delay indicator, so none of the later view
                // calls run on a partial row.
                if (stationLineDelayImage == null) {
                    continue;
                }

                CrwsDepartures.CrwsDepartureTrain departureTrain = ((FdParamsDb.FdParam) param).result
                        .getInfo()
                        .getRecords()
                        .get(i);

                // The same delay adjustment as for connections: the minutes are added only when
                // showDelays is on and the departure has a delay.
                DateTime departureTime = departureTrain.getDateTime()
                        .plusMinutes(settings.getSettings().showDelays && departureTrain.hasDelay() ? departureTrain.getDelay() : 0);
                stationLineTimeText.setText(TrainTextFormatter.htmlToSpanned(
                        getContext(),
                        TimeFormats.formatRelativeTime(getContext(),
                                departureTime, param.isValid(),
                                param.getDateTime() == null ? null : new Interval(param.getDateTime(), param.getDateTime().plusDays(1)),
                                false, true, false)));

                // delay level
                int delayLevelColor = TrainTextFormatter.delayLevelColor(getContext(),
                        departureTrain.getDelay(),
                        departureTrain.getDelayTxt(),
                        (departureTrain.getTimestamp() + 300000L) > System.currentTimeMillis(),
                        settings.isDaytime());

                // show or use vehicle delay color
                if (settings.getSettings().showDelays) {
                    // show
                    stationLineDelayImage.setVisibility(View.VISIBLE);
                    if (delayLevelColor != Color.WHITE) {
                        stationLineDelayImage.getDrawable().mutate().setColorFilter(delayLevelColor, PorterDuff.Mode.SRC_IN);
                    } else {
                        stationLineDelayImage.getDrawable().mutate().setColorFilter(ContextCompat.getColor(getContext(), R.color.text_secondary_light), PorterDuff.Mode.SRC_IN);
                    }
                } else {
                    stationLineDelayImage.setVisibility(View.INVISIBLE);
                }
                stationLineIconNameText.setText(TrainTextFormatter.appendFixedCodesColored(
                        getContext(),
                        departureTrain.getShortName(),
                        departureTrain.getInfo().getFixedCodes(), DisplayMode.NONE));
                stationLineIconNameText.setTextColor(departureTrain.getInfo().getColor(settings.isDaytime()));

                // stand and track are shown instead of fixed codes, direction is visible
                if (TextUtils.isEmpty(departureTrain.getStand()) && TextUtils.isEmpty(departureTrain
                        .getTrack())) {
                    stationLineFixedCodesText.setVisibility(View.GONE);
                } else {
                    StringBuilder stationText = new StringBuilder();
                    if (!TextUtils.isEmpty(departureTrain.getStand())) {
                        stationText.append(departureTrain.getStand());
                    }
                    if (!TextUtils.isEmpty(departureTrain.getTrack())) {
                        if (stationText.length() > 0) {
                            stationText.append("/");
                        }
                        stationText.append(departureTrain.getTrack());
                    }

                    stationLineFixedCodesText.setVisibility(View.VISIBLE);
                    stationLineFixedCodesText.setTextColor(ContextCompat.getColor(
                            getContext(), R.color.green_1));
                    stationLineFixedCodesText.setText(stationText.toString());
                }

                // Sets the direction view to the departure's destination text.
                stationLineDirectionText.setText(departureTrain.getDestination());
            }

            // fix according to maximum shown items in settings
            int[] resultIds = {R.id.ll_result1, R.id.ll_result2, R.id.ll_result3, R.id.ll_result4};
            // Hides the slots beyond netMode, just as in the connection branch.
            for (int i = settings.getSettings().netMode; i < 4; i++) {
                View line = findViewById(resultIds[i]);
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
            }
        }
    }
}
