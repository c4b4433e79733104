/*
 * Sets up a bottom bar of up to four action buttons and an overview button from an Event, and
 * switches the screen between an embedded web view and a list. The constructor finds the buttons,
 * makes itself their click listener and prepares the web view. setEvent then fills in button text,
 * hides absent buttons and picks the starting view. Each button's tag holds its action string:
 * onClick loads it in the web view when it starts with "http", or passes it to ActivityHelper with
 * the current event. The lifecycle methods forward host events to the web view.
 */
package com.garmeren.android.fragments.helper;

import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.widget.AdvancedWebView;

public class TimelineBottomBarHelper implements View.OnClickListener {

    private View contentView;

    private TextView overviewBtn;
    private TextView button1;
    private TextView button2;
    private TextView button3;
    private TextView button4;
    private OnBottomClickListener mListener;
    public FragmentActivity mActivity;
    /**
     * Event from the last setEvent call; onClick passes it along with non-link actions.
     */
    private Event mEvent;
    private RecyclerView listView;
    private AdvancedWebView webView;

    public TimelineBottomBarHelper(FragmentActivity activity, View root, RecyclerView listView, AdvancedWebView webView, OnBottomClickListener listener) {
        mActivity = activity;
        contentView = root;
        this.listView = listView;
        this.webView = webView;
        mListener = listener;
        button1 = root.findViewById(R.id.bottom_btn_1);
        button1.setOnClickListener(this);
        button2 = root.findViewById(R.id.bottom_btn_2);
        button2.setOnClickListener(this);
        button3 = root.findViewById(R.id.bottom_btn_3);
        button3.setOnClickListener(this);
        button4 = root.findViewById(R.id.bottom_btn_4);
        button4.setOnClickListener(this);
        overviewBtn = root.findViewById(R.id.overview_btn);
        overviewBtn.setOnClickListener(this);

        // mWebListener is a field initializer, so it is already assigned when the constructor body
        // runs here, even though it is declared further down.
        webView.setListener(activity, mWebListener);
        webView.setGeolocationEnabled(false);
        webView.setMixedContentAllowed(true);
        webView.setCookiesEnabled(true);
        webView.setThirdPartyCookiesEnabled(true);
        webView.addHttpHeader("X-Requested-With", "");
        // keep link navigation inside this web view
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }
        });
    }

    public void setEvent(Event e) {
        mEvent = e;
        // A "web" entry sets the starting view: its URL is loaded and also kept as the overview
        // button's tag. Without one the list shows and the tag is cleared, so a later overview
        // click returns to the list.
        if (mEvent.hasTransferInfo("web")) {
            webView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            webView.loadUrl(mEvent.getTransferInfo("web"));
            overviewBtn.setTag(mEvent.getTransferInfo("web"));
        } else {
            webView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            overviewBtn.setTag(null);
        }

        // Hidden first and shown again only by the link check below.
        overviewBtn.setVisibility(View.GONE);

        String checkTemp = "";

        // Only this first branch hides the container, and each later present action shows it
        // again. So the bar is visible exactly when at least one of the four actions exists, which
        // holds only while this check runs first.
        if (mEvent.hasTransferInfo("btAct1")) {
            contentView.setVisibility(View.VISIBLE);
            button1.setVisibility(View.VISIBLE);
            button1.setText(mEvent.getTransferInfo("btText1"));
            button1.setTag(mEvent.getTransferInfo("btAct1"));
            checkTemp += mEvent.getTransferInfo("btAct1") + "|";
        } else {
            contentView.setVisibility(View.GONE);
            button1.setVisibility(View.GONE);
        }
        if (mEvent.hasTransferInfo("btAct2")) {
            contentView.setVisibility(View.VISIBLE);
            button2.setVisibility(View.VISIBLE);
            button2.setText(mEvent.getTransferInfo("btText2"));
            button2.setTag(mEvent.getTransferInfo("btAct2"));
            checkTemp += mEvent.getTransferInfo("btAct2") + "|";
        } else {
            button2.setVisibility(View.GONE);
        }
        if (mEvent.hasTransferInfo("btAct3")) {
            contentView.setVisibility(View.VISIBLE);
            button3.setVisibility(View.VISIBLE);
            button3.setText(mEvent.getTransferInfo("btText3"));
            button3.setTag(mEvent.getTransferInfo("btAct3"));
            checkTemp += mEvent.getTransferInfo("btAct3") + "|";
        } else {
            button3.setVisibility(View.GONE);
        }
        if (mEvent.hasTransferInfo("btAct4")) {
            contentView.setVisibility(View.VISIBLE);
            button4.setVisibility(View.VISIBLE);
            button4.setText(mEvent.getTransferInfo("btText4"));
            button4.setTag(mEvent.getTransferInfo("btAct4"));
            checkTemp += mEvent.getTransferInfo("btAct4") + "|";
        } else {
            button4.setVisibility(View.GONE);
        }

        // show the overview button when any button action is a web link
        if (checkTemp.contains("http://") || checkTemp.contains("https://")) {
            overviewBtn.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onClick(View v) {
        // This tag is the event's "web" URL or null, as set in setEvent.
        if (v.getId() == R.id.overview_btn) {
            if (v.getTag() != null) {
                webView.setVisibility(View.VISIBLE);
                webView.loadUrl(v.getTag().toString());
                listView.setVisibility(View.GONE);
            } else {
                webView.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            }
        } else {
            // Other buttons carry the action string that setEvent stored as their tag.
            String btnAction = v.getTag().toString();
            CLog.e(getClass().getSimpleName(), "" + btnAction);
            // Any action starting with "http", including "https" links, opens in the embedded web
            // view and hides the list. Anything else runs as a command against the current event.
            if (btnAction.startsWith("http")) {
                webView.setVisibility(View.VISIBLE);
                webView.loadUrl(btnAction);
                listView.setVisibility(View.GONE);
            } else {
                ActivityHelper.executeActionCommand(mActivity, mEvent, btnAction);
            }
        }
    }

    /**
     * Forwards the host's resume to the web view, as onPause and onDestroy do for their events.
     * The null checks skip forwarding when there is no web view.
     */
    public void onResume() {
        if (webView != null) {
            webView.onResume();
        }
    }

    public void onPause() {
        if (webView != null) {
            webView.onPause();
        }
    }

    public void onDestroy() {
        if (webView != null) {
            webView.onDestroy();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        webView.onActivityResult(requestCode, resultCode, intent);
    }


    public interface OnBottomClickListener {

    }

    /**
     * Registered on the web view in the constructor. Each callback has an empty body, so page and
     * download events trigger nothing here.
     */
    private AdvancedWebView.Listener mWebListener = new AdvancedWebView.Listener() {
        @Override
        public void onPageStarted(String url, Bitmap favicon) {
        }

        @Override
        public void onPageFinished(String url) {
        }

        @Override
        public void onPageError(int errorCode, String description, String failingUrl) {
        }

        @Override
        public void onDownloadRequested(String url, String suggestedFilename, String mimeType, long contentLength, String contentDisposition, String userAgent) {
        }

        @Override
        public void onExternalPageRequest(String url) {
        }
    };
}
