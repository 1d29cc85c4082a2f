/*
 * Routes WebView chrome callbacks to one of several host activities, chosen by the int given at
 * construction: 0 is HelpActivity, 1 is TicketSupportActivity, 2 is WebActivity, and in
 * onCreateWindow any other value is WebLocalActivity. Each call casts the stored activity to the
 * matching type, so the value and the activity passed together must agree or a ClassCastException
 * follows. Progress updates drive the host's progress bar, and new-window requests go to
 * ViewHelpers.handleNewWindow. Only mode 1 handles file choosing, and it keeps the pending
 * callback in the activity's fileChooserCallback field.
 */
package cz.aldetor.cpsk.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import app.ui.ViewHelpers;
import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.activity.base.BaseActivityWithActionBar;

public final class ActivityWebChromeClient extends WebChromeClient {
    /**
     * Mode fixed at construction; it decides which activity type iInstance is cast to in every
     * callback.
     */
    public final int i;
    public final BaseActivityWithActionBar iInstance;


    public ActivityWebChromeClient(BaseActivityWithActionBar baseActivityWithActionBar, int i) {
        this.i = i;
        this.iInstance = baseActivityWithActionBar;
    }

    @Override // android.webkit.WebChromeClient
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> valueCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        // Only the ticket support mode opens a chooser itself; every other mode gets the platform
        // default.
        if (this.i != 1) {
            return super.onShowFileChooser(webView, valueCallback, fileChooserParams);
        }
        TicketSupportActivity ticketSupportActivity = (TicketSupportActivity) this.iInstance;
        ValueCallback<Uri[]> valueCallback2 = ticketSupportActivity.fileChooserCallback;
        // A chooser request that is still open is answered with null before the new callback
        // replaces it, so the WebView is not left waiting on a callback that nothing will ever
        // call.
        if (valueCallback2 != null) {
            valueCallback2.onReceiveValue(null);
        }
        ticketSupportActivity.fileChooserCallback = valueCallback;
        Intent createIntent = fileChooserParams.createIntent();
        try {
            // Returning true tells the WebView that the stored callback will be answered later;
            // the chooser result comes back to the activity under request code 101.
            ticketSupportActivity.startActivityForResult(createIntent, 101);
            return true;
        } catch (ActivityNotFoundException unused) {
            // When no app can handle the chooser intent, the stored callback is dropped, the user
            // sees a long toast and false is returned.
            ticketSupportActivity.fileChooserCallback = null;
            Context applicationContext = ticketSupportActivity.getApplicationContext();
            Toast toast;
            // The custom toast layout is tried first; any exception while inflating or filling it
            // falls back to a plain text toast with the same message.
            try {
                toast = new Toast(applicationContext);
                View inflate = ticketSupportActivity.getLayoutInflater().inflate(R.layout.toast_layout, (ViewGroup) ticketSupportActivity.findViewById(R.id.layout_toast));
                ((TextView) inflate.findViewById(R.id.tv_toast_message)).setText("Cannot Open File Chooser");
                toast.setView(inflate);
                toast.setDuration(1);
            } catch (Exception unused2) {
                toast = Toast.makeText(applicationContext, "Cannot Open File Chooser", 1);
            }
            toast.show();
            return false;
        }
    }

    @Override // android.webkit.WebChromeClient
    public void onProgressChanged(WebView webView, int i) {
        // Each mode applies the same rule to its host's bar: below 100 the bar is shown (VISIBLE)
        // with the current value, so 42 draws it at 42, and at 100 it is hidden (GONE).
        if (this.i != 0) {
            if (this.i != 1) {
                if (this.i != 2) {
                    // Modes other than 0, 1 and 2 fall back to the default handling.
                    super.onProgressChanged(webView, i);
                    return;
                }
                WebActivity webActivity = (WebActivity) this.iInstance;
                if (i != 100) {
                    webActivity.progressBar.setVisibility(0);
                    webActivity.progressBar.setProgress(i);
                    return;
                }
                webActivity.progressBar.setVisibility(8);
                return;
            }
            TicketSupportActivity ticketSupportActivity = (TicketSupportActivity) this.iInstance;
            if (i != 100) {
                ticketSupportActivity.progressBar.setVisibility(0);
                ticketSupportActivity.progressBar.setProgress(i);
                return;
            }
            ticketSupportActivity.progressBar.setVisibility(8);
            return;
        }
        HelpActivity helpActivity = (HelpActivity) this.iInstance;
        if (i != 100) {
            helpActivity.progressBar.setVisibility(0);
            helpActivity.progressBar.setProgress(i);
            return;
        }
        helpActivity.progressBar.setVisibility(8);
    }

    @Override // android.webkit.WebChromeClient
    public final boolean onCreateWindow(WebView webView, boolean z, boolean z2, Message message) {
        if (this.i != 0) {
            if (this.i != 1) {
                if (this.i != 2) {
                    // Any value other than 0, 1 or 2 is treated as WebLocalActivity here, unlike
                    // onProgressChanged, where it goes to the superclass.
                    ViewHelpers.handleNewWindow(webView, message, (WebLocalActivity) this.iInstance);
                } else {
                    ViewHelpers.handleNewWindow(webView, message, (WebActivity) this.iInstance);
                }
            } else {
                ViewHelpers.handleNewWindow(webView, message, (TicketSupportActivity) this.iInstance);
            }
        } else {
            ViewHelpers.handleNewWindow(webView, message, (HelpActivity) this.iInstance);
        }
        // True is returned in every mode, reporting to the WebView that the new window request is
        // being handled.
        return true;
    }
}
