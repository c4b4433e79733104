/*
 * Lets the user pick up to four preset meeting options from a list of switches, each shown with an
 * icon, and saves the picks as the chat's message. The titles come from LocalDataHelper and the
 * chat's current message is fetched. Each title found in that message is preselected before the
 * adapter is attached. The fields num and mMessage hold the pick count and the text joined with "
 * ,", and each counted switch change updates both along with the "n out of 4 max" label. An
 * ItemChangedRefresh event on the bus triggers the save, and a successful save asks the profile to
 * refresh and closes the activity.
 */
package com.garmeren.module.wepro.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.ItemChangedRefresh;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.utils.LocalDataHelper;
import com.garmeren.module.wepro.event.WeprofileNeedRefreshEvent;
import com.squareup.otto.Subscribe;

import java.util.List;

public class ItemAboutMeetFragment extends Fragment {
    private RecyclerView rcyList;
    private TextView tvNumControl;
    private long fid;
    private long cid;
    /**
     * Count of picked options. Checking is refused once it reaches 4, both in the preset loop and
     * in the switch listener.
     */
    private int num=0;

    /**
     * Picked titles in pick order, separated by " ,". For example, picking "Coffee" then "Lunch"
     * gives "Coffee ,Lunch".
     */
    private String mMessage;
    /**
     * Preset titles. Their order also sets which icon each row shows.
     */
    private List<String> mData;
    /**
     * Message loaded from the server, read only when preselecting.
     */
    private String cMessage;

    public ItemAboutMeetFragment() {
    }

