/*
 * Routes clicks from RefundBothDirectionTicketDialog to the host activity. It dismisses first,
 * then reports false for index 0 or true for any other index. The report is skipped when the
 * dialog no longer has an activity.
 */
package cz.aldetor.cpsk.dialog;

import android.view.View;

public final class RefundDirectionClickListener implements View.OnClickListener {
    public final int index;
    public final RefundBothDirectionTicketDialog dialog;

    public RefundDirectionClickListener(RefundBothDirectionTicketDialog dialog, int index) {
        this.index = index;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        switch (this.index) {
            case 0: {
                this.dialog.dismiss();
                // The host must implement RefundDialogHost, or the cast fails.
                if (this.dialog.getActivity() != null) {
                    ((RefundDialogHost) this.dialog.getActivity()).onDirectionChosen(false);
                    break;
                }
                break;
            }
            default: {
                this.dialog.dismiss();
                if (this.dialog.getActivity() != null) {
                    ((RefundDialogHost) this.dialog.getActivity()).onDirectionChosen(true);
                    break;
                }
                break;
            }
        }
    }
}
