/*
 * Shows an error message with one button that dismisses the dialog and then passes an integer flag
 * value back to the hosting activity through IntegerSelectionListener. Both values come from the
 * arguments bundle under the class-prefixed keys below. Callers must put an Integer under
 * KEY_ERROR_FLAGS and a String under KEY_ERROR_MESSAGE.
 */
package cz.aldetor.cpsk.dialog;

import android.os.Bundle;
import android.view.View;

import com.circlegate.roboto.RobotoTextView;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.common.CustomApplication;
import eu.inmite.android.lib.dialogs.a_2;
import eu.inmite.android.lib.dialogs.b;

public class ErrorFlagDialog2 extends b {
    /**
     * Each key is prefixed with the class name so it cannot clash with other entries in a shared
     * bundle.
     */
    public static final String TAG_CLASS_DIALOG = ErrorFlagDialog2.class.getName() + ".CLASS_DIALOG";
    public static final String KEY_ERROR_FLAGS = ErrorFlagDialog2.class.getName() + ".BUNDLE_ERROR_FLAGS_DIALOG";
    public static final String KEY_ERROR_MESSAGE = ErrorFlagDialog2.class.getName() + ".BUNDLE_ERROR_MESSAGE_DIALOG";
    public int errorFlags;

    @Override // eu.inmite.android.lib.dialogs.b
    public final a_2 build(a_2 builder, Bundle bundle) {
        builder.c(R.string.error_dialog_title);
        builder.t = CustomApplication.getTextPrimaryColor();
        builder.r = CustomApplication.getDialogBackgroundColor();
        builder.s = CustomApplication.getDialogButtonColor();
        View inflate = getActivity().getLayoutInflater().inflate(R.layout.error_flag_dialog, null);
        RobotoTextView robotoTextView = (RobotoTextView) inflate.findViewById(R.id.text_error_message);
        // Unboxed directly, so the KEY_ERROR_FLAGS entry must be present and non-null when the
        // dialog is built.
        this.errorFlags = ((Integer) getArguments().get(KEY_ERROR_FLAGS)).intValue();
        robotoTextView.setText((String) getArguments().get(KEY_ERROR_MESSAGE));
        builder.d(inflate);
        // The click reads the flags from the field set above rather than from the bundle; dismiss
        // runs before the activity is notified.
        builder.b(R.string.passengers_dialog_ok, v -> {
            dismiss();
            ((IntegerSelectionListener) getActivity()).onSelected(errorFlags);
        });
        return builder;
    }
}
