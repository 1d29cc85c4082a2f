package cz.aldetor.cpsk.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import app.ranges2.CommonHelpers;
import app.ui.TimeFormats;
import app.ui.ViewHelpers;
import app.util3.AppUtils;
import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.crws.CrwsConnections;
import cz.aldetor.cpsk.crws.CrwsTrains;
import cz.aldetor.cpsk.dialog.ActionClickListener;
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketTicketsInfo;
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketTicketsTrainsInfo;
import cz.aldetor.cpsk.fragment.FjResultJourneyCallbacks;
import cz.aldetor.cpsk.model.TicketPlacesWrapper;
import cz.aldetor.cpsk.style.TrainTextFormatter;
import dimens.DisplayUtils;
import format.DisplayMode;
import restrictions.RestrictionIconResolver;

public class FjResultJourney extends LinearLayout {

	// Shared maximum width used when measuring the ticket detail rows
	public static int cachedDimension = -1;

	public final ImageView buyIcon;
	public final TextView txtPrice;
	public final TextView buyLabel;
	public final TextView directionLabel;
	public final TextView durationText;
	public final View bottomDivider2;
	public final View buyDivider;
	public final View btnBuyTicket;
	public final ImageView btnBuyWarningIcon;
	public final ImageView statusIcon;
	public boolean detailsShown = false;
	public String auxDesc;

	/**
	 * Holds the views of one trip row. The same holder is rebound through setup or
	 * setupForHistory, so every branch sets each view's visibility explicitly.
	 */
	public static class ViewHolderTrip extends AbstractViewHolder {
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
		private CustomViewPager viewPager;
		private RelativeLayout rlRoot;
		private final TextView fakeViewConnId;
		private final TextView fakeViewTripInd;
		private final TextView fakeViewDelayQuery;
		private final View fakeSpace;
		private TextView txtClassValue;
		private TextView txtVehicleValue;
		private TextView txtPlaceValue;
		private TextView txtPlaceButton;
		private TableRow trClass;
		private TableRow trVehicle;
		private TableRow trPlace;
		private TableLayout tableLayout;
		private ImageView anomalyIndicator;
		private AppSession gct;
		private boolean isCurrent;
		private final DotLineView dotLineView;
		private final View view;
		ViewPager.OnPageChangeListener onPageChangeListener;
		private CrwsConnections.CrwsConnectionTrainInfo connectionTrainInfo;
		ViewCallback callbacks;
		private final Context context;

