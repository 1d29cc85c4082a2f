/*
 * Handles clicks on the battery-optimization dialog's buttons, choosing what to do from the action
 * code given at construction. Action 0 opens the help screen from the dialog. Any other code
 * dismisses the dialog and, if the app is still under battery optimization, asks the system to
 * exempt it, falling back to the general optimization settings screen.
 */
package cz.aldetor.cpsk.dialog;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;

import app.log.CommonUtils;
import cz.aldetor.cpsk.activity.HelpActivity;

public final class BatteryOptimizationClickListener2 implements View.OnClickListener {
    public final int action;
    public final BatteryOptimizationDialog2 dialog;

    public BatteryOptimizationClickListener2(final BatteryOptimizationDialog2 d, final int a) {
        this.action = a;
        this.dialog = d;
    }

    @Override
    public final void onClick(final View v) {
        final BatteryOptimizationDialog2 localThis = this.dialog;
        // Only 0 has its own branch, so 1 or any other value takes the default branch.
        switch (this.action) {
            case 0: {
                localThis.startActivity(HelpActivity.createIntent(localThis.getActivity(), "tipyatriky"));
                break;
            }

            default: {
                // dismissAllowingStateLoss avoids the exception a plain dismiss throws once the
                // host has saved its state; the dialog's activity is still read afterwards to open
                // settings.
                localThis.dismissAllowingStateLoss();

                showBatteryOptimizationSettings(localThis);

                break;
            }
        }

    }

    private static void showBatteryOptimizationSettings(BatteryOptimizationDialog2 dialog) {
        String packageName = dialog.getActivity().getPackageName();
        PowerManager pm = dialog.getActivity().getSystemService(PowerManager.class);
        // True when the package is not exempt; if it is already exempt, nothing else happens.
        boolean batteryOptimizations = !pm.isIgnoringBatteryOptimizations(packageName);

        if (batteryOptimizations) {
            Intent optOutIntent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).setData(Uri.parse("package:" + packageName));
            try {
                dialog.startActivity(optOutIntent);
            } catch (ActivityNotFoundException e) {
                // fall back to the general battery optimization settings screen
                Intent settingsIntent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                // If the general settings screen cannot start either, the error is reported and
                // swallowed, so the click never crashes.
                try {
                    dialog.startActivity(settingsIntent);
                } catch (Exception e1) {
                    CommonUtils.reportErrorWithCause("cz.aldetor.cpsk.dialog.m", "Failed to tryDisableBatteryOptimization", e1);
                }
            }
        }
    }
}
