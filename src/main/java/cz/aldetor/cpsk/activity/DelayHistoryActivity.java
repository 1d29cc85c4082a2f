/*
 * Shows the recent delay history of one train leg of a connection. The leg arrives as an intent
 * extra set by createIntent. onCreate fills a header with the vehicle symbol, name and end
 * stations, then walks back from today over 15 days and adds one row per day with a recorded delay
 * at the departure or the arrival stop. The footer text switches when either history is
 * aggregated.
 */
package cz.aldetor.cpsk.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.container.BaseTaskHost;
import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.activity.base.BaseActivityWithActionBar;
import cz.aldetor.cpsk.crws.CrwsConnections;
import cz.aldetor.cpsk.crws.CrwsConnections;
import cz.aldetor.cpsk.crws.CrwsTrains;
import cz.aldetor.cpsk.crws.CrwsTrains;
import cz.aldetor.cpsk.style.TrainTextFormatter;
import cz.aldetor.cpsk.view.DelayHistoryItem;
import display.DisplayMode;
import org.joda.time.LocalDate;
import com.google.common.collect.ImmutableList;
import org.joda.time.DateTime;

public class DelayHistoryActivity extends BaseActivityWithActionBar {
	public TextView vehicleIconView;
	public TextView vehicleNameView;
	public TextView depStationView;
	public TextView arrStationView;
	public TextView delayFooterView;
	public LinearLayout historyContainer;
	public CrwsConnections.CrwsConnectionTrainInfo trainInfo;

	/**
	 * The extra key must match the one read in onCreate.
	 */
	public static Intent createIntent(Context context, CrwsConnections.CrwsConnectionTrainInfo trainInfo) {
		return new Intent(context, DelayHistoryActivity.class)
				.putExtra("connectionTrainInfo", trainInfo);
	}

	@Override
	public final String getScreenName() {
		return "DelayHistory";
	}

	@Override
	public final boolean hasSideInsets() {
		return false;
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.delay_history_activity);

		setTitle(getResources().getString(R.string.delay_history_title));
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
		}

		// Without the leg there is nothing to show, so the activity closes.
		trainInfo = getIntent().getParcelableExtra("connectionTrainInfo");
		if (trainInfo == null) {
			finish();
			return;
		}

		historyContainer = findViewById(R.id.ll_history_items);
		vehicleIconView = findViewById(R.id.txt_veh_icon);
		vehicleNameView = findViewById(R.id.txt_veh_name);
		depStationView = findViewById(R.id.tv_dep_station);
		arrStationView = findViewById(R.id.tv_arr_station);
		delayFooterView = findViewById(R.id.tv_delay_footer);

		applyPaddingInsets(findViewById(R.id.scroll_view));

		// This local shadows the field: trainInfo below is the train data, while this.trainInfo is
		// still the connection leg.
		CrwsTrains.CrwsTrainDataInfo trainInfo = this.trainInfo.getTrainData();

		vehicleIconView.setText(
				TrainTextFormatter.htmlToSpanned(this,
						TrainTextFormatter.ttSymbol(
								CrwsTrains.CrwsTrainInfo.getTrTypeFromTrTypeId(trainInfo.getInfo().getId()))));
		// Symbol and name share one color, chosen by whether it is currently daytime.
		vehicleIconView.setTextColor(trainInfo.getInfo().getColor(BaseTaskHost.instance.isDaytime()));

		vehicleNameView.setText(
				TrainTextFormatter.appendFixedCodesColored(
						this, trainInfo.getLongName(), ImmutableList.of(), DisplayMode.NONE));
		vehicleNameView.setTextColor(trainInfo.getInfo().getColor(BaseTaskHost.instance.isDaytime()));

		depStationView.setText(this.trainInfo.getDepStop().getStation().getName());
		arrStationView.setText(this.trainInfo.getArrStop().getStation().getName());

		LayoutInflater inflater = getLayoutInflater();
		DelayHistoryItem view;
		boolean estimated = false;
		int fromHistoryDelay;
		int toHistoryDelay;
		LocalDate dateKey;
		DateTime historyDate;
		DateTime today = new DateTime();
		// Days run from today back to 14 days ago, so rows appear newest first.
		for (int i = 0; i < 15; i++) {
			DateTime currentDate = today.minusDays(i);

			// -1 marks a day without data for that stop.
			fromHistoryDelay = -1;
			if (this.trainInfo.getFromDelayHistory() != null) {
				for (CrwsConnections.CrwsDayDelayHistoryInfo ddHistInfo : this.trainInfo.getFromDelayHistory().getDayDelaysHistory()) {
					// Both sides are reduced to a calendar date in their own time zone, so entries
					// match by day whatever their time of day.
					dateKey = new LocalDate(currentDate, currentDate.getChronology().getZone());
					historyDate = ddHistInfo.getDate();
					if (dateKey.equals(new LocalDate(historyDate, historyDate.getChronology().getZone()))) {
						fromHistoryDelay = ddHistInfo.getDelay();
						break;
					}
				}
				// Once any present history is aggregated, the footer switches to the estimate
				// text; the flag is never reset.
				if (!estimated && this.trainInfo.getFromDelayHistory().isAggregated()) estimated = true;
			}

			toHistoryDelay = -1;
			if (this.trainInfo.getToDelayHistory() != null) {
				for (CrwsConnections.CrwsDayDelayHistoryInfo ddHistInfo : this.trainInfo.getToDelayHistory().getDayDelaysHistory()) {
					dateKey = new LocalDate(currentDate, currentDate.getChronology().getZone());
					historyDate = ddHistInfo.getDate();
					if (dateKey.equals(new LocalDate(historyDate, historyDate.getChronology().getZone()))) {
						toHistoryDelay = ddHistInfo.getDelay();
						break;
					}
				}
				if (!estimated && this.trainInfo.getToDelayHistory().isAggregated()) estimated = true;
			}

			// A day gets a row when at least one stop has data; the item receives -1 for the side
			// that has none.
			if (!(fromHistoryDelay == -1 && toHistoryDelay == -1)) {
				view = (DelayHistoryItem) inflater.inflate(R.layout.delay_history_item, historyContainer, false);
				view.setItem(currentDate, fromHistoryDelay, toHistoryDelay);
				historyContainer.addView(view);
			}
		}

		if (estimated) {
			delayFooterView.setText(R.string.delay_history_footer_aggregated);
		} else {
			delayFooterView.setText(R.string.delay_history_footer);
		}
	}
}
