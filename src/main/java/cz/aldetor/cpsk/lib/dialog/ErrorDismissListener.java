/*
 * Button handler for an ErrorMsgDialog that closes the dialog and can also close the activity
 * hosting it.
 */
package cz.aldetor.cpsk.lib.dialog;

import android.view.View;

public final class ErrorDismissListener implements View.OnClickListener {
    public final DialogsFragment.ErrorMsgDialog dialog;

    public ErrorDismissListener(DialogsFragment.ErrorMsgDialog errorMsgDialog) {
        this.dialog = errorMsgDialog;
    }

    @Override
    public final void onClick(View v) {
        DialogsFragment.ErrorMsgDialog errorMsgDialog = this.dialog;
        errorMsgDialog.dismiss();
        // The finish flag was copied in build and is set whenever showErrorMsg created the dialog.
        // The getActivity() check skips finishing once the dialog is detached.
        if (DialogsFragment.ErrorMsgDialog.isFinish(errorMsgDialog) && errorMsgDialog.getActivity() != null) {
            errorMsgDialog.getActivity().finish();
        }
    }
}
