/*
 * Handles the two ClearDataDialog buttons: action 0 only dismisses, and any other action runs
 * ClearDataDialog.performClear, which also dismisses the dialog.
 */
package cz.aldetor.cpsk.dialog;

import android.view.View;

public final class ClearDialogClickListener implements View.OnClickListener {
	public final int action;
	public final ClearDataDialog dialog;

	public ClearDialogClickListener(ClearDataDialog dialog, int action) {
		this.action = action;
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View view) {
		switch (action) {
			case 0:
				dialog.dismiss();
				break;
			default:
				ClearDataDialog.performClear(dialog);
		}
	}

}
