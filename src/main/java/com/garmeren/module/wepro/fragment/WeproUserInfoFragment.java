/*
 * Shows a user's profile as a pull-to-refresh list with a header, a story bar or separator, the
 * profile module entries and, for one's own account, a verify row. A refresh runs as a chain of
 * callbacks: it fetches the profile, then optionally the story chats for the account, then the
 * entries under the profile's event. Each step starts the next one from its callback, and the last
 * step calls showList. showList builds the row list and hands it to OptionAdapter on the UI
 * thread, where each row's type picks its holder. Pull gestures, activity results and bus events
 * restart the chain through refresh(true).
 */
package com.garmeren.module.wepro.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.MainActivity;
import com.garmeren.android.activities.UserInfoActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.events.BackToHomePager;
import com.garmeren.android.events.ChangedHeadIconEvent;
import com.garmeren.android.events.story.StoryCreateEvent;
import com.garmeren.android.fragments.helper.UserInfoHeadHelper;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.ExtraObject;
import com.garmeren.android.view.timeline.StoryBarView;
import com.garmeren.module.wepro.event.WeprofileNeedRefreshEvent;
import com.garmeren.module.wepro.holder.WeproProfileBioHolder;
import com.garmeren.module.wepro.holder.WeproProfileInterestHolder;
import com.garmeren.module.wepro.holder.WeproProfileLinkHolder;
import com.garmeren.module.wepro.holder.WeproProfileMeetHolder;
import com.garmeren.module.wepro.holder.WeproProfileNormalHolder;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class WeproUserInfoFragment extends Fragment {
    /**
     * Sets accountId and the callback directly on the instance rather than in an arguments bundle.
     * Only accountId is written by onSaveInstanceState, so a fragment recreated by the system has
     * a null callback and isToBack at its default false.
     */
    public static WeproUserInfoFragment newInstance(final Long userId, UserInfoActivity.LoadUserCallback loadUserCallback) {
        WeproUserInfoFragment fragment = new WeproUserInfoFragment();
        fragment.accountId = userId;
        fragment.loadUserCallback = loadUserCallback;
        return fragment;
    }
    /**
     * Same as the two-argument form, plus isToBack, which makes onCreateViewHolder build the
     * header helper with its back-navigation constructor.
     */
    public static WeproUserInfoFragment newInstance(final Long userId, UserInfoActivity.LoadUserCallback loadUserCallback,boolean isBack) {
        WeproUserInfoFragment fragment = new WeproUserInfoFragment();
        fragment.accountId = userId;
        fragment.loadUserCallback = loadUserCallback;
        fragment.isToBack=isBack;
        return fragment;
    }

    /**
     * Account whose profile is shown; it is passed to getProfile and appended to the story command
     * path, so it must be set before refresh runs and non-null when state is saved, since putLong
     * unboxes it.
     */
    public Long accountId;

    private OptionAdapter listAdapter;

    /**
     * Module entries from the last successful loadOptions, filtered and sorted; a failed load
     * leaves them untouched, so showList re-shows the previous entries.
     */
    private List<Entry> moduleOptions = new ArrayList<>();

    private RecyclerView listView;

    private UserInfoActivity.LoadUserCallback loadUserCallback;
    /**
     * Assigned when the adapter creates the header holder; onBindViewHolder, onActivityResult and
     * whenHeadIconChanged all use it, so they expect the header row to have been created.
     */
    private UserInfoHeadHelper userInfoHelper;

    private View mContentView;
    private View errorLayout;
    private View errorBtn;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    private boolean isToBack = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the id written by onSaveInstanceState, since a recreated fragment does not get
        // the value newInstance set.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("ACCOUNT_ID")) {
                accountId = savedInstanceState.getLong("ACCOUNT_ID");
            }
        }
    }

    private class BlankObject extends ExtraObject {
    }

    private class StoryObject extends ExtraObject {
    }

    private class HeadObject extends ExtraObject {
    }


    private class StoryHolder extends RecyclerView.ViewHolder {

        StoryHolder(View itemView) {
            super(itemView);
        }

        private StoryBarView barView;

        void setBarView(StoryBarView barView) {
            this.barView = barView;
        }
    }


    private class BlankHolder extends RecyclerView.ViewHolder {

        BlankHolder(View itemView) {
            super(itemView);
        }
    }

    private class HeadHolder extends RecyclerView.ViewHolder {

        HeadHolder(View itemView) {
            super(itemView);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContentView = inflater.inflate(R.layout.fragment_section, container, false);
        mContentView.setBackgroundColor(getResources().getColor(R.color.backLight));

        errorLayout = mContentView.findViewById(R.id.error_layout);
        errorBtn = mContentView.findViewById(R.id.error_btn);

        // Logs out locally; the hosting activity is then finished unless it is MainActivity, which
        // stays open.
        errorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityHelper.logoutLocal(getActivity());
                if(!(getActivity() instanceof MainActivity)){
                    getActivity().finish();
                }
            }
        });

        mSwipeRefreshLayout = (SwipeRefreshLayout) mContentView.findViewById(R.id.refresh_pull_down_view);
        // A pull runs refresh(true), and force is passed on to every proxy call in the chain.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
            @Override
            public void onRefresh() {
                refresh(true);
            }
        });

        listView = (RecyclerView) mContentView.findViewById(R.id.list_view);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        listView.setLayoutManager(mLayoutManager);
        listAdapter = new OptionAdapter();
        listView.setAdapter(listAdapter);
        // The fragment registers with the bus when its view is created and unregisters when the
        // view is destroyed.
        EventBus.getBus().register(this);
        return mContentView;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Only the account id survives recreation; the profile, stories and entries are fetched
        // again by the refresh in onViewCreated.
        bundle.putLong("ACCOUNT_ID", accountId);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        // The first load passes force as false; pulls, activity results and bus events later pass
        // true.
        refresh(false);
    }

    public void refresh(final boolean force) {
        // Resets the count that showList compares with loadMax, so each new chain starts from zero
        // completed loads.
        loaded = 0;

        // One loadOptions chain runs, for one's own account as for anyone else's.
        loadMax = 1;

        // Start of the chain: this callback calls loadStories, loadStories calls loadOptions, and
        // loadOptions calls showList.
        UserProxy.getInstance().getProfile(accountId, force, new EventCallback() {
            @Override
            public void callback(final Event event) {
                // ret and error are read from the callback object itself. The profile is stored
                // before loadStories because loadStories, loadOptions and showList all read it;
                // the outside callback only receives it after the story request has been started.
                if (ret == 1 && event != null) {
                    profile = event;
                    loadStories(force);
                    if (WeproUserInfoFragment.this.loadUserCallback != null) {
                        WeproUserInfoFragment.this.loadUserCallback.callback(profile);
                    }
                } else {
                    // Only error "99" switches to the error screen. Any other failure leaves the
                    // list as it was and stops the refresh spinner.
                    if ("99".equals(error) && getActivity() != null) {

                        // View changes are posted with runOnUiThread, and a null activity
                        // (fragment detached) skips them.
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                errorLayout.setVisibility(View.VISIBLE);
                                mSwipeRefreshLayout.setVisibility(View.GONE);
                            }
                        });
                    } else if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                if (mSwipeRefreshLayout != null) {
                                    mSwipeRefreshLayout.setRefreshing(false);
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    private void loadStories(final boolean force){
        // A null or non-positive profileStoryId skips the story request and goes straight to
        // loadOptions.
        if(AppConfiguration.get().profileStoryId != null && AppConfiguration.get().profileStoryId>0) {
            // The command path is ":@" followed by the account id, for example ":@42" for account
            // 42.
            EventProxy.getInstance().command(AppConfiguration.get().profileStoryId, ":@"+accountId,
                    null, null, force, new CommandCallback() {
                        @Override
                        public void callback() {
                            // Stories are replaced only on success, and on failure the adapter
                            // keeps its previous list. loadOptions runs either way, so a failed
                            // story load never stops the chain.
                            if (ret == 1) {
                                listAdapter.setStories(chats);
                            }
                            loadOptions(profile.getId(), force);
                        }
                    });
        }else{
            loadOptions(profile.getId(), force);
        }
    }

    /**
     * Number of loadOptions callbacks showList waits for before it builds the list; refresh sets
     * it to 1.
     */
    int loadMax = 0;
    /**
     * Counts loadOptions callbacks since the last refresh, both successes and failures.
     */
    private int loaded = 0;

    private Event profile;
    /**
     * First path from the last cover photo result.
     */
    private String path;

    private void loadOptions(final Long eventId, final boolean force) {
        // Requests the entries under the profile's event id using the ":" path.
        EventProxy.getInstance().command(eventId, ":",
                null, null, force, new CommandCallback() {
                    @Override
                    public void callback() {
                        // Counted before the ret check, so a failed load still lets showList build
                        // the list and stop the spinner.
                        ++loaded;
                        if (ret == 1) {
                            List<Entry> all = this.getAll();
                            // Cleared only on success; after a failure the earlier entries stay
                            // and are shown again.
                            moduleOptions.clear();
                            // keep only profile module entries (type 82)
                            for (int i = 0; i < all.size(); i++) {
                                Chat chat = (Chat)all.get(i);
                                if (chat.Type.intValue() == Chat.TYPE_WEPRO) {
                                    moduleOptions.add(all.get(i));
                                }
                            }

                            if (moduleOptions.size() > 0) {
                                // Sorts ascending by PhotoID, the same value getItemViewType uses
                                // to choose the row kind. For example, PhotoIDs 8, 1, 2 become 1,
                                // 2, 8: interest, bio, then links.
                                Collections.sort(moduleOptions, new Comparator<Entry>() {
                                    @Override
                                    public int compare(Entry lhs, Entry rhs) {
                                        Chat clhs = (Chat)lhs;
                                        Chat crhs = (Chat)rhs;
                                        return clhs.PhotoID > crhs.PhotoID ? 1 : -1;
                                    }
                                });
                            }
                        }
                        // Runs on failure as well, so the list is always rebuilt from whatever
                        // state is left.
                        showList();
                    }
                });
    }

    private void showList() {
        // With loadMax at 1, this passes on the first loadOptions callback after refresh.
        if (loaded == loadMax) {
            final List<Entry> allList = new ArrayList<>();

            // Row 0 is always the header, and onBindViewHolder relies on that when it binds
            // position 0 to the profile.
            allList.add(new HeadObject());
            // Row 1 is the story bar when the adapter holds any stories; otherwise it is a
            // separator.
            if (listAdapter.stories != null && listAdapter.stories.size() > 0) {
                allList.add(new StoryObject());
            } else {
                allList.add(new BlankObject());
            }

            // A trailing separator is added only when there are module entries.
            if (moduleOptions != null && moduleOptions.size() > 0) {
                allList.addAll(moduleOptions);
                allList.add(new BlankObject());
            }

            // The verify row appears only when the profile belongs to the logged-in account and
            // verifyId is positive. For example, one's own account with stories and two entries
            // gives seven rows: head, story, entry, entry, blank, verify, blank.
            if(profile.AccountID.longValue() == AppConfiguration.get().ACCOUNT_ID.longValue()
                    && AppConfiguration.get().verifyId != null && AppConfiguration.get().verifyId > 0){
                // A bare Event that carries only the verify id and label, so the adapter's normal
                // row shows it with the edit icon hidden.
                Event verifyEvent = new Event();
                verifyEvent.ID = AppConfiguration.get().verifyId;
                verifyEvent.DeviceName = getResources().getString(R.string.verify);
                allList.add(verifyEvent);
                allList.add(new BlankObject());
            }

            if (getActivity() != null) {
                // The list is built on the callback's thread but handed to the adapter on the UI
                // thread, together with stopping the spinner.
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        if (mSwipeRefreshLayout != null) {
                            mSwipeRefreshLayout.setRefreshing(false);
                        }

                        if (listAdapter != null) {
                            listAdapter.setData(allList);
                        }
                    }
                });
            }
        }
    }




    /**
     * Maps each row object to a view type and a holder: 0 header, 1 separator, 2 story bar, and 3
     * to 7 the profile module kinds. Rows arrive only through setData, while stories are kept
     * separately and read both by showList and by the story holder.
     */
    private class OptionAdapter extends RecyclerView.Adapter {
        private static final int INTEREST_TYPE = 3;
        private static final int BIO_TYPE = 4;
        private static final int NORMAL_TYPE = 5;
        private static final int MEET_TYPE = 6;
        private static final int LINKS_TYPE = 7;

        public List <Entry> entries = new ArrayList<>();
        public List <Chat> stories = new ArrayList<>();

        /**
         * Swaps the reference without notifying the view; the stories show on the next setData,
         * which showList issues later in the same chain.
         */
        public void setStories(List <Chat> stories) {
            this.stories = stories;
        }

        /**
         * Copies into its own list, so later changes to the caller's list do not reach the
         * adapter, then redraws every row.
         */
        public void setData(List <Entry> entries) {
            this.entries.clear();
            this.entries.addAll(entries);
            this.notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder ;
            // Each header holder created builds a new UserInfoHeadHelper and stores it in the
            // fragment field, so the field points to the most recent header.
            if (viewType == 0) {
                View headView = LayoutInflater.from(getContext()).inflate(R.layout.user_info_head, listView, false);
                if(isToBack){
                    userInfoHelper = new UserInfoHeadHelper(getActivity(), headView,isToBack);
                }else{
                    userInfoHelper = new UserInfoHeadHelper(getActivity(), headView);
                }
                userInfoHelper.initView();
                holder = new HeadHolder(headView);
            } else if (viewType == 1) {
                holder = new BlankHolder(LayoutInflater.from(getContext()).inflate(R.layout.seperator, listView, false));
            } else if (viewType == 2) {
                // The StoryBarView is kept on its holder so that binding can push the current
                // stories into it again.
                StoryBarView barView = new StoryBarView(getActivity());
                barView.getContentView();
                barView.setStyle(3);
                barView.setData(stories);
                holder = new StoryHolder(barView.getContentView());
                ((StoryHolder) holder).setBarView(barView);
            } else if (viewType == INTEREST_TYPE) {
                holder =  new WeproProfileInterestHolder(LayoutInflater.from(getContext()).inflate(R.layout.wepro_item_interest, listView, false));
                ((WeproProfileInterestHolder)holder).setActivity(getActivity());
            } else if (viewType == BIO_TYPE) {
                holder = new WeproProfileBioHolder(LayoutInflater.from(getContext()).inflate(R.layout.wepro_item_bio, listView, false));
                ((WeproProfileBioHolder)holder).setActivity(getActivity());
            } else if (viewType == NORMAL_TYPE) {
                holder = new WeproProfileNormalHolder(LayoutInflater.from(getContext()).inflate(R.layout.wepro_item_normal, listView, false));
                ((WeproProfileNormalHolder)holder).setActivity(getActivity());
            } else if (viewType == MEET_TYPE) {
                holder = new WeproProfileMeetHolder(LayoutInflater.from(getContext()).inflate(R.layout.wepro_item_meet, listView, false));
                ((WeproProfileMeetHolder)holder).setActivity(getActivity());
            } else if (viewType == LINKS_TYPE) {
                holder = new WeproProfileLinkHolder(LayoutInflater.from(getContext()).inflate(R.layout.wepro_item_link, listView, false));
                ((WeproProfileLinkHolder)holder).setActivity(getActivity());
            } else {
                holder = new WeproProfileNormalHolder(LayoutInflater.from(getContext()).inflate(R.layout.wepro_item_normal, listView, false));
                ((WeproProfileNormalHolder)holder).setActivity(getActivity());
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            // Position 0 is always the header (see showList), so it binds the profile through the
            // helper instead of reading entries.
            if (position == 0) {
                userInfoHelper.bindData(profile);
            } else {
                if (holder instanceof StoryHolder) {
                    StoryHolder storyholder = (StoryHolder) holder;
                    storyholder.barView.setData(stories);
                } else {
                    // Separator holders match none of the checks below and are left unbound.
                    Entry entry = entries.get(position);
                    if(holder instanceof WeproProfileInterestHolder){
                        WeproProfileInterestHolder weproProfileInterestHolder= (WeproProfileInterestHolder) holder;
                        weproProfileInterestHolder.bindData((Chat)entry);
                    }

                    if(holder instanceof WeproProfileBioHolder){
                        WeproProfileBioHolder weproProfileBioHolder= (WeproProfileBioHolder) holder;
                        weproProfileBioHolder.bindData((Chat)entry);
                    }
                    // WeproProfileNormalHolder also serves the fallback and verify rows. Only Chat
                    // entries are bound here; the verify row holds an Event and has no chat to edit.
                    if(holder instanceof WeproProfileNormalHolder){
                        holder.itemView.findViewById(R.id.iv_edit).setVisibility(entry instanceof Chat ? View.VISIBLE : View.GONE);
                    }
                    if(holder instanceof WeproProfileNormalHolder && entry instanceof Chat){
                        WeproProfileNormalHolder weproProfileNormalHolder= (WeproProfileNormalHolder) holder;
                        weproProfileNormalHolder.bindData((Chat)entry);
                    }
                    if(holder instanceof WeproProfileMeetHolder){
                        WeproProfileMeetHolder weproProfileMeetHolder= (WeproProfileMeetHolder) holder;
                        weproProfileMeetHolder.bindData((Chat)entry);
                    }

                    if(holder instanceof WeproProfileLinkHolder){
                        WeproProfileLinkHolder weproProfileLinkHolder= (WeproProfileLinkHolder) holder;
                        weproProfileLinkHolder.bindData((Chat)entry);
                    }
                }
            }
        }

        @Override
        public int getItemCount() {
            return entries.size();
        }

        @Override
        public int getItemViewType(final int position) {
            Entry entry = entries.get(position);
            if (entry instanceof HeadObject) {
                return 0;
            }

            if (entry instanceof BlankObject) {
                return 1;
            }

            if (entry instanceof StoryObject) {
                return 2;
            }

            // For Chat entries, PhotoID picks the layout: 1 interest, 2 bio, 4 meet and 8 links,
            // while 3, 5, 6, 7 and any other value use the normal layout.
            if (entry instanceof Chat) {
                Chat chat = (Chat)entry;
                if(chat.PhotoID.intValue() == 1){
                    return INTEREST_TYPE;
                }else if(chat.PhotoID.intValue() == 2){
                    return BIO_TYPE;
                }else if(chat.PhotoID.intValue() == 3){
                    return NORMAL_TYPE;
                }else if(chat.PhotoID.intValue() == 4){
                    return MEET_TYPE;
                }else if(chat.PhotoID.intValue() == 5){
                    return NORMAL_TYPE;
                }else if(chat.PhotoID.intValue() == 6){
                    return NORMAL_TYPE;
                }else if(chat.PhotoID.intValue() == 7){
                    return NORMAL_TYPE;
                }else if(chat.PhotoID.intValue() == 8){
                    return LINKS_TYPE;
                }else{
                    return NORMAL_TYPE;
                }
            }

            // Entries that match none of the checks above use the normal layout.
            return NORMAL_TYPE;
        }

    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        // Request code 30 with RESULT_OK carries a "photos" string array. Only its first path is
        // uploaded as the new cover, and then the profile reloads with force.
        if (resultCode == Activity.RESULT_OK && reqCode == 30) {
            String[] pathes = data.getStringArrayExtra("photos");
            if (pathes.length > 0) {
                path = pathes[0];
                userInfoHelper.uploadNewCover(path);
                refresh(true);
            }
        }
    }

    @Subscribe
    public void whenHeadIconChanged(ChangedHeadIconEvent ev){
        // Refreshes only the header's icon through the helper, without reloading the list.
        userInfoHelper.refreshHeadIcon();
    }

    @Override
    public void onDestroyView() {
        EventBus.getBus().unregister(this);
        super.onDestroyView();
    }


    @Subscribe
    public void whenStoryCreated(StoryCreateEvent ev) {
        refresh(true);
    }
    @Subscribe
    public void ForBackToHomePager(BackToHomePager backToHomePager) {
        // Pops the hosting activity's support back stack when this event is posted.
        getActivity().getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
    @Subscribe
    public void whenProfileChanged(WeprofileNeedRefreshEvent ev) {
        refresh(true);
    }
}
