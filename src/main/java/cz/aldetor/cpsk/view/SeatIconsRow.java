/*
 * Builds a horizontal row of one radio button followed by one seat icon for each character of a
 * level string. setParam appends views, so each call adds another radio button and icon set after
 * those already present.
 */
package cz.aldetor.cpsk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.circlegate.roboto.RobotoRadioButton;

import cz.aldetor.cpsk.activity.RadioCheckListener;

public class SeatIconsRow extends LinearLayout {

	public final NoOpClickListener radioClickListener = new NoOpClickListener();

	public SeatIconsRow(Context context) {
		super(context);
	}

	public SeatIconsRow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public final void onFinishInflate() {
		super.onFinishInflate();
	}

	public void setParam(final String vivozlvl, int id) {
		this.setGravity(Gravity.CENTER_VERTICAL);

		// 12 dp converted to pixels for the current screen; the radio button gets it on top, right
		// and bottom, but none on the left.
		int sidePadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,	getResources().getDisplayMetrics());
		final RobotoRadioButton radioBox = new RobotoRadioButton(getContext());
		radioBox.setId(id);
		radioBox.setPadding(0, sidePadding, sidePadding, sidePadding);
		radioBox.setOnCheckedChangeListener(new RadioCheckListener(this, 1));
		this.addView(radioBox);		
		radioBox.setOnClickListener(radioClickListener);

		// one icon per character of the level string
		for (int i = 0; i < vivozlvl.length(); i++) {
			char c = vivozlvl.charAt(i);
			final ImageView imageV = new ImageView(getContext());

			// Only s, o, h and j select an image; any other character still adds an empty
			// ImageView, so "sx" gives two image views with only one drawn.
			if (c == 's')
				imageV.setImageResource(2131165603);
			else if (c == 'o')
				imageV.setImageResource(2131165602);
			else if (c == 'h')
				imageV.setImageResource(2131165604);
			else if (c == 'j')
				imageV.setImageResource(2131165605);

			imageV.setAdjustViewBounds(true);
			imageV.setScaleType(ImageView.ScaleType.FIT_CENTER);

			this.addView(imageV);
		}
	}
}
