/*
 * Handles the two choices in NotificationRationaleDialog. Index 0 opens the system notification
 * settings for this app. Any other index just closes the dialog.
 */
package cz.aldetor.cpsk.dialog;

import android.content.Intent;
import android.view.View;

public final class NotificationRationaleClickListener implements View.OnClickListener {
    public final int index;
    public final NotificationRationaleDialog dialog;

    public NotificationRationaleClickListener(NotificationRationaleDialog dialog, int index) {
        this.index = index;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        switch (this.index) {
            case 0: {
                NotificationRationaleDialog notificationRationaleDialog = this.dialog;
                // Without a context the click does nothing, and the dialog stays open.
                if (notificationRationaleDialog.getContext() != null) {
                    // These are the platform's app-notification-settings action and its
                    // app-package extra. The current package name selects this app.
                    Intent intent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS")
                            .putExtra("android.provider.extra.APP_PACKAGE", notificationRationaleDialog.getContext().getPackageName());
                    notificationRationaleDialog.startActivity(intent);
                    // The dialog is dismissed only after the settings screen has been started.
                    notificationRationaleDialog.dismiss();
                    break;
                }
                break;
            }
            default: {
                this.dialog.dismiss();
                break;
            }
        }
    }
}
