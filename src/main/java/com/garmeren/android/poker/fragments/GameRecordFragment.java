/*
 * Lists a room's poker game records in a RecyclerView and reports the one the user taps through
 * OnRecordSelectedListener. After the view is made, it fetches the records from the server through
 * LikeProxy and swaps them into the list on the UI thread. For a completed room with exactly one
 * record, it selects that record at once. The close button finishes the activity.
 */
package com.garmeren.android.poker.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.android.httpproxy.LikeProxy;
import com.garmeren.android.httpproxy.callback.ChatListCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Like;
import com.garmeren.android.poker.R;
import com.garmeren.android.poker.view.GameRecordTile;

import java.util.ArrayList;
import java.util.List;

public class GameRecordFragment extends Fragment {
    /**
     * Starts empty, so the adapter shows no rows until a fetch returns; it is replaced by the
     * fetched list, not filled.
     */
    private List<Chat>          records = new ArrayList<Chat>();
    private Like                room;
    private RecyclerView        listView;
    private View                closeBtn;
    private OnRecordSelectedListener  mListener;

    public static GameRecordFragment newInstance(Like room, OnRecordSelectedListener listener) {
        GameRecordFragment fragment = new GameRecordFragment();
        fragment.room = room;
        fragment.mListener = listener;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View rootView = inflater.inflate(R.layout.fragment_game_record, container, false);
        closeBtn = rootView.findViewById(R.id.out_btn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        listView = (RecyclerView)rootView.findViewById(R.id.list_view);
        listView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        RecyclerView.Adapter<GameRecordTile> listAdapter = new RecyclerView.Adapter<GameRecordTile>() {
            @Override
            public GameRecordTile onCreateViewHolder(ViewGroup parent, int viewType) {
                // Every tile gets both player ids and names; opponentAccountId must be numeric
                // text, or Long.parseLong throws.
                View view = LayoutInflater.from(getContext()).inflate(R.layout.game_record_tile, listView, false);
                final GameRecordTile tile = new GameRecordTile(view);
                tile.setIdName(room.AccountID, room.getAccountName(), Long.parseLong(room.getExtraInfo("opponentAccountId")), room.getExtraInfo("opponentUserName"));
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(mListener != null){
                            // tile.chat is read at click time, not when the holder is made, so the
                            // click reports the chat the tile holds at that moment.
                            mListener.onSelected(tile.chat);
                        }
                    }
                });
                return tile;
            }

            @Override
            public void onBindViewHolder(GameRecordTile holder, int position) {
                // The adapter reads the records field on each call, so replacing the list and
                // calling notifyDataSetChanged is enough to show new data.
                holder.bindData(records.get(position));
            }

            @Override
            public int getItemCount() {
                return records.size();
            }
        };
        listView.setAdapter(listAdapter);

        return  rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if(room == null){
            // The room is not kept when the system recreates the fragment; the activity adds a new
            // game screen once it has loaded the room again, so this copy stays empty.
            return;
        }
        LikeProxy.getInstance().getChatsFromServerBySubtype(room.FollowingID, room.ID, Chat.TYPE_POKER, null, 1, new ChatListCallback() {
            @Override
            public void callback(List<Chat> chats) {
                // ret is the result code on the callback; only ret 1 with a non-empty list changes
                // the screen, so an empty or failed fetch leaves the list as it was.
                if(ret == 1 && chats != null && chats.size() > 0){
                    // A null activity means the fragment is detached, and the result is dropped.
                    if(getActivity() != null){
                        // Views must be changed on the UI thread, so the update is posted there.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                records = chats;
                                listView.getAdapter().notifyDataSetChanged();
                                // A completed room with exactly one record opens it straight away
                                // through the listener.
                                if(room.SubType >= Like.SUBTYPE_POKER_COMPLETED){
                                    if(records.size() == 1){
                                        mListener.onSelected(records.get(0));
                                    }
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Returns the live list, not a copy; it is empty until a fetch succeeds.
     */
    public List<Chat> getRecords(){
        return records;
    }

    public interface OnRecordSelectedListener{
        void onSelected(Chat chat);
    }
}
