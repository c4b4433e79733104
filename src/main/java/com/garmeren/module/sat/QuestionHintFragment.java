/*
 * Shows the hint for an SAT question in a web view and fetches it again each time the fragment is
 * shown. onHiddenChanged(false) calls upData, which searches by mTitle, parses the JSON array
 * reply into satSubjectList, keeps the first subject as mSubject and loads its hint through
 * setData on the UI thread. Only newInstance(title, chat) sets the title and ids the search needs;
 * the other factories set the chat or subject field or nothing. delComment deletes the comment
 * held in mComment.
 */
package com.garmeren.module.sat;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.android.R;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.CommonProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.widget.AdvancedWebView;
import com.garmeren.android.widget.FontTextView;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class QuestionHintFragment extends Fragment {
    private FontTextView textView;
    private AdvancedWebView WebhintValue;
    private Chat chat;
    private boolean isshow;
    private SatSubject mSubject;
    private List<SatSubject> satSubjectList = new ArrayList<>();
    private String mTitle;
    private Long mChannelId;
    private Long mChatId;

    /**
     * delComment reads FollowingID and ID from this, so it must be set before delComment runs.
     */
    Comment mComment;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle
            savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_question_hint, container, false);
        initView(view);
        return view;
    }

    private void initView(View view) {
        textView = (FontTextView) view.findViewById(R.id.fottv_person_chioce);

        WebhintValue = (AdvancedWebView) view.findViewById(R.id.fottv_hint_value);
        WebhintValue.setGeolocationEnabled(false);
        WebhintValue.setMixedContentAllowed(true);
        WebhintValue.setCookiesEnabled(true);
        WebhintValue.setThirdPartyCookiesEnabled(true);
    }

    /**
     * The Entry is cast to Chat, so any other Entry subtype throws ClassCastException here.
     */
    public static QuestionHintFragment newInstance(Entry entry) {
        QuestionHintFragment fragment = new QuestionHintFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.chat = (Chat) entry;
        return fragment;
    }

    public static QuestionHintFragment newInstance(SatSubject subject) {
        QuestionHintFragment fragment = new QuestionHintFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.mSubject = subject;
        return fragment;
    }

    public static QuestionHintFragment newInstance() {
        QuestionHintFragment fragment = new QuestionHintFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * No arguments Bundle is set; the title and ids live only in fields, and chat must be non-null
     * because its FollowingID and ID are read here.
     */
    public static QuestionHintFragment newInstance(String title, Chat chat) {
        QuestionHintFragment fragment = new QuestionHintFragment();
        fragment.mTitle = title;
        fragment.chat = chat;
        fragment.mChannelId = chat.FollowingID;
        fragment.mChatId = chat.ID;
        return fragment;
    }

    /**
     * Loads the hint from the mSubject field rather than the parameter; upData assigns mSubject
     * first, so both are the same there. The web view comes from initView, so this needs
     * onCreateView to have run.
     */
    public void setData(SatSubject satSubject) {
        WebhintValue.loadHtml(mSubject.answer.hint);
    }

    @Override
    public void onResume() {
        super.onResume();
        WebhintValue.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        WebhintValue.onPause();
    }

    @Override
    public void onDestroy() {
        WebhintValue.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        WebhintValue.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {

    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // A fetch happens only when the fragment becomes visible; hiding it starts nothing.
        if (!hidden) {
            upData();
        }
    }

    private void upData() {
        CommonProxy.getInstance().searchSat(mTitle, new CommonProxy.OKCallback() {
            @Override
            public void callback(int ret, String object) {
                // Only ret 1 with the fragment still attached is parsed; a JSONException is
                // printed and the shown hint stays as it was.
                if (ret == 1 && getActivity() != null) {
                    try {
                        JSONArray array = new JSONArray(object);
                        Gson gson = new Gson();
                        satSubjectList.clear();
                        for (int i = 0; i < array.length(); i++) {
                            String text = array.getString(i);
                            SatSubject subject = gson.fromJson(text, SatSubject.class);
                            // The list is emptied before each response is parsed, so repeated
                            // shows do not make it grow.
                            satSubjectList.add(subject);
                        }
                        // An empty array changes nothing; otherwise only the first subject is
                        // used, and setData is posted to the UI thread because it touches the web
                        // view.
                        if (satSubjectList.size() > 0) {
                            mSubject = satSubjectList.get(0);
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setData(mSubject);
                                }
                            });

                        }
                    } catch (JSONException jsone) {
                        jsone.printStackTrace();
                    }
                }
            }
        });

    }

    public void delComment() {
        // On success the callback only logs; nothing on screen changes.
        CommentProxy.getInstance().deleteComment(mComment.FollowingID, mComment.ID, new BaseCallback() {
            @Override
            public void callback() {
                if (ret == 1 && getActivity() != null) {
                    Log.d("del", "-=-ok=-");
                }
            }
        });
    }
}