		/**
		 * Binds a live search result trip, choosing the pager or the static row and showing
		 * strikethrough times for flagged route points.
		 */
		public void setup(CrwsConnections.CrwsConnectionTrainInfo connectionTrainInfo, boolean disableDelayPrediction, boolean isLast, boolean isCurrent, int connId, int tripInd, int trainCount, boolean isReg) {
			this.connectionTrainInfo = connectionTrainInfo;
			this.isCurrent = isCurrent;
			// callbacks must be a FjResultJourneyCallbacks here, or the cast throws. The fragment
			// flag decides whether the static row or the pager is shown.
			if (((FjResultJourneyCallbacks) callbacks).fragment.pagerDisabled) {
				rlRoot.setVisibility(View.VISIBLE);
				viewPager.setVisibility(View.GONE);
			} else {
				rlRoot.setVisibility(View.GONE);
				viewPager.setVisibility(View.VISIBLE);

			}
			// The row is dimmed to 45% whenever a train other than index 0 is selected.
			if (connectionTrainInfo.getSelectedTrainIndex() == 0)
				rlRoot.setAlpha(1f);
			else
				rlRoot.setAlpha(0.45f);
			TripPagerAdapter adapter = new TripPagerAdapter(this, context, tripInd, trainCount, isReg);
			viewPager.setAdapter(adapter);
			// The selected train index is offset by 7 pages. Index 0 opens page 7 and index 2
			// opens page 9, so selection changes need the same offset.
			viewPager.setCurrentItem(7 + connectionTrainInfo.getSelectedTrainIndex());
			// The holder is rebound many times, so the listener is attached only on the first
			// bind. Adding it on every bind would stack duplicate callbacks.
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
			if (CommonHelpers.hasRouteFlag(fromRoute, true)) {
				String dateTime = TimeFormats.formatTime(connectionTrainInfo.getDateTime1(), false, true);
				SpannableString ss = new SpannableString(dateTime);
				// A leading U+2007 figure space is left unstruck, so the line starts at the first
				// visible character. An empty string starts the span at 0 and covers nothing.
				ss.setSpan(new StrikethroughSpan(), dateTime.length() <= 0 || dateTime.charAt(0) != '\u2007' ? 0 : 1, ss.length(), 0);
				txtDepTime.setText(ss, TextView.BufferType.SPANNABLE);
				// Odjezd
				ss = new SpannableString(TrainTextFormatter.appendFixedCodes(this.context, fromRoute.getStation().getName(), fromRoute.getStation().getFixedCodes(), fromRoute.getFixedCodes(), DisplayMode.NONE));
				// Only the station name is struck. Fixed codes appended after it stay plain.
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
				// Same rule as departure: skip one leading figure space so only the time itself is
				// struck through.
				ss.setSpan(new StrikethroughSpan(), dateTime.length() <= 0 || dateTime.charAt(0) != '\u2007' ? 0 : 1, ss.length(), 0);
				txtArrTime.setText(ss, TextView.BufferType.SPANNABLE);
				// Prijezd
				ss = new SpannableString(TrainTextFormatter.appendFixedCodes(this.context, toRoute.getStation().getName(), toRoute.getStation().getFixedCodes(), toRoute.getFixedCodes(), DisplayMode.COMMON));
				// As at departure, the strike stops at the end of the station name.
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
			// One flagged end is enough for an extraordinary change. A cancelled train needs both
			// ends flagged.
			boolean hasExtraordinaryChange = (CommonHelpers.hasRouteFlag(fromRoute, true) || CommonHelpers.hasRouteFlag(toRoute, false));
			boolean hasCancelledTrain = (CommonHelpers.hasRouteFlag(fromRoute, true) && CommonHelpers.hasRouteFlag(toRoute, false));
			String extraordinaryWarningText = "";
			if (hasExtraordinaryChange) {
				setExtraordinaryChange(true, hasCancelledTrain);
			} else {
				setExtraordinaryChange(false, hasCancelledTrain);
				// The delay text is built only without an extraordinary change. Otherwise it stays
				// empty, and setExtraordinaryChange has already hidden the delay views.
				extraordinaryWarningText = TrainTextFormatter.delayPredictionText(
						this.context, connectionTrainInfo,
						connectionTrainInfo.getDelay(), connectionTrainInfo.getDelayText(),
						connectionTrainInfo.getFromTable(), isCurrent, gct.isDaytime());
			}
			// A prediction counts as shown only when the flag is true, departure is not over ten
			// minutes away, nothing is flagged, and the delay text is not empty.
			boolean predictionShown = disableDelayPrediction && !TimeFormats.isOverTenMinutesAway(connectionTrainInfo.getDateTime1()) && !hasExtraordinaryChange
					&& !TrainTextFormatter.delayText(this.context, connectionTrainInfo.getDelay(),
					connectionTrainInfo.getDelayText(), connectionTrainInfo.getFromTable(), isCurrent, gct.isDaytime()).isEmpty();
			int color = TrainTextFormatter.connectionDelayColor(this.context,
					connectionTrainInfo, connectionTrainInfo.getDelay(),
					connectionTrainInfo.getDelayText(), isCurrent, gct.isDaytime());
			// DRT trains show a fixed note in the delay row instead of any delay.
			if (connectionTrainInfo.getTrainData().getInfo().isDRT()) {
				setDrtNote();
			} else {
				setDelay(extraordinaryWarningText, color, predictionShown, connectionTrainInfo);
			}
			int drawable = RestrictionIconResolver.getIconRes(connectionTrainInfo.getTrainData().getRemarks().getBeeperEvents(), connectionTrainInfo.getTrainData().getRestrictions());
			// A resource id of 0 or less means no restriction icon, so the indicator is hidden.
			if (drawable > 0) {
				anomalyIndicator.setVisibility(View.VISIBLE);
				anomalyIndicator.setImageResource(drawable);
				anomalyIndicator.setContentDescription(this.context.getString(R.string.fj_result_restriction_on_connection));
			} else {
				anomalyIndicator.setVisibility(View.GONE);
			}
			// A last trip that is not isReg has no connector line. Returning early also skips the
			// spacer anchoring below.
			if (isLast && !isReg) {
				dotLineView.setVisibility(View.GONE);
				return;
			} else {
				dotLineView.setVisibility(View.VISIBLE);
			}
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) fakeSpace.getLayoutParams();
			// The spacer sits below the arrival stop when no delay or note line is shown, and
			// below the delay row otherwise.
			int specialId = (extraordinaryWarningText.isEmpty() && !connectionTrainInfo.getTrainData().getInfo().isDRT() && !hasExtraordinaryChange) ? R.id.txt_arr_stop : R.id.ll_delay;
			// The rule is checked first, so rebinding with the same anchor does not trigger
			// another layout pass.
			if (lp.getRules()[RelativeLayout.BELOW] != specialId) {
				lp.addRule(RelativeLayout.BELOW, specialId);
				fakeSpace.requestLayout();
				dotLineView.requestLayout();
			}
			dotLineView.setBottomOverdraw(DisplayUtils.dpToPx(this.context, 16f));
		}

