/*
 * Shows a chat message that carries a set of videos as a horizontal, scrollable row of cards.
 * bindData parses the message JSON into the shared videos list and then refreshes the anonymous
 * adapter built in the constructor. That adapter reads the same list for its count, titles and
 * cover images. Tapping a card reads the video id stored in the card's tag during binding and
 * opens a ContainerActivity video page for a watch URL built from that id.
 */
package com.garmeren.android.view.room;

import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.model.Chat;
import com.garmeren.android.utils.CLog;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YoutubeChatViewHolder extends BaseChatViewHolder {

    public Handler uiHandler = new Handler();
    public RecyclerView listView;
    /**
     * Written only by bindData and read by the adapter. It is rebuilt on every bind, so a recycled
     * holder never shows the videos of a previous chat.
     */
    private List<YoutubeItem> videos = new ArrayList<>();

    public YoutubeChatViewHolder(View itemView, boolean isHost) {
        super(itemView, isHost);

        listView = (RecyclerView) itemView.findViewById(R.id.video_list_view);
        listView.setLayoutManager(new LinearLayoutManager(mActivity, LinearLayoutManager.HORIZONTAL, false));
        listView.setAdapter(new RecyclerView.Adapter() {

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // Inflated against listView without attaching it, so the card gets layout params
                // suited to the RecyclerView.
                View iv = LayoutInflater.from(mActivity).inflate(R.layout.chat_item_youtube_content_item, listView, false);

                RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(iv) {
                };
                // Set once per created card. The listener reads the tag at click time, so it
                // follows whichever position the card was last bound to.
                iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ContainerActivity.go(mActivity, ContainerActivity.TYPE_VIDEO, "https://www.youtube.com/watch?v=" + view.getTag().toString());

                    }
                });
                return holder;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ImageView iv = (ImageView) holder.itemView.findViewById(R.id.video_cover_view);
                TextView tv = (TextView) holder.itemView.findViewById(R.id.video_title_view);
                // The tag is the only channel that carries the video id to the click listener
                // above.
                holder.itemView.setTag(videos.get(position).id.toString());
                String title = videos.get(position).title.toString();
                tv.setText(title);
                String cover = videos.get(position).cover.toString();
                // Picasso fetches the cover asynchronously and sets it on iv when it arrives.
                Picasso.with(mActivity).load(cover).into(iv);
            }

            @Override
            public int getItemCount() {
                return videos.size();
            }
        });
    }

    private class YoutubeItem {
        String id;
        String cover;
        String title;

        public YoutubeItem(String id, String cover, String title) {
            this.id = id;
            this.cover = cover;
            this.title = title;
        }
    }

    @Override
    public void bindData(Chat chat) {
        super.bindData(chat);
        // Cleared before parsing, so an empty message or one that fails to parse leaves the row
        // empty.
        videos.clear();
        goItemBtn.setVisibility(View.GONE);
        CLog.e("Youtube", chat.Message);
        if (!TextUtils.isEmpty(chat.Message)) {
            try {
                JSONObject json = new JSONObject(chat.Message);
                // All three keys must be present; a missing key throws before the loop, so nothing
                // is added.
                JSONArray ids = json.getJSONArray("ids");
                JSONArray covers = json.getJSONArray("covers");
                JSONArray titles = json.getJSONArray("titles");
                // The ids array sets the count. If covers or titles is shorter, getString throws
                // at that index and the earlier items stay: with 3 ids and 2 titles, two cards are
                // shown.
                for (int i = 0; i < ids.length(); i++) {
                    videos.add(new YoutubeItem(ids.getString(i), covers.getString(i), titles.getString(i)));
                }
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }

        // Runs after a parse failure too, so the row always reflects the cleared or partial list.
        listView.getAdapter().notifyDataSetChanged();
    }

    @Override
    protected List<NameValue> getExtraAction() {

        // The video card adds no entries of its own to the extra-action menu.
        final List<NameValue> options = NameValue.list();

        return options;
    }

    @Override
    protected void executeClick() {
        if (chat != null) {

        }
    }

    @Override
    protected void configClick() {
    }
}
