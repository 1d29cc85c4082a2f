/*
 * Builds a non-cancelable dialog for a failed payment connection. It logs a screen view and offers
 * two buttons, both handled by PaymentFailedClickListener: code 0 waits and retries, and code 1
 * stops.
 */
package cz.aldetor.cpsk.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import app.container.BaseTaskHost;
import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.common.CustomApplication;
import eu.inmite.android.lib.dialogs.a_2;
import eu.inmite.android.lib.dialogs.b;

public class PaymentConnectionFailedDialog extends b {

	public static PaymentConnectionFailedDialog newInstance() {
		Bundle args = new Bundle();

		PaymentConnectionFailedDialog dialog = new PaymentConnectionFailedDialog();
		dialog.setArguments(args);
		// Not cancelable, so a back press or an outside tap cannot close it; the user must pick
		// one of the two buttons.
		dialog.setCancelable(false);
		return dialog;
	}

	@Override
	public final a_2 build(a_2 builder, Bundle savedInstanceState) {
		builder.c(R.string.payment_fail);
		builder.t = CustomApplication.getTextPrimaryColor();
		builder.r = CustomApplication.getDialogBackgroundColor();
		builder.s = CustomApplication.getDialogButtonColor();

		BaseTaskHost.instance.analyticsTracker.logScreenView(getActivity(), "PaymentConnectionFailed");

		View messageView = LayoutInflater.from(getActivity()).inflate(R.layout.payment_connection_failed_dialog, null, false);

		builder.d(messageView);
		builder.e = true;

		builder.b(R.string.payment_dialog_wait, new PaymentFailedClickListener(this, 0));
		builder.a(R.string.payment_dialog_stop, new PaymentFailedClickListener(this, 1));

		return builder;
	}
}
