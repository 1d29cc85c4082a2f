/*
 * Shows an error dialog that cannot be cancelled and carries a message passed in through
 * newInstance. The message travels in the fragment arguments under "errMessage", and build reads
 * it back to fill the inflated layout. The two buttons are wired to RetryDialogClickListener with
 * actions 0 and 1. The hosting activity must implement RetryDialogListener, because both button
 * actions and onCancel cast the activity to it.
 */
package cz.aldetor.cpsk.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.circlegate.roboto.RobotoTextView;

import app.container.BaseTaskHost;
import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.common.CustomApplication;
import eu.inmite.android.lib.dialogs.a_2;
import eu.inmite.android.lib.dialogs.b;

public class CannotBuyTicketDialog extends b {

    public static CannotBuyTicketDialog newInstance(final String errMessage) {
        final Bundle args = new Bundle();
        args.putString("errMessage", errMessage);
        final CannotBuyTicketDialog dialog = new CannotBuyTicketDialog();
        dialog.setArguments(args);
        // Back presses and outside taps do not close the dialog, so the user has to pick one of
        // the two buttons.
        dialog.setCancelable(false);
        return dialog;
    }

    @Override
    public final a_2 build(a_2 builder, Bundle savedInstance) {
        builder.c(R.string.error_dialog_title);
        builder.t = CustomApplication.getTextPrimaryColor();
        builder.r = CustomApplication.getDialogBackgroundColor();
        builder.s = CustomApplication.getDialogButtonColor();
        BaseTaskHost.instance.analyticsTracker.logScreenView(getActivity(), "CannotBuyTicketWithRetry");

        String errMessage = getArguments().getString("errMessage");

        // Inflated with a null parent; the view is not attached here but handed to the builder
        // below.
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.cannot_buy_ticket_with_retry_dialog, null, false);
        RobotoTextView tvCannotBuyYet = v.findViewById(R.id.tv_cannot_buy_yet);
        tvCannotBuyYet.setText(errMessage);

        builder.d(v);
        // Action 0 dismisses and reports onDismissed to the host; action 1 dismisses and reports
        // onRetryRequested.
        builder.b(R.string.cannot_buy_ticket_with_retry_dialog_ok, new RetryDialogClickListener(this, 0));
        builder.a(R.string.cannot_buy_ticket_with_retry_dialog_try_again, new RetryDialogClickListener(this, 1));
        return builder;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        ((RetryDialogListener) getActivity()).onDismissed();
    }
}
