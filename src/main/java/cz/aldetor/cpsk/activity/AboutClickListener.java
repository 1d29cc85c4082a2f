/*
 * Opens one external web page for each clickable item on the about screen, choosing it by the mode
 * fixed at construction. Modes 0 and 1 read their address from string resources and start a view
 * intent directly, showing a long error toast if that throws; mode 2, mode 3 and every other value
 * hand a fixed address to the activity's openUrl.
 */
package cz.aldetor.cpsk.activity;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import cz.aldetor.cpsk.R;

public final class AboutClickListener implements View.OnClickListener {
    public final int mode;
    public final AboutActivity activity;

    public AboutClickListener(AboutActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // Any value other than 0 to 3, negative ones included, reaches the default branch and
        // opens the last fixed address.
        switch (mode) {
            case 0:
                int flag = AboutActivity.DEFAULT_FLAG;
                // Catching Exception covers a failed launch, for example when no app can handle
                // the intent, so the user gets a toast instead of a crash.
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(activity.getString(R.string.about_svt_url))));
                } catch (Exception e) {
                    activity.makeToastWithResId(activity, R.string.err_unknown_error, Toast.LENGTH_LONG).show();
                }
                return;
            case 1:
                flag = AboutActivity.DEFAULT_FLAG;
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(activity.getString(R.string.about_chaps_url))));
                } catch (Exception e) {
                    activity.makeToastWithResId(activity, R.string.err_unknown_error, Toast.LENGTH_LONG).show();
                }
                return;
            case 2:
                flag = AboutActivity.DEFAULT_FLAG;
                activity.openUrl("https://www.instagram.com/example_app/");
                return;
            case 3:
                flag = AboutActivity.DEFAULT_FLAG;
                activity.openUrl("https://www.facebook.com/example.app");
                return;
            default:
                flag = AboutActivity.DEFAULT_FLAG;
                activity.openUrl("https://www.youtube.com/@example_app/shorts");
        }
    }
}
