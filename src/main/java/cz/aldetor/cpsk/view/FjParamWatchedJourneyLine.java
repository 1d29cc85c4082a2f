/*
 * Row for one watched journey: a layered icon chosen by timetable type, departure and arrival
 * station names, a relative time text and an action button. setJourney fills the row and calls
 * updateTimeText. journeyUpdater is registered while the view is attached to a window and
 * unregistered on detach.
 */
package cz.aldetor.cpsk.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.activity.ActivityTask;
import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.db.WatchedJourneysDb;

import app.container.BaseTaskHost;
import app.ui.TimeFormats;
import app.util3.AppUtils;

public class FjParamWatchedJourneyLine extends LinearLayout {

    public static final int ZERO_VALUE =
            0;

    /**
     * Set by setJourney; updateTimeText dereferences it, so it must be set before that method
     * runs.
     */
    public WatchedJourneysDb.WatchedJourney journey;
    public AppSession appConfig;

    public ImageView iconView;
    public TextView stop1Text;
    public TextView stop2Text;
    public TextView timeText;
    public ImageButton actionButton;

    /**
     * Registered in onAttachedToWindow and unregistered in onDetachedFromWindow, so it is active
     * only while the row is on screen.
     */
    public final ActivityTask journeyUpdater =
            new ActivityTask(this,10);

    public FjParamWatchedJourneyLine(Context context) {
        super(context);
    }

    public FjParamWatchedJourneyLine(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Before departure, it shows the departure time relative to now. Once departure is in the
     * past, it switches to the arrival time. Strings come from the application context of
     * BaseTaskHost, not the view's context.
     */
    public final void updateTimeText() {
        Context context = BaseTaskHost.instance.context;
        String timeStr;
        if (journey.getInfo().getDepDateTime().isBeforeNow()) {
            timeStr = context.getString(R.string.arrival)
                    + " "
                    + TimeFormats
                    .formatRelativeTime(context, journey.getInfo().getArrDateTime(), true, null,
                            false, true, false);
        } else {
            timeStr = context.getString(R.string.departure)
                    + " "
                    + TimeFormats
                    .formatRelativeTime(context, journey.getInfo().getDepDateTime(), false,
                            null, false, true, false);
        }
        timeText.setText(timeStr);
    }

    public WatchedJourneysDb.WatchedJourney getJourney() {
        return journey;
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Pairs with the unregister call in onDetachedFromWindow, so a detached row is not left
        // registered.
        journeyUpdater.register(getContext(), true);
    }

    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        journeyUpdater.unregister(getContext());
    }

    @Override
    public final void onFinishInflate() {
        super.onFinishInflate();

        iconView = findViewById(R.id.icon);
        stop1Text = findViewById(R.id.txt_stop1);
        stop2Text = findViewById(R.id.txt_stop2);
        timeText = findViewById(R.id.txt_time);
        actionButton = findViewById(R.id.btn_action);

        // In the layout editor preview, appConfig stays null.
        if (!isInEditMode()) {
            appConfig = isInEditMode() ? null : BaseTaskHost.instance;
        }
    }

    /**
     * Rebuilds the row only when the journey differs according to AppUtils.objectsEqual. Binding
     * an equal journey again returns early and keeps the current icon and texts.
     */
    public void setJourney(WatchedJourneysDb.WatchedJourney journey) {
        if (!AppUtils.objectsEqual(this.journey, journey)) {
            this.journey = journey;
        } else {
            return;
        }
        final int iconResource;
        // Types 1 to 5 each have their own icon. Any other value falls back to the bus icon used
        // for type 2. Each type uses the dark variant when isDaytime is false.
        switch (journey.getFjParam().ttType) {
            case 1: {
                iconResource = BaseTaskHost.instance.isDaytime()
                        ? R.drawable.ic_timetable_train
                        : R.drawable.ic_timetable_train_dark;
                break;
            }
            case 2: {
                iconResource = BaseTaskHost.instance.isDaytime()
                        ? R.drawable.ic_timetable_bus
                        : R.drawable.ic_timetable_bus_dark;
                break;
            }
            case 3: {
                iconResource = BaseTaskHost.instance.isDaytime()
                        ? R.drawable.ic_timetable_trambus
                        : R.drawable.ic_timetable_trainbus_dark;
                break;
            }
            case 4: {
                iconResource = BaseTaskHost.instance.isDaytime()
                        ? R.drawable.ic_timetable_mhd
                        : R.drawable.ic_timetable_mhd_dark;
                break;
            }
            case 5: {
                iconResource = BaseTaskHost.instance.isDaytime()
                        ? R.drawable.ic_timetable_all
                        : R.drawable.ic_timetable_all_dark;
                break;
            }
            default: {
                iconResource = BaseTaskHost.instance.isDaytime()
                        ? R.drawable.ic_timetable_bus
                        : R.drawable.ic_timetable_bus_dark;
                break;
            }
        }

        // With resolveRefs true, resourceId holds the colour resource behind each theme attribute.
        // Both attributes must point to colour resources for the getColor calls below.
        final TypedValue backgroundColor = new TypedValue();
        final TypedValue iconColor = new TypedValue();
        getContext().getTheme()
                .resolveAttribute(R.attr.background_color, backgroundColor, true);
        getContext().getTheme()
                .resolveAttribute(R.attr.db_params_small_icon_color, iconColor, true);
        final Drawable bgIcon = getResources()
                .getDrawable(R.drawable.content_ic_timetable_background_wt_gravity_br);
        // mutate() keeps the tint on this row's copy, not on the shared drawable state.
        bgIcon.mutate().setColorFilter(ContextCompat.getColor(getContext(), backgroundColor.resourceId),
                PorterDuff.Mode.SRC_IN);
        final Drawable btnIcon = getResources().getDrawable(R.drawable.ic_notifications_small_wt_gravity_br);
        btnIcon.mutate()
                .setColorFilter(ContextCompat.getColor(getContext(), iconColor.resourceId),
                        PorterDuff.Mode.SRC_IN);
        // LayerDrawable draws in array order: the type icon at the bottom, then the tinted
        // background, then the notification badge on top.
        final Drawable[] icons = new Drawable[]{
                getResources().getDrawable(iconResource), bgIcon, btnIcon
        };
        LayerDrawable layerDrawable = new LayerDrawable(icons);
        iconView.setImageDrawable(layerDrawable);
        stop1Text.setText(this.journey.getInfo().getDepStop().getStation().getName());
        stop2Text.setText(this.journey.getInfo().getArrStop().getStation().getName());

        // The time text is set only after journey has been assigned above.
        updateTimeText();

        // A new listener bound to this row is attached on each rebuild.
        actionButton.setOnClickListener(new WatchedJourneyClickListener(this));
    }
}
