/*
 * Shows one train leg as a vehicle symbol, its name and a CO2 line. onFinishInflate caches the
 * session and child views and must run before setTrip, which fills all three from the train data
 * and scales the emission figure by the leg's duration in minutes and the train type id.
 */
package cz.aldetor.cpsk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.container.BaseTaskHost;
import app.ui.MinuteRates;
import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.crws.CrwsConnections.CrwsConnectionTrainInfo;
import cz.aldetor.cpsk.crws.CrwsTrains.CrwsTrainDataInfo;
import cz.aldetor.cpsk.crws.CrwsTrains.CrwsTrainInfo;
import cz.aldetor.cpsk.style.TrainTextFormatter;
import display.DisplayMode;

import java.util.concurrent.TimeUnit;
import com.google.common.collect.ImmutableList;

public class GYMEmissionsLine extends RelativeLayout {

	public AppSession settings;

	public LinearLayout rootLayout;
	public TextView vehicleIconView;
	public TextView vehicleNameView;
	public TextView co2ValueView;


	public GYMEmissionsLine(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GYMEmissionsLine(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public GYMEmissionsLine(Context context) {
		super(context);
	}

	@Override
	public final void onFinishInflate() {
		super.onFinishInflate();

		settings = BaseTaskHost.instance;

		rootLayout = (LinearLayout) findViewById(R.id.ll_root);
		vehicleIconView = (TextView) findViewById(R.id.txt_veh_icon);
		vehicleNameView = (TextView) findViewById(R.id.txt_veh_name);
		co2ValueView = (TextView) findViewById(R.id.tv_co2_value);
	}

	/**
	 * Uses getTrainData() without a position and always makes the root visible.
	 */
	public void setTrip(CrwsConnectionTrainInfo trainInfo){
		rootLayout.setVisibility(VISIBLE);

		CrwsTrainDataInfo trainDataInfo = trainInfo.getTrainData();

		{ // nastavit ikonu vlaku
			vehicleIconView.setText(TrainTextFormatter.htmlToSpanned(getContext(), TrainTextFormatter.ttSymbol(CrwsTrainInfo.getTrTypeFromTrTypeId(trainDataInfo.getInfo().getId()))));
			vehicleIconView.setTextColor(trainDataInfo.getInfo().getColor(settings.isDaytime()));
		}


		{ // nastavit nazev vlaku
			// An empty code list and DisplayMode.NONE show the bare name, without the fixed codes
			// FjResultTrip appends.
			vehicleNameView.setText(TrainTextFormatter.appendFixedCodesColored(getContext(), trainDataInfo.getName(), ImmutableList.of(), DisplayMode.NONE));
			vehicleNameView.setTextColor(trainDataInfo.getInfo().getColor(settings.isDaytime()));
		}

		// nastavit emise
		{
			long diffInTime = trainInfo.getDateTime2().getMillis() - trainInfo.getDateTime1().getMillis();
			// toMinutes truncates, so a leg of 90 min 40 s counts as 90; the scaled value replaces
			// the ^d^ placeholder in the string resource.
			co2ValueView.setText(getResources().getString(R.string.gym_emissions_row).replace("^d^", String.valueOf(MinuteRates.scaleByMinutes(trainInfo.getTrainData().getInfo().getId(), TimeUnit.MILLISECONDS.toMinutes(diffInTime)))));
		}
	}
}
