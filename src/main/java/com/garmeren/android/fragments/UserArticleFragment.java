/*
 * Lists a user event's chats as tiles in a one-column grid and pages further as the user scrolls.
 * The first load runs command ":" on the user's ID and replaces the list. When a downward scroll
 * reaches the last item, loadMore repeats the command with the last chat's CreateTime and appends
 * the results. isLoadMore stops overlapping page requests, and hasNoMore stops paging once a
 * request returns no chats.
 */
package com.garmeren.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.android.R;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.view.timeline.ChatYkItem2Holder;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class UserArticleFragment extends Fragment {
    private Event mUser;
    private boolean isLoadMore = false;
    private boolean hasNoMore = false;

    private RecyclerView listView;
    private ArticleTileAdapter listAdapter;

    private GridLayoutManager mLayoutManager;

    private int tileWidth;

    /**
     * The user is set directly and also stored as JSON in the arguments, so a recreated fragment
     * can rebuild it in onCreateView.
     */
    public static UserArticleFragment newInstance(Event mUser){
        UserArticleFragment f = new UserArticleFragment();
        f.setUser(mUser);
        Bundle args = new Bundle();
        args.putString("USER_JSON", new Gson().toJson(mUser));
        f.setArguments(args);
        return f;
    }

    public void setUser(Event user) {
        mUser = user;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mUser == null && getArguments() != null) {
            // A copy the system recreates gets the user back from its arguments.
            mUser = new Gson().fromJson(getArguments().getString("USER_JSON"), Event.class);
        }
        int width = SystemUtil.getScreenWidth(getActivity());
        // Tiles span the screen width minus the root padding on both sides; for example, a 1080 px
        // screen with a 32 px margin gives 1016 px tiles.
        tileWidth = width - getResources().getDimensionPixelSize(R.dimen.content_margin) * 2;
        View root = inflater.inflate(R.layout.activity_list_only, container, false);
        listView = (RecyclerView) root.findViewById(R.id.list_view);

        root.setPadding(getResources().getDimensionPixelSize(R.dimen.content_margin), getResources().getDimensionPixelSize(R.dimen.content_margin), getResources().getDimensionPixelSize(R.dimen.content_margin), getResources().getDimensionPixelSize(R.dimen.content_margin));

        mLayoutManager = new GridLayoutManager(getContext(), 1);
        listView.setLayoutManager(mLayoutManager);

        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int lastVisibleItem = mLayoutManager.findLastVisibleItemPosition();
                int totalItemCount = mLayoutManager.getItemCount();

                // This fires when the last visible position reaches the last index during a
                // downward scroll; for example, with 20 items and position 19 visible, 19 >= 19
                // triggers a load.
                if (lastVisibleItem >= totalItemCount - 1 && dy > 0) {
                    if (!isLoadMore && !hasNoMore) {
                        loadMore();
                    }
                }
            }
        });

        listAdapter = new ArticleTileAdapter();
        listView.setAdapter(listAdapter);

        refresh(false);

        return root;
    }

    /**
     * Does nothing without a user. On success a null chat list becomes empty and replaces the
     * adapter's list, which can clear it; a failure leaves the list as it is.
     */
    public void refresh(boolean realtime){
        if(mUser != null){
            EventProxy.getInstance().command(mUser.ID, ":", null, null, realtime, new CommandCallback() {
                @Override
                public void callback() {
                    if(ret == 1){
                        if(chats==null){
                            chats=new ArrayList<Chat>();
                        }
                        if(null!=getActivity()){
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    listAdapter.setDatas(chats);
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    /**
     * The last loaded chat's CreateTime is the paging cursor. An empty successful page sets
     * hasNoMore, which ends all further paging.
     */
    public void loadMore(){
        isLoadMore = true;

        Chat chat = listAdapter.getLastItem();
        if(chat != null) {
            EventProxy.getInstance().command(mUser.ID, ":", null, chat.CreateTime, true, new CommandCallback() {
                @Override
                public void callback() {
                    if(ret == 1){
                        if(chats==null){
                            chats=new ArrayList<Chat>();
                        }
                        if(chats.size() == 0){
                            hasNoMore = true;
                        }
                        if(null!=getActivity()){
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    listAdapter.appDatas(chats);
                                }
                            });
                        }
                    }

                    // Cleared after every response, failures included, so a later scroll can try
                    // again.
                    isLoadMore = false;
                }
            });
        }
    }

    private class ArticleTileAdapter extends RecyclerView.Adapter<ChatYkItem2Holder> {

        List<Chat> entryList;

        public ArticleTileAdapter(){
            entryList = new ArrayList<>();
        }

        public void setDatas(List<Chat> entries)
        {
            this.entryList.clear();
            this.entryList.addAll(entries);
            notifyDataSetChanged();
        }

        /**
         * Appends to the existing list; refresh replaces it through setDatas instead.
         */
        public void appDatas(List<Chat> entries)
        {
            this.entryList.addAll(entries);
            notifyDataSetChanged();
        }

        /**
         * Returns null for an empty list, which makes loadMore skip the request.
         */
        public Chat getLastItem(){
            if(entryList.size() > 0){
                return entryList.get(entryList.size()-1);
            }
            return null;
        }

        @Override
        public ChatYkItem2Holder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            return new ChatYkItem2Holder(LayoutInflater.from(getContext()).inflate(R.layout.chat_tile_yk_item2, null, false));
        }

        @Override
        public void onBindViewHolder(ChatYkItem2Holder holder, int position)
        {
            // The width is set before binding so the holder can size the tile from it.
            holder.setTileWidth(tileWidth);
            holder.bindData(entryList.get(position));
        }

        @Override
        public int getItemCount()
        {
            return entryList.size();
        }
    }
}
