/*
 * Binds a Like record to a square tile that shows its title, a description and a viewer count, and
 * turns a tap into a chat fetch. bindData stores the item in room, and the click listener reads
 * it, so a tile must be bound before it is tapped. A tap requests the room's special chats from
 * LikeProxy and handles the result on the UI thread. On success it tags each chat with the room ID
 * and posts a SetListDataEvent keyed by channel.ID; otherwise it toasts the error. parseChats
 * turns JSON arrays stored in a chat's Message into a list of chats.
 */
package com.garmeren.android.view.timeline;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.fragments.split.SetListDataEvent;
import com.garmeren.android.httpproxy.LikeProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Like;
import com.garmeren.android.widget.BaseViewHolder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoomSquareHolder extends BaseViewHolder<Like> {

    public TextView nameView;
    public TextView descView;
    public TextView viewerView;
    /**
     * Set only by bindData; null before the first bind.
     */
    public Like room;
    private int width;

    public RoomSquareHolder(View contentView) {
        super(contentView);
        nameView = (TextView) contentView.findViewById(R.id.name_view);
        viewerView = (TextView) contentView.findViewById(R.id.viewer_view);
        descView = (TextView) contentView.findViewById(R.id.desc_view);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LikeProxy.getInstance().getSpecialChats(room.ID, 21, 0, new ChatCallback() {
                    @Override
                    public void callback(final List<Chat> chats) {
                        // View.post moves the toast and the bus post onto the UI thread.
                        itemView.post(new Runnable() {
                            @Override
                            public void run() {
                                // Success is ret equal to 1; anything else shows error, and a null
                                // error is shown as the text null.
                                if (ret == 1) {
                                    List<Entry> entries = new ArrayList<Entry>();
                                    for (Chat chat : chats) {
                                        chat.t_RoomId = room.ID;
                                        entries.add(chat);
                                    }
                                    // The posted entries live in a separate list, so clearing this
                                    // one does not empty them.
                                    chats.clear();
                                    EventBus.getBus().post(new SetListDataEvent(channel.ID, entries));
                                } else {
                                    Toast.makeText(itemView.getContext(), "" + error, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });

                    }
                });
            }
        });
    }

    /**
     * Reads the parallel arrays ids, covers and titles, looping over ids. A shorter covers or
     * titles array, a missing key or bad JSON raises JSONException, which is logged, and nothing
     * is posted. Each chat gets the room ID negated, so room 7 yields -7, plus a YouTube watch URL
     * built from its id.
     */
    private void parseChats(Chat rootChat) {
        if (!TextUtils.isEmpty(rootChat.Message)) {
            try {
                List<Entry> chats = new ArrayList<Entry>();
                JSONObject json = new JSONObject(rootChat.Message);
                JSONArray ids = json.getJSONArray("ids");
                JSONArray covers = json.getJSONArray("covers");
                JSONArray titles = json.getJSONArray("titles");
                for (int i = 0; i < ids.length(); i++) {
                    Chat chat = new Chat();
                    chat.ID = -room.ID;
                    chat.Title = titles.getString(i);
                    chat.FileUrl = covers.getString(i);
                    chat.PageUrl = "https://www.youtube.com/watch?v=" + ids.get(i);
                    chat.FollowingID = room.FollowingID;
                    chats.add(chat);
                }
                EventBus.getBus().post(new SetListDataEvent(channel.ID, chats));
            } catch (JSONException je) {
                je.printStackTrace();
            }

        }
    }

    @Override
    public void bindData(Like item) {
        room = item;
        nameView.setText(room.Title);
        descView.setText(room.getExtraInfo("description"));
        // VoteNumber is shown as a count, so 12 becomes 12 viewing.
        viewerView.setText(room.VoteNumber + " viewing");
    }

    /**
     * The tile's size is left as the layout sets it.
     */
    @Override
    public void setTileWidth(int tileWidth) {
    }

    @Override
    public void onSingleClicked() {

    }

    @Override
    public void onDoubleClicked() {

    }

}
