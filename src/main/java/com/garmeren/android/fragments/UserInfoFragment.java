/*
 * Shows one account's profile as a vertical RecyclerView list made of a header row, a story bar or
 * separator, server-loaded menu options with separators, and, on the user's own profile, a verify
 * entry. onViewCreated calls refresh, whose profile request leads to loadStories, then one or two
 * loadOptions requests; each options callback calls showList. showList builds the rows only when
 * the loaded counter reaches loadMax, then hands them to the adapter on the UI thread. The
 * profile, the option lists, the counters and the adapter's story list are shared across these
 * callbacks. Bus events trigger a forced reload, a header icon refresh or a back-stack pop. A
 * profile error "99" swaps the list for an error layout whose button logs out locally.
 */
package com.garmeren.android.fragments;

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
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.BrowserActivity;
import com.garmeren.android.activities.EventTimelineActivity;
import com.garmeren.android.activities.MainActivity;
import com.garmeren.android.activities.PaymentActivity;
import com.garmeren.android.activities.UserInfoActivity;
import com.garmeren.android.activities.VerifyCenterActivity;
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
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.CodeUtil;
import com.garmeren.android.utils.StyleHelper;
import com.garmeren.android.view.timeline.StoryBarView;
import com.garmeren.module.ama.AmaActivity;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class UserInfoFragment extends Fragment {
    /**
     * Account whose profile is shown. refresh compares it with AppConfiguration's ACCOUNT_ID to
     * decide how many option loads to wait for.
     */
    public Long accountId;
    /**
     * Number of loadOptions callbacks that showList waits for. refresh sets it to 2 for the
     * signed-in account and to 1 for any other account.
     */
    int loadMax = 0;
    private View mContentView;
    private UserInfoHeadHelper userInfoHelper;
    private Event profile;
    /**
     * Filled from the profileMeId menu. These lists are not cleared on refresh, so a failed reload
     * keeps the previous entries.
     */
    private List<Entry> staticOptions;
    /**
     * Filled from the profileMenuId menu.
     */
    private List<Entry> moduleOptions;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView listView;
    private OptionAdapter listAdapter;
    private UserInfoActivity.LoadUserCallback loadUserCallback;
    /**
     * Path of the last cover photo picked under request code 30.
     */
    private String path;
    private View errorLayout;
    private View errorBtn;
    /**
     * Count of loadOptions callbacks since the last refresh. It is incremented on failure too, so
     * the list still renders.
     */
    private int loaded = 0;
    /**
     * Selects which UserInfoHeadHelper constructor the header row uses.
     */
    private boolean isToBack = false;

    /**
     * Sets fields directly rather than through arguments. Only accountId is saved and restored, so
     * after recreation loadUserCallback is null and isToBack is false.
     */
    public static UserInfoFragment newInstance(Long id, UserInfoActivity.LoadUserCallback loadUserCallback) {
        UserInfoFragment fragment = new UserInfoFragment();
        fragment.accountId = id;
        fragment.loadUserCallback = loadUserCallback;
        return fragment;
    }

    public static UserInfoFragment newInstance(Long id, UserInfoActivity.LoadUserCallback loadUserCallback, boolean isToBack) {
        UserInfoFragment fragment = new UserInfoFragment();
        fragment.accountId = id;
        fragment.loadUserCallback = loadUserCallback;
        fragment.isToBack = isToBack;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the id that onSaveInstanceState wrote under the same key.
        if (savedInstanceState != null && savedInstanceState.containsKey("ACCOUNT_ID")) {
            accountId = savedInstanceState.getLong("ACCOUNT_ID");
        }
        // The fragment registers with the bus once when it is created and unregisters only
        // in onDestroy.
        EventBus.getBus().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContentView = inflater.inflate(R.layout.fragment_section, container, false);
        mContentView.setBackgroundColor(getResources().getColor(R.color.backLight));
        errorLayout = mContentView.findViewById(R.id.error_layout);
        errorBtn = mContentView.findViewById(R.id.error_btn);
        // Logs out locally. Only a host other than MainActivity is then finished.
        errorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityHelper.logoutLocal(getActivity());
                if (!(getActivity() instanceof MainActivity)) {
                    getActivity().finish();
                }
            }
        });
        mSwipeRefreshLayout = (SwipeRefreshLayout) mContentView.findViewById(R.id.refresh_pull_down_view);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh passes force true down to both proxies.
                refresh(true);
            }
        });
        listView = (RecyclerView) mContentView.findViewById(R.id.list_view);
        RecyclerView.LayoutManager mLayoutManager =
                new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        listView.setLayoutManager(mLayoutManager);
        listAdapter = new OptionAdapter();
        listView.setAdapter(listAdapter);

        return mContentView;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putLong("ACCOUNT_ID", accountId);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        // The first load passes force false. Pull-to-refresh and story creation pass true.
        refresh(false);
    }

    /**
     * Resets loaded and sets loadMax before any request, so showList counts only this round. For
     * example, on the own profile loadMax is 2, and the rows appear after both the profileMenuId
     * and the profileMeId callbacks have run.
     */
    public void refresh(final boolean force) {
        loaded = 0;
        if (accountId != null && accountId.equals(AppConfiguration.get().ACCOUNT_ID)) {
            loadMax = 2;
        } else {
            loadMax = 1;
        }
        // ret and error are fields of the callback. Success needs ret == 1 and a non-null event.
        // Error "99" shows the error layout, and any other failure only stops the spinner. Nothing
        // happens if the fragment has no activity.
        UserProxy.getInstance().getProfile(accountId, force, new EventCallback() {
            @Override
            public void callback(Event event) {
                if (ret == 1 && event != null) {
                    profile = event;
                    // Stories are requested before the callback receives the profile, and options
                    // load only after the story request completes.
                    loadStories(force);
                    if (loadUserCallback != null)
                        loadUserCallback.callback(profile);
                } else if ("99".equals(error) && getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            errorLayout.setVisibility(View.VISIBLE);
                            mSwipeRefreshLayout.setVisibility(View.GONE);
                        }
                    });
                } else if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                    });
                }
            }
        });
    }

    /**
     * When a positive profileStoryId is configured, fetches that account's stories with the ":@"
     * filter before loading options. Otherwise it loads options at once. Both paths decide on the
     * own-profile extras by comparing profile.AccountID, not accountId.
     */
    private void loadStories(final boolean force) {
        if (AppConfiguration.get().profileStoryId != null && AppConfiguration.get().profileStoryId > 0) {
            EventProxy.getInstance().command(
                    AppConfiguration.get().profileStoryId,
                    ":@" + accountId,
                    null, null, force, new CommandCallback() {
                        @Override
                        public void callback() {
                            if (ret == 1) {
                                // Stories are stored only on success. showList reads this list to
                                // choose between a story row and a separator.
                                listAdapter.setStories(chats);
                            }
                            // Options are requested inside the story callback, whatever its
                            // result, so the stories are already stored when showList runs.
                            loadOptions(AppConfiguration.get().profileMenuId, force);
                            if (profile.AccountID.longValue() == AppConfiguration.get().ACCOUNT_ID.longValue()) {
                                loadOptions(AppConfiguration.get().profileMeId, force);
                            }
                        }
                    });
        } else {
            loadOptions(AppConfiguration.get().profileMenuId, force);
            if (profile.AccountID.longValue() == AppConfiguration.get().ACCOUNT_ID.longValue()) {
                loadOptions(AppConfiguration.get().profileMeId, force);
            }
        }
    }

    /**
     * @param eventId menu data id
     */
    private void loadOptions(Long eventId, boolean force) {
        // The callback increments loaded before checking ret. It routes the result by comparing
        // eventId with the two configured menu ids; if both ids were equal, only moduleOptions
        // would be filled.
        EventProxy.getInstance().command(eventId, ":", null, null, force, new CommandCallback() {
            @Override
            public void callback() {
                loaded++;
                if (ret == 1) {
                    if (eventId.longValue() == AppConfiguration.get().profileMenuId.longValue()) {
                        moduleOptions = getAll();
                    } else if (eventId.longValue() == AppConfiguration.get().profileMeId.longValue()) {
                        staticOptions = getAll();
                    }
                }
                // Called after every options callback. Only the call that brings loaded to loadMax
                // builds the list.
                showList();
            }
        });
    }

    private void showList() {
        // The rows are built as follows: the head row; then a story row or a separator; then the
        // module options with a separator; then the static options with a separator; then the
        // verify entry with a separator. For example, on the own profile with stories, 3 module
        // options, 2 static options and verifyId set, the list holds 1+1+3+1+2+1+1+1 = 11 entries.
        if (loaded == loadMax) {
            final List<Entry> allList = new ArrayList<>();
            allList.add(new HeadObject());
            // The head row is always first, which onBindViewHolder relies on when it binds
            // position 0.
            if (listAdapter.stories != null && listAdapter.stories.size() > 0) {
                allList.add(new StoryObject());
            } else {
                allList.add(new BlankObject());
            }

            if (moduleOptions != null && moduleOptions.size() > 0) {
                allList.addAll(moduleOptions);
                allList.add(new BlankObject());
            }
            if (staticOptions != null && staticOptions.size() > 0) {
                allList.addAll(staticOptions);
                allList.add(new BlankObject());
            }
            if (profile.AccountID.longValue() == AppConfiguration.get().ACCOUNT_ID.longValue()) {
                // getActivity is checked before getResources reads the label. Nothing is added if
                // verifyId is null or not positive.
                if (getActivity() != null && AppConfiguration.get().verifyId != null && AppConfiguration.get().verifyId > 0) {
                    // A synthetic Event with only an ID and a name. The click handler recognises
                    // it by comparing its ID with verifyId.
                    Event verifyEvent = new Event();
                    verifyEvent.ID = AppConfiguration.get().verifyId;
                    verifyEvent.DeviceName = getResources().getString(R.string.verify);
                    allList.add(verifyEvent);
                    allList.add(new BlankObject());
                }
            }

            if (getActivity() != null) {
                // The list is built in the callback and handed over on the UI thread. Both null
                // checks guard against views that were never created.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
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

    @Subscribe
    public void whenHeadIconChanged(ChangedHeadIconEvent eEventBus) {
        // userInfoHelper exists only after the adapter has created a header row.
        if (userInfoHelper != null) {
            userInfoHelper.refreshHeadIcon();
        }
    }

    @Subscribe
    public void ForBackToHomePager(BackToHomePager backToHomePager) {
        // Pops the hosting activity's fragment back stack.
        getActivity().getSupportFragmentManager().popBackStack();
    }

    @Subscribe
    public void whenStoryCreated(StoryCreateEvent ev) {
        // A new story forces a full reload, so the story bar and options are fetched again.
        refresh(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 30:
                    // Request code 30 returns a "photos" array. Only its first path is uploaded as
                    // the new cover; the header shows it once its URL is saved.
                    String[] pathes = result.getStringArrayExtra("photos");
                    // An empty photos array leaves the cover unchanged.
                    if (pathes.length > 0) {
                        path = pathes[0];
                        userInfoHelper.uploadNewCover(path);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate, so bus events stop reaching this fragment after
        // onDestroy.
        EventBus.getBus().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * These marker entries hold no data. getItemViewType uses their classes to pick the row type.
     */
    private class HeadObject extends ExtraObject {
    }

    private class StoryObject extends ExtraObject {
    }

    private class BlankObject extends ExtraObject {
    }

    public class BlankHolder extends RecyclerView.ViewHolder {
        public BlankHolder(View itemView) {
            super(itemView);
        }
    }

    public class HeadHolder extends RecyclerView.ViewHolder {
        public HeadHolder(View itemView) {
            super(itemView);
        }
    }

    public class StoryHolder extends RecyclerView.ViewHolder {
        /**
         * Kept so that onBindViewHolder can push the current story list to an existing bar.
         */
        private StoryBarView barView;

        public StoryHolder(View itemView) {
            super(itemView);
        }

        public void setBarView(StoryBarView view) {
            this.barView = view;
        }
    }

    public class OptionHolder extends RecyclerView.ViewHolder {
        public ImageView iconView;
        public TextView titleView;
        public TextView countView;
        public ImageView actionGoView;
        public ImageView currencyView;
        private Event option;

        public OptionHolder(View itemView) {
            super(itemView);
            iconView = (ImageView) itemView.findViewById(R.id.icon_view);
            titleView = (TextView) itemView.findViewById(R.id.title_view);
            countView = (TextView) itemView.findViewById(R.id.count_view);
            actionGoView = (ImageView) itemView.findViewById(R.id.action_go_view);
            currencyView = (ImageView) itemView.findViewById(R.id.currency_view);
            // Field initializers run before the constructor body, so clickListener is already set
            // when it is attached here.
            itemView.setOnClickListener(clickListener);
        }

        public View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in order: AMA, balance, income, verify entry, virtual option, and
                // finally a timeline filtered to this account. option is the Event last bound to
                // this holder.
                if (option.ID == Event.EVENT_AMA) {
                    AmaActivity.goActivity(getContext(), Event.EVENT_AMA, profile.AccountID);
                } else if (option.ID == Event.EVENT_BALANCE) {
                    PaymentActivity.goPay(getContext());
                } else if (option.ID == Event.EVENT_INCOME) {
                    String dataString = "udid=" + AppConfiguration.get().UDID + "&gid=" + AppConfiguration.get().GID;
                    String trans = CodeUtil.getSigatureUrl("http://" + AppConfiguration.get().webDomain + "/trans", dataString);
                    BrowserActivity.goActivity(getContext(), getString(R.string.income), trans);
                } else if (AppConfiguration.get().verifyId != null && AppConfiguration.get().verifyId.longValue() == option.ID.longValue()) {
                    VerifyCenterActivity.goCenter(getContext());
                } else if (option.isVirtual()) {
                    ActivityHelper.goEvent(getActivity(), option);
                } else {
                    // Uses the same ":@" account filter form as the story request.
                    EventTimelineActivity.goActivity(getActivity(), option.ID, option.DeviceName, ":@" + profile.AccountID);
                }
            }
        };

        /**
         * StyleHelper decides the look. A negative iconRes means a remote icon loaded from the
         * signed HostPhotoUrl; otherwise a local drawable is used. This also needs userInfoHelper,
         * which exists only after a header row has been created.
         */
        public void bindData(Event option) {
            this.option = option;
            userInfoHelper.bindData1(option);
            StyleHelper styleHelper = StyleHelper.getStyle(option, profile);
            if (styleHelper.iconRes < 0) {
                bindData(TransferMgr.signUrl(option.HostPhotoUrl), option.DeviceName, styleHelper.count, styleHelper.isAction, styleHelper.secondIconRes);
            } else {
                bindData(styleHelper.iconRes, option.DeviceName, styleHelper.count, styleHelper.isAction, styleHelper.secondIconRes);
            }
        }

        private void bindData(String iconUrl, String title, Integer count, boolean isAction, int currencyRes) {
            // The image is resized to the icon view's layout size and center-cropped, and the
            // askme mipmap is shown if loading fails.
            Picasso.with(getContext()).load(iconUrl).resize(iconView.getLayoutParams().width, iconView.getLayoutParams().height).centerCrop().error(R.mipmap.askme).into(iconView);
            bindData(title, count, isAction, currencyRes);
        }

        private void bindData(int iconRes, String title, Integer count, boolean isAction, int currencyRes) {
            iconView.setImageResource(iconRes);
            bindData(title, count, isAction, currencyRes);
        }

        private void bindData(String title, Integer count, boolean isAction, int currencyRes) {
            titleView.setText(title);
            // A null count hides the badge. A currencyRes of zero or less hides the currency icon.
            if (count != null) {
                countView.setText("" + count);
                countView.setVisibility(View.VISIBLE);
            } else {
                countView.setVisibility(View.GONE);
            }
            actionGoView.setVisibility(isAction ? View.VISIBLE : View.GONE);
            if (currencyRes > 0) {
                currencyView.setImageResource(currencyRes);
                currencyView.setVisibility(View.VISIBLE);
            } else {
                currencyView.setVisibility(View.GONE);
            }
        }
    }

    public class OptionAdapter extends RecyclerView.Adapter {
        /**
         * setData clears and refills this same list object.
         */
        public List<Entry> entries = new ArrayList<>();
        public List<Chat> stories = new ArrayList<>();

        public void setStories(final List<Chat> chatList) {
            // Stores the list by reference. Rows pick it up on the next bind.
            this.stories = chatList;
        }

        public void setData(final List<Entry> entryList) {
            this.entries.clear();
            this.entries.addAll(entryList);
            // Rebinds every row, because no finer change notifications are sent.
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder;
            // Each header holder created makes a new UserInfoHeadHelper and replaces the
            // fragment's field, so the latest header owns icon and cover updates.
            if (viewType == 0) {
                View v = LayoutInflater.from(getContext()).inflate(R.layout.user_info_head, listView, false);
                if (isToBack) {
                    userInfoHelper = new UserInfoHeadHelper(getActivity(), v, isToBack);
                } else {
                    userInfoHelper = new UserInfoHeadHelper(getActivity(), v);
                }
                userInfoHelper.initView();
                holder = new HeadHolder(v);
            } else if (viewType == 1) {
                holder = new BlankHolder(LayoutInflater.from(getContext()).inflate(R.layout.seperator, listView, false));
            } else if (viewType == 2) {
                // The bar uses style 3. It gets the stories when created and again on every bind.
                StoryBarView barView = new StoryBarView(getActivity());
                barView.getContentView();
                barView.setStyle(3);
                barView.setData(stories);
                StoryHolder storyHolder = new StoryHolder(barView.getContentView());
                storyHolder.setBarView(barView);
                holder = storyHolder;
            } else {
                holder = new OptionHolder(LayoutInflater.from(getContext()).inflate(R.layout.profile_option_menu, listView, false));
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Position 0 is always the head row, which binds the current profile.
            if (position == 0) {
                userInfoHelper.bindData(profile);
            } else if (holder instanceof StoryHolder) {
                StoryHolder storyholder = (StoryHolder) holder;
                storyholder.barView.setData(stories);
            } else {
                // Separator rows bind nothing. Option rows cast the entry to Event, so every
                // option entry must be an Event.
                Entry entry = entries.get(position);
                if (holder instanceof OptionHolder) {
                    OptionHolder optionHolder = (OptionHolder) holder;
                    optionHolder.bindData((Event) entry);
                }
            }
        }

        @Override
        public int getItemCount() {
            // Zero until the first showList delivers rows.
            return entries.size();
        }

        @Override
        public int getItemViewType(int position) {
            Entry entry = entries.get(position);
            // The row types are mapped as follows: head is 0, separator is 1, story is 2, and
            // every other entry is 3 (option).
            return entry instanceof HeadObject ? 0 : (entry instanceof BlankObject ? 1 : (entry instanceof StoryObject ? 2 : 3));
        }

    }
}
