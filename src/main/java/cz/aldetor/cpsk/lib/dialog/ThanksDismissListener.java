/*
 * Button handler for a ThanksMsgDialog that closes the dialog and can also close the activity
 * hosting it.
 */
package cz.aldetor.cpsk.lib.dialog;

import android.view.View;

public final class ThanksDismissListener implements View.OnClickListener {
    public final DialogsFragment.ThanksMsgDialog dialog;

    public ThanksDismissListener(DialogsFragment.ThanksMsgDialog thanksMsgDialog) {
        this.dialog = thanksMsgDialog;
    }

    @Override
    public final void onClick(View v) {
        DialogsFragment.ThanksMsgDialog thanksMsgDialog = this.dialog;
        thanksMsgDialog.dismiss();
        // isFinish exposes the private flag that build copied from the arguments. The
        // getActivity() check skips finishing once the dialog has no activity.
        if (DialogsFragment.ThanksMsgDialog.isFinish(thanksMsgDialog) && thanksMsgDialog.getActivity() != null) {
            thanksMsgDialog.getActivity().finish();
        }
    }
}
