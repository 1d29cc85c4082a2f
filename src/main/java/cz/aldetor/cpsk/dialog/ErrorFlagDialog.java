/*
 * Shows a fixed basket error message in a styled dialog whose single OK button only closes it. It
 * reads no arguments: the title, the message and the colors come from resources and
 * CustomApplication.
 */
package cz.aldetor.cpsk.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.circlegate.roboto.RobotoTextView;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.common.CustomApplication;

public class ErrorFlagDialog extends eu.inmite.android.lib.dialogs.b {

    public static final String CLASS_DIALOG_TAG = ErrorFlagDialog.class.getName() + ".CLASS_DIALOG";

    @Override
    public final eu.inmite.android.lib.dialogs.a_2 build(eu.inmite.android.lib.dialogs.a_2 builder, Bundle state) {
        builder.c(R.string.tickets_summary_place_error_flag_dialog_title);
        builder.t = CustomApplication.getTextPrimaryColor();
        builder.r = CustomApplication.getDialogBackgroundColor();
        builder.s = CustomApplication.getDialogButtonColor();
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View content = inflater.inflate(R.layout.place_error_flag_dialog, null);
        RobotoTextView errorTextView = (RobotoTextView) content.findViewById(R.id.text_error_message);
        errorTextView.setText(R.string.tickets_summary_basket_error);
        builder.d(content);
        // OK dismisses and reports nothing back to the caller.
        builder.b(R.string.passengers_dialog_ok, v -> dismiss());
        return builder;
    }
}
