/*
 * Button handler for an AlertMsgDialog that closes the dialog and can also close the activity
 * hosting it.
 */
package cz.aldetor.cpsk.lib.dialog;

import android.view.View;

public final class AlertDismissListener implements View.OnClickListener {
    public final DialogsFragment.AlertMsgDialog dialog;

    public AlertDismissListener(DialogsFragment.AlertMsgDialog alertMsgDialog) {
        this.dialog = alertMsgDialog;
    }

    @Override
    public final void onClick(View v) {
        DialogsFragment.AlertMsgDialog alertMsgDialog = this.dialog;
        alertMsgDialog.dismiss();
        // isFinish exposes the private flag that build copied from the arguments. The
        // getActivity() check skips finishing once the dialog has no activity.
        if (DialogsFragment.AlertMsgDialog.isFinish(alertMsgDialog) && alertMsgDialog.getActivity() != null) {
            alertMsgDialog.getActivity().finish();
        }
    }
}
