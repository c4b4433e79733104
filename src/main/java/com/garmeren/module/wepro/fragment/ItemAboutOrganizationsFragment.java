/*
 * Edits a two-part entry kept as one chat message of the form "title at message". When the view is
 * built it reads fid, cid and photoId from the arguments and fetches chat cid. If that message
 * contains " at ", it is split to prefill the two fields. Selecting any options item joins the
 * trimmed fields back together, or sends a placeholder if either is blank, and posts the result to
 * fid/cid. When the server answers with ret 1, a profile refresh event goes out and the host
 * activity finishes.
 */
package com.garmeren.module.wepro.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.module.wepro.event.WeprofileNeedRefreshEvent;

import java.util.List;

public class ItemAboutOrganizationsFragment extends Fragment {

    private List<String> mData;
    private EditText enterTitle;
    private EditText enterMessage;
    private long fid, cid;
    /**
     * A value of 7 switches the labels, hints and blank placeholder to education wording; any
     * other value keeps the layout's own labels and uses the work-history placeholder.
     */
    private int photoId;
    private TextView tvTitle,tvMessage;

    /**
     * Use this factory rather than the constructor, because initData reads all three values from
     * the arguments bundle and would fail without it.
     */
    public static Fragment newInstance(long fId, long cid, int photoid) {
        ItemAboutOrganizationsFragment fragment = new ItemAboutOrganizationsFragment();
        Bundle args = new Bundle();
        args.putLong("fid", fId);
        args.putLong("cid", cid);
        args.putInt("photoId", photoid);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.user_fix_fragment, null);
        setHasOptionsMenu(true);
        tvTitle = (TextView) view.findViewById(R.id.tv_title);
        tvMessage = (TextView) view.findViewById(R.id.tv_message);
        enterMessage= (EditText) view.findViewById(R.id.enter_message);
        enterTitle= (EditText) view.findViewById(R.id.enter_title);
        // init() must come before the photoId check: photoId is only read from the arguments
        // inside initData, so it would still be 0 before this call.
        init();
        if (photoId==7){
            tvTitle.setText("Degree(s)");
            tvMessage.setText("School");
            enterTitle.setHint("Enter a degree");
            enterMessage.setHint("Enter a university");
        }
        return view;
    }

    private void init() {
        initData();
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.menu_action_done, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
      // Every selected item posts, whether or not it is the done action from menu_action_done.
      postItemInfo();
        return super.onOptionsItemSelected(item);
    }
    private void postItemInfo(){
        List<NameValue> params= NameValue.list();
        // Both trimmed fields must be non-empty to be combined; for example "BSc" and "Physics"
        // are sent as "BSc at Physics".
        if (!TextUtils.isEmpty(enterTitle.getText().toString().trim())&&!TextUtils.isEmpty(enterMessage.getText().toString().trim())){
            params.add(new NameValue( "message",enterTitle.getText().toString().trim()+" at "+enterMessage.getText().toString().trim()));
        }else {
            params.add(new NameValue( "message", photoId==7?"Add your education":"Add your work history"));
        }
        // The current time in milliseconds goes along as "tmp" on every post.
        params.add(new NameValue( "tmp",  System.currentTimeMillis()));
        ChatProxy.getInstance().chatApi(fid,cid,params, new ChatCallback() {
            @Override
            public void callback(Chat chat, List<Comment> cmts) {
                final android.support.v4.app.FragmentActivity activity = getActivity();
                // The callback can come after the fragment is detached, so the activity is checked
                // first; the refresh event and finish() then run on its UI thread.
                if (ret==1&&activity!=null){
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
    private void initData() {
        Bundle bundle=getArguments();
        // A missing key falls back to 0.
        fid = bundle.getLong("fid",0);
        cid=bundle.getLong("cid",0);
        photoId = bundle.getInt("photoId",0);
        ChatProxy.getInstance().getChat(cid, new ChatCallback() {
            @Override
            public void callback(final Chat chat, List<Comment> cmts) {
                final android.support.v4.app.FragmentActivity activity = getActivity();
                if (ret==1&&!TextUtils.isEmpty(chat.Message)&&activity!=null){
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // split with limit 2 cuts only at the first " at ", so "A at B at C"
                            // prefills "A" and "B at C".
                            if (chat.Message.contains(" at ")&&!chat.Message.equals("Add your education")){
                                String[] ats=chat.Message.split(" at ", 2);
                                enterTitle.setText(ats[0]);
                                enterMessage.setText(ats[1]);
                            }
                        }
                    });
                }
            }
        });
    }


}
