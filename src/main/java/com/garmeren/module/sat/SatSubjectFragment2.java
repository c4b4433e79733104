/*
 * Shows one SAT question: it searches by the fragment's title, renders the first result as HTML in
 * a web view, and places an answers fragment for that question in a child container. newInstance
 * stores the ids and title in the arguments, and onCreate reads them back. onCreateView sets up
 * the web view and opens the child transaction, then onViewCreated starts the search. The search
 * callback parses the JSON array with Gson into satSubjectList and posts showSubject to the UI
 * thread, which needs the transaction that onCreateView opened. The remaining lifecycle methods
 * pass pause, resume, destroy and activity results on to the web view.
 */
package com.garmeren.module.sat;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.httpproxy.CommonProxy;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.widget.AdvancedWebView;
import com.garmeren.android.widget.FontTextView;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class SatSubjectFragment2 extends Fragment
{
    private static final String TAG = "SatSubjectFragment2";
    private Long mChannelId;
    private Long mChatId;
    private QuestionAnsewrsFragment2 questionAnsewrsFragment;
    private FragmentManager fm;
    FragmentTransaction ft;
    private FontTextView questionTitle;
    private AdvancedWebView contentWebView;
    /**
     * Filled by the search callback in response order; only element 0 is passed to showSubject.
     */
    private List<SatSubject> satSubjectList = new ArrayList<>();
    private SatSubject mSubject;
    private String mTitle;
    CommonProxy commonProxy;
    View rootView;
    private TextView tv_question_Title;

    /**
     * The ids and title are also kept in the arguments, from which a copy the system recreates
     * reads them back. A null chat id leaves mChatId null, and mType is not stored here.
     */
    public static SatSubjectFragment2 newInstance(Long mChannelId, Long mChatId, String mTitle, int mType)
    {
        SatSubjectFragment2 satSubjectFragment = new SatSubjectFragment2();
        satSubjectFragment.mChannelId = mChannelId;
        satSubjectFragment.mTitle = mTitle;
        if(mChatId!=null){
            satSubjectFragment.mChatId = mChatId;
        }
        Bundle args = new Bundle();
        args.putSerializable("channelId", mChannelId);
        args.putSerializable("chatId", mChatId);
        args.putString("title", mTitle);
        satSubjectFragment.setArguments(args);

        return satSubjectFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mChannelId = (Long) getArguments().getSerializable("channelId");
        mChatId = (Long) getArguments().getSerializable("chatId");
        mTitle = getArguments().getString("title");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_item_question2, container, false);
        contentWebView = (AdvancedWebView) rootView.findViewById(R.id.content_web_view);
        // Geolocation off, mixed HTTP/HTTPS content allowed, and cookies on, including third-party
        // ones.
        contentWebView.setGeolocationEnabled(false);
        contentWebView.setMixedContentAllowed(true);
        contentWebView.setCookiesEnabled(true);
        contentWebView.setThirdPartyCookiesEnabled(true);
        // Loads made through this view send an empty X-Requested-With header.
        contentWebView.addHttpHeader("X-Requested-With", "");

        contentWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onLoadResource(WebView view, String url) {
                // Each resource URL the page requests is logged at error level through CLog;
                // loading itself keeps the default behaviour.
                CLog.e(TAG,url);
            }
        });

        contentWebView.setWebChromeClient(new WebChromeClient() {
        });
        // Must run before the search can answer, because showSubject adds to and commits the
        // transaction opened here.
        initFragment();

        return rootView;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        //search sat
        CommonProxy.getInstance().searchSat(mTitle, new CommonProxy.OKCallback() {
            @Override
            public void callback(int ret, String response) {
                // Any ret other than 1 is dropped without a message.
                if (ret == 1) {
                    // A detached fragment has no activity; without this return, runOnUiThread
                    // below would throw on null.
                    if(getActivity()==null){
                        return;
                    }

                    try {
                        JSONArray array = new JSONArray(response);
                        Gson gson = new Gson();
                        for (int i = 0; i < array.length(); i++) {
                            // Each element is read as text and handed to Gson, so an object
                            // element goes through its JSON string form.
                            String s = array.getString(i);
                            SatSubject satSubject = gson.fromJson(s, SatSubject.class);
                            satSubjectList.add(satSubject);
                        }

                        // An empty array shows nothing, and no answers fragment is added.
                        if(satSubjectList.size()>0) {
                            mSubject = satSubjectList.get(0);
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showSubject(mSubject);
                                }
                            });
                        }
                    } catch (JSONException jsone) {
                        // On malformed JSON nothing is shown, but entries parsed before the error
                        // stay in satSubjectList.
                        jsone.printStackTrace();
                    }
                }
            }
        });
    }

    private static final String SECTION_READING = "Reading";
    private static final String SECTION_WRITING_AND_LANGUAGE = "Writing and Language";
    private static final String SECTION_MATH = "Math";
    private void showSubject(SatSubject satSubject) {
        // Builds the HTML by plain concatenation with no separators: a Math prompt, then the
        // passage attribution, then the passage body, each skipped when null or empty. With
        // section "math", prompt "P" and no passage the result is "P". A Reading subject with
        // attribution "A" and body "B" gives "AB".
        String subjectText = "";
        // Calling equalsIgnoreCase on the constant means a null section just fails the test, with
        // no exception.
        if(SECTION_MATH.equalsIgnoreCase(satSubject.section)){
            if(satSubject.prompt != null && !TextUtils.isEmpty(satSubject.prompt)){
                subjectText += satSubject.prompt;
            }
        }

        if(satSubject.passage != null && satSubject.passage.attribution != null
                && !TextUtils.isEmpty(satSubject.passage.attribution)){
            subjectText += satSubject.passage.attribution;
        }

        if(satSubject.passage != null && satSubject.passage.body != null
                && !TextUtils.isEmpty(satSubject.passage.body)){
            subjectText += satSubject.passage.body;
        }

        contentWebView.loadHtml(subjectText);
        // The child fragment gets the same ids and title plus the chosen subject.
        questionAnsewrsFragment = QuestionAnsewrsFragment2.newInstance(mChannelId, mChatId, satSubject, mTitle);

        // ft is a single transaction opened in initFragment, and a transaction can be committed
        // only once. A second call would throw. The answer may come after the screen has saved its
        // state, when a plain commit would throw too.
        ft.add(R.id.frame_layout, questionAnsewrsFragment);
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onResume() {
        super.onResume();
        contentWebView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        contentWebView.onPause();
    }

    @Override
    public void onDestroy() {
        // The web view is torn down before the fragment's own destroy runs.
        contentWebView.onDestroy();
        super.onDestroy();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Lets the web view receive results of activities it started itself.
        contentWebView.onActivityResult(requestCode, resultCode, intent);
    }

    private void initFragment() {
        // Uses the child manager, so the answers fragment lives inside this fragment's
        // frame_layout.
        fm = getChildFragmentManager();
        ft = fm.beginTransaction();
    }

    /**
     * Null until showSubject has run.
     */
    public QuestionAnsewrsFragment2 getFragment() {
        return questionAnsewrsFragment;
    }

    public void setVisiableWebView(boolean flas){
        if(flas){
            contentWebView.setVisibility(View.VISIBLE);
        }else{
            // GONE also frees the web view's space in the layout, unlike INVISIBLE.
            contentWebView.setVisibility(View.GONE);
        }

    }

}
