/*
 * Builds a waiting dialog with no buttons from a layout with two text views. The dialog and its
 * views are kept in public fields so that other code can change the texts, or show the
 * description, after build has run.
 */
package cz.aldetor.cpsk.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.circlegate.roboto.RobotoTextView;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.common.CustomApplication;
import eu.inmite.android.lib.dialogs.a_2;
import eu.inmite.android.lib.dialogs.b;

public class GooglePayProcessingDialog extends b {

    /**
     * Set only inside build, so these fields stay null until the dialog has been built.
     */
    public View contentView;
    public RobotoTextView waitingText, descriptionText;

    @Override
    public final a_2 build(a_2 builder, Bundle savedInstance) {
        builder.t = CustomApplication.getTextPrimaryColor();
        builder.r = CustomApplication.getDialogBackgroundColor();
        builder.s = CustomApplication.getDialogButtonColor();
        contentView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_google_pay_processing, null, false);
        waitingText = contentView.findViewById(R.id.tv_waiting);
        descriptionText = contentView.findViewById(R.id.tv_description);

        waitingText.setText(R.string.payment_dialog_confirm_in_google_pay);
        descriptionText.setText(R.string.payment_dialog_handling_google_pay_payment_description);
        // Hidden at first even though its text is already set, so revealing it later needs only a
        // visibility change.
        descriptionText.setVisibility(View.GONE);

        builder.d(contentView);

        return builder;
    }

}
