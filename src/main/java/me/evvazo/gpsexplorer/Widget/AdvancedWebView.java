/*
 * Extends WebView with a Listener that hears of page starts, finishes, errors and downloads, plus
 * helpers for settings, cookies and headers. setWebViewClient wraps the given client so the
 * listener is told first and the client second, and setListener installs the listener and routes
 * downloads to it. Headers collected by addHttpHeader are attached by loadUrl.
 */
package me.evvazo.gpsexplorer.Widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Map;

// a WebView that reports its pages to a Listener and sends extra HTTP headers with each page it loads
public class AdvancedWebView extends WebView {

    public interface Listener {
        void onPageStarted(String url, Bitmap favicon);

        void onPageFinished(String url);

        void onPageError(int errorCode, String description, String failingUrl);

        void onDownloadRequested(String url, String userAgent, String contentDisposition, String mimetype, long contentLength);

        void onExternalPageRequest(String url);
    }

    /**
     * Maps header name to value; adding a name again replaces its value.
     */
    private final Map<String, String> mHttpHeaders = new HashMap<>();
    /**
     * Set by setListener; the page callbacks skip it while it is null.
     */
    private Listener mListener;

    public AdvancedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(Activity activity, Listener listener) {
        mListener = listener;
        setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) ->
                mListener.onDownloadRequested(url, userAgent, contentDisposition, mimetype, contentLength));
    }

    // the given client keeps its calls; the listener hears of each page too
    @Override
    public void setWebViewClient(final WebViewClient client) {
        // Only page start, page finish and the older error callback are passed on to client.
        super.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (mListener != null) mListener.onPageStarted(url, favicon);
                client.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (mListener != null) mListener.onPageFinished(url);
                client.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (mListener != null) mListener.onPageError(errorCode, description, failingUrl);
                client.onReceivedError(view, errorCode, description, failingUrl);
            }
        });
    }

    public void setGeolocationEnabled(boolean enabled) {
        getSettings().setGeolocationEnabled(enabled);
    }

    public void setMixedContentAllowed(boolean allowed) {
        // Mixed content is either always allowed or never allowed.
        getSettings().setMixedContentMode(allowed ? WebSettings.MIXED_CONTENT_ALWAYS_ALLOW : WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    }

    public void setCookiesEnabled(boolean enabled) {
        // CookieManager is shared by the whole app, so this applies to every WebView in the
        // process.
        CookieManager.getInstance().setAcceptCookie(enabled);
    }

    public void setThirdPartyCookiesEnabled(boolean enabled) {
        // Third-party cookies are set for this view only.
        CookieManager.getInstance().setAcceptThirdPartyCookies(this, enabled);
    }

    public void addHttpHeader(String name, String value) {
        mHttpHeaders.put(name, value);
    }

    @Override
    public void loadUrl(String url) {
        // With no headers, or for a javascript: URL that runs in the current page, the plain load
        // is used.
        if (mHttpHeaders.isEmpty() || url.startsWith("javascript:")) {
            super.loadUrl(url);
        } else {
            // The headers go only with loads started through this method.
            super.loadUrl(url, mHttpHeaders);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    }

    // false when the back press went to the page history
    public boolean onBackPressed() {
        // true means there is no page history, so the caller should handle back itself.
        if (canGoBack()) {
            goBack();
            return false;
        }
        return true;
    }

    public void onDestroy() {
        // The view must not be used after this.
        destroy();
    }
}
