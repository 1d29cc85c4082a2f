/*
 * Asks after logout whether to delete stored preferences, optionally showing a notice that the
 * user was deleted. Its buttons go to ResetButtonClickListener with codes 0 and 1. Whenever it is
 * dismissed, onDismiss clears the pending flag in settings. If the host is LogoutActivity,
 * onDismiss also logs the logout, sets RESULT_OK and leaves through onBackPressed.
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
import cz.aldetor.cpsk.activity.LogoutActivity;
import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.common.CustomApplication;
import eu.inmite.android.lib.dialogs.a_2;
import eu.inmite.android.lib.dialogs.b;

public class UserDeletedDialog extends b {
	public static final String userDeletedKey = UserDeletedDialog.class.getName() + ".BUNDLE_USER_DELETED";

	public AppSession session;


	@Override
	public final a_2 build(a_2 builder, Bundle savedInstanceState) {
		builder.c(R.string.alert);
		builder.t = CustomApplication.getTextPrimaryColor();
		builder.r = CustomApplication.getDialogBackgroundColor();
		builder.s = CustomApplication.getDialogButtonColor();

		// Stored in a field because onDismiss uses it, so onDismiss relies on build having run
		// first.
		session = BaseTaskHost.instance;

		final Bundle args = getArguments();
		boolean userDeleted = args.getBoolean(userDeletedKey);

		View layout = LayoutInflater.from(getActivity()).inflate(R.layout.delete_prefs_after_logout_dialog, null, false);
		// The user-deleted notice is shown only when the flag is true; a missing key counts as
		// false.
		layout.findViewById(R.id.tv_msg_user_deleted).setVisibility(userDeleted ? View.VISIBLE : View.GONE);

		builder.d(layout);

		builder.a(R.string.login_delete_prefs_after_logout_no, new ResetButtonClickListener(this, 0));
		builder.b(R.string.login_delete_prefs_after_logout_yes, new ResetButtonClickListener(this, 1));
		return builder;
	}

	@Override
	public final void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);

		// The flag is cleared on every dismissal, whichever button or path closed the dialog.
		session.getSettings().setDeletePrefsAfterLogoutPending(false);

		// Hosts other than LogoutActivity only get the flag reset.
		if (getActivity() instanceof LogoutActivity) {
			LogoutActivity activity = ((LogoutActivity) getActivity());
			activity.appContext.analyticsTracker.logAction("Account", "Account", "OnLogoutFinish", "Logout");
			Intent result = new Intent();
			activity.setResult(Activity.RESULT_OK, result);
			activity.onBackPressed();
		}
	}
}
