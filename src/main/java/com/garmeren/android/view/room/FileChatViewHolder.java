/*
 * Shows a file chat as a title, icon and info text with a go button, and opens the file on click.
 * PDFs open in an in-app browser page, Office documents in an online viewer, and anything else is
 * downloaded.
 */
package com.garmeren.android.view.room;

import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.BrowserActivity;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.model.Chat;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.SystemUtil;

import java.util.List;

public class FileChatViewHolder extends BaseChatViewHolder
{
    public TextView titleView;
    public TextView messageView;
    public ImageView imageView;

    /**
     * The go button starts visible; bindData then hides it for any item whose state isn't 0.
     */
    public FileChatViewHolder(View itemView, boolean isHost)
    {
        super(itemView, isHost);
        titleView = (TextView) itemView.findViewById(R.id.name_view);
        imageView = (ImageView) itemView.findViewById(R.id.icon_view);
        messageView = (TextView) itemView.findViewById(R.id.info_view);
        goItemBtn.setVisibility(View.VISIBLE);
    }

    @Override
    public void bindData(Chat chat)
    {
        super.bindData(chat);
        if (chat.state == 0)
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
    }

    @Override
    protected void configClick()
    {
        titleView.setOnClickListener(itemClickListener);
        messageView.setOnClickListener(itemClickListener);
        imageView.setOnClickListener(itemClickListener);
        titleView.setOnLongClickListener(FileChatViewHolder.this);
        messageView.setOnLongClickListener(FileChatViewHolder.this);
        imageView.setOnLongClickListener(FileChatViewHolder.this);
    }

    @Override
    protected void executeClick()
    {
        if (chat.FileUrl != null && chat.FileUrl.endsWith("pdf"))
        {
            if(TransferConfig.get().isInChina)
            {
                BrowserActivity.goActivity(itemView.getContext(), "Document", TransferMgr.signUrl(chat.FileUrl));
            }
            else
            {
                BrowserActivity.goActivity(itemView.getContext(), "Document", "https://docs.google.com/gview?embedded=true&url=" + Uri.encode(TransferMgr.signUrl(chat.FileUrl)));
            }
        }
        else if (chat.FileUrl != null && (chat.FileUrl.endsWith("doc") || chat.FileUrl.endsWith("docx") || chat.FileUrl.endsWith("xlsx") || chat.FileUrl.endsWith("xls") || chat.FileUrl.endsWith("ppt") || chat.FileUrl.endsWith("pptx")))
        {
            BrowserActivity.goActivity(itemView.getContext(), "Document", "https://view.officeapps.live.com/op/view.aspx?src=" + Uri.encode(TransferMgr.signUrl(chat.FileUrl)));
        }
        else
        {
            SystemUtil.downloadFile(itemView.getContext(), chat.Title, chat.FileUrl);
        }
    }

    @Override
    protected List<NameValue> getExtraAction()
    {
        return NameValue.list();
    }
}
