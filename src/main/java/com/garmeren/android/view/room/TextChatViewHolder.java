/*
 * Shows a text chat message: it copies in chat.Message on bind and treats two clicks close
 * together as a request to show the text full screen.
 */
package com.garmeren.android.view.room;

import android.view.View;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.model.Chat;

import java.util.List;

public class TextChatViewHolder extends BaseChatViewHolder {

    public TextView textView;

    public TextChatViewHolder(View itemView, boolean isHost) {
        super(itemView, isHost);
        textView = itemView.findViewById(R.id.text_content_view);
        goItemBtn.setVisibility(View.GONE);
    }

    @Override
    public void bindData(Chat chat) {
        super.bindData(chat);
        textView.setText(chat.Message);
    }

    @Override
    protected void configClick() {
        textView.setOnLongClickListener(this);
        textView.setOnClickListener(itemClickListener);
    }

    /**
     * Holds the time of the last click that did not open full screen. Its start value of 0 makes
     * the first click only record its time.
     */
    long prevClick = 0;

    // a second click within 500 ms shows the text full screen
    @Override
    protected void executeClick() {
        // Example: a click at 1000 ms records 1000. A click at 1300 ms is 300 ms later and opens
        // full screen without updating prevClick, so a third click at 1400 ms also opens it.
        if (System.currentTimeMillis() - prevClick < 500) {
            showTextFullScreen(chat.Message);
        } else
            prevClick = System.currentTimeMillis();
    }

    @Override
    protected List<NameValue> getExtraAction() {
        List<NameValue> options = NameValue.list();
        options.add(new NameValue(itemView.getContext().getString(R.string.detail), Integer.valueOf(6)));
        options.add(new NameValue(itemView.getContext().getString(R.string.copy), Integer.valueOf(0)));
        // Edit is offered only when the message's account id, ignoring its sign, equals ACCOUNT_ID
        // from AppConfiguration.
        if (Math.abs(chat.AccountID) == AppConfiguration.get().ACCOUNT_ID) {
            options.add(new NameValue(itemView.getContext().getString(R.string.edit), Integer.valueOf(1)));
        }
        return options;
    }
}
