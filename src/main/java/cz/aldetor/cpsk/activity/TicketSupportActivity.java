/*
 * Shows a web support form in a WebView, prefilled through query parameters built from the extras
 * that createIntent packs. onCreate reads those extras, configures the WebView, builds the address
 * and loads it. It keeps that address in url so the refresh menu item can load the same starting
 * page again. File picks made for the page come back through onActivityResult, which hands them to
 * the pending fileChooserCallback and then clears it.
 */
package cz.aldetor.cpsk.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import app.container.BaseTaskHost;
import app.ui.ViewHelpers;
import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.activity.base.BaseActivityWithActionBar;

public class TicketSupportActivity extends BaseActivityWithActionBar {

    public WebView webView;
    public String url;
    public ProgressBar progressBar;
    /**
     * Holds the callback for a file request made by the page; it must get one answer, so
     * onActivityResult sets it to null after delivering.
     */
    public ValueCallback fileChooserCallback;

    /**
     * The extra keys written here must match the ones read in onCreate; a true
     * accountDeleteRequest later adds the da=1 parameter to the address.
     */
    public static Intent createIntent(Context context, String name, String email, String trnkod, boolean accountDeleteRequest) {
        return new Intent(context, TicketSupportActivity.class).putExtra("name", name).putExtra(
            "email", email).putExtra("trnkod", trnkod).putExtra("accountDeleteRequest", accountDeleteRequest);
    }

    @Override
    public final String getScreenName() {
        return "CustomerSupport";
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 101 is treated as a file-chooser answer; parseResult turns a cancelled
        // or empty result into null for the callback.
        if (requestCode == 101) {
            if (fileChooserCallback != null) {
                fileChooserCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
                fileChooserCallback = null;
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ticket_support_activity);
        // Change activity's name
        setTitle(getResources().getString(R.string.ticket_detail_support));
        //Set ActionBar back option
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        String name = getIntent().getStringExtra("name");
        String email = getIntent().getStringExtra("email");
        String trnkod = getIntent().getStringExtra("trnkod");
        boolean accountDeleteRequest = getIntent().getBooleanExtra("accountDeleteRequest", false);

        progressBar = findViewById(R.id.progress_bar);

        webView = (WebView) findViewById(R.id.web_view);
        applyPaddingInsets(findViewById(R.id.root_layout));
        // JavaScript, file and content access and multiple windows are turned on so the hosted
        // form can run scripts, open new windows and attach local files.
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setSupportMultipleWindows(true);
        webView.setWebViewClient(new com.google.android.gms.ads.internal.LinkWebViewClient(this, 3));
        webView.setWebChromeClient(new ActivityWebChromeClient(this, 1));

        // The language parameter is always sent; name, email and trnkod are appended only when
        // non-empty, so blank values are left out of the query instead of being sent as empty
        // parameters.
        Uri.Builder builder = Uri.parse("https://helpdesk.transport.example/CP").buildUpon().appendQueryParameter(
            "lang",
            BaseTaskHost.instance.getLanguageCode());
        if (!name.isEmpty()) {
            builder.appendQueryParameter("name", name);
        }
        if (!email.isEmpty()) {
            builder.appendQueryParameter("email", email);
        }
        if (!trnkod.isEmpty()) {
            builder.appendQueryParameter("trnkod", trnkod);
        }
        // custom is always 403, and da=1 is added only for an account deletion request, so
        // createIntent(..., true) ends the query with custom=403&da=1.
        builder.appendQueryParameter("custom", "403");
        if (accountDeleteRequest) {
            builder.appendQueryParameter("da", "1");
        }
        url = builder.build().toString();
        webView.loadUrl(url);
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.help_activity_menu, menu);
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();

        if (itemId == R.id.refresh) {
            if (webView != null) {
                // Loads the stored url instead of calling reload, so refresh returns to the
                // initial form even after the user has moved to another page.
                webView.loadUrl(url);
            }
            return true;
        } else
            return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Paired with resumeAds in onResume so the helper's handling of the WebView follows the
        // activity's pause and resume.
        ViewHelpers.postponeAdsRefresh(webView, this);
    }

    @Override
    public final void onResume() {
        super.onResume();
        ViewHelpers.resumeAds(webView, this);
    }
}
