/*
 * Binds a Like record to a horizontal tile that shows its title, how long ago it changed and a
 * face icon, and turns a tap into a chat fetch. bindData stores the item in room, and the click
 * listener later reads it, so a tile must be bound before it can be tapped. A tap asks LikeProxy
 * for the room's special chats and hands the result to itemView.post. On success it stamps each
 * chat with the room ID and posts a SetListDataEvent keyed by channel.ID; otherwise it shows the
 * error as a toast. parseChats builds a similar event from JSON held in a chat's Message.
 */
package com.garmeren.android.view.timeline;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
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
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoomHorizotalHolder extends BaseViewHolder<Like> {

    public TextView nameView;
    public ImageView iconView;
    public TextView timeView;
    /**
     * Current item, assigned only in bindData and read by the click listener, so it stays null
     * until the first bind.
     */
    public Like room;
    private int width;

    public RoomHorizotalHolder(View contentView) {
        super(contentView);
        nameView = (TextView) contentView.findViewById(R.id.name_view);
        iconView = (ImageView) contentView.findViewById(R.id.icon_view);
        timeView = (TextView) contentView.findViewById(R.id.time_view);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LikeProxy.getInstance().getSpecialChats(room.ID, 21, 0, new ChatCallback() {
                    @Override
                    public void callback(final List<Chat> chats) {
                        // View.post runs the toast and the bus post on the UI thread, whatever
                        // thread delivers the callback.
                        itemView.post(new Runnable() {
                            @Override
                            public void run() {
                                // Only ret equal to 1 counts as success; any other value shows the
                                // error text instead.
                                if (ret == 1) {
                                    List<Entry> entries = new ArrayList<Entry>();
                                    for (Chat chat : chats) {
                                        chat.t_RoomId = room.ID;
                                        entries.add(chat);
                                    }
                                    // The entries were copied into a separate list, so clearing
                                    // the callback's list afterwards leaves the posted data
                                    // intact.
                                    chats.clear();
                                    EventBus.getBus().post(new SetListDataEvent(channel.ID, entries));
                                } else {
                                    // String concatenation turns a null error into the text null
                                    // rather than throwing.
                                    Toast.makeText(itemView.getContext(), "" + error, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });

                    }
                });
            }
        });
    }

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
        timeView.setText(DateUtil.getDateTimeAgo(mActivity, room.ModifyTime));
        // A negative AccountID switches the face key to the absolute OriginalID, so AccountID -5
        // with OriginalID -17 loads face 17. The same key picks the background color. The letter
        // is the title's first character, or T when the title is empty, and the icon's layout
        // width sets the size.
        FaceLoader.load(mActivity, room.AccountID < 0 ? Math.abs(room.OriginalID) : room.AccountID, !TextUtils.isEmpty(room.Title) ? room.Title.substring(0, 1) : "T", Util.getBackgroundColor(room.AccountID < 0 ? Math.abs(room.OriginalID) : room.AccountID),
                iconView.getLayoutParams().width, iconView);
    }

    /**
     * The tile width is ignored, so the tile keeps the size set by its layout.
     */
    @Override
    public void setTileWidth(int tileWidth) {
    }

    /**
     * Both click hooks do nothing; taps go through the listener attached in the constructor.
     */
    @Override
    public void onSingleClicked() {

    }

    @Override
    public void onDoubleClicked() {

    }

}
