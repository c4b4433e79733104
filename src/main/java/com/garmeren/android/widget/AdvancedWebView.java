/*
 * Extends WebView by installing its own WebViewClient and WebChromeClient once in init; any client
 * the app sets is kept as a delegate behind them. Page start, finish, error and download events go
 * to the Listener first, and links with a scheme other than http, https or about are stopped and
 * handed to the Listener. Upload forms start the activity's file picker, and the host must pass
 * the result back through onActivityResult to answer the page. Headers added with addHttpHeader
 * travel with every loadUrl call on this view.
 */
package com.garmeren.android.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Map;

/**
 * WebView with the switches the pages set in one call each, extra request headers on every
 * loadUrl, a Listener for page and download events, and file picking for upload forms (the host
 * passes its activity results on through onActivityResult).
 */
public class AdvancedWebView extends WebView {
    /**
     * onActivityResult uses it to tell the picker's result from the host's other requests, so the
     * host needs its own codes to differ from it.
     */
    private static final int REQUEST_CODE_FILE_PICKER = 51426;

    public interface Listener {
        void onPageStarted(String url, Bitmap favicon);

        void onPageFinished(String url);

        void onPageError(int errorCode, String description, String failingUrl);

        void onDownloadRequested(String url, String suggestedFilename, String mimeType, long contentLength, String contentDisposition, String userAgent);

        void onExternalPageRequest(String url);
    }

    /**
     * Sent only through loadUrl(String); links the WebView follows on its own, and loadHtml, go
     * without them.
     */
    private final Map<String, String> httpHeaders = new HashMap<>();
    /**
     * The picker is started from it; taken from the context when that is an Activity, or from
     * setListener.
     */
    private Activity mActivity;
    private Listener mListener;
    private WebViewClient customWebViewClient;
    private WebChromeClient customWebChromeClient;
    /**
     * The page's pending upload request; it is answered once, with null when cancelled or
     * replaced.
     */
    private ValueCallback<Uri[]> fileCallback;

    public AdvancedWebView(Context context) {
        super(context);
        init(context);
    }

    public AdvancedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AdvancedWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
        WebSettings settings = getSettings();
        // JavaScript and DOM storage are on for every instance.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        // super is needed because this class's own setWebViewClient only stores a delegate.
        super.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // For each event, the Listener hears first and the delegate second.
                if (mListener != null) {
                    mListener.onPageStarted(url, favicon);
                }
                if (customWebViewClient != null) {
                    customWebViewClient.onPageStarted(view, url, favicon);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (mListener != null) {
                    mListener.onPageFinished(url);
                }
                if (customWebViewClient != null) {
                    customWebViewClient.onPageFinished(view, url);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (mListener != null) {
                    mListener.onPageError(errorCode, description, failingUrl);
                }
                if (customWebViewClient != null) {
                    customWebViewClient.onReceivedError(view, errorCode, description, failingUrl);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links the web view cannot open itself (mailto:, tel:, app schemes) go to the
                // listener.
                if (!url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("about:")) {
                    // Returning true below stops the load even with no Listener set, so such a
                    // link then does nothing.
                    if (mListener != null) {
                        mListener.onExternalPageRequest(url);
                    }
                    return true;
                }
                // http, https and about URLs go to the delegate when there is one; returning false
                // lets the WebView load them.
                if (customWebViewClient != null) {
                    return customWebViewClient.shouldOverrideUrlLoading(view, url);
                }
                return false;
            }
        });

        super.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (customWebChromeClient != null) {
                    customWebChromeClient.onProgressChanged(view, newProgress);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                if (customWebChromeClient != null) {
                    customWebChromeClient.onReceivedTitle(view, title);
                }
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                if (customWebChromeClient != null) {
                    customWebChromeClient.onGeolocationPermissionsShowPrompt(origin, callback);
                } else {
                    // With no delegate every origin is allowed location access without being
                    // remembered (retain false), so the page asks again next time; it works only
                    // after setGeolocationEnabled(true).
                    callback.invoke(origin, true, false);
                }
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // Returning false tells the WebView no chooser was shown, since there is no
                // activity to start it from.
                if (mActivity == null) {
                    return false;
                }
                // A request still open is answered with null before the new one takes its place,
                // so that page is not left waiting.
                if (fileCallback != null) {
                    fileCallback.onReceiveValue(null);
                }
                fileCallback = filePathCallback;
                // createIntent builds the picker intent from the page's accepted types and mode.
                mActivity.startActivityForResult(fileChooserParams.createIntent(), REQUEST_CODE_FILE_PICKER);
                return true;
            }
        });

        setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                if (mListener != null) {
                    // The suggested name is the URL's last path segment, null when the path has
                    // none; the Content-Disposition header goes along for the listener to use
                    // instead.
                    String filename = Uri.parse(url).getLastPathSegment();
                    mListener.onDownloadRequested(url, filename, mimetype, contentLength, contentDisposition, userAgent);
                }
            }
        });
    }

    /**
     * Also replaces the activity the file picker is started from.
     */
    public void setListener(Activity activity, Listener listener) {
        mActivity = activity;
        mListener = listener;
    }

    /**
     * The client is called after the view's own handling, so the Listener keeps working.
     */
    @Override
    public void setWebViewClient(WebViewClient client) {
        // Stored only; the view's own client stays installed and calls this one after its own
        // handling.
        customWebViewClient = client;
    }

    @Override
    public void setWebChromeClient(WebChromeClient client) {
        // Only progress, title and location prompts reach it; file choosing stays with this view.
        customWebChromeClient = client;
    }

    public void setGeolocationEnabled(boolean enabled) {
        getSettings().setGeolocationEnabled(enabled);
    }

    public void setMixedContentAllowed(boolean allowed) {
        // When false, http content on https pages is blocked.
        getSettings().setMixedContentMode(allowed ? WebSettings.MIXED_CONTENT_ALWAYS_ALLOW : WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    }

    public void setCookiesEnabled(boolean enabled) {
        // CookieManager is shared by the whole process, so this applies to every WebView of the
        // app.
        CookieManager.getInstance().setAcceptCookie(enabled);
    }

    public void setThirdPartyCookiesEnabled(boolean enabled) {
        CookieManager.getInstance().setAcceptThirdPartyCookies(this, enabled);
    }

    public void addHttpHeader(String name, String value) {
        httpHeaders.put(name, value);
    }

    @Override
    public void loadUrl(String url) {
        // With no headers, the plain overload is used.
        if (httpHeaders.isEmpty()) {
            super.loadUrl(url);
        } else {
            super.loadUrl(url, httpHeaders);
        }
    }

    /**
     * Shows an HTML fragment (text of a question, an answer) as a page.
     */
    public void loadHtml(String html) {
        // With a null base URL, relative links in the fragment do not resolve against any site.
        loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }

    /**
     * The view cannot be used again after destroy.
     */
    public void onDestroy() {
        stopLoading();
        removeAllViews();
        destroy();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Results with other request codes are ignored, so the host can pass on every result.
        if (requestCode == REQUEST_CODE_FILE_PICKER && fileCallback != null) {
            // parseResult gives null on cancel, which tells the page that nothing was picked.
            fileCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
            // Cleared so the request is answered only once.
            fileCallback = null;
        }
    }
}
