/*
 * Shows a payment error and, once the user confirms or cancels, sends the hosting
 * TicketPaymentActivity to a next step. That step depends on the error code and on whether the
 * failure came after the payment started. newInstance packs the code, message, flag and ticket
 * into the arguments, and build unpacks them into fields and picks the title and message text. The
 * OK button and onCancel both call handleDismissAction, which branches on those fields. Until
 * build runs, the fields stay at 0 and false.
 */
package cz.aldetor.cpsk.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.circlegate.roboto.RobotoTextView;

import app.container.BaseTaskHost;
import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.activity.TicketPaymentActivity;
import cz.aldetor.cpsk.common.CustomApplication;
import cz.aldetor.cpsk.db.CommonDb;
import eu.inmite.android.lib.dialogs.a_2;
import eu.inmite.android.lib.dialogs.b;
import app.log.CommonUtils;
import app.ui.AppUtils;

public class PaymentFailureDialog extends b {
    /**
     * Copied from the arguments in build; handleDismissAction branches on it together with
     * afterPaymentStart.
     */
    public int errorCode;
    public boolean afterPaymentStart;

    /**
     * The ticket is stored as a Parcelable so that build can use it to format the message for code
     * 4302.
     */
    public static PaymentFailureDialog newInstance(int i, CommonDb.Ticket ticket, String errMessage, boolean isPaymentStart) {
        final Bundle args = new Bundle();
        args.putInt("errCode", i);
        args.putString("errMessage", errMessage);
        args.putBoolean("isAfterPaymentStart", isPaymentStart);
        args.putParcelable("ticket", ticket);
        final PaymentFailureDialog dialog = new PaymentFailureDialog();
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * After payment start, 4301 requests payment types again, 4303, 4305 and 4205 return to the
     * main screen, and any other code navigates back. Before payment start, 4300 first closes any
     * open payment dialogs and then requests types, 4308 and 4309 request types, 4302 navigates
     * back, and anything else returns to main. Example: code 4300 after start falls to the last
     * case and navigates back, while before start it requests payment types again.
     */
    public final void handleDismissAction() {
        // A detached fragment has no host to act on, so nothing is done.
        if (getActivity() == null) {
            return;
        }
        if (afterPaymentStart) {
            if (this.errorCode == 4301) {
                ((TicketPaymentActivity) (PaymentHost) getActivity()).requestPaymentTypes();
                return;
            } else if (this.errorCode == 4303 || this.errorCode == 4305 || this.errorCode == 4205) {
                final TicketPaymentActivity paymentHost = (TicketPaymentActivity) (PaymentHost) getActivity();
                AppUtils.returnToMain(paymentHost, paymentHost);
                return;
            } else {
                ((TicketPaymentActivity) (PaymentHost) getActivity()).navigateBack();
                return;
            }
        }

        if (this.errorCode == 4300) {
            final TicketPaymentActivity paymentHost = (TicketPaymentActivity) (PaymentHost) getActivity();
            // Either dialog may not exist, so each is dismissed only if it is non-null, and only
            // then are the payment types requested again.
            if (paymentHost.paymentDialog != null)
                paymentHost.paymentDialog.dismiss();
            if (paymentHost.paymentProgressDialog != null)
                paymentHost.paymentProgressDialog.dismiss();
            paymentHost.requestPaymentTypes();
        } else if (this.errorCode == 4309 || this.errorCode == 4308) {
            ((TicketPaymentActivity) (PaymentHost) getActivity()).requestPaymentTypes();
        } else if (this.errorCode == 4302) {
            ((TicketPaymentActivity) (PaymentHost) getActivity()).navigateBack();
        } else {
            final TicketPaymentActivity paymentHost = (TicketPaymentActivity) (PaymentHost) getActivity();
            AppUtils.returnToMain(paymentHost, paymentHost);
        }
    }

    @Override
    public final a_2 build(a_2 builder, Bundle savedInstance) {
        Bundle args = getArguments();
        errorCode = args.getInt("errCode");
        String errorMessage = args.getString("errMessage");
        afterPaymentStart = args.getBoolean("isAfterPaymentStart");
        CommonDb.Ticket ticket = args.getParcelable("ticket");
        // Codes 4308 and 4309 get the alert title; these are the same two codes that request
        // payment types again before start.
        if (errorCode == 4309 || errorCode == 4308) {
            builder.c(R.string.alert);
        } else {
            builder.c(R.string.payment_fail);
        }
        builder.t = CustomApplication.getTextPrimaryColor();
        builder.r = CustomApplication.getDialogBackgroundColor();
        builder.s = CustomApplication.getDialogButtonColor();
        BaseTaskHost.instance.analyticsTracker.logScreenView(getActivity(), "PaymentFailure");

        View v = LayoutInflater.from(getActivity()).inflate(R.layout.payment_failure_dialog, null, false);

        RobotoTextView tvErrorMessage = (RobotoTextView) v.findViewById(R.id.tv_error_message);

        // The ticket is formatted into the text only for code 4302 before payment start, and only
        // when the message contains '['; a null message takes the plain setText branch.
        if (!afterPaymentStart && errorCode == 4302 && errorMessage != null && errorMessage.contains("[")) {
            tvErrorMessage.setText(CommonUtils.formatTicketInfo(errorMessage, ticket));
        } else {
            tvErrorMessage.setText(errorMessage);
        }

        builder.d(v);
        // dismiss runs first; handleDismissAction then checks getActivity itself.
        builder.b(R.string.passengers_dialog_ok, button -> {
            dismiss();
            handleDismissAction();
        });
        return builder;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // A cancel follows the same route as the OK button.
        super.onCancel(dialog);
        handleDismissAction();
    }
}
