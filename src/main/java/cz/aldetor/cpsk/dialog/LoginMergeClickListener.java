/*
 * Handles the two LoginMergeDialog buttons. Action 0 only dismisses, while any other action first
 * calls setActive(true) on the session settings. Both use dismissAllowingStateLoss, so closing the
 * dialog does not throw after the host's state has been saved.
 */
package cz.aldetor.cpsk.dialog;

import android.view.View;

import app.favorites.SessionPrefs;

public final class LoginMergeClickListener implements View.OnClickListener {

	public final int action;
	public final LoginMergeDialog dialog;

	public LoginMergeClickListener(LoginMergeDialog dialog, int action) {
		this.action = action;
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View view) {
		switch (action) {
			case 0: {
				dialog.dismissAllowingStateLoss();
				break;
			}
			default: {
				// preferences is set only in the dialog's build, so this relies on build having
				// run before a button can be clicked.
				SessionPrefs settings = dialog.preferences.getSettings();
				settings.setActive(true);

				dialog.dismissAllowingStateLoss();
				break;
			}
		}

	}
}