    public static Fragment newInstance(long fId, long cid) {
        ItemAboutMeetFragment fragment = new ItemAboutMeetFragment();
        Bundle args = new Bundle();
        args.putLong("fid", fId);
        args.putLong("cid", cid);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.user_meet_item, null);
        // Registering here is what delivers the save event to whenChangedItem; onDestroy
        // unregisters.
        EventBus.getBus().register(this);
        rcyList = view.findViewById(R.id.rcy_list);
        tvNumControl = view.findViewById(R.id.tv_title_control);
        init();
        // The list stays empty until the chat reply attaches the adapter.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        rcyList.setLayoutManager(linearLayoutManager);
        return view;
    }

    private void init() {
        // initInfo has to run first, because the reply's loop and the adapter read mData.
        initInfo();
        initData();
    }


    private void initInfo() {
        mData = LocalDataHelper.getData(3);
    }

    private void initData() {
        Bundle bundle = getArguments();
        fid = bundle.getLong("fid", 0);
        cid = bundle.getLong("cid", 0);

        ChatProxy.getInstance().getChat(cid, new ChatCallback() {
            @Override
            public void callback(Chat chat, List<Comment> commentsList) {
                // cMessage must be set before the adapter is created below, because the preset
                // picks are counted from it there.
                if (ret==1 && chat!=null && !TextUtils.isEmpty(chat.Message)){
                    cMessage = chat.Message;
                }
                final Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for (String title : mData) {
                            // Up to four titles found in cMessage are picked in mData order; any
                            // later matches are skipped.
                            if (!TextUtils.isEmpty(cMessage) && cMessage.contains(title) && num < 4) {
                                num++;
                                mMessage = TextUtils.isEmpty(mMessage) ? title : mMessage + " ," + title;
                                tvNumControl.setText(num+" out of 4 max");
                            }
                        }
                        // Creating the adapter after the loop lets bindData check the switches of
                        // the preset picks.
                        chooseAdapter mAdapter = new chooseAdapter();
                        rcyList.setAdapter(mAdapter);
                    }
                });
            }
        });

    }


    private class chooseAdapter extends RecyclerView.Adapter<ChooseItemHolder> {

        @Override
        public ChooseItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.meet_choose_item, parent, false);
            return new ChooseItemHolder(view);
        }

        @Override
        public void onBindViewHolder(ChooseItemHolder holder, int position) {
            String message = mData.get(position);
            holder.bindData(message,position);
        }

        @Override
        public int getItemCount() {
            return ItemAboutMeetFragment.this.mData.size();
        }

    }

    private class ChooseItemHolder extends RecyclerView.ViewHolder {
        private final TextView tvTitle;
        private final ImageView ivIcon;
        private Switch switchChoose;
        private final CompoundButton.OnCheckedChangeListener checkedListener;

        ChooseItemHolder(View itemView) {
            super(itemView);
            switchChoose = itemView.findViewById(R.id.switch_choose);
            tvTitle = itemView.findViewById(R.id.tv_title);
            ivIcon = itemView.findViewById(R.id.iv_icon);
            checkedListener = new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        if (num>=4){
                            // Revert without running this listener, so the rejected item is not counted as unchecked
                            buttonView.setOnCheckedChangeListener(null);
                            switchChoose.setChecked(false);
                            buttonView.setOnCheckedChangeListener(this);
                        }else {
                            // Accepted picks go on the end of mMessage behind " ,", or start it
                            // when it is empty.
                            num++;
                            mMessage = TextUtils.isEmpty(mMessage)?tvTitle.getText().toString():mMessage + " ," + tvTitle.getText().toString();
                            tvNumControl.setText(num+" out of 4 max");
                        }
                    } else {
                        // Unchecking lowers num and removes the title from mMessage, with its " ,"
                        // separator if present and bare otherwise. The bare case is the first
                        // pick, so "Coffee ,Lunch" minus Coffee leaves " ,Lunch".
                        if (num>=0){
                            num--;
                            if (mMessage.contains(" ,"+tvTitle.getText().toString())){
                                mMessage = mMessage.replace(" ,"+tvTitle.getText().toString(),"");
                            }else {
                                mMessage = mMessage.replace(tvTitle.getText().toString(),"");
                            }
                            tvNumControl.setText(num+" out of 4 max");
                        }

                    }
                }
            };
            switchChoose.setOnCheckedChangeListener(checkedListener);
        }

        public void bindData(String title,int position){
            tvTitle.setText(title);
            // The icon follows the row's position in mData, not its text. Positions past 8 set no
            // image, so the view keeps whatever it already shows.
            if (position == 0){
                ivIcon.setImageResource(R.mipmap.after_work);
            }else if (position == 1){
                ivIcon.setImageResource(R.mipmap.breakfast);
            }else if (position == 2){
                ivIcon.setImageResource(R.mipmap.coffee);
            }else if (position == 3){
                ivIcon.setImageResource(R.mipmap.dinner);
            }else if (position == 4){
                ivIcon.setImageResource(R.mipmap.lunch);
            }else if (position == 5){
                ivIcon.setImageResource(R.mipmap.on_wark);
            }else if (position == 6){
                ivIcon.setImageResource(R.mipmap.video_call);
            }else if (position == 7){
                ivIcon.setImageResource(R.mipmap.voice_call);
            }else if (position == 8){
                ivIcon.setImageResource(R.mipmap.weekends);
            }
            // The switch mirrors whether the title is in mMessage; the listener is detached so
            // rebinding does not count the pick again.
            switchChoose.setOnCheckedChangeListener(null);
            switchChoose.setChecked(!TextUtils.isEmpty(mMessage) && mMessage.contains(title));
            switchChoose.setOnCheckedChangeListener(checkedListener);
        }
    }


    @Subscribe
    public void whenChangedItem(ItemChangedRefresh event) {
        // Trimming and removing one leading comma turns " ,Lunch" into "Lunch". With nothing
        // picked, a fixed prompt text is saved instead.
        if (!TextUtils.isEmpty(mMessage)){
            mMessage = mMessage.trim();
            if (mMessage.indexOf(",")==0){
                mMessage = mMessage.substring(1,mMessage.length());
            }
        }else {
            mMessage = "Tell your matches what are the most practical times or ways to get together for a first meeting...";
        }
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("message", mMessage.trim()));
        ChatProxy.getInstance().chatApi(fid, cid, params,
                new ChatCallback() {
                    @Override
                    public void callback(Chat chat, List<Comment> comment) {
                        // Only a ret of 1 posts the refresh event and finishes; any other reply
                        // leaves the screen as it is.
                        if (ret == 1) {
                            final Activity activity = getActivity();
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

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getBus().unregister(this);
    }
}
