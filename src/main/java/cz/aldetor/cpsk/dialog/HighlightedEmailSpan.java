package cz.aldetor.cpsk.dialog;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.fragment.app.Fragment;

/**
 * Highlights the e-mail address in the payment success and refund finish texts: the given colour,
 * no underline, and the text style read from the theme's RobotoTextView attributes. Tapping it does
 * nothing.
 */
public final class HighlightedEmailSpan extends ClickableSpan {
	public final Fragment dialog;
	public final int color;
	public final int textStyle;
	public final int robotoFont;
	public final int robotoTextStyle;

	public HighlightedEmailSpan(Fragment dialog, int color, int textStyle, int robotoFont, int robotoTextStyle) {
		this.dialog = dialog;
		this.color = color;
		this.textStyle = textStyle;
		this.robotoFont = robotoFont;
		this.robotoTextStyle = robotoTextStyle;
	}

	@Override
	public final void onClick(View widget) {
	}

	@Override
	public final void updateDrawState(TextPaint ds) {
		ds.setColor(color);
		ds.setUnderlineText(false);
		ds.setTypeface(Typeface.create(Typeface.SANS_SERIF, textStyle));
	}
}
