/*
 * Keeps all navigation inside the current WebView and sends failed resource loads to the error
 * log.
 */
package cz.aldetor.cpsk.activity;

import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.log.CommonUtils;

public final class ActivityWebViewClient extends WebViewClient {
    @Override // android.webkit.WebViewClient
    public final boolean shouldOverrideUrlLoading(WebView webView, String str) {
        // Every URL, whatever its scheme, is loaded in the same WebView; returning true stops the
        // system from handling the link itself.
        webView.loadUrl(str);
        return true;
    }

    @Override // android.webkit.WebViewClient
    public final void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
        int i = WebActivity.DEFAULT_RESULT;
        // Each failed request, subresources included, is reported with its URL and error
        // description under the WebActivity tag.
        CommonUtils.reportError("WebActivity", String.format("Failed to display page: %s, with error: %s", webResourceRequest.getUrl(), webResourceError.getDescription().toString()));
    }
}
