/*
 * Shows a page in a WebView from one of three sources, chosen in onCreate from the createIntent
 * extras: inline offline HTML, a conditions document fetched by the TASK_GET_CONDITIONS task, or a
 * plain URL. Offline HTML gets a day or night body tag put in front of it and is loaded directly.
 * The task path hands its body to onTaskCompleted, which recolours it at night before loading. The
 * refresh menu item appears only without offline HTML and either runs the task again or reloads
 * the page, depending on the mode.
 */
package cz.aldetor.cpsk.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import app.callback.ListUtils;
import app.container.BaseTaskHost;
import app.ui.ViewHelpers;
import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.activity.base.BaseActivityWithActionBar;
import cz.aldetor.cpsk.crws.CrwsResources;
import cz.aldetor.cpsk.crws.CrwsResources;
import cz.aldetor.cpsk.lib.task.TaskCompletionListener;
import cz.aldetor.cpsk.lib.task.TaskResult;

public class WebActivity extends BaseActivityWithActionBar implements TaskCompletionListener {
    public static final int DEFAULT_RESULT = Activity.RESULT_CANCELED;

    public WebView webView;
    public String url;
    public String offlineHtmlContent;
    public String gaName;
    /**
     * When true the page comes from the conditions task rather than from url, and refresh runs
     * that task again.
     */
    public boolean loadConditionsManually;
    public CrwsResources.CrwsGetConditionsParam conditionsParam;
    public ProgressBar progressBar;

    @Override
    public final String getScreenName() {
        // Falls back to a generic screen name when no ga_name extra was given.
        return gaName != null ? gaName : "WebView";
    }

    @Override
    public final boolean hasTopInset() {
        return true;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.web_activity);

        setTitle(getIntent().getStringExtra("title"));
        String url = getIntent().getStringExtra("url");
        // A url extra is required in every mode, because the conditions path also uses it as the
        // base URL for the fetched body.
        if (url == null) {
            finish();
            return;
        }
        Uri uri = Uri.parse(url);
        loadConditionsManually = getIntent().getBooleanExtra("load_conditions_manually", false);
        offlineHtmlContent = getIntent().getStringExtra("offline_html_content");
        gaName = getIntent().getStringExtra("ga_name");

        //Set ActionBar back option
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        progressBar = findViewById(R.id.progress_bar);

        //Load page
        webView = (WebView)findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setDomStorageEnabled(true);
        // At night the WebView background uses the dark theme color; during the day it is
        // transparent.
        webView.setBackgroundColor(!BaseTaskHost.instance.isDaytime() ? ContextCompat.getColor(this, R.color.dark_theme) : Color.TRANSPARENT);
        webView.setWebViewClient(new ActivityWebViewClient());
        webView.setWebChromeClient(new ActivityWebChromeClient(this, 2));
        webView.setDownloadListener(new ActivityDownloadListener(this));

        this.url = uri.toString();
        // Offline content takes priority: loadConditionsManually is consulted only when
        // offlineHtmlContent is null or empty.
        if (offlineHtmlContent == null || offlineHtmlContent.isEmpty()) {
            if (loadConditionsManually) {
                // A Slovak language code selects the s variant of the conditions file; every other
                // code uses e.
                String languageCode = BaseTaskHost.instance.getLanguageCode().equals("sk") ? "s" : "e";
                conditionsParam = new CrwsResources.CrwsGetConditionsParam(ListUtils.join("content/conditions/spcp.", languageCode, ".html"));
                // conditionsParam is kept so refresh can repeat the same request.
                getTaskFragment().executeTask("TASK_GET_CONDITIONS", conditionsParam, null, true, null);
            } else {
                webView.loadUrl(this.url);
            }

        } else {
            // Putting an opening body tag with link and text colors in front styles the offline
            // content for the current day or night mode.
            offlineHtmlContent = (BaseTaskHost.instance.isDaytime()
                ?
                "<body link=\"#0067AA\" vlink=\"#0067AA\" alink=\"#0067AA\">"
                :
                "<body style=\"background-color:#00101A; color:#FFFFFF;\" link=\"#41aef5\" vlink=\"#41aef5\" alink=\"#41aef5\">")
                + offlineHtmlContent;
            webView.loadDataWithBaseURL("", offlineHtmlContent, "text/html", "UTF-8", "");
        }
    }

    public static Intent createIntent(Context context, String url, String title,
                                      boolean isLoadConditionsManually, String offlineHtmlContent, String gaName) {
        return new Intent(context, WebActivity.class).putExtra("url", url).putExtra("title", title)
                .putExtra("load_conditions_manually", isLoadConditionsManually).putExtra("offline_html_content",
                        offlineHtmlContent).putExtra("ga_name", gaName);
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // This runs after onCreate has already added the body tag to any offline content, so a
        // non-empty value still hides the menu.
        if (TextUtils.isEmpty(offlineHtmlContent)) {
            MenuInflater menuInflater = getMenuInflater();
            menuInflater.inflate(R.menu.web_activity_menu, menu);
        }
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == R.id.refresh) {
            if (loadConditionsManually) {
                // conditionsParam stays null when onCreate took the offline branch even though
                // loadConditionsManually is set, and then refresh does nothing.
                if (webView != null && conditionsParam != null) {
                    getTaskFragment().executeTask("TASK_GET_CONDITIONS", conditionsParam, null, true, null);
                }
            } else {
                if (webView != null) {
                    // reload repeats the page currently shown, including any navigation the user
                    // made.
                    webView.reload();
                }
            }
            return true;
        } else
            return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onPause() {
        super.onPause();
        ViewHelpers.postponeAdsRefresh(webView, this);
    }

    @Override
    public final void onResume() {
        super.onResume();
        ViewHelpers.resumeAds(webView, this);
    }

    @Override
    public final void onTaskCompleted(String taskTag, TaskResult result, Bundle taskState) {
        switch (taskTag) {
            case "TASK_GET_CONDITIONS":
                // A failed result is ignored here and leaves the WebView as it was.
                if (result.isValidResult()) {
                    CrwsResources.CrwsGetConditionsResult gcResult = (CrwsResources.CrwsGetConditionsResult)result;
                    String body = gcResult.getBody();
                    body = (!BaseTaskHost.instance.isDaytime()
                            ? ViewHelpers.applyDynamicColors(body) : body);
                    // Passing url as the base and history URL lets relative links and resources in
                    // the fetched body resolve against the requested address.
                    webView.loadDataWithBaseURL(url, body, "text/html", "UTF-8", url);
                }
                break;
        }
    }
}
