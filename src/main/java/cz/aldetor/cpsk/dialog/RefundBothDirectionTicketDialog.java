/*
 * Asks whether to refund one direction or both directions of a ticket and reports the answer to
 * the host activity as a RefundDialogHost. Clicks go through RefundDirectionClickListener. A
 * cancel reports onRefundCancelled instead.
 */
package cz.aldetor.cpsk.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import app.container.BaseTaskHost;
import eu.inmite.android.lib.dialogs.a_2;
import eu.inmite.android.lib.dialogs.b;
import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.common.CustomApplication;

public class RefundBothDirectionTicketDialog extends b {

    @Override
    public final a_2 build(a_2 builder,
                     Bundle savedInstanceState) {
        builder.c(R.string.refund_ticket);
        builder.t = CustomApplication.getTextPrimaryColor();
        builder.r = CustomApplication.getDialogBackgroundColor();
        builder.s = CustomApplication.getDialogButtonColor();
        BaseTaskHost.instance.analyticsTracker.logScreenView(getActivity(), "RefundBothDirectionTicket");
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.refund_both_direction_ticket_dialog, null, false);
        builder.d(view);
        builder.e = true;
        // The one-direction label gets index 0, which reports onDirectionChosen(false).
        builder.a(R.string.refund_choose_direction_ticket_dialog_one_direction, new RefundDirectionClickListener(RefundBothDirectionTicketDialog.this, 0));
        // The both-directions label gets index 1, which reports onDirectionChosen(true).
        builder.b(R.string.refund_choose_direction_ticket_dialog_both, new RefundDirectionClickListener(RefundBothDirectionTicketDialog.this, 1));
        return builder;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // super runs first so the base class handles the cancel before the dialog is dismissed and
        // the host is told.
        super.onCancel(dialog);
        dismiss();
        // The host is told only while an activity is attached. That activity must implement
        // RefundDialogHost, or the cast fails.
        if (getActivity() != null) {
            ((RefundDialogHost) getActivity()).onRefundCancelled();
        }
    }
}
