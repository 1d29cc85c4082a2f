/*
 * Builds the battery-optimization dialog. It applies colours from CustomApplication, inflates a
 * custom layout and adds two buttons. Both buttons use BatteryOptimizationClickListener2 and
 * differ only by action code.
 */
package cz.aldetor.cpsk.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.common.CustomApplication;
import eu.inmite.android.lib.dialogs.a_2;
import eu.inmite.android.lib.dialogs.b;

public class BatteryOptimizationDialog2 extends b {
    public static final int HELP_ACTION = 0;

    @Override
    public final a_2 build(a_2 builder, final Bundle savedInstanceState) {
        builder.c(R.string.battery_optimization_dialog_title);

        builder.t = CustomApplication.getTextPrimaryColor();
        builder.r = CustomApplication.getDialogBackgroundColor();
        builder.s = CustomApplication.getDialogButtonColor();

            final View view = LayoutInflater.from(getActivity()).inflate(R.layout.battery_optimization_dialog, null, false);
            builder.d(view);

            builder.e = true;

            builder.a(R.string.battery_optimization_dialog_help, new BatteryOptimizationClickListener2(this, HELP_ACTION));
            // Action 1 reaches the listener's default branch, which dismisses this dialog and
            // starts the battery-settings request.
            builder.b(R.string.battery_optimization_dialog_ok, new BatteryOptimizationClickListener2(this, 1));
        return builder;
    }

}
