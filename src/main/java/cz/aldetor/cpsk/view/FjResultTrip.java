/*
 * Renders one train leg of a connection result into an inflated row layout. onFinishInflate caches
 * the session and the child views, and must run before setup, which fills the vehicle symbol and
 * name, both times and stops, then picks what the delay row shows, the restriction icon and the
 * dot line. setDelay, setDrtNote and setExtraordinaryChange share the delay row views, so setup
 * calls setExtraordinaryChange first and then at most one of the other two. A stop whose route
 * flag check holds is drawn struck through.
 */
package cz.aldetor.cpsk.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.container.BaseTaskHost;
import app.ranges2.CommonHelpers;
import app.ui.TimeFormats;
import app.ui.ViewHelpers;
import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.crws.CrwsConnections.CrwsConnectionTrainInfo;
import cz.aldetor.cpsk.crws.CrwsTrains.CrwsTrainDataInfo;
import cz.aldetor.cpsk.crws.CrwsTrains.CrwsTrainInfo;
import cz.aldetor.cpsk.crws.CrwsTrains.CrwsTrainRouteInfo;
import cz.aldetor.cpsk.dialog.ActionClickListener;
import cz.aldetor.cpsk.style.TrainTextFormatter;
import restrictions.RestrictionIconResolver;
import display.DisplayMode;
import display.DisplayUtils;
import com.google.common.collect.ImmutableList;

public class FjResultTrip extends RelativeLayout {
	public static final int ZERO;

	static {
		ZERO = 0;
	}

	/**
	 * Supplies the showDelays setting and the day/night check to every setter. It is null until
	 * onFinishInflate runs, so no setter may be called before inflation completes.
	 */
	public AppSession settings;

	public RelativeLayout rootLayout;
	public LinearLayout progressBarLayout;
	public TextView vehicleIconView;
	public TextView vehicleNameView;
	public TextView departureTimeView;
	public TextView departureStopView;
	public TextView arrivalTimeView;
	public TextView arrivalStopView;
	public ImageView delayIndicator;
	public LinearLayout delayLayout;
	public TextView delayTextView;
	public ImageView delayHistoryIndicator;
	public TextView extraordinaryChangeText;
	public View fakeSpace;
	public DotLineView dotLineView;
	public ImageView anomalyIndicator;

