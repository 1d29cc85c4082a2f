/*
 * A list row that shows one departure or arrival from a departure board: its header time, vehicle
 * symbol and name, destination, direction, stand or track, and delay. A host inflates it from XML,
 * which wires the child views in onFinishInflate, then calls setTrip for each train it binds.
 * setTrip stores the train, flags and place, and showTripMenu and onMenuItemClick later read them
 * to build and act on a popup of stop and line filters. Those filter actions cast the callbacks to
 * FdResultFragment and hand it a cloned search parameter, so filtering reruns the search rather
 * than changing this row.
 */
package cz.aldetor.cpsk.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;

import app.container.BaseTaskHost;
import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.crws.CrwsDepartures;
import cz.aldetor.cpsk.crws.CrwsPlaces;
import cz.aldetor.cpsk.crws.CrwsTrains;
import cz.aldetor.cpsk.fragment.FdResultFragment;
import cz.aldetor.cpsk.lib.base.Exceptions;
import cz.aldetor.cpsk.style.TrainTextFormatter;
import org.joda.time.Interval;
import display.DisplayMode;
import app.ui.TimeFormats;
import app.util3.AppUtils;
import com.google.common.collect.UnmodifiableListIterator;

public class FdResultTrip extends RelativeLayout
        implements PopupMenu.OnMenuItemClickListener {

    public TextView headerLeft;
    public ImageView delayIndicatorHeader;

    public TextView vehicleIcon;
    public TextView vehicleName;
    public TextView timeText;
    public TextView stopText;
    public TextView directionText;
    public TextView platformText;
    public ImageView delayIndicator;
    public TextView delayText;
    public View moreButton;

    /**
     * Taken from BaseTaskHost.instance in onFinishInflate; setTrip reads display settings and day
     * or night mode from it, so it must not run before inflation finishes.
     */
    public AppSession settings;

    /**
     * True from the moment the popup is shown until its dismiss listener runs.
     */
    public boolean menuShown = false;

    /**
     * The last train bound by setTrip; null until then, which makes showTripMenu do nothing.
     */
    public CrwsDepartures.CrwsDepartureTrain departureTrain;
    // bit 1: stop filter available, bit 2: stop filter active,
    // bit 4: line filter active, bit 8: arrivals instead of departures
    public int flags;
    public CrwsPlaces.CrwsGlobalListItemInfo place;
    public FdResultTripCallbacks callbacks;

    /**
     * Static, so it is shared by every row: tapping any header cancels the toast a previous tap
     * left on screen before showing a new one.
     */
    public static Toast toast;

    /**
     * Builds the popup from the flags and place stored by setTrip. Bit 2 picks the "all stops"
     * title over "this stop only", bit 8 picks the arrival wording, and bit 4 picks "all lines",
     * so each item reads as the toggle it will perform.
     */
    public final void showTripMenu() {
        if (departureTrain == null) return;
        final PopupMenu popup = new PopupMenu(getContext(), moreButton);
        popup.inflate(R.menu.fd_result_trip_popup);

        MenuItem trainStop = popup.getMenu().findItem(R.id.stop);
        trainStop.setVisible((flags & 1) != 0);
        trainStop.setTitle(
            (flags & 2) != 0
                ? ((flags & 8) != 0
                    ? R.string.fd_result_arr_from_all_stops
                    : R.string.fd_result_dep_from_all_stops)
                : ((flags & 8) != 0
                    ? R.string.fd_result_arr_from_this_stop_only
                    : R.string.fd_result_dep_from_this_stop_only));

        MenuItem line = popup.getMenu().findItem(R.id.line);
        // Uses the same test as the more button's visibility in setTrip, so the button is hidden
        // exactly when both items would be hidden.
        line.setVisible(departureTrain.getInfo().canFilterDeparturesByLine(place));
        line.setTitle((flags & 4) != 0
            ? R.string.fd_result_all_lines
            : R.string.fd_result_this_line_only);

        popup.setOnMenuItemClickListener(this);
        popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu popupMenu) {
                menuShown = false;
            }
        });
        popup.show();
        // Set after show(); the dismiss listener above clears it again.
        menuShown = true;
    }

    /**
     * Use this constructor when creating the view programmatically.
     */
    public FdResultTrip(Context context) {
        super(context, null);
    }

    /**
     * Used when inflating the view from XML.
     */
    public FdResultTrip(Context context, AttributeSet attrs) {
        super(context, attrs);

        final TypedValue actionBarTextColor = new TypedValue();
        // The resolved colour is held only in this local and is not applied to any view.
        context.getTheme().resolveAttribute(R.attr.text_primary_color, actionBarTextColor, true);

    }

    public FdResultTrip(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Called when the view has been inflated.
     */
    @Override
    public final void onFinishInflate() {
        super.onFinishInflate();

        // Views are looked up once here and reused by every later setTrip call.
        settings = BaseTaskHost.instance;

        this.delayIndicatorHeader = this.findViewById(R.id.iv_delay_indicator_header);
        this.headerLeft = this.findViewById(R.id.txt_header_left);

        this.vehicleIcon = this.findViewById(R.id.txt_veh_icon);
        this.moreButton = this.findViewById(R.id.btn_more);

        this.vehicleName = this.findViewById(R.id.txt_veh_name);
        this.timeText = this.findViewById(R.id.txt_time);
        this.stopText = this.findViewById(R.id.txt_stop);
        this.directionText = this.findViewById(R.id.txt_dir);
        this.platformText = this.findViewById(R.id.txt_platform);
        this.delayIndicator = this.findViewById(R.id.iv_delay_indicator);
        this.delayText = this.findViewById(R.id.txt_delay);

        // The more button opens the filter popup for whatever train is bound at the time of the
        // tap.
        this.moreButton.setOnClickListener(v -> showTripMenu());
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        // Each item toggles its filter. If the flag bit is clear, the search is cloned with this
        // train's value; if it is set, the clone gets an empty value instead, so a second tap
        // removes the filter.
        switch (item.getItemId()) {
            case R.id.stop: {
                if (callbacks != null) {
                    final boolean filter = (flags & 2) == 0;
                    final long stationKey = departureTrain.getKey();
                    // Requires the callbacks object to be an FdResultFragment; any other
                    // implementation throws ClassCastException here.
                    FdResultFragment fragment = (FdResultFragment) callbacks;
                    fragment.updateDepartures(((CrwsDepartures.CrwsSearchDepartureTableParam)
                        fragment.result.getParam())
                        .cloneWithStationKey(
                            filter ? stationKey : Long.MIN_VALUE));
                    fragment.appComponent.analyticsTracker
                        .logAction("DeparturesResults", "DeparturesResults", "OnTap:Action",
                        filter ? "DeparturesWithSpot" : "RemoveSpot" );
                }
                return true;
            }
            case R.id.line: {
                if (callbacks != null) {
                    final boolean filter = (flags & 4) == 0;
                    final String num1 = departureTrain.getInfo().getNum1();
                    FdResultFragment fragment = (FdResultFragment) callbacks;
                    fragment.updateDepartures(((CrwsDepartures.CrwsSearchDepartureTableParam)
                        fragment.result.getParam())
                        .cloneWithLine(filter ? num1 : ""));
                    fragment.appComponent.analyticsTracker.logAction("DeparturesResults", "DeparturesResults", "OnTap:Action",
                    filter ? "DeparturesWithLine" : "RemoveLine");
                }
                return true;
            }
            default:
                // Only the two items inflated in showTripMenu are expected; any other id throws.
                throw new Exceptions.NotImplementedException();
        }
    }

    public void setFdResultTripCallbacks(FdResultTripCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public void setTrip(final CrwsDepartures.CrwsDepartureTrain train, int flags,
            CrwsPlaces.CrwsGlobalListItemInfo place, Interval relativeTimeRange,
            boolean ignoreDelay) {
        // Bit 8 of the flags chooses both the time format and which header description string is
        // used.
        final boolean hasStopInformation = (flags & 8) != 0;

        {
            // The delay is added to the header time only when delays are shown and the train has
            // one; for example 10:05 with a delay of 3 gives a header built from 10:08.
            final int delay = settings.getSettings().showDelays &&
                train.hasDelay() ? train.getDelay() : 0;

            final String headerText = TimeFormats.formatRelativeTime(
                getContext(),
                train.getDateTime().plusMinutes(delay),
                hasStopInformation, relativeTimeRange, false,
                true, false);

            this.headerLeft.setText(TrainTextFormatter.htmlToSpanned(getContext(),
                    headerText));

            int delayColor = TrainTextFormatter.delayLevelColor(this.getContext(),
                    train.getDelay(), train.getDelayTxt(), ignoreDelay, settings.isDaytime());
            if (settings.getSettings().showDelays) {
                this.delayIndicatorHeader.setVisibility(View.VISIBLE);
                // 8 dp of left padding is added only while the header indicator is visible, and
                // removed again in the else branch.
                this.headerLeft.setPadding(
                        (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8.0f,
                                getResources().getDisplayMetrics()),
                        0, this.headerLeft.getPaddingRight(), 0);

                // A delay of -1 or less with no delay text gets the neutral secondary colour
                // instead of the delay-level colour. mutate() keeps the tint from reaching other
                // views that share the same drawable.
                if (train.getDelay() <= -1 &&
                        train.getDelayTxt().isEmpty()) {
                    this.delayIndicatorHeader.getDrawable().mutate().setColorFilter(
                            ContextCompat.getColor(this.getContext(), R.color.text_secondary_light),
                            PorterDuff.Mode.SRC_IN);
                } else {
                    this.delayIndicatorHeader.getDrawable().mutate().setColorFilter(delayColor,
                            PorterDuff.Mode.SRC_IN);
                }
            } else {
                this.delayIndicatorHeader.setVisibility(View.GONE);

                this.headerLeft.setPadding(0, 0, this.headerLeft.getPaddingRight(), 0);
            }
        }
        // Re-set on every bind so the toast shows the current header text.
        this.findViewById(R.id.ll_header_left)
                .setOnClickListener(v -> {
                    if (toast != null) {
                        toast.cancel();
                    }
                    toast = Toast.makeText(getContext().getApplicationContext(), headerLeft.getText(), Toast.LENGTH_SHORT);
                    toast.show();
                });

        // The placeholder ^s^ in the resource string is replaced by the header text just set, for
        // accessibility services.
        String headerDescriptionText = getContext().getResources().getString(hasStopInformation ?
                R.string.fd_result_header_description_arrival : R.string.fj_result_header_description)
            .replace("^s^", this.headerLeft.getText().toString());

        this.findViewById(R.id.root_header).setContentDescription(headerDescriptionText);

        // The header and delay sections always refresh, but the body is rebuilt only when the
        // train differs by objectsEqual, the flags differ, or the place is a different object
        // reference.
        final boolean setTrain = !AppUtils.objectsEqual(this.departureTrain, train)
            || this.flags != flags
            || this.place != place;
        if (setTrain) {
            this.departureTrain = train;
            this.flags = flags;
            this.place = place;

            final Context c = this.getContext();
            final CrwsTrains.CrwsTrainInfo info = train.getInfo();

            this.vehicleIcon
                    .setText(TrainTextFormatter.htmlToSpanned(c,
                            TrainTextFormatter.ttSymbol(
                                    CrwsTrains.CrwsTrainInfo.getTrTypeFromTrTypeId(info.getType()))));
            this.vehicleIcon.setTextColor(info.getColor(settings.isDaytime()));

            this.vehicleName.setText(
                    TrainTextFormatter.appendFixedCodesColored(c,
                            train.getShortName(), info.getFixedCodes(), DisplayMode.COMMON));
            this.vehicleName.setTextColor(info.getColor(settings.isDaytime()));

            this.timeText.setText(
                    TimeFormats.formatTime(
                            train.getDateTime(), hasStopInformation, false));

            this.stopText.setText(train.getDestination());

            // The fd_result_dir label goes before the first entry and later entries are joined
            // with commas, so A and B give the label followed by "A, B".
            if (!train.getDirection().isEmpty()) {
                final StringBuilder b = new StringBuilder();
                for (UnmodifiableListIterator it = train.getDirection().listIterator(0);
                     it.hasNext(); ) {
                    String direction = (String) it.next();
                    if (b.length() == 0) {
                        b.append(c.getString(R.string.fd_result_dir));
                        b.append(' ');
                    } else {
                        b.append(", ");
                    }
                    b.append(direction);
                }
                this.directionText.setVisibility(View.VISIBLE);
                this.directionText.setText(b.toString());
            } else {
                this.directionText.setVisibility(View.GONE);
            }

            // The row is hidden when both stand and track are empty; when both are present they
            // are joined with " / ", stand first.
            if (TextUtils.isEmpty(train.getStand())
                    && TextUtils.isEmpty(train.getTrack())) {
                this.platformText.setVisibility(View.GONE);
            } else {
                StringBuilder b = new StringBuilder();
                if (!TextUtils.isEmpty(train.getStand())) {
                    b.append(c.getString(R.string.fd_result_stand));
                    b.append(' ');
                    b.append(train.getStand());
                }
                if (!TextUtils.isEmpty(train.getTrack())) {
                    if (b.length() > 0) b.append(" / ");
                    b.append(c.getString(R.string.fd_result_track));
                    b.append(' ');
                    b.append(train.getTrack());
                }

                this.platformText.setVisibility(View.VISIBLE);
                this.platformText.setText(b.toString());

                // adjust platform relative position
                {
                    // The platform goes below the direction when that is visible, otherwise below
                    // the stop. The rule is changed and a layout requested only when it differs,
                    // so rebinding to the same layout costs no relayout.
                    final int below = this.directionText.getVisibility() == View.VISIBLE ? R.id.txt_dir : R.id.txt_stop;
                    final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)this.platformText.getLayoutParams();
                    if (layoutParams.getRules()[RelativeLayout.BELOW] != below) {
                        layoutParams.addRule(RelativeLayout.BELOW, below);
                        this.platformText.requestLayout();
                    }
                }
            }

            // Shown when a stop filter is available (bit 1) or line filtering is possible,
            // matching the two items in showTripMenu.
            this.moreButton.setVisibility(
                    ((1 & flags) != 0 ||
                            train.getInfo().canFilterDeparturesByLine(place))
                            ? View.VISIBLE : View.GONE
            );
        }

        {
            // An empty description hides both the indicator and the text, whatever the showDelays
            // setting.
            String delayDesc = TrainTextFormatter.delayText(this.getContext(),
                    train.getDelay(), train.getDelayTxt(), train.getFromTable(), ignoreDelay, settings.isDaytime());
            int delayColor = TrainTextFormatter.delayLevelColor(this.getContext(),
                    train.getDelay(), train.getDelayTxt(), ignoreDelay, settings.isDaytime());
            if (delayDesc.isEmpty()) {
                this.delayIndicator.setVisibility(View.GONE);
                this.delayText.setVisibility(View.GONE);
            } else {
                // With delays turned off, the text is still shown but the coloured indicator is
                // hidden.
                if (settings.getSettings().showDelays) {
                    this.delayIndicator.setVisibility(View.VISIBLE);
                    this.delayIndicator.getDrawable().mutate().setColorFilter(delayColor,
                            PorterDuff.Mode.SRC_IN);
                } else {
                    this.delayIndicator.setVisibility(View.GONE);
                }
                this.delayText.setVisibility(View.VISIBLE);
                this.delayText.setText(TrainTextFormatter.htmlToSpanned(this.getContext(), delayDesc));

                // adjust delay relative position
                {
                    // The delay row sits below the lowest visible item among platform, direction
                    // and stop, so it follows the visibility choices made above, even when the
                    // body was not rebuilt on this call.
                    final int below = this.platformText.getVisibility() == View.VISIBLE
                            ? R.id.txt_platform : (this.directionText.getVisibility() == View.VISIBLE
                                    ? R.id.txt_dir : R.id.txt_stop);
                    final View llDelay = this.findViewById(R.id.ll_delay);
                    final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)llDelay.getLayoutParams();
                    if (layoutParams.getRules()[RelativeLayout.BELOW] != below) {
                        layoutParams.addRule(RelativeLayout.BELOW, below);
                        llDelay.requestLayout();
                    }
                }
            }
        }
    }

}
