/*
 * Shows a non-cancelable dialog with an activation error message and the theme colors from
 * CustomApplication. newInstance stores the message in the arguments, and build reads it back,
 * falling back to a string resource. The single action only dismisses the dialog. The public
 * listener field is never called here.
 */
package cz.aldetor.cpsk.dialog;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.container.BaseTaskHost;
import eu.inmite.android.lib.dialogs.a_2;
import eu.inmite.android.lib.dialogs.b;
import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.common.CustomApplication;

public class ActivationFailureDialog extends b {

	public static final String TAG = ActivationFailureDialog.class.getName() + ".ACTIVATION_FAILURE_DIALOG";
	public ActivationFailureListener listener;

	/**
	 * A null or empty message is left out of the bundle, so build later shows the default
	 * activate_ticket_failed_dialog_message text.
	 */
	public static ActivationFailureDialog newInstance(String errorMissage) {
		Bundle args = new Bundle();
		if (!TextUtils.isEmpty(errorMissage)) {
			args.putString("BUNDLE_ERROR_MESSAGE", errorMissage);
		}
		ActivationFailureDialog dialog = new ActivationFailureDialog();
		dialog.setArguments(args);
		// Non-cancelable, so the dialog closes only through its action handler.
		dialog.setCancelable(false);
		return dialog;
	}

	@Override
	public final a_2 build(a_2 builder,
					 Bundle savedInstanceState) {

		builder.t = CustomApplication.getTextPrimaryColor();
		builder.r = CustomApplication.getDialogBackgroundColor();
		builder.s = CustomApplication.getDialogButtonColor();

		View v = getActivity().getLayoutInflater().inflate(R.layout.activation_failure_dialog, null);
		TextView errorMessage = v.findViewById(R.id.tv_error_message);
		TextView tvTitle = v.findViewById(R.id.tv_title);
		// getTextPrimaryColor returns a color resource ID, which ContextCompat.getColor turns into
		// the actual color.
		tvTitle.setTextColor(ContextCompat.getColor(getActivity(), CustomApplication.getTextPrimaryColor()));
		String message = getArguments().getString("BUNDLE_ERROR_MESSAGE", getString(R.string.activate_ticket_failed_dialog_message));
		errorMessage.setText(message);

		BaseTaskHost.instance.analyticsTracker.logScreenView(getActivity(), "ActivationFailure");
		builder.d(v);
		// Dismisses and does nothing else, so no retry is triggered from here.
		builder.b(R.string.activate_ticket_failed_dialog_btn, v2 -> dismiss());
		return builder;
	}
}
