/*
 * Shows one web page in an embedded AdvancedWebView, using the address that newInstance stores
 * under "url". A progress bar is shown while a page loads and hidden when the page finishes or
 * fails. Downloads, and pages the view will not open itself, are handed to other apps through
 * openOutside. The host drives back navigation through goBack, and the fragment passes its
 * lifecycle and activity results on to the web view.
 */
package com.garmeren.android.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.garmeren.android.R;
import com.garmeren.android.widget.AdvancedWebView;

/**
 * A web page in the app: a home page whose section has a URL for its address, or the page the
 * browser screen opens.
 */
public class BrowserFragment extends Fragment {
    private AdvancedWebView webView;
    private ProgressBar progressBar;

    /**
     * The address is kept in the arguments bundle, so a copy the system recreates still finds it
     * in onCreateView.
     */
    public static BrowserFragment newInstance(String url) {
        BrowserFragment fragment = new BrowserFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_browser, container, false);
        progressBar = (ProgressBar) contentView.findViewById(R.id.progress_bar);
        webView = (AdvancedWebView) contentView.findViewById(R.id.web_view);
        // The listener is set before loadUrl so that the start of the first page already shows the
        // bar.
        webView.setListener(getActivity(), new AdvancedWebView.Listener() {
            @Override
            public void onPageStarted(String url, Bitmap favicon) {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(String url) {
                progressBar.setVisibility(View.GONE);
            }

            // An error hides the bar just as a finished page does, so a failing page never leaves
            // it spinning.
            @Override
            public void onPageError(int errorCode, String description, String failingUrl) {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onDownloadRequested(String url, String suggestedFilename, String mimeType, long contentLength, String contentDisposition, String userAgent) {
                openOutside(url);
            }

            @Override
            public void onExternalPageRequest(String url) {
                openOutside(url);
            }
        });
        webView.loadUrl(getArguments().getString("url"));
        return contentView;
    }

    /**
     * Downloads and links of other schemes are handed to the apps that take them.
     */
    private void openOutside(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // When no installed app takes the intent, the link is dropped without notice and
        // startActivity is never called.
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    /**
     * Steps back in the page's history; false when there is nothing to go back to.
     */
    public boolean goBack() {
        // The null check lets the host call this before the view exists; true means the back press
        // was used here.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        webView.onResume();
    }

    @Override
    public void onPause() {
        webView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // This is tied to onDestroyView because the web view belongs to the view hierarchy that is
        // torn down here.
        webView.onDestroy();
        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        webView.onActivityResult(requestCode, resultCode, data);
    }
}
