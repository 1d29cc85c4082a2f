/*
 * Handles the button click of two dialogs, chosen by action: 0 dismisses an InfoDialog and, if
 * finishOnClick, finishes its activity; any other value acts on a MissingServicesDialog, finishing
 * the splash activity or routing it to the next screen, and then dismissing it. Each branch casts
 * both the dialog and its activity, so action must match the dialog's real type or the click
 * throws ClassCastException.
 */
package cz.aldetor.cpsk.dialog;

import android.view.View;

import cz.aldetor.cpsk.activity.DogsAndBikesActivity;
import cz.aldetor.cpsk.activity.SplashActivity;
import eu.inmite.android.lib.dialogs.b;

public final class DialogButtonListener2 implements android.view.View.OnClickListener {

	// 0 = info dialog, otherwise missing services dialog
	public final int action;
	public final b dialog;
	public final boolean finishOnClick;

	public DialogButtonListener2(b dialog, boolean finishOnClick, int action) {
		this.action = action;
		this.dialog = dialog;
		this.finishOnClick = finishOnClick;
	}

	@Override
	public final void onClick(View v) {
		switch (action) {
			case 0: {
				InfoDialog infoDialog = (InfoDialog) dialog;
				String infoDialogTag = InfoDialog.INFO_DIALOG_TAG;
				infoDialog.dismiss();
				if(finishOnClick) {
					((DogsAndBikesActivity) (DogsAndBikesDialogHost) infoDialog.getActivity()).finish();
				}
				return;
			}
			default: {
				MissingServicesDialog missingServicesDialog = (MissingServicesDialog) dialog;
				SplashActivity remote = (SplashActivity) (SplashDialogHost) missingServicesDialog.getActivity();
				if(finishOnClick) {
					remote.finish();

				}
				else {
					remote.routeToNextScreen();
				}

				missingServicesDialog.dismissAllowingStateLoss();
				return;
			}
		}
	}
}
