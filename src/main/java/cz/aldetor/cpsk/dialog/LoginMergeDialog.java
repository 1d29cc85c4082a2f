/*
 * After login, asks whether to merge preferences. Both buttons use LoginMergeClickListener, and
 * however the dialog is dismissed, onDismiss returns RESULT_OK with an empty Intent to the caller
 * and finishes the host activity.
 */
package cz.aldetor.cpsk.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import app.container.BaseTaskHost;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.activity.LoginActivity;
import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.common.CustomApplication;

public class LoginMergeDialog extends eu.inmite.android.lib.dialogs.b {
	public AppSession preferences;

	@Override
	public final eu.inmite.android.lib.dialogs.a_2 build(eu.inmite.android.lib.dialogs.a_2 builder, Bundle savedInstanceState) {
		builder.c(R.string.alert);

		builder.t = CustomApplication.getTextPrimaryColor();
		builder.r = CustomApplication.getDialogBackgroundColor();
		builder.s = CustomApplication.getDialogButtonColor();

		// The listener reads this field when the positive button is pressed.
		preferences = BaseTaskHost.instance;

		LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
		View contentView = layoutInflater.inflate(R.layout.merge_prefs_after_login_dialog, null, false);

		builder.d(contentView);

		builder.e = true;

		builder.a(R.string.login_merge_prefs_after_login_no, new LoginMergeClickListener(this, 0));
		builder.b(R.string.login_merge_prefs_after_login_yes, new LoginMergeClickListener(this, 1));

		return builder;
	}

	@Override
	public final void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// The cast means the dialog may only be hosted by a LoginActivity.
		Activity activity = (LoginActivity) getActivity();
		activity.setResult(Activity.RESULT_OK, new Intent());
		activity.finish();
	}

}
