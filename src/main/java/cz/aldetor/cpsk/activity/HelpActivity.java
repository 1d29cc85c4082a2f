/*
 * Shows the on-line help page. onCreate builds a help URL from the resources server URL, the app
 * version, a language code and an optional anchor, then starts a task that fetches the help HTML.
 * onTaskCompleted loads that HTML into the WebView with the built URL as its base, recolouring it
 * when BaseTaskHost reports it is not daytime. The refresh item reruns the same task with the kept
 * parameter, and the screen finishes at once when no server URL is available.
 */
package cz.aldetor.cpsk.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.ProgressBar;

import app.container.BaseTaskHost;
import app.log.DeviceInfo;
import app.ui.ViewHelpers;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.activity.base.BaseActivityWithActionBar;
import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.crws.CrwsBase;
import cz.aldetor.cpsk.crws.CrwsResources;
import cz.aldetor.cpsk.crws.CrwsResources;
import cz.aldetor.cpsk.lib.task.TaskCompletionListener;
import cz.aldetor.cpsk.lib.task.TaskResult;

/**
 * Displays on-line help.
 */
public class HelpActivity extends BaseActivityWithActionBar implements TaskCompletionListener {
    /**
     * Intent extra that carries the optional anchor within the help page.
     */
    private static final String EXTRA_URL_HASH = "urlHash";

    private static final String TASK_GET_HELP = "TASK_GET_HELP";

    public ProgressBar progressBar;

    public WebView webView;
    /**
     * Kept from onCreate so that refresh can rerun the fetch without rebuilding the parameter.
     */
    public CrwsResources.CrwsGetHelpContentParam helpContentParam;
    /**
     * Used as both the base URL and the history URL when the fetched HTML is loaded.
     */
    public String helpUrl;

    @Override
    public final String getScreenName() {
        return "Help";
    }

    /**
     * This activity requires string urlHash.
     */
    public static Intent createIntent(Context context, String urlHash) {
        return new Intent(context, HelpActivity.class)
            .putExtra(EXTRA_URL_HASH, urlHash);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_activity);
        setTitle(getResources().getString(R.string.title_help));

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        Intent startIntent = this.getIntent();
        String urlHash = startIntent.getStringExtra(EXTRA_URL_HASH);

        String language = "s";
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);

        webView = (WebView) findViewById(R.id.web_view);
        // The help page may run scripts and open windows, and the chrome client handles the
        // windows it opens.
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportMultipleWindows(true);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setWebViewClient(new com.google.android.gms.ads.internal.LinkWebViewClient(this, 2));
        webView.setWebChromeClient(new ActivityWebChromeClient(this, 0));

        String serverUrl;

        serverUrl = CrwsBase.CrwsRequest.getServerUrlResourcesForChange();
        // Without a server URL nothing is fetched and the activity finishes. helpContentParam
        // stays null, so refresh does nothing.
        if (serverUrl != null) {
            Uri.Builder builder = Uri.parse(serverUrl).buildUpon().appendPath("help")
                    .appendQueryParameter("plattform",
                            "android")
                    .appendQueryParameter(
                            "version", DeviceInfo.getVersionName(this));
            // Maps "sk" to "s" and "en" to "e"; every other language also gets "s". The same code
            // goes into the content parameter. For example, "en" gives
            // .../help?plattform=android&version=<version>&language=e.
            switch (BaseTaskHost.instance.getLanguageCode()) {
                case "sk":
                    language = "s";
                    builder.appendQueryParameter("language", language);
                    break;

                case "en":
                    language = "e";
                    builder.appendQueryParameter("language", language);
                    break;
                default:
                    language = "s";
                    builder.appendQueryParameter("language", language);
            }

            // A null or empty hash adds no fragment and is passed to the parameter as null.
            if (urlHash != null && urlHash.length() > 0) {
                builder.fragment(urlHash);
            }
            helpUrl = builder.build().toString();
            helpContentParam =
                    new CrwsResources.CrwsGetHelpContentParam(DeviceInfo.getVersionName(this), language,
                            urlHash == null || urlHash.length() <= 0 ? null : urlHash);
            getTaskFragment().executeTask(TASK_GET_HELP, helpContentParam, null, true, null);
        } else {
            finish();
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.help_activity_menu, menu);
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                // Both values are set only when onCreate found a server URL.
                if (webView != null && helpContentParam != null) {
                    getTaskFragment().executeTask(TASK_GET_HELP, helpContentParam, null, true, null);
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Hands the WebView to ViewHelpers on pause, and again on resume, so the same view is
        // handled at both points in the lifecycle.
        ViewHelpers.postponeAdsRefresh(webView, this);
    }

    @Override
    public final void onResume() {
        super.onResume();
        ViewHelpers.resumeAds(webView, this);
    }

    @Override
    public final void onTaskCompleted(String taskTag, TaskResult taskResultTask, Bundle bundle) {
        // Failed results are ignored, and the page keeps its previous content.
        if (taskTag.equals(TASK_GET_HELP) && taskResultTask.isValidResult()) {
            String data = ((CrwsResources.CrwsGetHelpContentResult) taskResultTask).getBody();
            if (!BaseTaskHost.instance.isDaytime()) {
                data = ViewHelpers.applyDynamicColors(data);
            }

            // Relative links and the anchor resolve against the help server because helpUrl is the
            // base.
            webView.loadDataWithBaseURL(helpUrl, data, "text/html", "UTF-8", helpUrl);
        }
    }
}
