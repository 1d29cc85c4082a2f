package cz.aldetor.cpsk.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.DownloadListener;
import android.widget.Toast;

import cz.aldetor.cpsk.R;

/**
 * A file linked from a WebActivity page (a PDF of the conditions, for example) can't be shown in
 * the WebView: it is handed to the app that opens its address.
 */
public final class ActivityDownloadListener implements DownloadListener {
    private final WebActivity activity;

    public ActivityDownloadListener(WebActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            activity.makeToastWithResId(activity, R.string.err_unknown_error, Toast.LENGTH_LONG).show();
        }
    }
}
