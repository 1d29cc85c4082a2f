/*
 * Builds a compact summary of a connection: a header with a delay-colored indicator, the relative
 * departure time and the total length, followed by one horizontal row per train added to
 * mapTrainsLayout. onFinishInflate must run first to bind the header views. setConnection creates
 * every row in code and joins rows with more-icons and separator glyphs wherever the connection
 * has a link distance or move coordinates at its start, between trains or at its end. Existing
 * children are not removed, so each call appends rows.
 */
package cz.aldetor.cpsk.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.text.SpannedString;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.container.BaseTaskHost;
import app.ui.TimeFormats;
import com.circlegate.roboto.RobotoTextView;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.crws.CrwsConnections.CrwsConnectionInfo;
import cz.aldetor.cpsk.crws.CrwsConnections.CrwsConnectionTrainInfo;
import cz.aldetor.cpsk.crws.CrwsTrains.CrwsTrainInfo;
import cz.aldetor.cpsk.style.TrainTextFormatter;
import org.joda.time.Interval;

public class JourneyMapView extends LinearLayout {
	public ImageView delayIndicatorHeader;
	public TextView headerLeftView;
	public TextView headerRightView;
	public LinearLayout mapTrainsLayout;

	public JourneyMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public JourneyMapView(Context context) {
		super(context);
	}

	@Override
	public final void onFinishInflate() {
		super.onFinishInflate();

		delayIndicatorHeader = (ImageView) findViewById(R.id.iv_delay_indicator_header);
		headerLeftView = (TextView) findViewById(R.id.txt_header_left);
		headerRightView = (TextView) findViewById(R.id.txt_header_right);
		mapTrainsLayout = (LinearLayout) findViewById(R.id.ll_map_trains);
	}

	public void setConnection(Context context, CrwsConnectionInfo connectionInfo, Interval dateRangeToGetDateTime2Short, String timeLang) {

		// font attributes for the train name views
		TypedArray ta = context.obtainStyledAttributes(R.styleable.RobotoTextView);
		// Attributes are read by index from the RobotoTextView styleable; the defaults apply when
		// the theme sets none.
		int fontId = ta.getInt(1, 0);
		int weightId = ta.getInt(3, 3);
		int styleId = ta.getInt(2, 0);
		// A TypedArray must be recycled once its values are read.
		ta.recycle();

		{ // header with the departure time and the connection length
			AppSession settings = BaseTaskHost.instance;
			CrwsConnectionTrainInfo trainInfo0 = connectionInfo.getTrains().get(0);
			boolean delayIsMoreThanTen = TimeFormats.isOverTenMinutesAway(trainInfo0.getDateTime1().plusMinutes(settings.getSettings().showDelays ? (trainInfo0.hasDelay() ? trainInfo0.getDelay() : 0) : 0));
			// The loading flag is true while the first train's timestamp is less than 300000 ms
			// (five minutes) old.
			int colorResDelay = TrainTextFormatter.connectionDelayColor(getContext(), trainInfo0, trainInfo0.getDelay(), trainInfo0.getDelayText(), trainInfo0.getTimestamp() + 300000L > System.currentTimeMillis(), settings.isDaytime());
			// The indicator shows only when delays are enabled and the delayed departure is not
			// more than ten minutes away; the header text then gets 8 dp of left padding,
			// otherwise none.
			if(settings.getSettings().showDelays && !delayIsMoreThanTen) {
				delayIndicatorHeader.setVisibility(VISIBLE);
				headerLeftView.setPadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()), 0, headerLeftView.getPaddingRight(), 0);

				// A delay of -1 or less with no delay text gets the neutral secondary color
				// instead of colorResDelay.
				if(trainInfo0.getDelay() <= -1 && trainInfo0.getDelayText().isEmpty()) {
					delayIndicatorHeader.getDrawable().mutate().setColorFilter(ContextCompat.getColor(getContext(), R.color.text_secondary_light), PorterDuff.Mode.SRC_IN);
				}
				else {
					{ // zbarvit
						delayIndicatorHeader.getDrawable().mutate().setColorFilter(colorResDelay, PorterDuff.Mode.SRC_IN);
					}
				}
			}
			else {
				delayIndicatorHeader.setVisibility(GONE);
				headerLeftView.setPadding(0, 0, headerLeftView.getPaddingRight(), 0);
			}
			// The delay is added to the first departure under the same rule as delayIsMoreThanTen.
			SpannedString headerText = TrainTextFormatter.htmlToSpanned(context,
				TimeFormats.formatRelativeTime(context, connectionInfo.getTrains().get(0).getDateTime1().plusMinutes(BaseTaskHost.instance.getSettings().showDelays && connectionInfo.getTrains().get(0).hasDelay() ? connectionInfo.getTrains().get(0).getDelay() : 0), false, dateRangeToGetDateTime2Short, false, true, false));
			headerLeftView.setText(headerText);

