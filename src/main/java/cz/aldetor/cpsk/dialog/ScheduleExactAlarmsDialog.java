/*
 * Builds a dialog from a fixed layout about exact alarm scheduling. Its two buttons are handled by
 * ScheduleAlarmClickListener: action 0 closes the dialog, and action 1 closes it and opens system
 * settings. The title and the closing button reuse strings named for battery optimization.
 */
package cz.aldetor.cpsk.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.common.CustomApplication;
import eu.inmite.android.lib.dialogs.a_2;
import eu.inmite.android.lib.dialogs.b;

public class ScheduleExactAlarmsDialog extends b {

    @Override
    public final a_2 build(a_2 builder, Bundle savedInstance) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Inflated with no parent because the builder takes the view afterwards.
        final View dialogView = inflater.inflate(R.layout.schedule_exact_alarms_dialog, null, false);

        builder.c(R.string.battery_optimization_dialog_title);
        builder.t = CustomApplication.getTextPrimaryColor();
        builder.r = CustomApplication.getDialogBackgroundColor();
        builder.s = CustomApplication.getDialogButtonColor();
        builder.d(dialogView);
        // The button labelled with the battery optimization text gets action 0 and only closes;
        // the settings-labelled button below gets action 1.
        builder.a(R.string.battery_optimization_dialog_ok, new ScheduleAlarmClickListener(this, 0));
        builder.b(R.string.schedule_exact_alarms_dialog_settings, new ScheduleAlarmClickListener(this, 1));
        return builder;
    }
}
