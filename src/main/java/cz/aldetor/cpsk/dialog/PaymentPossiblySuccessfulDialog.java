/*
 * Shows a fixed message in an error layout, with one button that only dismisses, and logs a screen
 * view when built. It reads no arguments, so it can be shown without a bundle.
 */
package cz.aldetor.cpsk.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.circlegate.roboto.RobotoTextView;

import app.container.BaseTaskHost;
import cz.aldetor.cpsk.R;
import eu.inmite.android.lib.dialogs.a_2;
import eu.inmite.android.lib.dialogs.b;

public class PaymentPossiblySuccessfulDialog extends b {
    @Override
    public final a_2 build(a_2 builder, Bundle savedInstance) {
        builder.c(R.string.error_dialog_title);

        BaseTaskHost.instance.analyticsTracker.logScreenView(getActivity(), "PaymentPossiblySuccessful");

        View v = LayoutInflater.from(getActivity()).inflate(R.layout.payment_possibly_successful_dialog, null, false);
        RobotoTextView tvErrorMessage = (RobotoTextView) v.findViewById(R.id.tv_error_message);
        // The text is a fixed string resource, not a message supplied by the caller.
        tvErrorMessage.setText(R.string.payment_dialog_google_pay_connection_failed);

        builder.d(v);
        builder.b(R.string.passengers_dialog_ok, button -> dismiss());
        return builder;
    }
}