	public FjResultTrip(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FjResultTrip(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public FjResultTrip(Context context) {
		super(context);
	}

	@Override
	public final void onFinishInflate() {
		super.onFinishInflate();

		// The session is read once at inflation. Later calls use this reference and do not see a
		// new value assigned to BaseTaskHost.instance.
		settings = BaseTaskHost.instance;

		// Each lookup is cast to the widget type the layout must hold at that id; a mismatch
		// throws ClassCastException here, at inflation.
		rootLayout = (RelativeLayout) findViewById(R.id.rl_root);
		progressBarLayout = (LinearLayout) findViewById(R.id.ll_progress_bar);
		vehicleIconView = (TextView) findViewById(R.id.txt_veh_icon);
		vehicleNameView = (TextView) findViewById(R.id.txt_veh_name);
		departureTimeView = (TextView) findViewById(R.id.txt_dep_time);
		departureStopView = (TextView) findViewById(R.id.txt_dep_stop);
		arrivalTimeView = (TextView) findViewById(R.id.txt_arr_time);
		arrivalStopView = (TextView) findViewById(R.id.txt_arr_stop);
		delayIndicator = (ImageView) findViewById(R.id.iv_delay_indicator);
		delayLayout = (LinearLayout) findViewById(R.id.ll_delay);
		delayTextView = (TextView) findViewById(R.id.txt_delay);
		delayHistoryIndicator = (ImageView) findViewById(R.id.iv_delay_history_indicator);
		extraordinaryChangeText = (TextView) findViewById(R.id.txt_extraordinary_change);

		delayLayout.setTag("llDelay");
		delayTextView.setTag("txtDelay");
		delayIndicator.setTag("ivDelayIndicator");
		delayHistoryIndicator.setTag("ivDelayHistoryIndicator");
		extraordinaryChangeText.setTag("txtExtraordinaryChange");

		fakeSpace = findViewById(R.id.fake_space);
		dotLineView = (DotLineView) findViewById(R.id.dot_line_view);
		anomalyIndicator = (ImageView) findViewById(R.id.anomaly_indicator);
	}

	/**
	 * An empty delayText hides the whole row and returns early, so the indicators, text and click
	 * listener keep whatever an earlier call left. colorResDelay is used as a color int in the
	 * filters, not looked up as a resource.
	 */
	public void setDelay(String delayText, int colorResDelay, boolean delayIsMoreThanTen, CrwsConnectionTrainInfo trainInfo) {
		if(delayText.isEmpty()) {
			delayLayout.setVisibility(GONE); // pokud je zaznam zpozdeni prazdny vubec ho nezobrazit
			return;
		}
		delayLayout.setVisibility(VISIBLE);

		// setup passes true here only for the last leg whose departure is not more than ten
		// minutes away and whose delay text is non-empty.
		if(settings.getSettings().showDelays && delayIsMoreThanTen) {
			delayIndicator.setVisibility(VISIBLE);
			{ // zbarvit obrazek
				// mutate() gives this view its own drawable state, so the tint does not spread to
				// other views that share the same drawable resource.
				delayIndicator.getDrawable().mutate().setColorFilter(colorResDelay, PorterDuff.Mode.SRC_IN);
			}
		}
		else {
			delayIndicator.setVisibility(GONE);
		}

		delayTextView.setVisibility(VISIBLE);
		delayTextView.setText(TrainTextFormatter.htmlToSpanned(getContext(), delayText));
		{ // nastavit historii zpozdeni
			if(trainInfo.hasSomethingInDelayHistory()) {
				delayHistoryIndicator.setVisibility(VISIBLE);
				{ // zbarvit obrazek
					delayHistoryIndicator.getDrawable().mutate().setColorFilter(colorResDelay, PorterDuff.Mode.SRC_IN);
				}
				delayLayout.setOnClickListener(new ActionClickListener(10, this, trainInfo));
			}
			else {
				delayHistoryIndicator.setVisibility(GONE);
				// Clearing the listener stops a row without delay history from keeping a listener
				// set by an earlier call.
				delayLayout.setOnClickListener(null);
			}
		}
	}

	/**
	 * The secondary text color set here stays on delayTextView, because setDelay changes only its
	 * text and visibility.
	 */
	public void setDrtNote(Context context) {
		delayLayout.setVisibility(VISIBLE);
		delayIndicator.setVisibility(GONE);
		delayHistoryIndicator.setVisibility(GONE);
		// nastavit view
		delayTextView.setVisibility(VISIBLE);
		delayTextView.setText(context.getString(R.string.drt_note));
		delayTextView.setTextColor(ContextCompat.getColor(context, R.color.text_secondary_light));
	}

	/**
	 * When true, one message replaces the delay text and both indicators: the cancelled-train
	 * string if both ends are flagged, otherwise the extraordinary-change string. delayLayout's
	 * own visibility is left as it was.
	 */
	public void setExtraordinaryChange(boolean isExtraordinary, boolean bothRoutesCancelled) {
		if(isExtraordinary) {
			delayIndicator.setVisibility(GONE);
			delayTextView.setVisibility(GONE);
			delayHistoryIndicator.setVisibility(GONE);
			extraordinaryChangeText.setVisibility(VISIBLE);
			if(bothRoutesCancelled) {
				extraordinaryChangeText.setText(getContext().getString(R.string.trip_detail_cancelled_train));
			}
			else {
				extraordinaryChangeText.setText(getContext().getString(R.string.trip_detail_extraordinary_change));
			}

			extraordinaryChangeText.setTextColor(settings.isDaytime() ?
				ContextCompat.getColor(getContext(), R.color.red_3) :
				CrwsTrainInfo.getLighterColor(ContextCompat.getColor(getContext(), R.color.red_3))
			);
		}
		else {
			extraordinaryChangeText.setVisibility(GONE);
		}
	}

	/**
	 * pos selects the train data and the from/to route indexes to show. While loading, the method
	 * returns before reading trainInfo, so the hidden row keeps its earlier content.
	 */
	public void setup(CrwsConnectionTrainInfo trainInfo, boolean delayTableLoadingInProgress, boolean last, boolean notAdditionalTrainInfo, boolean loading, int pos, boolean dotLineGrey) {
		if(loading) {
			progressBarLayout.setVisibility(VISIBLE);
			rootLayout.setVisibility(GONE);
			return;
		}
		else {
			progressBarLayout.setVisibility(GONE);
			rootLayout.setVisibility(VISIBLE);
		}

		CrwsTrainDataInfo trainDataInfo = trainInfo.getTrainData(pos);
		CrwsTrainRouteInfo departureRouteInfo = trainDataInfo.getRoute().get(trainInfo.getFrom(pos));
		CrwsTrainRouteInfo arrivalRouteInfo = trainDataInfo.getRoute().get(trainInfo.getTo(pos));

		{ // nastavit ikonu vlaku
			vehicleIconView.setText(TrainTextFormatter.htmlToSpanned(getContext(), TrainTextFormatter.ttSymbol(CrwsTrainInfo.getTrTypeFromTrTypeId(trainDataInfo.getInfo().getId()))));
			vehicleIconView.setTextColor(trainDataInfo.getInfo().getColor(settings.isDaytime()));
		}

		{ // nastavit nazev vlaku
			vehicleNameView.setText(TrainTextFormatter.appendFixedCodesColored(getContext(), trainDataInfo.getName(), trainDataInfo.getInfo().getFixedCodes(), DisplayMode.COMMON));
			vehicleNameView.setTextColor(trainDataInfo.getInfo().getColor(settings.isDaytime()));
		}

		{ // nastavit cas odjezdu - pokud je odjezd proty cancelled vykreslit jako preskrtnuty
			// true checks the departure end and false the arrival end below; each branch sets both
			// the time and the stop view, so no span from an earlier bind survives.
			if(CommonHelpers.hasRouteFlag(departureRouteInfo, true)) {
				// departureTime:
				String departureText = TimeFormats.formatTime(trainInfo.getDateTime1(pos), false, true);
				SpannableString departureTimeSs = new SpannableString(departureText);
				// For a figure space followed by 9:05, the text is 5 characters long and the span
				// runs from 1 to 5.
				departureTimeSs.setSpan(new StrikethroughSpan(), departureText.length() > 0 && departureText.charAt(0) == '\u2007' ? 1 : 0, departureTimeSs.length(), 0); // a leading figure space is not struck through

				departureTimeView.setText(departureTimeSs, TextView.BufferType.SPANNABLE);

				SpannableString stopNameSs = new SpannableString(TrainTextFormatter.appendFixedCodes(
					getContext(), departureRouteInfo.getStation().getName(), departureRouteInfo.getStation().getFixedCodes(), departureRouteInfo.getFixedCodes(), DisplayMode.COMMON));
				// The span covers only as many characters as the station name has, so the fixed
				// codes after it stay unstruck.
				stopNameSs.setSpan(new StrikethroughSpan(), 0, departureRouteInfo.getStation().getName().length(), 0);
				departureStopView.setText(stopNameSs, TextView.BufferType.SPANNABLE);
			}
			else {
				departureTimeView.setText(TimeFormats.formatTime(trainInfo.getDateTime1(pos), false, true));
				departureStopView.setText(TrainTextFormatter.appendFixedCodes(getContext(), departureRouteInfo.getStation().getName(), departureRouteInfo.getStation().getFixedCodes(), departureRouteInfo.getFixedCodes(), DisplayMode.COMMON));
			}

			ViewHelpers.setDrtTextColor(getContext(), trainDataInfo.getInfo(), departureTimeView);
		}

		{ // nastavit cas prijezdu - pokus je prijezd brzy cancelled vykreslit jako preskrtnuty
			if(CommonHelpers.hasRouteFlag(arrivalRouteInfo, false)) {
				// arrivalTime:
				String arrivalText = TimeFormats.formatTime(trainInfo.getDateTime2(pos), true, true);
				SpannableString arrivalTimeSs = new SpannableString(arrivalText);
				arrivalTimeSs.setSpan(new StrikethroughSpan(), arrivalText.length() > 0 && arrivalText.charAt(0) == '\u2007' ? 1 : 0, arrivalText.length(), 0); // a leading figure space is not struck through

				arrivalTimeView.setText(arrivalTimeSs, TextView.BufferType.SPANNABLE);

				SpannableString stopNameArrivalSs = new SpannableString(TrainTextFormatter.appendFixedCodes(
					getContext(), arrivalRouteInfo.getStation().getName(), arrivalRouteInfo.getStation().getFixedCodes(), arrivalRouteInfo.getFixedCodes(), DisplayMode.COMMON));
				stopNameArrivalSs.setSpan(new StrikethroughSpan(), 0, arrivalRouteInfo.getStation().getName().length(), 0);
				arrivalStopView.setText(stopNameArrivalSs, TextView.BufferType.SPANNABLE);
			}
			else {
				arrivalTimeView.setText(TimeFormats.formatTime(trainInfo.getDateTime2(pos), true, true));
				arrivalStopView.setText(TrainTextFormatter.appendFixedCodes(getContext(), arrivalRouteInfo.getStation().getName(), arrivalRouteInfo.getStation().getFixedCodes(), arrivalRouteInfo.getFixedCodes(), DisplayMode.COMMON));
			}

			ViewHelpers.setDrtTextColor(getContext(), trainDataInfo.getInfo(), arrivalTimeView);
		}

		boolean delayOverMaxMinutes = false;
		String delayPredictionText = "";
		// A flagged departure with an unflagged arrival gives true and false, which shows the
		// extraordinary-change text rather than the cancelled-train text.
		boolean extraordinaryChange = CommonHelpers.hasRouteFlag(departureRouteInfo, true) || CommonHelpers.hasRouteFlag(arrivalRouteInfo, false);
		boolean bothRoutesCancelled = CommonHelpers.hasRouteFlag(departureRouteInfo, true) && CommonHelpers.hasRouteFlag(arrivalRouteInfo, false);

		if(extraordinaryChange) {
			setExtraordinaryChange(true, bothRoutesCancelled);
		}
		else {
			setExtraordinaryChange(false, bothRoutesCancelled);

			// nastavit zpozdeni
			if(!trainInfo.getTrainData().getInfo().isDRT()) {
				// The checked time is the first departure plus the delay, added only when
				// showDelays is on and the train has a delay. Example: 10:00 with a 5 minute delay
				// is checked as 10:05.
				delayOverMaxMinutes = last && !TimeFormats.isOverTenMinutesAway(trainInfo.getDateTime1().plusMinutes(settings.getSettings().showDelays ? (trainInfo.hasDelay() ? trainInfo.getDelay() : 0) : 0))
					&& !TrainTextFormatter.delayText(getContext(), trainInfo.getDelay(pos), trainInfo.getDelayText(pos), trainInfo.getFromTable(pos), delayTableLoadingInProgress, settings.isDaytime()).isEmpty();
				delayPredictionText = TrainTextFormatter.delayPredictionText(getContext(), trainInfo, trainInfo.getDelay(pos), trainInfo.getDelayText(pos), trainInfo.getFromTable(pos), delayTableLoadingInProgress, settings.isDaytime());
				// The prediction text decides both whether setDelay shows the row and, further
				// down, which view the fake space is anchored below.
				int colorResDelay = TrainTextFormatter.connectionDelayColor(getContext(), trainInfo, trainInfo.getDelay(pos), trainInfo.getDelayText(pos), delayTableLoadingInProgress, settings.isDaytime());

				setDelay(delayPredictionText, colorResDelay, delayOverMaxMinutes, trainInfo);
			}
			else {
				setDrtNote(getContext());
			}
		}

		{ // anomalies
			ImmutableList restrWinds = trainInfo.getTrainData(pos).getRestrictions(); // needed for restriction icon

			int resourceId = RestrictionIconResolver.getIconResId(trainInfo.getTrainData(pos).getRemarks().getBeeperEvents(), restrWinds);

			// A positive resource id means the resolver found an icon; zero or less hides the
			// indicator.
			if(resourceId > 0) {
				anomalyIndicator.setVisibility(VISIBLE);
				anomalyIndicator.setImageResource(resourceId);
				anomalyIndicator.setContentDescription(getContext().getString(R.string.fj_result_restriction_on_connection));
			}
			else {
				anomalyIndicator.setVisibility(GONE);
			}
		}

		// dot line
		if(notAdditionalTrainInfo && !dotLineGrey) {
			dotLineView.setVisibility(GONE);
		}
		else {
			dotLineView.setVisibility(VISIBLE);

			// dynamically choose layout rule for fake space
			RelativeLayout.LayoutParams rparams = ((LayoutParams)fakeSpace.getLayoutParams());

			int LAYOUT_RULE_POS = RelativeLayout.BELOW;

			// The fake space sits below ll_delay whenever the delay row has content (prediction
			// text, DRT note or extraordinary change), otherwise below txt_arr_stop.
			int rule = !delayPredictionText.isEmpty() || trainInfo.getTrainData(pos).getInfo().isDRT() || extraordinaryChange ? R.id.ll_delay : R.id.txt_arr_stop;

			// getRules() holds the current anchor id for BELOW; the rule is replaced and a layout
			// requested only when the anchor changes, not on every bind.
			if(rparams.getRules()[LAYOUT_RULE_POS] != rule) {
				rparams.addRule(LAYOUT_RULE_POS, rule);

				fakeSpace.requestLayout();
				dotLineView.requestLayout();
			}
			dotLineView.setBottomOverdraw(DisplayUtils.dpToPx(getContext(), 16.0F));
		}
	}
}