			StringBuilder secondHeaderText = new StringBuilder(connectionInfo.getTimeLength());
			headerRightView.setText(secondHeaderText);

			LinearLayout rowContainer;
			// A leading row of separator then more-icon is added when the connection starts with a
			// link distance or move coordinates.
			if(connectionInfo.getLinkDistStart() > 0 || !connectionInfo.getMoveCoorsStart().isEmpty()) { // separator row in front of the trains
				rowContainer = new LinearLayout(context);
				rowContainer.setOrientation(HORIZONTAL);
				rowContainer.setGravity(Gravity.CENTER_VERTICAL);

				addSeparatorText(context, rowContainer);
				addMoreIcon(context, rowContainer, false);

				mapTrainsLayout.addView(rowContainer);
			}
		} // End of the header part

		// cyklus pres vlaky - vytvori view
		for(int i = 0; i < connectionInfo.getTrains().size(); i++) {
			CrwsConnectionTrainInfo trainInfo = connectionInfo.getTrains().get(i);
			boolean firstTrain = i == 0;
			boolean addgreyLine = trainInfo.getLinkDist() > 0;

			LinearLayout rowContainer = new LinearLayout(context);
			rowContainer.setOrientation(HORIZONTAL);
			rowContainer.setGravity(Gravity.CENTER_VERTICAL);

			// Example: a second train with a link distance gives more-icon (no right padding),
			// separator, more-icon, symbol, name; without one it gives more-icon, symbol, name.
			if(!firstTrain) {
				addMoreIcon(context, rowContainer, addgreyLine);
			}

			if(addgreyLine) {
				addSeparatorText(context, rowContainer);
				addMoreIcon(context, rowContainer, false);
			}

			// setTextSize(float) takes sp, so 30 and 17 below scale with the user's font size.
			TextView vehicleIconView = new RobotoTextView(context);
			vehicleIconView.setTextSize(30);
			vehicleIconView.setText(TrainTextFormatter.htmlToSpanned(context, TrainTextFormatter.ttSymbol(CrwsTrainInfo.getTrTypeFromTrTypeId(trainInfo.getTrainData().getInfo().getId()))));
			vehicleIconView.setTextColor(trainInfo.getTrainData().getInfo().getColor(BaseTaskHost.instance.isDaytime()));
			rowContainer.addView(vehicleIconView);

			TextView vehicleNameView = new RobotoTextView(context);
			vehicleNameView.setTextSize(17);
			vehicleNameView.setText(trainInfo.getTrainData().getNameForMap(timeLang));
			vehicleNameView.setTextColor(trainInfo.getTrainData().getInfo().getColor(BaseTaskHost.instance.isDaytime()));
			vehicleNameView.setHorizontallyScrolling(false);
			// Uses the font, weight and style read from the styled attributes at the start.
			vehicleNameView.setTypeface(com.circlegate.roboto.RobotoTypefaces.obtainTypeface(context, fontId, weightId, styleId));
			vehicleNameView.setPadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics()), 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics()), 0);
			vehicleNameView.setMaxLines(1);
			rowContainer.addView(vehicleNameView);

			mapTrainsLayout.addView(rowContainer);
		} // End of cycle through trains

		// The trailing row mirrors the leading one in reverse: a more-icon with no right padding,
		// then the separator.
		if(connectionInfo.getLinkDistEnd() > 0 || !connectionInfo.getMoveCoorsEnd().isEmpty()) { // separator row behind the trains
			LinearLayout rowContainer;
			rowContainer = new LinearLayout(context);
			rowContainer.setOrientation(HORIZONTAL);
			rowContainer.setGravity(Gravity.CENTER_VERTICAL);


			addMoreIcon(context, rowContainer, true);
			addSeparatorText(context, rowContainer);

			mapTrainsLayout.addView(rowContainer);
		}
	}

	/**
	 * Adds a grey glyph from the train font with 2 dp padding on both sides.
	 */
	public final void addSeparatorText(Context context, LinearLayout rowContainer) {
		TextView iconView = new RobotoTextView(context);
		iconView.setTextSize(26);
		iconView.setText(TrainTextFormatter.htmlToSpanned(context, TrainTextFormatter.ttFontSpan(248)));
		iconView.setTextColor(ContextCompat.getColor(context, R.color.text_secondary_light));
		iconView.setPadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()), 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()), 0);
		rowContainer.addView(iconView);
	}

	/**
	 * hasLinkDist true drops the right padding, so the icon sits tight against a following
	 * separator; otherwise it gets 6 dp.
	 */
	public final void addMoreIcon(Context context, LinearLayout rowContainer, boolean hasLinkDist) {
		ImageView iconView = new ImageView(context);
		iconView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_more_horiz));
		iconView.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.text_tertiary)));
		iconView.setPadding(0, 0, hasLinkDist ? 0 : (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics()), 0);
		rowContainer.addView(iconView);
	}
}
