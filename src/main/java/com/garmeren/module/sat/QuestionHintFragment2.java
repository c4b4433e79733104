/*
 * Shows a SAT subject's hint as HTML in an AdvancedWebView. The newInstance overloads store a
 * chat, a subject or a title on the new instance. The title is what onViewCreated passes to
 * CommonProxy.searchSat, and the JSON array that comes back is parsed with Gson into SatSubject
 * objects. The first parsed subject becomes mSubject, and its answer.hint is loaded on the UI
 * thread. The web view's lifecycle calls and activity results are forwarded from the matching
 * fragment callbacks, so the view must exist before any of them run.
 */
package com.garmeren.module.sat;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.android.R;
import com.garmeren.android.httpproxy.CommonProxy;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Entry;
import com.garmeren.android.widget.AdvancedWebView;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class QuestionHintFragment2 extends Fragment{
    private AdvancedWebView WebhintValue;
    private boolean isshow;
    private Chat chat;
    private SatSubject mSubject;
    private String mTitle;
    private List<SatSubject> satSubjectList = new ArrayList<>();
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_question_hint, container, false);
        initView(view);
        return view;
    }

    private void initView(View view) {
        // These settings are applied once, when the view is built; mixed content and third-party
        // cookies are allowed so the hint HTML can load such resources.
        WebhintValue = (AdvancedWebView)view.findViewById(R.id.fottv_hint_value);
        WebhintValue.setGeolocationEnabled(false);
        WebhintValue.setMixedContentAllowed(true);
        WebhintValue.setCookiesEnabled(true);
        WebhintValue.setThirdPartyCookiesEnabled(true);

    }
    /**
     * The values are put on fields rather than into the arguments bundle, so they exist only on
     * this instance and are not restored when the system recreates the fragment.
     */
    public static QuestionHintFragment2 newInstance(Entry entry) {
        QuestionHintFragment2 fragment = new QuestionHintFragment2();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        // The cast throws ClassCastException if the entry is not a Chat.
        fragment.chat = (Chat)entry;
        return fragment;
    }
    public static QuestionHintFragment2 newInstance(SatSubject subject) {
        QuestionHintFragment2 fragment = new QuestionHintFragment2();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.mSubject = subject;
        return fragment;
    }
    public static QuestionHintFragment2 newInstance() {
        QuestionHintFragment2 fragment = new QuestionHintFragment2();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public static QuestionHintFragment2 newInstance(String title) {
        QuestionHintFragment2 fragment = new QuestionHintFragment2();
        fragment.mTitle = title;
        return fragment;
    }

    public QuestionHintFragment2() {
    }
    /**
     * Loads the hint of mSubject into the web view; it must run on the UI thread after initView,
     * and it throws if mSubject, its answer or the web view is null.
     */
    public void setData(SatSubject satSubject){
        WebhintValue.loadHtml(mSubject.answer.hint);
    }
    @Override
    public void onResume() {
        super.onResume();
        this.WebhintValue.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        this.WebhintValue.onPause();
    }

    @Override
    public void onDestroy() {
        // The web view is destroyed before super.onDestroy, while the fragment is still attached.
        this.WebhintValue.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passed on so the web view can receive the results of activities it started.
        this.WebhintValue.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The UI update below is posted with runOnUiThread because the web view may only be
        // touched on the main thread.
        CommonProxy.getInstance().searchSat(mTitle, new CommonProxy.OKCallback() {
            @Override
            public void callback(int ret, String response) {
                try {
                    JSONArray array = new JSONArray(response);
                    Gson gson = new Gson();
                    // Each array element is a JSON string holding one subject, which Gson parses
                    // on its own.
                    for(int i = 0; i < array.length(); i++){
                        String  text = array.getString(i);
                        SatSubject subject = gson.fromJson(text,SatSubject.class);
                        satSubjectList.add(subject);
                    }
                    // An empty array leaves mSubject and the hint unchanged; getActivity is
                    // checked because the fragment may be detached by the time the response
                    // arrives.
                    if(satSubjectList.size() > 0){
                        mSubject = satSubjectList.get(0);
                        if(getActivity() != null)
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setData(mSubject);
                                }
                            });
                    }
                } catch (JSONException jsone) {
                    // Malformed JSON is only logged, so the hint stays empty.
                    jsone.printStackTrace();
                }
            }
        });
    }
}
