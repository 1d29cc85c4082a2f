/*
 * Shown after a successful payment, this dialog cannot be cancelled. It reports whether the
 * tickets were e-mailed, showing the address as a clickable highlighted span, and its button opens
 * MainActivity's payment result screen for the stored ticket id. newInstance puts the email,
 * ticket id and sent flag into the arguments, and build reads them back.
 */
package cz.aldetor.cpsk.dialog;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import app.container.BaseTaskHost;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.activity.MainActivity;
import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.common.CustomApplication;

public class PaymentSuccessDialog extends eu.inmite.android.lib.dialogs.b {
	public View contentView;
	public TextView emailText;
	public String ticketId;

	public static PaymentSuccessDialog newInstance(String email, String ticketId, boolean emailSent) {
		Bundle args = new Bundle();
		args.putString("email", email);
		args.putString("ticketId", ticketId);
		args.putBoolean("emailSent", emailSent);

		PaymentSuccessDialog d = new PaymentSuccessDialog();
		d.setArguments(args);
		d.setCancelable(false);
		return d;
	}

	/**
	 * emailText must already exist, so this can run only after build has inflated the layout.
	 */
	public final void showEmailStatus(String email, boolean emailSent) {
		Spannable span = null;

		if (emailSent) {
			TypedArray appearance = getActivity().obtainStyledAttributes(
					getTheme(), R.styleable.RobotoTextView);
			int typefaceName = appearance.getInt(1, 0);
			int roboto_black = appearance.getInt(3, 4);
			int roboto_varient = appearance.getInt(2, 0);
			// The attribute values are copied into ints first, because the TypedArray must not be
			// read after recycle.
			appearance.recycle();

			final int color = getActivity().getResources().getColor(CustomApplication.getSecondaryColor());
			// clickable span highlighting the e-mail address
			HighlightedEmailSpan clickableSpan = new HighlightedEmailSpan(this, color, typefaceName, roboto_black, roboto_varient);
			String original = getString(R.string.payment_send_to_mail);
			int subStart = original.indexOf("^s^");

			if (email != null) {
				original = original.replace("^s^", email);

			} else {
				// With no address the whole text is empty, and the check below skips the span.
				original = "";
			}

			span = new SpannableStringBuilder(original);
			// When the template has no "^s^", subStart is -1 and no span is set.
			if (subStart >= 0 && email != null) {
				span.setSpan(clickableSpan, subStart, subStart + ((email != null) ? email.length() : 0), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}

			emailText.setText(span);
			// LinkMovementMethod is what lets the clickable span receive taps.
			emailText.setMovementMethod(LinkMovementMethod.getInstance());

		} else {
			emailText.setText(R.string.payment_send_to_mail_failed);
		}
	}

	@Override
	public final eu.inmite.android.lib.dialogs.a_2 build(eu.inmite.android.lib.dialogs.a_2 builder,
													  Bundle savedInstanceState) {
		builder.c(R.string.payment_success);

		builder.t = CustomApplication.getTextPrimaryColor();
		builder.r = CustomApplication.getDialogBackgroundColor();
		builder.s = CustomApplication.getDialogButtonColor();

		Bundle args = getArguments();

		ticketId = args.getString("ticketId");
		String email = args.getString("email");
		boolean emailSent = args.getBoolean("emailSent");

		AppSession prefs = BaseTaskHost.instance;
		// The session's pendingMessage is cleared when this dialog is built.
		prefs.pendingMessage = null;
		prefs.analyticsTracker.logScreenView(
				getActivity(), "PaymentSuccess");

		LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
		contentView = layoutInflater.inflate(R.layout.payment_success_dialog, null, false);

		emailText = (TextView) contentView.findViewById(R.id.tv_send_to_mail);

		showEmailStatus(email, emailSent);

		builder.d(contentView);
		// The button dismisses first and then opens the tickets for the ticketId saved in build.
		builder.b(R.string.payment_show_tickets, v -> {
			dismiss();
			startActivity(MainActivity.paymentResultIntent(getActivity(), ticketId));
		});
		return builder;
	}

}
