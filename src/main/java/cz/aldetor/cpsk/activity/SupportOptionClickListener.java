/*
 * Handles the three rows of the support screen by index and finishes the screen after each one. 0
 * opens the ticket support form with the profile's name and email, 1 logs the tap and composes a
 * support email, and any other index logs the tap and opens the app's store listing. Each path
 * reads the shared session from BaseTaskHost.instance.
 */
package cz.aldetor.cpsk.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

import app.container.BaseTaskHost;
import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.common.AnalyticsLogger;
import cz.aldetor.cpsk.common.AppSession;
import app.log.DeviceInfo;
import app.ui.AppUtils;

public final class SupportOptionClickListener implements View.OnClickListener {

    public final int index;
    public final SupportActivity activity;

    public SupportOptionClickListener(SupportActivity activity, int index) {
        this.index = index;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        int position = this.index;
        SupportActivity ownerActivity = this.activity;
        if (position == 0) {
            AppSession session = BaseTaskHost.instance;
            // Without a user profile, the name and email are passed as empty strings. The form's
            // remaining arguments are an empty string and false.
            String userEmail = session.getSettings().userProfile != null ? session.getSettings().userProfile.getEmail() : "";
            String userName = session.getSettings().userProfile != null ? (session.getSettings().userProfile).getName() : "";
            Intent newTicketSupportActivityIntent = TicketSupportActivity.createIntent(ownerActivity, userName, userEmail, "", false);
            ownerActivity.startActivity(newTicketSupportActivityIntent);
            ownerActivity.finish();
        } else if (position != 1) {
            AppSession session = BaseTaskHost.instance;
            AnalyticsLogger persistentSessionWrapper = session.analyticsTracker;
            persistentSessionWrapper.logAction("SupportAndContacts", "SupportAndContacts", "OnTap:Action", "AppReview");
            String persistentSessionWrapper2 = ownerActivity.getPackageName();
            Uri androidMarketUri = Uri.parse("market://details?id=" + persistentSessionWrapper2);
            Intent goToMarketIntent = new Intent("android.intent.action.VIEW", androidMarketUri);
            // NO_HISTORY keeps the store page out of the back stack once the user leaves it, and
            // NEW_DOCUMENT with MULTIPLE_TASK opens it in a task of its own.
            int flags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK;
            goToMarketIntent.addFlags(flags);
            try {
                ownerActivity.startActivity(goToMarketIntent);
            } catch (ActivityNotFoundException e) {
                // No store app installed, fall back to the web page
                String persistentSessionWrapper3 = ownerActivity.getPackageName();
                Uri uri = Uri.parse("http://play.google.com/store/apps/details?id=" + persistentSessionWrapper3);
                Intent intent = new Intent("android.intent.action.VIEW", uri);
                ownerActivity.startActivity(intent);
            }
            // The screen finishes after either the store app or the web page has been started.
            ownerActivity.finish();
        } else {
            AppSession session2 = BaseTaskHost.instance;
            AnalyticsLogger persistentSessionWrapper4 = session2.analyticsTracker;
            persistentSessionWrapper4.logAction("SupportAndContacts", "SupportAndContacts", "OnTap:Action", "ContactUs");
            // versionName stays "err" when the package lookup fails, so the email subject still
            // gets a value.
            String versionName = "err";
            try {
                PackageInfo packageInfo = ownerActivity.getPackageManager().getPackageInfo(ownerActivity.getPackageName(), 0);
                versionName = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e2) {
            }
            String user_id = null;
            // Any exception while reading the user id, building the strings or starting the email
            // intent shows the unknown-error toast instead. The screen finishes either way.
            try {
                user_id = BaseTaskHost.instance.getUserId();

                // The subject combines the version name, the device name and the Android release,
                // and the body carries the user id.
                String subject = ownerActivity.getString(R.string.about_write_us_subject, versionName, DeviceInfo.getDeviceName(), Build.VERSION.RELEASE);
                String body = ownerActivity.getString(R.string.support_write_to_us_body, user_id);
                Intent emailIntent = AppUtils.createEmailIntent(subject, body, ownerActivity.getString(R.string.support_write_to_us));
                ownerActivity.startActivity(emailIntent);
            } catch (Exception e3) {
                ownerActivity.makeToastWithResId(ownerActivity, R.string.err_unknown_error, Toast.LENGTH_SHORT).show();
            }
            ownerActivity.finish();
        }
    }
}
