/*
 * Handles the two buttons of ScheduleExactAlarmsDialog. Action 0 only closes the dialog; any other
 * value closes it and then opens the system screen for granting exact alarm scheduling.
 */
package cz.aldetor.cpsk.dialog;

import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.view.View;

public final class ScheduleAlarmClickListener implements View.OnClickListener {
    public final int action;
    public final ScheduleExactAlarmsDialog dialog;

    public ScheduleAlarmClickListener(final ScheduleExactAlarmsDialog dialog, final int action) {
        this.action = action;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0: // REJECT DIALOG
                // dismissAllowingStateLoss lets the dialog close even after the host has saved its
                // state, where plain dismiss would throw.
                dialog.dismissAllowingStateLoss();
                break;
            default: // OPEN SETTINGS
                dialog.dismissAllowingStateLoss();

                // The settings action exists only from API 31 on, so on older versions the dialog
                // just closes.
                if (Build.VERSION.SDK_INT >= 31) {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
                    dialog.startActivity(intent);
                }

                break;
        }
    }
}
