/*
 * Shows a deleted chat in a trash list with its thumbnail, title, a private tag and the owner's
 * name with its age. The row also has a recover button and a permanent-delete button. Each button
 * copies the currently bound chat into target and sends a server call through ChatProxy or
 * EventProxy. When the callback's ret is 1, toDeleteTile removes that chat from the adapter. The
 * removal is posted through uiHandler, so the adapter change runs on the handler's thread and not
 * on whatever thread the callback runs on. setTileWidth only records the width used to size the
 * thumbnail request.
 */
package com.garmeren.android.view.timeline;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.fragments.helper.MainListAdapter;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ChatTrashHolder extends BaseViewHolder<Chat> {
    public View privateView;
    public TextView titleView;
    public TextView nameView;
    public View recoverBtn;
    public View deleteBtn;
    public View actionLayout;
    public ImageView themeView;
    public Event event;
    public Chat chat;
    /**
     * Created with the no-argument constructor, so it is bound to the Looper of the thread that
     * builds the holder.
     */
    private Handler uiHandler = new Handler();
    private int width;

    public ChatTrashHolder(View view) {
        super(view);
        actionLayout = view.findViewById(R.id.action_layout);
        privateView = view.findViewById(R.id.private_tag_view);
        titleView = (TextView) view.findViewById(R.id.title);
        nameView = (TextView) view.findViewById(R.id.name);
        recoverBtn = view.findViewById(R.id.recover);
        deleteBtn = view.findViewById(R.id.delete);
        themeView = (ImageView) view.findViewById(R.id.icon);

        recoverBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The buttons can be tapped before any bindData call, when chat is still null. In
                // that case nothing happens.
                if (chat != null) {
                    // Capturing target fixes which chat is removed. If the holder is rebound while
                    // the request is in flight, the original row is still the one deleted.
                    final Chat target = chat;
                    List<NameValue> paras = NameValue.list();
                    // FollowingID is sent without its sign, both as the followingid parameter and
                    // as the first argument of chatApi.
                    paras.add(new NameValue("followingid",
                            Math.abs(chat.FollowingID)));
                    ChatProxy.getInstance().chatApi(Math.abs(chat.FollowingID), chat.ID,
                            paras, new ChatCallback() {
                                @Override
                                public void callback(Chat chat, List<Comment> comments) {
                                    // The callback's chat parameter shadows the field, so the row
                                    // removed is target, not the returned chat. ret is read from
                                    // the callback object.
                                    if (ret == 1) {
                                        toDeleteTile(target);
                                    }
                                }
                            });
                }
            }
        });

        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chat != null) {
                    final Chat target = chat;
                    // Permanent deletion goes through a confirmation dialog. Cancel only dismisses
                    // the dialog and sends no request.
                    new AlertDialog.Builder(itemView.getContext())
                            .setMessage(R.string.tip_delete_item_forever)
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Deletes with code 6. The row is removed only when the
                                    // reply's ret equals 1.
                                    EventProxy.getInstance().deleteItem(target.ID, Comment.TYPE_CHAT, new BaseCallback() {
                                        @Override
                                        public void callback() {
                                            if (ret == 1) toDeleteTile(target);
                                        }
                                    });
                                }
                            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
                }
            }
        });
    }

    @Override
    public void bindData(Chat data) {
        this.chat = data;
        if (this.chat.FileUrl != null && this.chat.FileUrl.length() > 0) {
            int[] newSize = Util.resize(this.width, this.width);
            Picasso.with(themeView.getContext())
                    .load(TransferMgr.signUrl(this.chat.FileUrl))
                    .resize(newSize[0], newSize[1])
                    .centerCrop()
                    .into(themeView, new Callback() {
                        // Both load callbacks are empty, so trash rows get no scale animation,
                        // unlike the other tiles.
                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onError() {
                        }
                    });
        } else {
            // A gray fill stands in when the chat has no FileUrl.
            themeView.setImageDrawable(new ColorDrawable(Color.GRAY));
        }

        titleView.setText(this.chat.Title);
        // A negative AccountID shows the private tag. Zero and positive ids are treated as public.
        privateView.setVisibility(data.AccountID >= 0 ? View.GONE : View.VISIBLE);
        // Shows the account name followed by the relative age since ModifyTime in parentheses.
        nameView.setText(this.chat.getAccountName() + " (" +
                DateUtil.getDateTimeAgo(itemView.getContext(), this.chat.ModifyTime) + ")");
        actionLayout.setVisibility(this.chat.hasExtraInfo("file") ? View.GONE : View.VISIBLE);
    }

    /**
     * Removes target from the list, which happens only after a server reply with ret equal to 1.
     * If the adapter is not a MainListAdapter, nothing is removed.
     */
    private void toDeleteTile(final Chat target) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // Removes the chat that the click acted on.
                if (adapter instanceof MainListAdapter) {
                    ((MainListAdapter) adapter).deleteItem(target);
                }
            }
        });
    }

    @Override
    public void setTileWidth(int maxWidth) {
        // Only stores the width for the Picasso resize in bindData. Unlike the other tiles, no
        // layout params are changed.
        this.width = maxWidth;
    }
}
