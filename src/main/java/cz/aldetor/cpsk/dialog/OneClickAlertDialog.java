/*
 * Shows an informational dialog about one-click payment. It has a help action that opens
 * HelpActivity and an OK action that closes the dialog.
 */
package cz.aldetor.cpsk.dialog;

import android.os.Bundle;
import android.view.View;

import eu.inmite.android.lib.dialogs.a_2;
import eu.inmite.android.lib.dialogs.b;
import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.common.CustomApplication;

public class OneClickAlertDialog extends b {
    public static final String TAG = OneClickAlertDialog.class.getName() + ".INFO_DIALOG";

    @Override
    public final a_2 build(a_2 builder,
                     Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.one_click_alert_dialog, null);

        // The title is loaded from payment_one_click_dialog_title.
        builder.d = this.getString(R.string.payment_one_click_dialog_title);
        builder.t = CustomApplication.getTextPrimaryColor();
        builder.r = CustomApplication.getDialogBackgroundColor();
        builder.s = CustomApplication.getDialogButtonColor();
        builder.d(view);
        builder.e = true;
        // Index 0 is paired below with the payment_one_click_dialog_help text. It opens help
        // without dismissing.
        OneClickAlertClickListener helpListener = new OneClickAlertClickListener(this, 0);
        builder.j = builder.a.getText(R.string.payment_one_click_dialog_help);
        builder.k = helpListener;
        // Index 1 dismisses.
        builder.b(R.string.passengers_dialog_ok, new OneClickAlertClickListener(this, 1));
        return builder;
    }
}
