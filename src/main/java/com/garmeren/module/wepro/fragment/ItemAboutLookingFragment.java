/*
 * Lets the user pick up to three preset titles from a list of switches and saves the picks as the
 * chat's message. The titles come from LocalDataHelper and the chat's current message is fetched.
 * Each title found in that message is preselected before the adapter is attached. The fields num
 * and mMessage hold the pick count and the joined text, and each counted switch change updates
 * both along with the "n out of 3 max" label. Saving starts from an ItemChangedRefresh event on
 * the bus. It sends mMessage, and on success the profile is asked to refresh and the activity
 * closes.
 */
package com.garmeren.module.wepro.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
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

public class ItemAboutLookingFragment extends Fragment {
    private RecyclerView rcyList;
    private TextView tvNumControl;
    private long fid;
    private long cid;
    /**
     * Number of titles currently picked. Both the preset loop and the switch listener refuse to
     * raise it past 3.
     */
    private int num=0;

    /**
     * Picked titles in pick order, joined with " ," between them. For example, picking "A" then
     * "B" gives "A ,B".
     */
    private String mMessage;
    /**
     * Preset titles, one row each. They are also the texts looked for in the loaded message.
     */
    private List<String> mData;
    /**
     * The chat message loaded from the server, used only to preselect titles.
     */
    private String cMessage;

    public ItemAboutLookingFragment() {
    }

    public static Fragment newInstance(long fId, long cid) {
        ItemAboutLookingFragment fragment = new ItemAboutLookingFragment();
        Bundle args = new Bundle();
        args.putLong("fid", fId);
        args.putLong("cid", cid);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.user_looking_item, null);
        // Registration lets whenChangedItem receive the save event, and onDestroy undoes it.
        EventBus.getBus().register(this);
        rcyList = view.findViewById(R.id.rcy_list);
        tvNumControl = view.findViewById(R.id.tv_num_control);
        init();
        // The adapter is attached later, when the chat reply runs, so the list shows nothing until
        // then.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        rcyList.setLayoutManager(linearLayoutManager);
        return view;
    }

    private void init() {
        // mData has to be filled before initData, since the reply's loop and the adapter both read
        // it.
        initInfo();
        initData();
        initListener();
    }


    private void initInfo() {
        mData = LocalDataHelper.getData(2);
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
                if (ret==1 && !TextUtils.isEmpty(chat.Message)){
                    cMessage = chat.Message;
                }
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Match is by substring, so a title that is contained in another saved
                        // title is also picked.
                        for (String title : mData) {
                            // Titles are checked in mData order. With cMessage "A ,B" and titles
                            // A, B, C, A and B are picked, num becomes 2 and mMessage becomes "A
                            // ,B". Once 3 are picked, later matches are skipped.
                            if (!TextUtils.isEmpty(cMessage) && cMessage.contains(title) && num < 3) {
                                num++;
                                mMessage = TextUtils.isEmpty(mMessage) ? title : mMessage + " ," + title;
                                tvNumControl.setText(num+" out of 3 max");
                            }
                        }
                        // The adapter is made after the loop, so bindData already sees the preset
                        // mMessage and checks those switches.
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
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.looking_choose_item, parent, false);
            return new ChooseItemHolder(view);
        }

        @Override
        public void onBindViewHolder(ChooseItemHolder holder, int position) {
            String message = mData.get(position);
            holder.bindData(message);
        }

        @Override
        public int getItemCount() {
            return ItemAboutLookingFragment.this.mData.size();
        }

    }

    private class ChooseItemHolder extends RecyclerView.ViewHolder {
        private final TextView tvTitle;
        private Switch switchChoose;
        private final CompoundButton.OnCheckedChangeListener checkedListener;

        ChooseItemHolder(View itemView) {
            super(itemView);
            switchChoose = itemView.findViewById(R.id.switch_choose);
            tvTitle = itemView.findViewById(R.id.tv_title);
            checkedListener = new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        if (num>=3){
                            // Revert without running this listener, so the rejected item is not counted as unchecked
                            buttonView.setOnCheckedChangeListener(null);
                            switchChoose.setChecked(false);
                            buttonView.setOnCheckedChangeListener(this);
                        }else {
                            // The new title is appended with the " ," separator, or stands alone
                            // if it is the first pick.
                            num++;
                            mMessage = TextUtils.isEmpty(mMessage)?tvTitle.getText().toString():mMessage + " ," + tvTitle.getText().toString();
                            tvNumControl.setText(num+" out of 3 max");
                        }
                    } else {
                        // Unchecking lowers num and cuts the title from mMessage. It first tries
                        // with the leading " ," separator, and falls back to the bare title when
                        // the title was the first pick. From "A ,B", unchecking B leaves "A", and
                        // unchecking A leaves " ,B".
                        if (num>=0){
                            num--;
                            if (mMessage.contains(" ,"+tvTitle.getText().toString())){
                                mMessage = mMessage.replace(" ,"+tvTitle.getText().toString(),"");
                            }else {
                                mMessage = mMessage.replace(tvTitle.getText().toString(),"");
                            }
                            tvNumControl.setText(num+" out of 3 max");
                        }

                    }
                }
            };
            switchChoose.setOnCheckedChangeListener(checkedListener);
        }

        public void bindData(String title){
            tvTitle.setText(title);
            // The switch mirrors whether the title is in mMessage; the listener is detached so
            // rebinding does not count the pick again.
            switchChoose.setOnCheckedChangeListener(null);
            switchChoose.setChecked(!TextUtils.isEmpty(mMessage) && mMessage.contains(title));
            switchChoose.setOnCheckedChangeListener(checkedListener);
        }
    }


    @Subscribe
    public void whenChangedItem(ItemChangedRefresh event) {
        // Trimming and then dropping one leading comma turns a leftover like " ,B" into "B". An
        // empty selection is saved as a fixed prompt text instead.
        if (!TextUtils.isEmpty(mMessage)){
            mMessage = mMessage.trim();
            if (mMessage.indexOf(",")==0){
                mMessage = mMessage.substring(1,mMessage.length());
            }
        }else {
            mMessage = "Let others know why you're here";
        }
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("message", mMessage.trim()));
        ChatProxy.getInstance().chatApi(fid, cid, params,
                new ChatCallback() {
                    @Override
                    public void callback(Chat chat, List<Comment> comment) {
                        // Only ret 1 leads to the refresh event and finish(); on any other result
                        // the screen stays open.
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
    private void initListener() {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getBus().unregister(this);
    }
}
