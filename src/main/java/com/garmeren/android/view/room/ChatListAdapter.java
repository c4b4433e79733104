/*
 * Backs a chat RecyclerView with a list of Chat items kept newest first by ModifyTime, plus a
 * separate list of locally created items that survive full reloads. Server pages arrive through
 * setData, appendMore and appendNews. Local items arrive through appendItem and are later updated
 * by replaceTemp or changeItemState, and each of these ends in notifyDataSetChanged.
 * getItemViewType packs the sender side and the content kind into one integer, which
 * onCreateViewHolder unpacks to build a side-specific frame around a kind-specific body and
 * holder. A selection mode shows check boxes whose state lives in a map keyed by chat ID.
 */
package com.garmeren.android.view.room;

import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.model.Chat;
import com.garmeren.android.utils.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ChatListAdapter extends RecyclerView.Adapter<BaseChatViewHolder>
{
    public final static String TAG = "ChatListAdapter";
    public final static int MODE_NORMAL = 0;
    public final static int MODE_SELECT = 1;
    /**
     * Current display mode; MODE_SELECT makes onBindViewHolder show and set each row's check box.
     */
    private int mode = MODE_NORMAL;
    /**
     * Rows in display order: RecyclerView position i is chats.get(i).
     */
    List<Chat> chats = new ArrayList<Chat>();
    /**
     * Locally added items; setData appends them again after replacing chats, so they stay listed
     * until replaceTemp removes them.
     */
    List<Chat> temps = new ArrayList<Chat>();
    private FragmentActivity mActivity;

    /**
     * Selected chats keyed by ID; onBindViewHolder reads it to tick boxes, getSelectedList exposes
     * its values and switchMode empties it.
     */
    Map<Long, Chat> selectedMap = new HashMap<Long, Chat>();

    /**
     * Every voice holder ever created, kept so onDestroy can release each one; entries are never
     * removed.
     */
    private List<VoiceChatViewHolder> voiceHolders = new ArrayList<VoiceChatViewHolder>();

    public ChatListAdapter(FragmentActivity act)
    {
        mActivity = act;
    }

    /**
     * Changing mode always drops the selection and rebinds all rows, so entering select mode
     * starts with nothing ticked.
     */
    public void switchMode(int m)
    {
        mode = m;
        selectedMap.clear();
        notifyDataSetChanged();
    }

    public int getMode()
    {
        return mode;
    }

    /**
     * Replaces the server rows, re-adds the temps and sorts; items added by appendItem would
     * otherwise vanish on reload.
     */
    public void setData(List<Chat> list)
    {
        chats.clear();
        chats.addAll(list);
        if (temps != null && temps.size() > 0)
        {
            chats.addAll(temps);
        }
        sort();
        notifyDataSetChanged();
    }

    /**
     * Adds an older page at the end. It resorts only when a temp exists and the last temp's
     * TakenTime is earlier than the first new item's TakenTime; otherwise items keep arrival
     * order. A null or empty list changes nothing and sends no notification.
     */
    public void appendMore(List<Chat> list)
    {
        if (list == null || list.size() == 0)
        {
            return;
        }
        checkDuplicate(list);
        chats.addAll(list);
        if(temps != null && temps.size() > 0 && list.size() > 0 && temps.get(temps.size() - 1).TakenTime < list.get(0).TakenTime)
        {
            sort();
        }
        notifyDataSetChanged();
    }

    /**
     * Like appendMore, but the page goes in front of the existing rows in its given order,
     * followed by the same conditional sort.
     */
    public void appendNews(List<Chat> list)
    {
        if (list == null || list.size() == 0)
        {
            return;
        }
        checkDuplicate(list);
        chats.addAll(0, list);
        if(temps != null && temps.size() > 0 && list.size() > 0 && temps.get(temps.size() - 1).TakenTime < list.get(0).TakenTime)
        {
            sort();
        }
        notifyDataSetChanged();
    }

    // Only the first new item is checked against the existing chats
    private void checkDuplicate(List<Chat> news)
    {
        Iterator<Chat> nIt = news.iterator();
        if (nIt.hasNext())
        {
            Chat one = nIt.next();
            Iterator<Chat> cIt = chats.iterator();
            while (cIt.hasNext())
            {
                Chat c = cIt.next();
                if(one.ID == null || c.ID == null)
                {
                    continue;
                }
                if (one.ID.longValue() == c.ID.longValue())
                {
                    nIt.remove();
                    return;
                }
            }
        }
    }

    /**
     * Only queues items in temps: they stay out of chats until the next setData, and no
     * notification is sent.
     */
    public void insertData(List<Chat> list)
    {
        temps.addAll(list);
    }

    /**
     * The same object goes into both lists, so a state change made through one list is seen
     * through the other.
     */
    public void appendItem(Chat tempChat)
    {
        temps.add(0, tempChat);
        chats.add(0, tempChat);
        notifyDataSetChanged();
    }

    /**
     * Descending by ModifyTime; equal times compare as 0, so they keep their relative order.
     */
    private void sort()
    {
        Collections.sort(chats, new Comparator<Chat>()
        {

            @Override
            public int compare(Chat lhs, Chat rhs)
            {
                // Example: ModifyTime values 5, 9, 7 end up ordered 9, 7, 5.
                return lhs.ModifyTime < rhs.ModifyTime ? 1 : (lhs.ModifyTime > rhs.ModifyTime ? -1 : 0);
            }

        });
    }

    /**
     * Copies the content fields of the first chat with the same ID value into the stored object.
     * ModifyTime, state and Type stay as they were, so the order doesn't change. No match means no
     * notification.
     */
    public void update(Chat chat)
    {
        Iterator<Chat> cIt = chats.iterator();
        while (cIt.hasNext())
        {
            Chat tmp = cIt.next();
            if (chat.ID.longValue() == tmp.ID.longValue())
            {
                tmp.Title = chat.Title;
                tmp.Message = chat.Message;
                tmp.FileUrl = chat.FileUrl;
                tmp.PageUrl = chat.PageUrl;
                tmp.Address = chat.Address;
                tmp.Lat = chat.Lat;
                tmp.Log = chat.Log;
                notifyDataSetChanged();
                break;
            }
        }
    }

    public void delete(Chat chat)
    {
        Iterator<Chat> cIt = chats.iterator();
        while (cIt.hasNext())
        {
            Chat tmp = cIt.next();
            if (chat.ID.longValue() == tmp.ID.longValue())
            {
                cIt.remove();
                notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Same removal as delete, but the RecyclerView isn't told, so the caller must call a notify
     * method itself or the item count and views disagree.
     */
    public void deleteWithoutNotify(Chat chat)
    {
        Iterator<Chat> cIt = chats.iterator();
        while (cIt.hasNext())
        {
            Chat tmp = cIt.next();
            if (chat.ID.longValue() == tmp.ID.longValue())
            {
                cIt.remove();
                break;
            }
        }
    }

    /**
     * Swaps a local item for its confirmed chat. The first match of tempId is removed from temps
     * and from chats, then chat is added and the list is resorted. chat is added even when tempId
     * matched nothing.
     */
    public void replaceTemp(Long tempId, Chat chat)
    {
        Iterator<Chat> tempIt = temps.iterator();
        while (tempIt.hasNext())
        {
            Chat tmp = tempIt.next();
            if (tempId.longValue() == tmp.ID.longValue())
            {
                tempIt.remove();
                break;
            }
        }

        Iterator<Chat> cIt = chats.iterator();
        while (cIt.hasNext())
        {
            Chat tmp = cIt.next();
            if (tempId.longValue() == tmp.ID.longValue())
            {
                cIt.remove();
                break;
            }
        }

        chats.add(chat);
        sort();
        notifyDataSetChanged();
    }

    /**
     * Sets state on the first match in each list; for an item from appendItem both matches are the
     * same object. It always notifies, even without a match.
     */
    public void changeItemState(Long tempId, int state)
    {
        Iterator<Chat> tempIt = temps.iterator();
        while (tempIt.hasNext())
        {
            Chat tmp = tempIt.next();
            if (tempId.longValue() == tmp.ID.longValue())
            {
                tmp.state = state;
                break;
            }
        }

        Iterator<Chat> cIt = chats.iterator();
        while (cIt.hasNext())
        {
            Chat tmp = cIt.next();
            if (tempId.longValue() == tmp.ID.longValue())
            {
                tmp.state = state;
                break;
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Decodes the value from getItemViewType: the tens digit picks the frame (1 is the current
     * account on the right, 2 is others on the left, anything else is centered), and the ones
     * digit picks the body. Example: 10 + ITEMTYPE_TEXT gives the right frame with a text body.
     * isHost is true only for the right frame.
     */
    @Override
    public BaseChatViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view;
        int accountType = viewType / 10;
        int contentType = viewType % 10;

        if (accountType == 1)
        {
            view = LayoutInflater.from(mActivity).inflate(R.layout.chat_item_right, parent, false);
        }
        else if (accountType == 2)
        {
            view = LayoutInflater.from(mActivity).inflate(R.layout.chat_item_left, parent, false);
        }
        else
        {
            view = LayoutInflater.from(mActivity).inflate(R.layout.chat_item_center, parent, false);
        }

        ViewGroup contentLayout = (ViewGroup) view.findViewById(R.id.content_layout);
        final BaseChatViewHolder holder;
        View content;
        switch (contentType)
        {
            case BaseChatViewHolder.ITEMTYPE_IMAGE:
                content = LayoutInflater.from(mActivity).inflate(R.layout.chat_item_pic_content, parent, false);
                contentLayout.addView(content);
                // Image, video and voice bodies clear the content frame's background color.
                contentLayout.setBackgroundColor(Color.TRANSPARENT);
                holder = new ImageChatViewHolder(view, accountType == 1);
                break;
            case BaseChatViewHolder.ITEMTYPE_MAP:
                content = LayoutInflater.from(mActivity).inflate(R.layout.chat_item_map_content, parent, false);
                contentLayout.addView(content);
                holder = new MapChatViewHolder(view, accountType == 1);
                break;
            case BaseChatViewHolder.ITEMTYPE_BROADCAST:
                content = LayoutInflater.from(mActivity).inflate(R.layout.chat_item_broadcast, parent, false);
                contentLayout.addView(content);
                holder = new BroadcastChatViewHolder(view, accountType == 1);
                break;
            case BaseChatViewHolder.ITEMTYPE_FILE:
                content = LayoutInflater.from(mActivity).inflate(R.layout.chat_item_file_content, parent, false);
                contentLayout.addView(content);
                holder = new FileChatViewHolder(view, accountType == 1);
                break;
            case BaseChatViewHolder.ITEMTYPE_VIDEO:
                content = LayoutInflater.from(mActivity).inflate(R.layout.chat_item_video_content, parent, false);
                contentLayout.addView(content);
                contentLayout.setBackgroundColor(Color.TRANSPARENT);
                holder = new VideoChatViewHolder(view, accountType == 1);
                break;
            case BaseChatViewHolder.ITEMTYPE_VOICE:
                content = LayoutInflater.from(mActivity).inflate(R.layout.chat_item_voice_content, parent, false);
                contentLayout.addView(content);
                contentLayout.setBackgroundColor(Color.TRANSPARENT);
                holder = new VoiceChatViewHolder(view, accountType == 1);
                voiceHolders.add((VoiceChatViewHolder)holder);
                break;
            case BaseChatViewHolder.ITEMTYPE_PROFILE:
                content = LayoutInflater.from(mActivity).inflate(R.layout.chat_item_profile_content, parent, false);
                contentLayout.addView(content);
                holder = new ProfileChatViewHolder(view, accountType == 1);
                break;
            case BaseChatViewHolder.ITEMTYPE_TEXT:
                content = LayoutInflater.from(mActivity).inflate(R.layout.chat_item_text_content, parent, false);
                contentLayout.addView(content);
                holder = new TextChatViewHolder(view, accountType == 1);
                break;
            case BaseChatViewHolder.ITEMTYPE_YOUTUBE:
                content = LayoutInflater.from(mActivity).inflate(R.layout.chat_item_youtube_content, parent, false);
                contentLayout.addView(content);
                holder = new YoutubeChatViewHolder(view, accountType == 1);
                break;
            // Any other content type, ITEMTYPE_FULL among them, gets the full body with title,
            // address, message and image.
            default:
                content = LayoutInflater.from(mActivity).inflate(R.layout.chat_item_full_content, parent, false);
                contentLayout.addView(content);
                holder = new FullChatViewHolder(view, accountType == 1);
        }
        holder.setAdapter(this);
        holder.setActivity(mActivity);
        // The adapter's listener is read when the click happens, so a listener set after the
        // holder was created still receives it.
        holder.setExClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (itemClickListener != null)
                {
                    itemClickListener.onItemClick();
                }
            }
        });
        // configClick runs last, after the holder has its adapter, activity and extra listener.
        holder.configClick();
        return holder;
    }

    /**
     * In normal mode the check box is only hidden; its checked state is left as the last
     * select-mode bind set it.
     */
    @Override
    public void onBindViewHolder(BaseChatViewHolder holder, int position)
    {
        Chat chat = chats.get(position);
        holder.bindData(chat);
        holder.setCheckVisible(mode == MODE_SELECT);
        if (mode == MODE_SELECT)
        {
            holder.setChecked(selectedMap.containsKey(chat.ID));
        }
    }

    /**
     * IDs in display order, index-aligned with adapter positions.
     */
    public long[] getItemIds()
    {
        long[] ids = new long[chats.size()];
        for (int i = 0; i < chats.size(); i++)
        {
            Chat chat = chats.get(i);
            ids[i] = chat.ID.longValue();
        }
        return ids;
    }

    @Override
    public int getItemCount()
    {
        return chats.size();
    }

    // View type = account type * 10 + content type
    @Override
    public int getItemViewType(int position)
    {
        Chat chat = chats.get(position);
        int contentType = getContentType(chat);
        // YouTube items get no account offset. For all others the sign of AccountID is ignored
        // when comparing with the current account.
        if (chat.Type != Chat.TYPE_YOUTUBE)
        {
            if (Math.abs(chat.AccountID) == AppConfiguration.get().ACCOUNT_ID)
            {
                contentType += 10;
            }
            else
            {
                contentType += 20;
            }
        }
        return contentType;
    }

    /**
     * Checks are made in this order: YouTube, file chat (kept as the default FILE), map, share
     * (profile), then a non-empty PageUrl that is a broadcast or ends in m3u8. Next, a FileUrl
     * without a PageUrl is classified by its suffix. Anything left is text when there is a message
     * but no title, and full otherwise.
     */
    private int getContentType(Chat chat)
    {
        int contentType = BaseChatViewHolder.ITEMTYPE_FILE;
        if (chat.Type == Chat.TYPE_YOUTUBE)
        {
            contentType = BaseChatViewHolder.ITEMTYPE_YOUTUBE;
        }
        else if (chat.Type != Chat.TYPE_FILECHAT)
        {
            if (chat.Type == Chat.TYPE_MAPCHAT)
            {
                contentType = BaseChatViewHolder.ITEMTYPE_MAP;
            }
            else if(chat.Type == Chat.TYPE_SHARE)
            {
                contentType = BaseChatViewHolder.ITEMTYPE_PROFILE;
            }
            else if (!TextUtils.isEmpty(chat.PageUrl) && (chat.Type == Chat.TYPE_BROADCAST || chat.PageUrl.endsWith("m3u8")))
            {
                return BaseChatViewHolder.ITEMTYPE_BROADCAST;
            }
            else
            {
                if (!TextUtils.isEmpty(chat.FileUrl) && TextUtils.isEmpty(chat.PageUrl))
                {
                    String url;
                    // When FileUrl passes Util.isInteger, the suffix is taken from AudioUrl
                    // instead.
                    if (Util.isInteger(chat.FileUrl))
                    {
                        url = chat.AudioUrl;
                    }
                    else
                    {
                        url = chat.FileUrl;
                    }
                    // mp4 and m4a are matched case-sensitively and the image suffixes
                    // case-insensitively: "a.PNG" is an image, but "a.MP4" falls through to text
                    // or full.
                    if (url.endsWith("mp4"))
                    {
                        return BaseChatViewHolder.ITEMTYPE_VIDEO;
                    }
                    if (url.endsWith("m4a"))
                    {
                        return BaseChatViewHolder.ITEMTYPE_VOICE;
                    }
                    if (url.toLowerCase().endsWith("jpg") || url.toLowerCase().endsWith("png") || url.toLowerCase().endsWith("gif"))
                    {
                        return BaseChatViewHolder.ITEMTYPE_IMAGE;
                    }
                }
                if (!TextUtils.isEmpty(chat.Message) && TextUtils.isEmpty(chat.Title))
                {
                    contentType = BaseChatViewHolder.ITEMTYPE_TEXT;
                }
                else
                {
                    contentType = BaseChatViewHolder.ITEMTYPE_FULL;
                }
            }
        }

        return contentType;
    }

    /**
     * Oldest ModifyTime among chats with ID >= 0. Returns null for an empty list and 0 when every
     * ID is negative. Example: (ID 3, time 50), (ID -1, time 10), (ID 4, time 40) gives 40.
     */
    public Long getLastItemTime()
    {
        Long msgModifyTime = null;
        if (chats.size() > 0)
        {
            msgModifyTime = 0L;
            for (Chat chat : chats)
            {
                if (chat.ID >= 0)
                {
                    if (chat.ModifyTime < msgModifyTime || msgModifyTime == 0)
                    {
                        msgModifyTime = chat.ModifyTime;
                    }
                }
            }
        }
        return msgModifyTime;
    }

    /**
     * Chat with the latest ModifyTime whose SubType lies in the inclusive AMA ask-to-reject range,
     * or null if none. On equal times the first one in list order is kept.
     */
    public Chat getLatestAMAItem()
    {
        Long msgModifyTime = 0L;
        Chat msgOne = null;
        if (chats.size() > 0)
        {
            for (Chat chat : chats)
            {
                if (chat.SubType >= Chat.SUBTYPE_AMA_ASK && chat.SubType <= Chat.SUBTYPE_AMA_REJECT)
                {
                    if (msgModifyTime < chat.ModifyTime || msgModifyTime == 0)
                    {
                        msgModifyTime = chat.ModifyTime;
                        msgOne = chat;
                    }
                }
            }
        }
        return msgOne;
    }

    /**
     * Reaches every voice holder created, including ones the RecyclerView has recycled.
     */
    public void onDestroy()
    {
        for (VoiceChatViewHolder holder: voiceHolders)
        {
            holder.onDestroy();
        }
    }

    private OnItemClickListener itemClickListener;

    public void setOnItemClickListener(OnItemClickListener listener)
    {
        itemClickListener = listener;
    }

    /**
     * Returns the map's live values view rather than a copy, so it changes whenever the selection
     * does.
     */
    public Collection<Chat> getSelectedList()
    {
        return selectedMap.values();
    }

    public interface OnItemClickListener
    {
        public void onItemClick();
    }
}
