/*
 * Shows the welcome screen. It applies the current theme, then loads a language-specific HTML page
 * from assets into a WebView with JavaScript enabled, and recolors it when it is not daytime. The
 * OK button gets a separate click handler in mode 8.
 */
package cz.aldetor.cpsk.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import app.callback.ListUtils;
import app.container.BaseTaskHost;
import app.log.CommonUtils;
import app.ui.ViewHelpers;
import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.activity.base.BaseActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * This activity presents a welcome message to the user.
 */
public class WelcomeActivity extends BaseActivity {
    public static final int DEFAULT_FLAGS = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is set before setContentView so the inflated views use it.
        setTheme(BaseTaskHost.instance.getThemeResId(false));
        setContentView(R.layout.welcome_activity);

        applyPaddingInsets(findViewById(R.id.root_layout));
        applyTopInsetToView(findViewById(R.id.top_img_bar));

        final View okButton = findViewById(R.id.btn_ok);
        okButton.setOnClickListener(new com.google.android.material.textfield.TargetClickListener(this, 8));

        // HTML renderer
        String language = BaseTaskHost.instance.getLanguageCode();
        WebView webView = findViewById(R.id.webview);
        webView.setVerticalScrollBarEnabled(true);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        String url = "file:///android_asset/webviews/welcome." + language + ".html";
        String fileName = ListUtils.buildPath("webviews/welcome.", language, ".html");

        // Read the HTML from assets directory
        StringBuilder htmlPage = new StringBuilder();
        try {
            InputStream inputStream = getAssets().open(fileName);
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

            String line;
            // readLine strips line breaks, so lines are joined with no separator between them.
            while ((line = reader.readLine()) != null) {
                htmlPage.append(line);
            }

            reader.close();
            inputStream.close();
        } catch (IOException e) {
            // After a read failure the error is reported and whatever text was read so far,
            // possibly none, is still loaded.
            CommonUtils.reportErrorWithCause("b", "Failed to load HTML from assets", e);
        }

        String html = htmlPage.toString();
        // Outside daytime the HTML is rewritten by applyDynamicColors before loading; in daytime
        // it is shown as stored.
        if (!BaseTaskHost.instance.isDaytime()) html = ViewHelpers.applyDynamicColors(html);

        // The same asset address is passed as both base URL and history URL.
        webView.loadDataWithBaseURL(url, html, "text/html", "UTF-8", url);
    }

    @Override
    public final boolean hasTopInset() {
        return false;
    }

    @Override
    public final String getScreenName() {
        return "Welcome";
    }
}
