/*
 * Shows one account's profile as a pull-to-refresh vertical list: a header row for the profile
 * Event, followed by that profile's chats, each drawn by a holder picked from the chat's "style"
 * extra. refresh loads the profile through UserProxy and queues the header onto the adapter. It
 * then loads the chat list and appends it sorted by PhotoID, with both network callbacks hopping
 * back to the UI thread through the activity captured in onCreateView. A server error "99" swaps
 * the list for an error panel whose button logs out locally. A photo picked under request code 30
 * is uploaded as the cover and its URL written to the profile; bus events about the head icon or
 * the profile also trigger a refresh.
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

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.MainActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.events.ChangedHeadIconEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.ChatListCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferUploadListener;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.module.wepro.event.WeprofileNeedRefreshEvent;
import com.garmeren.module.wepro.holder.WeproProfileBioHolder;
import com.garmeren.module.wepro.holder.WeproProfileHeadHolder;
import com.garmeren.module.wepro.holder.WeproProfileInterestHolder;
import com.garmeren.module.wepro.holder.WeproProfileLinkHolder;
import com.garmeren.module.wepro.holder.WeproProfileMeetHolder;
import com.garmeren.module.wepro.holder.WeproProfileNormalHolder;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class WeproProfileFragment extends Fragment {

    /**
     * Sets the field directly rather than through fragment arguments, so after recreation the id
     * comes back only through the onSaveInstanceState and onCreate pair below.
     */
    public static WeproProfileFragment newInstance(Long account_id) {
        WeproProfileFragment instance = new WeproProfileFragment();
        instance.accountId = account_id;
        return instance;
    }

    /**
     * The account whose profile refresh loads. It is boxed, and onSaveInstanceState unboxes it
     * when storing it.
     */
    public Long accountId;
    private View mContentView;
    private Activity mActivity;
    private View errorLayout, errorBtn;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView listView;
    private ProfileAdapter listAdapter;
    /**
     * The Event from the last successful profile load. It is bound to the header row, and
     * uploadNewCover reads its ID, so a cover upload needs a load to have succeeded first.
     */
    private Event profile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the id saved under "ACCOUNT_ID", replacing whatever newInstance set, so a
        // recreated fragment reloads the same account.
        if(savedInstanceState != null && savedInstanceState.containsKey("ACCOUNT_ID")) {
            accountId =savedInstanceState.getLong("ACCOUNT_ID");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putLong("ACCOUNT_ID",accountId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContentView = inflater.inflate(R.layout.fragment_section, container, false);
        mContentView.setBackgroundColor(getResources().getColor(R.color.grey));

        mActivity = getActivity();

        errorLayout = mContentView.findViewById(R.id.error_layout);
        errorBtn = mContentView.findViewById(R.id.error_btn);
        // Logs out locally. The host is finished unless it is MainActivity, which stays open.
        errorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityHelper.logoutLocal(getActivity());
                if(!(getActivity() instanceof MainActivity)) {
                    getActivity().finish();
                }
            }
        });
        mSwipeRefreshLayout = (SwipeRefreshLayout) mContentView.findViewById(R.id.refresh_pull_down_view);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh(true);
            }
        });
        listView = (RecyclerView) mContentView.findViewById(R.id.list_view);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        listView.setLayoutManager(mLayoutManager);
        listAdapter = new ProfileAdapter();
        listView.setAdapter(listAdapter);

        // Registration here pairs with unregister in onDestroyView, so the two @Subscribe methods
        // only fire while this view exists; the initial load follows immediately.
        EventBus.getBus().register(this);
        refresh(true);
        return mContentView;
    }

    @Override
    public void onDestroyView() {
        EventBus.getBus().unregister(this);
        super.onDestroyView();
    }

    /**
     * Every call site in this class passes force as true; the flag is only handed on to
     * UserProxy.getProfile.
     */
    private void refresh(boolean force){
        UserProxy.getInstance().getProfile(accountId,force, new EventCallback() {
            @Override
            public void callback(final Event event) {
                // The outcome is read from the callback's ret and error: ret 1 with an event means
                // success, error "99" shows the error panel, and anything else just stops the
                // spinner.
                if(ret == 1 && event != null){
                    profile = event;
                    if(mActivity!=null)
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // setHeader clears the entries and does not notify. Because it is
                                // queued before the chat request even starts, it runs on the UI
                                // thread before setData appends chats and notifies; in the other
                                // order the clear would drop the chats.
                                listAdapter.setHeader(profile);
                            }
                        });
                    // Requests the chats belonging to the loaded profile's id, passing null, null,
                    // true for the remaining arguments.
                    ChatProxy.getInstance().getList(profile.getId(), null, null, true, new ChatListCallback() {
                        @Override
                        public void callback(final List<Chat> chats) {
                            if(mActivity!=null)
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The spinner is stopped whatever the chat result is.
                                        if(mSwipeRefreshLayout!=null){
                                            mSwipeRefreshLayout.setRefreshing(false);
                                        }
                                        // Sorts ascending by PhotoID, e.g. PhotoIDs 7, 3, 5 become
                                        // 3, 5, 7. When ret is not 1, the list still reaches
                                        // setData, just unsorted.
                                        if (ret == 1 && chats.size() > 0) {
                                            Collections.sort(chats, new Comparator<Chat>() {
                                                @Override
                                                public int compare(Chat lhs, Chat rhs) {
                                                    return lhs.PhotoID.intValue() > rhs.PhotoID.intValue() ? 1 : -1;
                                                }
                                            });
                                        }
                                        // With an empty list only the header row remains, but
                                        // notifyDataSetChanged still runs so the header becomes
                                        // visible.
                                        listAdapter.setData(chats);
                                    }
                                });
                        }
                    });

                } else if("99".equals(error)){
                    // Requires both the live activity and the captured one before hiding the
                    // refresh layout behind the error panel.
                    if(getActivity()!= null && mActivity!=null)
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                errorLayout.setVisibility(View.VISIBLE);
                                mSwipeRefreshLayout.setVisibility(View.GONE);
                            }
                        });
                } else {
                    // Other failures leave the list content as it was and only end the
                    // pull-to-refresh animation.
                    if(mActivity!=null)
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(mSwipeRefreshLayout!=null){
                                    mSwipeRefreshLayout.setRefreshing(false);
                                }
                            }
                        });
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        // Request code 30 delivers picked paths in the "photos" string array; only the first path
        // is used.
        if (resultCode == Activity.RESULT_OK && requestCode == 30) {
            String[] pathes = result.getStringArrayExtra("photos");
            if (pathes.length > 0) {
                String path = pathes[0];
                uploadNewCover(path);
                // This refresh runs while the upload is still in flight, so the new cover appears
                // only after the refresh triggered by a successful eventApi call.
                refresh(true);
            }
        }
    }

    public void uploadNewCover(String localpath){
        TransferMgr transferMgr = new TransferMgr(getActivity());
        // Builds the storage key from the profile ID and the last four digits of the current
        // millisecond time, e.g. ID 42 at a time ending in 1234 gives "cover/c42-1234.jpg".
        String key = "cover/c" + profile.ID+"-"+System.currentTimeMillis()%10000 + ".jpg";
        transferMgr.upload(key, localpath, new TransferUploadListener() {
            @Override
            public void onSuccess(Long id, String path, String key) {
                // Deletes the local file at the path reported by the listener once the upload has
                // succeeded.
                File tmpFile = new File(path);
                if (tmpFile.exists()) {
                    tmpFile.delete();
                }
                List<NameValue> params = NameValue.list();
                // The cover URL is the storage domain from TransferConfig joined with the same key
                // used for the upload.
                params.add(new NameValue("coverurl", "http://" + TransferConfig.get().getS3Domain()+ "/" + key));
                EventProxy.getInstance().eventApi(profile.ID, params, new EventCallback() {
                    @Override
                    public void callback(Event event) {
                        // On success the list reloads on the UI thread; if the fragment is
                        // detached by then, getActivity returns null and nothing happens.
                        if(ret == 1){
                            Activity activity = getActivity();
                            if (activity != null) activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    refresh(true);
                                }
                            });

                        }
                    }
                });

            }

            // A failed upload changes nothing and shows nothing; the refresh from onActivityResult
            // has already been started.
            @Override
            public void onFailure(Long id) {

            }
        });
    }

    /**
     * Keeps the rows in entries: index 0 holds the profile Event, and every later index holds a
     * Chat, which onBindViewHolder and getItemViewType rely on when they cast.
     */
    private class ProfileAdapter extends RecyclerView.Adapter<BaseViewHolder> {

        /**
         * View-type codes returned by getItemViewType and mapped to holder classes and layouts in
         * onCreateViewHolder.
         */
        private static final int ITEMVIEWTYPE_HEAD_PROFILE=0;
        private static final int ITEMVIEWTYPE_COTENT_NORMAL=1;
        private static final int ITEMVIEWTYPE_COTENT_FAVORITE=2;
        private static final int ITEMVIEWTYPE_COTENT_LINK=3;
        private static final int ITEMVIEWTYPE_COTENT_INTEREST=4;
        private static final int ITEMVIEWTYPE_COTENT_BIO=5;

        List<Entry> entries = new ArrayList<Entry>();

        /**
         * Resets the list to the header alone; the next setData call appends the chats and
         * notifies the RecyclerView.
         */
        public void setHeader(Event event) {
            entries.clear();
            entries.add(event);
        }

        public void setData(List<Chat> chats){
            if(chats.size()>0) {
                entries.addAll(chats);
            }
            notifyDataSetChanged();
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            BaseViewHolder holder;

            switch (viewType) {
                case ITEMVIEWTYPE_HEAD_PROFILE:
                    holder = new WeproProfileHeadHolder(LayoutInflater.from(getActivity()).inflate(R.layout.wepro_item_header, parent, false));
                    break;
                case ITEMVIEWTYPE_COTENT_FAVORITE:
                    holder = new WeproProfileMeetHolder(LayoutInflater.from(getActivity()).inflate(R.layout.wepro_item_meet, parent, false));
                    break;
                case ITEMVIEWTYPE_COTENT_NORMAL:
                    holder = new WeproProfileNormalHolder(LayoutInflater.from(getActivity()).inflate(R.layout.wepro_item_normal, parent, false));
                    break;
                case ITEMVIEWTYPE_COTENT_LINK:
                    holder = new WeproProfileLinkHolder(LayoutInflater.from(getActivity()).inflate(R.layout.wepro_item_link, parent, false));
                    break;
                case ITEMVIEWTYPE_COTENT_INTEREST:
                    holder = new WeproProfileInterestHolder(LayoutInflater.from(getActivity()).inflate(R.layout.wepro_item_interest, parent, false));
                    break;
                case ITEMVIEWTYPE_COTENT_BIO:
                    holder = new WeproProfileBioHolder(LayoutInflater.from(getActivity()).inflate(R.layout.wepro_item_bio, parent, false));
                    break;
                default:
                    // getItemViewType only ever returns the six constants above, so this branch
                    // just mirrors the normal row.
                    holder = new WeproProfileNormalHolder(LayoutInflater.from(getActivity()).inflate(R.layout.wepro_item_normal, parent, false));
                    break;
            }
            // Each holder receives the current activity, which may be null if the fragment has
            // detached.
            holder.setActivity(getActivity());
            return holder;
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            if(position == 0){
                // The header binds the profile field rather than entries.get(0); after
                // setHeader(profile) both are the same object.
                holder.bindData(profile);
            }else {
                // Safe to cast only because every entry after index 0 was added by setData from a
                // Chat list.
                Chat chat = (Chat) entries.get(position);
                holder.bindData(chat);
            }

        }

        @Override
        public int getItemCount() {
            return entries.size();
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return ITEMVIEWTYPE_HEAD_PROFILE;
            } else {
                Chat chat = (Chat) entries.get(position);
                // A missing or non-numeric "style", like numbers outside 1 to 5, falls back to the
                // normal row.
                int style;
                try {
                    // For example, a style of "4" selects the interest holder, and "3" the link
                    // holder.
                    style = Integer.parseInt(chat.getExtraInfo("style"));
                } catch (NumberFormatException e) {
                    style = 0;
                }
                switch (style) {
                    case 1:
                        return ITEMVIEWTYPE_COTENT_NORMAL;
                    case 2:
                        return ITEMVIEWTYPE_COTENT_FAVORITE;
                    case 3:
                        return ITEMVIEWTYPE_COTENT_LINK;
                    case 4:
                        return ITEMVIEWTYPE_COTENT_INTEREST;
                    case 5:
                        return ITEMVIEWTYPE_COTENT_BIO;
                    default:
                        return ITEMVIEWTYPE_COTENT_NORMAL;
                }
            }
        }
    }

    /**
     * Any head-icon change posted on the bus reloads the profile and its chats.
     */
    @Subscribe
    public void whenHeadIconChanged(ChangedHeadIconEvent ev) {
        refresh(true);
    }


    /**
     * Posted when the profile data changes elsewhere; it triggers the same full reload.
     */
    @Subscribe
    public void whenProfileChanged(WeprofileNeedRefreshEvent ev) {
        refresh(true);
    }

}
