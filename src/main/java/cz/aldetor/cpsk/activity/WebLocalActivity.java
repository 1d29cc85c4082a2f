/*
 * Shows caller-supplied HTML in a WebView, with an optional underlined link below it that opens
 * another address in a browser. createIntent packs title, content, address, link text and screen
 * name as extras, and onCreate reads them back. If content is missing, onCreate finishes at once;
 * the link is hidden unless both address and text are non-empty. The page is wrapped in a body tag
 * whose link colors and background follow the day or night theme.
 */
package cz.aldetor.cpsk.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.container.BaseTaskHost;
import app.ui.ViewHelpers;
import app.util3.AppUtils;
import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.activity.base.BaseActivityWithActionBar;

/**
 * This activity presents a WebView which displays content passed into it as a String.
 */
public class WebLocalActivity extends BaseActivityWithActionBar {

    public static final int INITIAL_STATE = 0;

    /**
     * Every argument may be null, but only content is required. Without a title no title is set,
     * without address or link text the button is hidden, and without a screen name getScreenName
     * falls back to its default.
     */
    public static Intent createIntent(Context from, String title, String data, String url, String anotherServiceUrlText,
                                      String gaName) {
        return new Intent(from, WebLocalActivity.class).putExtra("title", title).putExtra("url", url)
                .putExtra("action_button", anotherServiceUrlText).putExtra("content", data)
                .putExtra("ga_name", gaName);
    }

    public WebView webView;
    public TextView actionButton;
    public String gaName;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_local_activity);
        setTitle(getIntent().getStringExtra("title"));
        final String content = getIntent().getStringExtra("content");
        // The return stops setup after finish, so no views are looked up and no page is loaded.
        if (content == null) {
            finish();
            return;
        }
        final String otherServiceUrl = getIntent().getStringExtra("url");
        final String otherServiceLinkText = getIntent().getStringExtra("action_button");
        gaName = getIntent().getStringExtra("ga_name");

        // Show the Up button in the action bar.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        webView = findViewById(R.id.web_view);
        actionButton = findViewById(R.id.tv_action_btn);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportMultipleWindows(true);

        // In daytime the WebView is transparent and the page uses its own colors; otherwise the
        // dark theme color is painted behind it and the body gets a dark background with light
        // text.
        boolean useNaturalBackgroundColor = BaseTaskHost.instance.isDaytime();
        webView.setBackgroundColor(useNaturalBackgroundColor ? Color.TRANSPARENT : ContextCompat.getColor(this,
                R.color.dark_theme));

        webView.setWebViewClient(new com.google.android.gms.ads.internal.LinkWebViewClient(this, 4));
        webView.setWebChromeClient(new ActivityWebChromeClient(
                this, 3));

        // Only an opening body tag is prepended; content follows it unchanged.
        String formattedData = useNaturalBackgroundColor ? "<body link=\"#0067AA\" vlink=\"#0067AA\" alink=\"#0067AA\">"
                : "<body style=\"background-color:#00101A; color:#FFFFFF;\" link=\"#41aef5\" vlink=\"#41aef5\" alink=\"#41aef5\">";
        formattedData += content;

        // With a null base URL the page loads as about:blank, so relative links in content have no
        // site to resolve against.
        webView.loadDataWithBaseURL(null, formattedData, "text/html", "UTF-8", null);
        if (otherServiceUrl == null || otherServiceUrl.isEmpty() || otherServiceLinkText == null ||
                otherServiceLinkText.isEmpty()) {
            actionButton.setVisibility(View.GONE);
        } else {
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setText(AppUtils.underlineText(otherServiceLinkText));
            // Mode 5 takes the default branch of ModeClickListener, which expects this activity as
            // host and the address string as payload.
            actionButton.setOnClickListener(new ModeClickListener(5, this, otherServiceUrl));
        }
    }

    @Override
    public final boolean hasSideInsets() {
        return true;
    }

    @Override
    public final boolean hasBottomInset() {
        return true;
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
    public final String getScreenName() {
        // Uses the screen name from the intent extras, or WebViewLocal when none was given.
        return (gaName != null) ? gaName : "WebViewLocal";
    }
}
