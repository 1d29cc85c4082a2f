/*
 * Note row with an icon, a text and an optional action link, all bound in onFinishInflate.
 * setActionButton shows or hides the link and adjusts the text's bottom padding to match. setIcon
 * and setText fill the other two parts.
 */
package cz.aldetor.cpsk.view;

import android.content.Context;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.aldetor.cpsk.R;

public class DetailNote extends LinearLayout {
	public ImageView icon;
	public TextView textView;

	public TextView actionButton;

	public DetailNote(Context context) {
		super(context);
	}

	public DetailNote(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DetailNote(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public final void onFinishInflate() {
		super.onFinishInflate();
		icon = findViewById(R.id.icon);
		textView = findViewById(R.id.text);
		actionButton = findViewById(R.id.tv_action_btn);
	}

	public ImageView getIcon() {
		return icon;
	}

	/**
	 * null hides the link and gives the text the large vertical margin as bottom padding.
	 * Otherwise the link shows the given text and the text gets the small margin instead.
	 */
	public void setActionButton(SpannableString text) {
		if (text == null) {
			actionButton.setVisibility(GONE);
			setTextBottomPadding(getResources().getDimensionPixelSize(R.dimen.margin_vert_large));
		} else {
			actionButton.setVisibility(VISIBLE);
			actionButton.setText(text);
			setTextBottomPadding(getResources().getDimensionPixelSize(R.dimen.margin_vert_small));
		}
	}

	/**
	 * Keeps the text's current left, top and right padding and replaces only the bottom.
	 */
	private void setTextBottomPadding(int size) {
		textView.setPadding(textView.getPaddingLeft(), textView.getPaddingTop(), textView.getPaddingRight(), size);
	}

	/**
	 * With evo, the icon's layout params are replaced by column_width_large width, wrap-content
	 * height and a 20 dp top margin. A later call with evo false does not restore the old params;
	 * it only changes the image.
	 */
	public void setIcon(int iconId, boolean evo) {
		if (evo) {
			int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
			LinearLayout.LayoutParams lp = new LayoutParams(getResources().getDimensionPixelSize(R.dimen.column_width_large), ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.setMargins(0, px, 0, 0);
			icon.setLayoutParams(lp);
		}
		icon.setImageResource(iconId);
	}

	public void setText(CharSequence value) {
		textView.setText(value);
	}

	/**
	 * Returns the text as a plain String, so any spans are dropped.
	 */
	public String getTextValue() {
		return textView.getText().toString();
	}
}
