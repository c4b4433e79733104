/*
 * Renders a general chat with an optional title, address, message and image, hiding each part that
 * is empty. The image source comes from FileUrl: web links are signed, numeric values are looked
 * up as stored stream entries, and other values are used as they are. A click on the image opens
 * it large, and a quick double click on the text shows the message full screen.
 */
package com.garmeren.android.view.room;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.model.Chat;
import com.garmeren.android.transfer.StreamEntry;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.Util;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;

public class FullChatViewHolder extends BaseChatViewHolder
{
    public ImageView imageView;
    public TextView titleView;
    public TextView addressView;
    public TextView messageView;
    /**
     * Time of the last click that didn't count as a second click; 0 before any click.
     */
    long prevClick = 0;

    public FullChatViewHolder(View itemView, boolean isHost)
    {
        super(itemView, isHost);
        titleView = (TextView) itemView.findViewById(R.id.chat_title_view);
        imageView = (ImageView) itemView.findViewById(R.id.chat_image_view);
        messageView = (TextView) itemView.findViewById(R.id.chat_message_view);
        addressView = (TextView) itemView.findViewById(R.id.chat_address_view);
    }

    @Override
    public void bindData(Chat chat)
    {
        super.bindData(chat);
        // The go button shows only for state 0 with a positive ID; getExtraAction offers the
        // detail entry in exactly the other cases.
        if (chat.state == 0 && chat.ID > 0)
        {
            goItemBtn.setVisibility(View.VISIBLE);
        }
        else
        {
            goItemBtn.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(chat.Title))
        {
            titleView.setText(chat.Title);
            titleView.setVisibility(View.VISIBLE);
        }
        else
        {
            titleView.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(chat.Address))
        {
            addressView.setText(chat.Address);
            addressView.setVisibility(View.VISIBLE);
        }
        else
        {
            addressView.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(chat.Message))
        {
            messageView.setText(chat.Message);
            messageView.setVisibility(View.VISIBLE);
        }
        else
        {
            messageView.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(chat.FileUrl))
        {
            String realUri;
            if (chat.FileUrl.startsWith("http://") || chat.FileUrl.startsWith("https://"))
            {
                realUri = TransferMgr.signUrl(chat.FileUrl);
            }
            else
            {
                // A numeric FileUrl refers to a local stream entry
                if (Util.validateNumber(chat.FileUrl))
                {
                    // A missing row gives a null stream, which leaves a null URI and loads nothing.
                    StreamEntry stream = StreamEntry.load(StreamEntry.class, Long.parseLong(chat.FileUrl));
                    realUri = stream != null ? stream.path : null;
                }
                else
                {
                    realUri = chat.FileUrl;
                }
            }
            // Picasso loads the image into a square that is category_tile_width on each side. On
            // success the layout params switch to wrap content, so the view takes the loaded
            // bitmap's size. On error the view is left as it is.
            Picasso.with(imageView.getContext()).load(realUri).resize(imageView.getContext().getResources().getDimensionPixelSize(R.dimen.category_tile_width), imageView.getContext().getResources().getDimensionPixelSize(R.dimen.category_tile_width)).into(imageView, new Callback()
            {
                @Override
                public void onSuccess()
                {
                    imageView.getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;
                    imageView.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
                }

                @Override
                public void onError()
                {

                }
            });
            imageView.setVisibility(View.VISIBLE);
        }
        else
        {
            imageView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void configClick()
    {
        // Resolves the URI again at click time with the same rules as bindData, so a numeric
        // FileUrl with no stream entry passes a null path.
        imageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (!TextUtils.isEmpty(chat.FileUrl))
                {
                    String realUri;
                    if (chat.FileUrl.startsWith("http://") || chat.FileUrl.startsWith("https://"))
                    {
                        realUri = TransferMgr.signUrl(chat.FileUrl);
                    }
                    else
                    {
                        if (Util.validateNumber(chat.FileUrl))
                        {
                            StreamEntry stream = StreamEntry.load(StreamEntry.class, Long.parseLong(chat.FileUrl));
                            realUri = stream != null ? stream.path : null;
                        }
                        else
                        {
                            realUri = chat.FileUrl;
                        }
                    }
                    ContainerActivity.go(imageView.getContext(), ContainerActivity.TYPE_LARGE_IMAGE, realUri);
                }
            }
        });

        // The text views share the item click listener, and all four views report long clicks to
        // this holder.
        titleView.setOnClickListener(itemClickListener);
        addressView.setOnClickListener(itemClickListener);
        messageView.setOnClickListener(itemClickListener);

        imageView.setOnLongClickListener(FullChatViewHolder.this);
        titleView.setOnLongClickListener(FullChatViewHolder.this);
        addressView.setOnLongClickListener(FullChatViewHolder.this);
        messageView.setOnLongClickListener(FullChatViewHolder.this);
    }

    // A second click within 500 ms shows the message full screen
    @Override
    protected void executeClick()
    {
        // Example: clicks at 1000 and 1300 ms show the message. prevClick stays 1000, so a third
        // click at 1450 ms shows it too.
        if(System.currentTimeMillis() - prevClick < 500)
        {
            showTextFullScreen(chat.Message);
        }
        else
        {
            prevClick = System.currentTimeMillis();
        }
    }

    @Override
    protected List<NameValue> getExtraAction()
    {
        List<NameValue> options = NameValue.list();
        // Adds the detail entry only when bindData hid the go button.
        if (chat.state != 0 || chat.ID <= 0)
        {
            options.add(new NameValue(itemView.getContext().getString(R.string.detail), Integer.valueOf(6)));
        }
        return options;
    }
}
