/*
 * Shows a dialog that cannot be cancelled and displays an error message given at creation. The
 * host activity is told through DialogCancelListener both when OK is pressed and when the dialog
 * is cancelled, so the activity must implement that interface or a ClassCastException is thrown.
 */
package cz.aldetor.cpsk.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.circlegate.roboto.RobotoTextView;

import app.container.BaseTaskHost;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.common.CustomApplication;

public class CannotBuyTicketYetDialog extends eu.inmite.android.lib.dialogs.b {

	/**
	 * The message is stored under "errMessage" so that build can read it back from the arguments.
	 */
	public static CannotBuyTicketYetDialog newInstance(String errMessage) {
		Bundle args = new Bundle();
		args.putString("errMessage", errMessage);

		CannotBuyTicketYetDialog d = new CannotBuyTicketYetDialog();
		d.setArguments(args);
		d.setCancelable(false);
		return d;
	}

	@Override
	public final eu.inmite.android.lib.dialogs.a_2 build(eu.inmite.android.lib.dialogs.a_2 builder,
													  Bundle savedInstanceState) {
		builder.c(R.string.error_dialog_title);

		builder.t = CustomApplication.getTextPrimaryColor();
		builder.r = CustomApplication.getDialogBackgroundColor();
		builder.s = CustomApplication.getDialogButtonColor();

		// A screen view is logged each time build runs.
		AppSession prefs = BaseTaskHost.instance;
		prefs.analyticsTracker.logScreenView(
				getActivity(), "CannotBuyTicketYet");

		String errMessage = getArguments().getString("errMessage");

		LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
		View contentView = layoutInflater.inflate(R.layout.cannot_buy_ticket_yet_dialog, null, false);

		((RobotoTextView) contentView.findViewById(R.id.tv_cannot_buy_yet)).setText(errMessage);

		builder.d(contentView);

		// The dialog is dismissed before the host is notified, so the host's callback runs with
		// the dialog already closing.
		builder.b(R.string.passengers_dialog_ok, v -> {
			dismiss();
			((DialogCancelListener) getActivity()).onDialogCancel();
		});

		return builder;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		// The cancel path sends the same notification as the OK button.
		super.onCancel(dialog);
		((DialogCancelListener) getActivity()).onDialogCancel();
	}

}
