/*
 * Builds the refund prompt that offers only refunding both directions and logs its screen view.
 * Cancel is wired to RefundDialogClickListener kind 0 and the both-directions button to kind 1.
 * Cancelling without a button also reports onCancelled.
 */
package cz.aldetor.cpsk.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import app.container.BaseTaskHost;
import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.common.CustomApplication;
import eu.inmite.android.lib.dialogs.a_2;
import eu.inmite.android.lib.dialogs.b;

public class RefundOnlyBothDirectionDialog extends b
{

    @Override
    public final a_2 build(a_2 paramBuilder, Bundle savedInstanceState)
    {
        paramBuilder.c(R.string.refund_ticket);
        paramBuilder.t = CustomApplication.getTextPrimaryColor();
        paramBuilder.r = CustomApplication.getDialogBackgroundColor();
        paramBuilder.s = CustomApplication.getDialogButtonColor();

        int mode = AppSession.OFFLINE_FEATURES_MODE;
        BaseTaskHost.instance.analyticsTracker.logScreenView(getActivity(), "RefundOnlyBothDirectionTicket");

        View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.refund_only_both_direction_ticket_dialog, null, false);
        paramBuilder.d(contentView);

        // Cancel uses kind 0, so it reports onCancelled.
        paramBuilder.a(R.string.passengers_dialog_cancel, new RefundDialogClickListener(this, 0));

        paramBuilder.b(R.string.refund_choose_direction_ticket_dialog_both, new RefundDialogClickListener(this, 1));

        return paramBuilder;
    }

    /**
     * Covers cancelling without a button, such as back or a touch outside, so the activity hears
     * onCancelled in that case too when still attached.
     */
    @Override
    public final void onCancel(DialogInterface dialog)
    {
        super.onCancel(dialog);

        RefundOnlyBothDirectionDialog dialog1 = this;
        dialog1.dismiss();

        if (dialog1.getActivity() != null)
        {
            ((RefundDialogListener) dialog1.getActivity()).onCancelled();
        }
    }


}
