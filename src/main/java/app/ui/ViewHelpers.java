package app.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.container.BaseTaskHost;
import app.log.CommonUtils;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.activity.base.BaseActivity;
import cz.aldetor.cpsk.activity.base.BaseActivityWithActionBar;
import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.crws.CrwsTrains;

import h4.IndexedClickListener;

import display.DisplayUtils;

/**
 * Static helpers for the keyboard, ads, toasts and WebViews.
 */
public abstract class ViewHelpers extends DisplayUtils {
    /**
     * Set by postponeAdsRefresh and cleared by resumeAds.
     */
    public static boolean pausedAds;

    /**
     * Toggles a keyboard in a context of a view.
     *
     * @param view     a view where the EditText is
     * @param activity current activity
     */
    public static void showKeyboard(View view, BaseActivityWithActionBar activity) {
        // Focus comes first so the soft input targets this view. toggleSoftInput hides the
        // keyboard if it is already shown.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
    }

    /**
     * Resume ads servicing (possibly after postponing them).
     *
     * @param view    an Ad view like AdView, WebView or other ViewGroup used by the Ad provider
     * @param context context where the Ad container is
     */
    public static void resumeAds(ViewGroup view, Context context) {
        // The flag is cleared even when view or context is null.
        pausedAds = false;
        if (view != null && context != null) {
            if (view instanceof AdView) {
                ((AdView) view).resume();
            }

            try {
                // resumeTimers affects every WebView in the process, so a throwaway instance is
                // enough. Construction failures are reported and otherwise ignored.
                WebView webView = new WebView(context);
                webView.resumeTimers();
                webView.destroy();
            } catch (Exception e) {
                CommonUtils.reportErrorWithCause("m", "resumeWebView failed", e);
            }
        }
    }

    public static void setDrtTextColor(
            Context context,
            final CrwsTrains.CrwsTrainInfo crwsTrainInfo,
            final TextView textView
    ) {

        if (crwsTrainInfo.isDRT()) {
            int drtColor = ContextCompat.getColor(context, R.color.text_secondary_light);
            textView.setTextColor(drtColor);
        }
    }

    public static void loadAdIfAllowed(AdView mAdView, BaseActivity ctx) {
        int removalFactor = AppSession.OFFLINE_FEATURES_MODE;

        // When ads are not allowed, the view is removed from layout and no request is made.
        if (!BaseTaskHost.instance.getSettings().canNotify(ctx)) {
            mAdView.setVisibility(View.GONE);
        } else {
            mAdView.setVisibility(View.VISIBLE);
            mAdView.setAdListener(new NoOpAdListener());

            AdRequest adRequest = new AdRequest.Builder().
                    build();
            mAdView.loadAd(adRequest);
        }
    }


    /**
     * Replaces the dynamic color placeholders in the html with fixed colors.
     *
     * @param html
     */
    public static String applyDynamicColors(String html) {
        String dynamicBodyColor = "#FFF";
        String dynamicBodyBackground = "#00101a";

        String dynamicPanelLine = "#888";
        String dynamicPanelColor = "#41aef5";
        String dynamicPanelBackground = "#003355";

        String cleaned0 = html;

        cleaned0 = cleaned0.replaceAll("/\\*dynamic-body-color\\*/[#a-fA-F0-9]{4,9}/\\*dynamic-body-color\\*/", dynamicBodyColor);
        cleaned0 = cleaned0.replaceAll("/\\*dynamic-body-background\\*/[#a-fA-F0-9]{4,9}/\\*dynamic-body-background\\*/", dynamicBodyBackground);

        cleaned0 = cleaned0.replaceAll("/\\*dynamic-panel-line\\*/[#a-fA-F0-9]{4,9}/\\*dynamic-panel-line\\*/", dynamicPanelLine);
        cleaned0 = cleaned0.replaceAll("/\\*dynamic-panel-color\\*/[#a-fA-F0-9]{4,9}/\\*dynamic-panel-color\\*/", dynamicPanelColor);

        cleaned0 = cleaned0.replaceAll("/\\*dynamic-panel-background\\*/[#a-fA-F0-9]{4,9}/\\*dynamic-panel-background\\*/", dynamicPanelBackground);

        return cleaned0;
    }

    /**
     * Hide keyboard and clear the focus of the activity's focused view.
     *
     * @param context  the activity
     * @param anyView  a webview or whatever which will get it's token
     */
    public static void hideKeyboard(Context context, View anyView) {
        if (anyView != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(anyView.getApplicationWindowToken(), 0);
        }

        // The context must be an Activity: this cast runs even when anyView is null.
        Activity activity = (Activity) context;
        View v = activity.getCurrentFocus();
        if (v != null) {
            v.clearFocus();
        }
    }


    /**
     * Creates a toast with a custom layout, with a specified @toastText from @context. The duration is specified by
     * @duration (one of @{link Toast#LENGTH_LONG} or @{link Toast#LENGTH_SHORT}).<br>
     * <p></p>
     * It requires an Activity because its layout is inflated. Falls back to {@link
     * Toast#makeText(Context, int, int)} on failure.
     *
     * @param context
     * @param toastText
     * @param duration
     * @param clsActivity the activity used to inflate the toast layout
     * @return
     */
    public static Toast makeCustomToast(Context context, int toastText, int duration, Activity clsActivity) {
        try {
            Toast toast = new Toast(context);
            LayoutInflater inflater = clsActivity.getLayoutInflater();
            View layout = inflater.inflate(R.layout.toast_layout, (ViewGroup) clsActivity.findViewById(R.id.layout_toast));

            TextView text = (TextView) layout.findViewById(R.id.tv_toast_message);
            text.setText(context.getString(toastText));

            toast.setView(layout);
            toast.setDuration(duration);

            return toast;
        } catch (Exception e) {
            return Toast.makeText(context, toastText, duration);
        }
    }

    /**
     * Creates a long custom toast with a specified text. The view is required to get a layout attached.
     *
     * @param context
     * @param view     view a view to attach the toast to
     * @param textID
     * @return
     */
    public static Toast makeCustomToastFromView(Context context, View view, int textID) {
        try {
            Toast toast = new Toast(context);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.toast_layout, (ViewGroup) view.findViewById(R.id.layout_toast));

            TextView text = (TextView) layout.findViewById(R.id.tv_toast_message);
            text.setText(context.getString(textID));

            toast.setView(layout);
            toast.setDuration(Toast.LENGTH_LONG);

            return toast;
        } catch (Exception e) {
            return Toast.makeText(context, textID, Toast.LENGTH_LONG);
        }

    }

    /**
     *
     * @param webView a WebView instance
     * @param resultMsg message carrying the transport for the new WebView
     * @param context a Context to be used with the WebViews that happen
     */
    public static void handleNewWindow(WebView webView, Message resultMsg, Context context) {
        // The new WebView uses the old one's context; the passed context only goes to its client.
        WebView newWebView = new WebView(webView.getContext());

        newWebView.setWebViewClient(new com.google.android.gms.ads.internal.LinkWebViewClient(context, 6));

        // Handing the new WebView back through the transport and sending the message completes the
        // window creation.
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(newWebView);
        resultMsg.sendToTarget();
    }

    public static void postponeAdsRefresh(final ViewGroup adView, final Context context) {
        if (adView != null) {
            ViewHelpers.pausedAds = true;
            // A no-argument Handler binds to the calling thread's Looper, so this must be called
            // on a thread that has one.
            new Handler().postDelayed(new IndexedClickListener(18, adView, context, false), 2000);
        }
    }


}
