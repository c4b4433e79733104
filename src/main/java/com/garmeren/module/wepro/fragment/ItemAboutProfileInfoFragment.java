/*
 * Edits one of two profile items, chosen by photoId. For 8 it edits a job title and organisation,
 * stored as the profile event's description in the form "title at organisation". For 9 it edits
 * the first and last name, sent through the user profile update. initData reads the arguments and
 * fetches the profile for cid, then prefills the fields for the chosen mode. Selecting any options
 * item sends the edit for that mode; on ret 1 it posts a refresh event and finishes the activity.
 * Any other photoId leaves the default labels, prefills nothing and sends nothing.
 */
package com.garmeren.module.wepro.fragment;

import android.app.Activity;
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

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;
import com.garmeren.module.wepro.event.WeprofileNeedRefreshEvent;

import java.util.List;

public class ItemAboutProfileInfoFragment extends Fragment {

    private EditText enterTitle;
    private EditText enterMessage;
    private long fid, cid;
    /**
     * 8 means job title, 9 means first/last name; it also decides which fields initData prefills
     * and which request postItemInfo sends.
     */
    private int photoId;
    private TextView tvTitle,tvMessage;

    public static Fragment newInstance(long fId, long cid, int photoid) {
        ItemAboutProfileInfoFragment fragment = new ItemAboutProfileInfoFragment();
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
        // init() has to run before the photoId branches below, since photoId is only set from the
        // arguments inside initData.
        init();
        if (photoId==8){
            tvTitle.setText("Title");
            tvMessage.setText("At");
            enterTitle.setHint("Enter your job");
            enterMessage.setHint("Company or organization");
        }else if (photoId==9){
            tvTitle.setText("First name");
            tvMessage.setText("Last Name");
            enterTitle.setHint("Enter your first name");
            enterMessage.setHint("Enter your last name");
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
      // This runs for every selected item, not only the done action.
      postItemInfo();
        return super.onOptionsItemSelected(item);
    }
    private void postItemInfo(){
        List<NameValue> params = NameValue.list();
        // Builds the params list before branching, but only the 8 and 9 branches add to it and
        // send it.
        if (photoId==8) {
            if (!TextUtils.isEmpty(enterTitle.getText().toString().trim()) && !TextUtils.isEmpty(enterMessage.getText().toString().trim())) {
                // For example "Engineer" and "Lab" become the description "Engineer at Lab".
                params.add(new NameValue("description",enterTitle.getText().toString().trim() + " at " + enterMessage.getText().toString().trim()));
            } else {
                // If either field is blank, the sentinel "nothing" is sent; initData treats this
                // sentinel as having no job and leaves the fields empty.
                params.add(new NameValue("description", "nothing"));
            }
            // The description is written to the PROFILE_ID event from AppConfiguration, not to fid
            // or cid.
            EventProxy.getInstance().eventApi(AppConfiguration.get().PROFILE_ID,params, new EventCallback() {
                @Override
                public void callback(Event event) {
                    final Activity activity = getActivity();
                    if (ret==1 && activity != null) {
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
        }else if (photoId==9){
            // Only when both names are blank is no request made. If just one is blank, it is sent
            // as an empty string next to the other.
            if (TextUtils.isEmpty(enterTitle.getText().toString().trim()) && TextUtils.isEmpty(enterMessage.getText().toString().trim())) {
                getActivity().finish();
            }else {
                params.add(new NameValue("firstname",enterTitle.getText().toString().trim()));
                params.add(new NameValue("lastname",enterMessage.getText().toString().trim()));
                UserProxy.getInstance().updateProfile(params, new BaseCallback() {
                    @Override
                    public void callback() {
                        final Activity activity = getActivity();
                        if (ret==1 && activity != null) {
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
        }
    }
    private void initData() {
        Bundle bundle=getArguments();
        // Each missing key defaults to 0; for photoId that selects neither mode.
        fid = bundle.getLong("fid",0);
        cid=bundle.getLong("cid",0);
        photoId = bundle.getInt("photoId",0);
        //初始化
        UserProxy.getInstance().getProfile(cid, new EventCallback() {
            @Override
            public void callback(final Event event) {
                // The fragment may already be detached here, so the activity is checked
                // before it is used once ret is 1.
                final Activity activity = getActivity();
                if (ret==1 && activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            //获取添加的job
                            String description=event.Description;//获取当前设置
                            // Prefill is done per mode, so the job mode never touches the name
                            // fields and the name mode never touches the description.
                            if (photoId==8) {
                                // Skips an empty description, the "nothing" sentinel, and any text
                                // without " at "; split with limit 2 keeps any later " at " in the
                                // second field.
                                if (!TextUtils.isEmpty(description) && !description.equals("nothing")&&description.contains(" at ")) {
                                    String[] ats = description.split(" at ", 2);
                                    enterTitle.setText(ats[0]);
                                    enterMessage.setText(ats[1]);
                                }
                            }else if (photoId==9){
                                // The names are copied without checks, so a missing name is passed
                                // straight to setText.
                                enterTitle.setText(event.FirstName);
                                enterMessage.setText(event.LastName);
                            }
                        }
                    });
                }
            }
        });
    }


}
