/*
 * Row showing one day's departure and arrival delays. onFinishInflate binds the date view and the
 * two delay TextViews, and setItem fills them.
 */
package cz.aldetor.cpsk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.style.TrainTextFormatter;
import app.container.BaseTaskHost;
import app.ui.TimeFormats;
import org.joda.time.DateTime;

public class DelayHistoryItem extends LinearLayout {

	// Views
	public TextView dateView;
	public TextView depDelayView;
	public TextView arrDelayView;

	public DelayHistoryItem(Context context) {
		super(context);
	}

	public DelayHistoryItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DelayHistoryItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public final void onFinishInflate() {
		super.onFinishInflate();

		dateView = findViewById(R.id.tv_date);
		depDelayView = findViewById(R.id.tv_dep_delay);
		arrDelayView = findViewById(R.id.tv_arr_delay);
	}

	/**
	 * Must be called after inflation. A negative delay shows a single space instead of minutes,
	 * but its color is still computed from that value. Colors come from
	 * TrainTextFormatter.delayLevelColor with the day/night flag of BaseTaskHost.instance, which
	 * must be non-null here. Example: departureDelay 5 shows delay_history_minutes formatted with
	 * 5.
	 */
	public void setItem(DateTime date, int departureDelay, int arrivalDelay) {
		dateView.setText(TimeFormats.formatDayAndDate(getContext(), date, false, false, false));

		depDelayView.setText(departureDelay < 0 ? " " : getContext().getString(R.string.delay_history_minutes, departureDelay));
		int designMode = AppSession.OFFLINE_FEATURES_MODE;
		depDelayView.setTextColor(TrainTextFormatter.delayLevelColor(getContext(), departureDelay, null, true, BaseTaskHost.instance.isDaytime()));
		arrDelayView.setText(arrivalDelay < 0 ? " " : getContext().getString(R.string.delay_history_minutes, arrivalDelay));
		arrDelayView.setTextColor(TrainTextFormatter.delayLevelColor(getContext(), arrivalDelay, null, true, BaseTaskHost.instance.isDaytime()));
	}
}
