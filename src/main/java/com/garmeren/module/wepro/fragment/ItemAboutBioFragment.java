/*
 * Lets the user edit one free-text bio for the chat item named by the fid and cid fragment
 * arguments. When the view is created, initData reads both ids and loads the current message with
 * getChat, filling the EditText unless it holds the placeholder text. Picking an options menu item
 * sends the trimmed text, or the placeholder when the text is blank, through chatApi. When the
 * callback's ret is 1, it posts a WeprofileNeedRefreshEvent and finishes the host activity on the
 * UI thread. Each callback checks getActivity for null, since the fragment may no longer be
 * attached when the callback runs.
 */
package com.garmeren.module.wepro.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.module.wepro.event.WeprofileNeedRefreshEvent;

import java.util.List;

/**
 * 二级页面  "Bio"
 */
public class ItemAboutBioFragment extends Fragment {
    /**
     * Both ids are read from the arguments in initData and passed to getChat and chatApi, so a
     * save depends on initData having run first.
     */
    private long cid;
    private long fid;
    private EditText enterMessage;

    /**
     * Stores the ids under the "fid" and "cid" keys that initData reads back; a missing key is
     * read as 0.
     */
    public static Fragment newInstance(long fId, long cId) {
        ItemAboutBioFragment experienceFragment = new ItemAboutBioFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("fid",fId);
        bundle.putLong("cid", cId);
        experienceFragment.setArguments(bundle);
        return experienceFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.user_bio_fragment, null);
        // Without this call onCreateOptionsMenu is never invoked, so there would be no menu item
        // to trigger the save.
        setHasOptionsMenu(true);
        enterMessage = (EditText) view.findViewById(R.id.edt_bio_message);
        // Runs after enterMessage is looked up, because the load callback writes into it.
        init();
        return view;
    }

    private void init() {
        initData();//获取初始化信息
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_action_done, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any selected item sends the bio, not only the done item; the superclass result is
        // returned unchanged.
        postItemInfo();
        return super.onOptionsItemSelected(item);
    }

    private void postItemInfo() {
        List<NameValue> params = NameValue.list();
        // Blank or whitespace-only input is saved as the placeholder, e.g. "   " becomes "Add a
        // short,friendly bio". initData then keeps the placeholder out of the field on the next
        // load.
        if(TextUtils.isEmpty(enterMessage.getText().toString().trim())){
            params.add(new NameValue("message", "Add a short,friendly bio"));
        }else {
            params.add(new NameValue("message", enterMessage.getText().toString().trim()));
        }
        params.add(new NameValue("tmp", System.currentTimeMillis()));

        ChatProxy.getInstance().chatApi(fid,cid, params, new ChatCallback() {
            @Override
            public void callback(Chat chat, List<Comment> list) {
                // The refresh event and the finish happen only when ret equals 1; any other value
                // leaves the screen open and shows nothing.
                if (ret == 1) {
                    final FragmentActivity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            EventBus.getBus().post(new WeprofileNeedRefreshEvent());
                            activity.finish();
                        }
                    });
                }
            }
        });
    }

    /**
     * 初始化信息
     */
    private void initData() {
        Bundle bundle = getArguments();
        fid = bundle.getLong("fid",0);
        cid = bundle.getLong("cid", 0);
        ChatProxy.getInstance().getChat(cid, new ChatCallback() {
            @Override
            public void callback(Chat chat, List<Comment> list) {
                if (ret == 1){
                    final FragmentActivity activity = getActivity();
                    // An empty saved message leaves the field blank; the text is set through
                    // runOnUiThread.
                    if(activity != null && !TextUtils.isEmpty(chat.Message)){
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The placeholder is not shown as bio text, so the field stays
                                // empty and shows the layout's own hint, if it has one.
                                if(!chat.Message.equals("Add a short,friendly bio")){
                                    enterMessage.setText(chat.Message);
                                }
                            }
                        });
                    }
                }
            }
        });
    }
}
