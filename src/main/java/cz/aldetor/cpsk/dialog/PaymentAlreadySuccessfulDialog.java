/*
 * Builds the dialog shown when a payment has already gone through. It logs a screen view, shows a
 * fixed layout and offers one button. That button passes the ticket id from the arguments to
 * ActionClickListener with action 1.
 */
package cz.aldetor.cpsk.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import app.container.BaseTaskHost;
import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.common.CustomApplication;
import eu.inmite.android.lib.dialogs.a_2;
import eu.inmite.android.lib.dialogs.b;

public class PaymentAlreadySuccessfulDialog extends b {
	public AppSession analytics;

	@Override
	public final a_2 build(a_2 builder, Bundle savedInstanceState) {
		builder.c(R.string.payment_success);
		builder.t = CustomApplication.getTextPrimaryColor();
		builder.r = CustomApplication.getDialogBackgroundColor();
		builder.s = CustomApplication.getDialogButtonColor();

		// The arguments bundle must exist; a missing ticketId key yields null, which is passed on
		// unchanged.
		String ticketId = getArguments().getString("ticketId");

		// The shared session is kept in a field after being used to log the screen view.
		analytics = BaseTaskHost.instance;
		analytics.analyticsTracker.logScreenView(getActivity(), "PaymentAlreadySuccessful");

		View messageView = LayoutInflater.from(getActivity()).inflate(R.layout.payment_already_successful_dialog, null, false);

		builder.d(messageView);

		// This is the only button. ActionClickListener receives action 1 together with the ticket id.
		builder.b(R.string.payment_show_tickets, new ActionClickListener(1, this, ticketId));
		return builder;
	}
}
