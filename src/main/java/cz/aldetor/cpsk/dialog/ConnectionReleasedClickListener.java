/*
 * Routes clicks from ConnectionReleasedDialog to the hosting activity. Index 0 reports false and
 * any other index reports true, and the dialog is dismissed afterwards.
 */
package cz.aldetor.cpsk.dialog;

import android.view.View;

public final class ConnectionReleasedClickListener implements View.OnClickListener {
    public final int index;
    public final ConnectionReleasedDialog dialog;

    public ConnectionReleasedClickListener(ConnectionReleasedDialog dialog, int index) {
        this.index = index;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        switch (this.index) {
            case 0: {
                String string = ConnectionReleasedDialog.TAG;
                ((ConnectionReleasedCallback) this.dialog.getActivity()).onChoice(false);
                // The host is notified before the dismissal, which is done with allowing state
                // loss.
                this.dialog.dismissAllowingStateLoss();
                break;
            }
            default: {
                String string = ConnectionReleasedDialog.TAG;
                ((ConnectionReleasedCallback) this.dialog.getActivity()).onChoice(true);
                this.dialog.dismissAllowingStateLoss();
                break;
            }
        }
    }
}