		/**
		 * Binds a ticket-history trip, showing class, place and vehicle rows. The connector line
		 * is lengthened by their measured heights.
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
			// The class row appears only for a non-empty class text on a valid ticket whose
			// provider is not "ZSSK".
			if (e2.getClassTicketInfo() != null && !e2.getClassTicketInfo().isEmpty() && e2.isValid() && !"ZSSK".equals(e2.getProvider())) {
				trClass.setVisibility(View.VISIBLE);
				txtClassValue.setText(e2.getClassTicketInfo());
				int msw = cachedDimension == -1 ? (cachedDimension = DisplayUtils.getScreenWidth(getView().getContext())) : cachedDimension;
				// Despite the variable name, this holds the row's measured height, which is later
				// added to the line overdraw.
				widthClassCorrected = DisplayUtils.measureHeight(txtClassValue, msw);
				anyUsage = true;
			} else {
				trClass.setVisibility(View.GONE);
			}
			// The last trip gets 16dp bottom padding and the others 4dp.
			view.findViewById(R.id.rl_root_overlay).setPadding(0, 0, 0, (int) (isLast ? TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, this.context.getResources().getDisplayMetrics()) : TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, this.context.getResources().getDisplayMetrics())));
			String vehicle = "";

			String place = "";
			// The lazy place value is read only when the wrapper has places. Otherwise place stays
			// empty and the row is hidden.
			if (!wrapper.places.isEmpty()) {
				place = wrapper.lazyValue.getValue();
			}
			if (place.isEmpty()) {
				trPlace.setVisibility(View.GONE);
			} else {
				anyUsage = true;
				trPlace.setVisibility(View.VISIBLE);
				txtPlaceValue.setText(place);
				int msw = cachedDimension == -1 ? (cachedDimension = DisplayUtils.getScreenWidth(getView().getContext())) : cachedDimension;
				widthPlaceCorrected = DisplayUtils.measureHeight(txtPlaceValue, msw);
				// The place button appears only on the isBack wrapper while the connection is not
				// finished for isPast.
				if (wrapper.isBack && !e2.isConnectionFinished(isPast)) {
					txtPlaceButton.setVisibility(View.VISIBLE);
					txtPlaceButton.setText(AppUtils.underlineText(getView().getContext().getString(R.string.tickets_history_place_show_btn)));
					txtPlaceButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ViewHolderTrip.this.showPlaceDetails(e2, e3, sourceId, sourceActivity, wrapper, v);
						}
					});
				} else {
					txtPlaceButton.setVisibility(View.GONE);
				}
			}

			// vozidlo
			if (e3.getVehicle().isEmpty() || place.isEmpty()) { // not loaded or empty
				trVehicle.setVisibility(View.GONE);
			} else {
				anyUsage = true;
				trVehicle.setVisibility(View.VISIBLE);
				vehicle = e3.getVehicle();
				txtVehicleValue.setText(vehicle);
				int msw = cachedDimension == -1 ? (cachedDimension = DisplayUtils.getScreenWidth(getView().getContext())) : cachedDimension;
				widthVehicleCorrected = DisplayUtils.measureHeight(txtVehicleValue, msw);
			}

			// The table is hidden when none of the class, place or vehicle rows is shown.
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

			// Unlike setup, the history row hides the line for any last trip, whatever the
			// registration state.
			if (isLast) {
				dotLineView.setVisibility(View.GONE);
				return;
			} else {
				dotLineView.setVisibility(View.VISIBLE);
			}
			// The three measured row heights plus the table's vertical padding give the extra
			// length the line must cover.
			int totalCorrect = widthVehicleCorrected + widthPlaceCorrected + widthClassCorrected;
			int CORRECTION = tableLayout.getPaddingTop() + tableLayout.getPaddingBottom();
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) dotLineView.getLayoutParams();
			// The line is anchored to the arrival stop, and the overdraw then extends it over the
			// delay text and the table.
			if (lp.getRules()[RelativeLayout.ALIGN_BOTTOM] != R.id.txt_arr_stop) {
				lp.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.txt_arr_stop);
				dotLineView.requestLayout();
			}
			// The dotted line is extended over the delay text and the ticket detail table
			dotLineView.setBottomOverdraw(DisplayUtils.dpToPx(this.context, (int) ((extraordinaryWarningText.isEmpty() && !e1.getTrainData().getInfo().isDRT() ? TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, this.context.getResources().getDisplayMetrics()) : TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, this.context.getResources().getDisplayMetrics())))) + (anyUsage ? (totalCorrect + CORRECTION) : 0));
		}

		/**
		 * Empty text hides the whole delay row. The indicator appears only when the setting is on
		 * and the value is a prediction.
		 */
		public void setDelay(String text, int color, boolean isPrediction, final CrwsConnections.CrwsConnectionTrainInfo connectionTrainInfo) {
			if (text.isEmpty()) {
				llDelay.setVisibility(View.GONE);
			} else {
				llDelay.setVisibility(View.VISIBLE);
				if (gct.getSettings().delayIndicatorEnabled && isPrediction) {
					ivDelayIndicator.setVisibility(View.VISIBLE);
					// mutate() gives this row its own drawable state, so the tint does not spread
					// to other rows sharing the drawable.
					ivDelayIndicator.getDrawable().mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
				} else {
					ivDelayIndicator.setVisibility(View.GONE);
				}
				txtDelay.setVisibility(View.VISIBLE);
				txtDelay.setText(TrainTextFormatter.htmlToSpanned(context, text));
				// The history icon and the click action are set only when delay history exists.
				if (connectionTrainInfo.hasSomethingInDelayHistory()) {
					ivDelayHistoryIndicator.setVisibility(View.VISIBLE);
					ivDelayHistoryIndicator.getDrawable().mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
					llDelay.setOnClickListener(new ActionClickListener(8, this, connectionTrainInfo));
				} else {
					ivDelayHistoryIndicator.setVisibility(View.GONE);
				}
			}
		}

		/**
		 * The DRT note always shows with the secondary text colour, and both delay icons are
		 * hidden.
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
		 * Showing the change hides all delay views. reallyCancelledTrain picks the cancelled text
		 * over the generic change text.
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
				// The daytime view uses red_3 as is, and otherwise a lighter variant of it.
				txtExtraordinaryChange.setTextColor(gct.isDaytime() ? ContextCompat.getColor(context, R.color.red_3) : CrwsTrains.CrwsTrainInfo.getLighterColor(ContextCompat.getColor(context, R.color.red_3)));
			} else {
				txtExtraordinaryChange.setVisibility(View.GONE);
			}
		}
	}

}
