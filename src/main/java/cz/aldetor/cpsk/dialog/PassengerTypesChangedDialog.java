/*
 * Builds an alert dialog from a fixed layout with one button that only dismisses it; nothing is
 * reported back.
 */
package cz.aldetor.cpsk.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.common.CustomApplication;
import eu.inmite.android.lib.dialogs.a_2;
import eu.inmite.android.lib.dialogs.b;

public class PassengerTypesChangedDialog extends b
{

    @Override
    public final a_2 build(a_2 paramBuilder, Bundle savedInstanceState)
    {
        paramBuilder.c(R.string.alert);
        paramBuilder.t = CustomApplication.getTextPrimaryColor();
        paramBuilder.r = CustomApplication.getDialogBackgroundColor();
        paramBuilder.s = CustomApplication.getDialogButtonColor();
        // Inflated without attaching to a parent, then handed to the builder.
        paramBuilder.d(LayoutInflater.from(getActivity()).inflate(R.layout.passenger_types_change_dialog, null, false));
        paramBuilder.b(R.string.passengers_types_or_reductions_changed_check, v -> dismiss());

        return paramBuilder;
    }
}
