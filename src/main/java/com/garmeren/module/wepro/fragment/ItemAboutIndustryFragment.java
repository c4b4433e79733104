/*
 * Shows a fixed list of titles as switch rows and keeps the chosen titles as one " ,"-joined
 * string in mMessage. When the view is created, it registers with the event bus, reads fid and
 * cid, and loads the saved message with getChat. It then seeds mMessage with each list title found
 * in that message and sets the adapter on the UI thread. Toggling a switch appends a title to
 * mMessage or removes it. When an ItemChangedRefresh event arrives, whenChangedItem tidies
 * mMessage, fills in a default when it is empty, and saves it with chatApi. When ret is 1 it then
 * posts WeprofileNeedRefreshEvent and finishes the activity. onDestroy undoes the event-bus
 * registration.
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

/**
 * 二级页面 "Industry"
 */
public class ItemAboutIndustryFragment extends Fragment {

    private RecyclerView rcyList;
    /**
     * The working selection, e.g. "A ,B ,C". It is shared by the load callback, the switch
     * listeners and whenChangedItem, and stays null until something is picked.
     */
    private String mMessage;
    /**
     * Titles from LocalDataHelper.getData(2); they are both the adapter's rows and the candidates
     * matched against the saved message.
     */
    private List<String>mData;
    private long fid;
    private long cid;
    /**
     * The message from the server; it is set only when ret is 1 and the message is non-empty, so a
     * failed load leaves it null and nothing is pre-picked.
     */
    private String cMessage;

    public static Fragment newInstance(long fId, long cid) {
        ItemAboutIndustryFragment workPlaceFragment = new ItemAboutIndustryFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("fid",fId);
        bundle.putLong("cid",cid);
        workPlaceFragment.setArguments(bundle);
        return workPlaceFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.user_industry_item, null);
        //注册
        EventBus.getBus().register(this);
        rcyList = (RecyclerView) view.findViewById(R.id.rcy_list);
        init();
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        rcyList.setLayoutManager(layoutManager);
        return view;
    }

    private void init() {
        initInfo();
        initData();
    }

    private void initInfo() {
        mData = LocalDataHelper.getData(2);
    }

    private void initData() {
        Bundle bundle = getArguments();
        fid = bundle.getLong("fid",0);
        cid = bundle.getLong("cid",0);
        ChatProxy.getInstance().getChat(cid, new ChatCallback() {
            @Override
            public void callback(Chat chat, List<Comment> list) {
                if(ret == 1){
                    if(!TextUtils.isEmpty(chat.Message)){
                        cMessage = chat.Message;
                    }
                }
                // This part runs whatever ret was, so the list still appears, with no switches on,
                // when the load fails.
                final FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The saved picks are added to mMessage here, once, whether or not their
                        // row is ever shown. The match is a substring test, so a title contained
                        // in a longer saved title is also picked.
                        for (String title : mData) {
                            if (!TextUtils.isEmpty(cMessage) && cMessage.contains(title)) {
                                mMessage = TextUtils.isEmpty(mMessage) ? title : mMessage + " ," + title;
                            }
                        }
                        // The adapter is created only after the picks are added to mMessage, so
                        // bindData turns on the matching switches the first time the rows are
                        // shown.
                        chooseAdapter mAdapter = new chooseAdapter();
                        rcyList.setAdapter(mAdapter);
                    }
                });
            }
        });
    }

    @Subscribe
    public void whenChangedItem(ItemChangedRefresh event){
        // Trims, then drops a leading comma left by unchecking the first pick. Example: "A ,B"
        // with A unchecked becomes " ,B", which trims to ",B" and is cut to "B".
        if(!TextUtils.isEmpty(mMessage)){
            mMessage = mMessage.trim();
            if(mMessage.indexOf(",") == 0){
                mMessage = mMessage.substring(1, mMessage.length());
            }
        }else {
            // With nothing picked, "Computer Software" is saved as the value.
            mMessage = "Computer Software";
        }
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("message", mMessage.trim()));
        params.add(new NameValue("tmp", System.currentTimeMillis()));
        ChatProxy.getInstance().chatApi(fid,cid, params, new ChatCallback() {
            @Override
            public void callback(Chat chat, List<Comment> list) {
                // The refresh event and the finish happen only when ret equals 1; otherwise the
                // screen stays open and mMessage keeps its tidied value.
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

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getBus().unregister(this);
    }

    /**
     * Has one row per entry of mData; each bind sets the row's title and switch state from mData
     * and mMessage.
     */
    private class chooseAdapter extends RecyclerView.Adapter<ChooseItemHolder> {
        @Override
        public ChooseItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ChooseItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.looking_choose_item, parent, false));
        }

        @Override
        public void onBindViewHolder(ChooseItemHolder holder, int position) {
            String title = mData.get(position);
            holder.bindData(title);
        }

        @Override
        public int getItemCount() {
            return mData.size();
        }
    }

    private class ChooseItemHolder extends RecyclerView.ViewHolder {

        private final TextView tvTitle;
        private Switch switchChoose;
        /**
         * Kept as a field so bindData can detach and reattach the same listener around setChecked.
         */
        private final CompoundButton.OnCheckedChangeListener checkedListener;

        ChooseItemHolder(final View itemView) {
            super(itemView);
            switchChoose = (Switch) itemView.findViewById(R.id.switch_choose);
            tvTitle = (TextView) itemView.findViewById(R.id.tv_title);

            checkedListener = new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked){
                        // Checking a switch appends its title with a " ," separator, e.g. "A"
                        // becomes "A ,B" when B is checked.
                        mMessage = TextUtils.isEmpty(mMessage)?tvTitle.getText().toString():mMessage+" ,"+tvTitle.getText().toString();
                    }else {
                        // Unchecking removes " ,title" when present, otherwise the bare title.
                        // Example: "A ,B" with B unchecked becomes "A". String.replace removes
                        // every occurrence, including one inside a longer title.
                        mMessage = mMessage.contains(" ,"+tvTitle.getText().toString())?mMessage.replace(" ,"+tvTitle.getText().toString(), ""):mMessage.replace(tvTitle.getText().toString(), "");
                    }
                }
            };
            switchChoose.setOnCheckedChangeListener(checkedListener);
        }

        public void bindData(String title) {
            tvTitle.setText(title);
            // The switch mirrors whether the title is in mMessage; the listener is detached so
            // rebinding does not add the pick again.
            switchChoose.setOnCheckedChangeListener(null);
            switchChoose.setChecked(!TextUtils.isEmpty(mMessage) && mMessage.contains(title));
            switchChoose.setOnCheckedChangeListener(checkedListener);
        }
    }
}
