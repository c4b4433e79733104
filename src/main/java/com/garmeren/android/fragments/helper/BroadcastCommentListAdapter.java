/*
 * Adapts an in-memory list of broadcast comments to a RecyclerView. appendData first drops
 * incoming comments whose ID is already held. It then filters the call-control comment types,
 * posting call events on the EventBus, before appending what remains and notifying the inserted
 * range. getItemViewType only returns the tip, call or text types, so rows use one of those three
 * holders. Call rows remove themselves when accepted, when ignored, or 5 seconds after being
 * bound. Every holder extends CommentViewHolder, which fills in the author's name and avatar.
 */
package com.garmeren.android.fragments.helper;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.events.AcceptCallEvent;
import com.garmeren.android.events.CallRtcSuccessCancel;
import com.garmeren.android.events.CallRtcSuccessEvent;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.PeopleInfoPopup;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BroadcastCommentListAdapter extends RecyclerView.Adapter<BroadcastCommentListAdapter.CommentViewHolder> {
    public static final int ITEM_TYPE_TEXT = 0;
    public static final int ITEM_TYPE_IMAGE = 1;
    public static final int ITEM_TYPE_AUDIO = 2;
    public static final int ITEM_TYPE_VIDEO = 3;
    public static final int ITEM_TYPE_TIPS = 4;
    public static final int ITEM_TYPE_CALL = 5;

    /**
     * The live backing list; the call holder's click listeners and its handler remove entries from
     * it directly.
     */
    private List<Comment> comments = new ArrayList<>();
    private Activity mActivity;
    private Chat mChat;

    public BroadcastCommentListAdapter(Activity act) {
        mActivity = act;
    }

    public void setActivity(Activity act) {
        mActivity = act;
    }

    /**
     * Filters the incoming list in place, handling its call-related comment types, then appends
     * what is left. The given chat is stored even when t is null.
     */
    public void appendData(List<Comment> t, Chat chat) {
        mChat = chat;
        if (t == null) {
            return;
        }

        //remove duplicated comment if exist.
        if (comments.size() > 0) {
            Iterator<Comment> iterator = t.iterator();
            while (iterator.hasNext()) {
                Comment comm = iterator.next();
                for (Comment comment : comments) {
                    if (comm.ID.equals(comment.ID)) {
                        iterator.remove();
                        break;
                    }
                }
            }
        }

        if (t.size() > 0){
            // Removing at i and then decrementing i makes the element that shifted into slot i the
            // next one examined. Example: for a non-broadcaster, [call, text] removes the call, i
            // becomes -1, then 0, and the text comment is checked.
            for (int i = 0; i < t.size(); i++){
                // call requests are shown only to the broadcaster
                if (t.get(i).CommentType==Comment.COMMENTTYPE_COMMENT_IRC_CALL){
                    // chat must be non-null whenever a call comment arrives. intValue() compares
                    // numbers rather than Integer identities.
                    if (AppConfiguration.get().ACCOUNT_ID.intValue()!=chat.getAccountId().intValue()){
                        t.remove(i);
                        i--;
                        continue;
                    }
                }
                // Accept comments never stay in the list. PhotoID is compared with the viewer's
                // account here, and only a match posts CallRtcSuccessEvent carrying the comment's
                // Message.
                if (t.get(i).CommentType==Comment.COMMENTTYPE_COMMENT_IRC_ACCEPT){
                    if (t.get(i).PhotoID.intValue()==AppConfiguration.get().ACCOUNT_ID.intValue()){
                        EventBus.getBus().post(new CallRtcSuccessEvent(t.get(i).Message));
                    }
                    t.remove(i);
                    i--;
                    continue;
                }
                // Type 54 stays in the list and fires a cancel event for the matching account,
                // once: only the new batch is walked.
                if (t.get(i).CommentType==Comment.COMMENTTYPE_COMMENT_IRC_CANCEL){
                    if (t.get(i).PhotoID.intValue()==AppConfiguration.get().ACCOUNT_ID.intValue()){
                        EventBus.getBus().post(new CallRtcSuccessCancel());
                    }
                }
            }
        }

        comments.addAll(t);
        // The range start is computed after addAll. Example: 10 held and 3 added gives size 13, so
        // the range starts at 13 - 3 = 10 with a count of 3. An empty t notifies a count of 0.
        notifyItemRangeInserted(comments.size() - t.size(), t.size());

    }

    public void appendData(Comment comment, Chat chat) {
        // A mutable ArrayList is needed because appendData removes filtered or duplicate entries
        // from the list it receives.
        List<Comment> list = new ArrayList<>();
        list.add(comment);
        appendData(list, chat);
    }

    public List<Comment> getItems() {
        // Returns the live list, not a copy; changes made through it send no change notifications.
        return comments;
    }

    public void clearData() {
        // Only the comments are cleared; mChat keeps the last chat passed to appendData.
        comments.clear();
        notifyDataSetChanged();
    }

    @Override
    public CommentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        CommentViewHolder holder = null;
        switch (viewType) {
            case ITEM_TYPE_TEXT:
                holder = new TextViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.broadcast_comment_item_text, parent, false));
                break;
            case ITEM_TYPE_IMAGE:
                holder = new ImageViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.broadcast_comment_item_image, parent, false));
                break;
            case ITEM_TYPE_AUDIO:
                holder = new AudioViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.broadcast_comment_item_audio, parent, false));
                break;
            case ITEM_TYPE_VIDEO:
                holder = new VideoViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.broadcast_comment_item_video, parent, false));
                break;
            case ITEM_TYPE_TIPS:
                holder = new TipViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.broadcast_comment_item_tips, parent, false));
                break;
            case ITEM_TYPE_CALL:
                holder = new CallViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.broadcast_comment_item_call, parent, false));
                break;
            default:
                holder = new TextViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.broadcast_comment_item_text, parent, false));
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(CommentViewHolder holder, int position) {
        Comment comment = comments.get(position);
        holder.bindData(comment);
    }

    @Override
    public int getItemCount() {
        return comments.size();
    }

    @Override
    public int getItemViewType(int position) {
        Comment comment = comments.get(position);
        // The tip check comes first, so any comment with ID 0 or below renders as a tip, even a
        // call request.
        if (comment.ID <= 0){
            return ITEM_TYPE_TIPS;
        }
        if (comment.CommentType==Comment.COMMENTTYPE_COMMENT_IRC_CALL){
            return ITEM_TYPE_CALL;
        }
        return ITEM_TYPE_TEXT;
    }

    /**
     * Binds the same fields as TextViewHolder but uses the tips layout.
     */
    private class TipViewHolder extends CommentViewHolder {
        public TextView messageView;

        public TipViewHolder(View itemView) {
            super(itemView);
            messageView = (TextView) itemView.findViewById(R.id.message_view);
        }

        @Override
        public void bindData(Comment data) {
            super.bindData(data);
            messageView.setText(data.Message);
        }
    }

    private class TextViewHolder extends CommentViewHolder {
        public TextView messageView;

        public TextViewHolder(View itemView) {
            super(itemView);
            messageView = (TextView) itemView.findViewById(R.id.message_view);
        }

        @Override
        public void bindData(Comment data) {
            super.bindData(data);
            messageView.setText(data.Message);
        }
    }

    private class CallViewHolder extends CommentViewHolder {
        public TextView messageView;
        private final View ignoreView;

        public CallViewHolder(View itemView) {
            super(itemView);
            messageView = (TextView) itemView.findViewById(R.id.message_view);
            ignoreView = itemView.findViewById(R.id.ignore_view);
            messageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Nothing is posted and the row stays unless the permission request returns
                    // true. Removal is by object, and a full notifyDataSetChanged is used because
                    // the holder does not track its adapter position.
                    if (SystemUtil.requestFloatWindowPermission(mActivity)) {
                        EventBus.getBus().post(new AcceptCallEvent(data));
                        comments.remove(data);
                        notifyDataSetChanged();
                    }
                }
            });
            ignoreView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ignoring a call only drops the row locally; no event is posted.
                    comments.remove(data);
                    notifyDataSetChanged();
                }
            });
        }

        // drops the call request once it has expired
        private Handler handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                if (comments.contains(data)){
                    comments.remove(data);
                    notifyDataSetChanged();
                }
            }
        };

        /**
         * Holds the comment most recently bound. Both listeners and the handler read it when they
         * fire, so they act on whatever comment the holder holds at that moment.
         */
        private Comment data;

        @Override
        public void bindData(Comment data) {
            super.bindData(data);
            this.data = data;
            if (data.CommentType==Comment.COMMENTTYPE_COMMENT_IRC_CALL){
                // Each bind starts a new thread that sleeps 5000 ms and then signals the handler,
                // so rebinding the same row while scrolling starts another timer.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(5000);
                            handler.sendEmptyMessage(3);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }

        }
    }

    private class VideoViewHolder extends CommentViewHolder {
        public ImageView thumbView;

        public VideoViewHolder(View itemView) {
            super(itemView);
            thumbView = (ImageView) itemView.findViewById(R.id.thumb_view);
            thumbView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }

        @Override
        public void bindData(Comment data) {
            super.bindData(data);
            // The thumb's layout params are passed straight to resize, so the layout must give
            // this view a fixed pixel width and height.
            Picasso.with(thumbView.getContext()).load(data.getFileUrl()).
                    resize(thumbView.getLayoutParams().width, thumbView.getLayoutParams().height)
                    .into(thumbView);
        }
    }

    private class ImageViewHolder extends CommentViewHolder {
        public ImageView imageView;

        public ImageViewHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.image_view);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the comment field set by the base bindData, so the click opens the
                    // image of the currently bound comment; signUrl is called once for the check
                    // and again for the launch.
                    if (!TextUtils.isEmpty(TransferMgr.signUrl(comment.PageUrl)))
                        ContainerActivity.go(imageView.getContext(), ContainerActivity.TYPE_LARGE_IMAGE, TransferMgr.signUrl(comment.PageUrl));
                }
            });
        }

        @Override
        public void bindData(Comment data) {
            super.bindData(data);
            Picasso.with(imageView.getContext()).load(TransferMgr.signUrl(data.PageUrl))
                    .resize(imageView.getLayoutParams().width, imageView.getLayoutParams().height)
                    .into(imageView);
        }
    }

    private class AudioViewHolder extends CommentViewHolder {
        public TextView durationView;
        public ImageView playView;

        public AudioViewHolder(View itemView) {
            super(itemView);
            durationView = (TextView) itemView.findViewById(R.id.duration_time_view);
            playView = (ImageView) itemView.findViewById(R.id.play_view);
            playView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }

        @Override
        public void bindData(Comment data) {
            super.bindData(data);
            durationView.setText("1'12");
        }
    }

    /**
     * Base for every row holder. Sub-classes call super.bindData first so that the comment field
     * and the shared name and avatar views are filled.
     */
    public abstract class CommentViewHolder extends BaseViewHolder<Comment> {
        public Comment comment;
        public ImageView iconView;
        public TextView nameView;

        public CommentViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.name_view);
            iconView = (ImageView) itemView.findViewById(R.id.icon_view);
            // the holders' mActivity is BaseViewHolder's, not this adapter's: give it the activity
            setActivity(BroadcastCommentListAdapter.this.mActivity);
        }

        @Override
        public void setTileWidth(int screenWidth) {

        }

        @Override
        public void bindData(Comment data) {
            comment = data;
            // findViewById returns null when an id is missing from the inflated layout, so a row
            // without a name or icon view skips that part.
            if (nameView != null) {
                nameView.setText("@" + data.getAccountName());
                nameView.setTextColor(Util.getFontColor(data.AccountID));
            }

            if (iconView != null) {
                String shortname = Util.getShortName(data.m_FirstName, data.m_LastName);
                FaceLoader.load(iconView.getContext(), data.AccountID, shortname
                        , Util.getBackgroundColor(data.AccountID), iconView.getLayoutParams().width, iconView);

                // The listener is replaced on every bind and reads comment at click time. No card
                // is shown when APP is "poollive" or when the comment is the viewer's own; the
                // abs() makes a negative AccountID of the same account match too.
                iconView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!"poollive".equals(AppConfiguration.get().APP)
                                && Math.abs(comment.AccountID) != AppConfiguration.get().ACCOUNT_ID){
                            PeopleInfoPopup.showCard(mActivity, comment.AccountID);
                        }
                    }
                });
            }
        }
    }


}
