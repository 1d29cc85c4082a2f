/*
 * Builds a non-cancelable dialog from the cmp_custom_dialog layout. Its second text part holds a
 * tappable help symbol in place of a ^s^ placeholder. The two choices go to
 * BatteryOptimizationClickListener with indices 0 and 1.
 */
package cz.aldetor.cpsk.dialog;

import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import eu.inmite.android.lib.dialogs.a_2;
import eu.inmite.android.lib.dialogs.b;
import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.activity.TermsClickableSpan;
import cz.aldetor.cpsk.common.CustomApplication;

public class BatteryOptimizationDialog extends b {

	@Override
	public final a_2 build(a_2 builder,
					 Bundle savedInstanceState) {
		builder.c(R.string.battery_optimization_dialog_title);
		builder.t = CustomApplication.getTextPrimaryColor();
		builder.r = CustomApplication.getDialogBackgroundColor();
		builder.s = CustomApplication.getDialogButtonColor();
		// The dialog cannot be dismissed without a choice, so one of the two click paths always
		// runs first.
		setCancelable(false);
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.cmp_custom_dialog, null, false);
		TextView textPart2 = view.findViewById(R.id.tv_text_part2);

		TermsClickableSpan clickHelpSymbol = new TermsClickableSpan(this, 2);

		String textPart2string = getString(R.string.cmp_custom_dialog_text2);
		String displayHelpSymbol = getString(R.string.cmp_custom_dialog_text2_help);
		// The index is taken before the replacement. The help text starts exactly where the
		// placeholder started, so the index stays correct. For "See ^s^ now" with help text "?",
		// the index is 4, the text becomes "See ? now", and the span covers 4 to 5.
		int indexOfHelpSymbol = textPart2string.indexOf("^s^");
		// replace swaps every occurrence, but only the first occurrence gets a clickable span.
		textPart2string = textPart2string.replace("^s^", displayHelpSymbol);

		SpannableStringBuilder builderPart2 = new SpannableStringBuilder(textPart2string);

		// If the string has no placeholder, indexOf returns -1 and the text is shown without a
		// span.
		if (indexOfHelpSymbol >= 0) {
			builderPart2.setSpan(clickHelpSymbol, indexOfHelpSymbol, indexOfHelpSymbol + displayHelpSymbol.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		textPart2.setText(builderPart2);
		// A LinkMovementMethod is needed for the TextView to pass taps on to the clickable span.
		textPart2.setMovementMethod(LinkMovementMethod.getInstance());

		builder.d(view);
		builder.e = true;
		builder.a(R.string.cmp_custom_dialog_button1, new BatteryOptimizationClickListener(this, 0));
		builder.b(R.string.cmp_custom_dialog_button2, new BatteryOptimizationClickListener(BatteryOptimizationDialog.this, 1));
		return builder;
	}
}
