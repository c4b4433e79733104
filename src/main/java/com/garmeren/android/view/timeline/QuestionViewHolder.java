/*
 * Binds a Chat to a question row. A click on the row passes the chat to forChat. On each bind only
 * the title text is set; the date view and the two image views keep whatever the layout gives
 * them.
 */
package com.garmeren.android.view.timeline;

import android.view.View;

import com.garmeren.android.R;
import com.garmeren.android.model.Chat;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.android.widget.FontTextView;
import com.garmeren.module.sat.SatAnswer;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.makeramen.roundedimageview.RoundedImageView;

public class QuestionViewHolder extends BaseViewHolder<Chat> {
    private FontTextView tvDate, tvTitle;
    private RoundedImageView imgQuestionType, imgQuestionDifficulty;
    /**
     * Read by the constructor's click listener, so a click acts on the chat from the most recent
     * bind.
     */
    public Chat chat;
    Gson mgson;

    public QuestionViewHolder(View itemView) {
        super(itemView);
        tvDate = (FontTextView) itemView.findViewById(R.id.tv_time);
        tvTitle = (FontTextView) itemView.findViewById(R.id.tv_title);
        imgQuestionType = (RoundedImageView) itemView.findViewById(R.id.img_question_type);
        imgQuestionDifficulty = (RoundedImageView) itemView.findViewById(R.id.img_question);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                forChat(chat);
            }
        });
    }

    @Override
    public void bindData(Chat data) {
        chat = data;
        // A new Gson is created on every bind. The parsed Answer is not used; a null or
        // non-JSON Message leaves it null.
        mgson = new Gson();
        SatAnswer answer = null;
        // The parse is attempted only when Message is non-null. Its toString form is passed to
        // Gson.
        if (chat.Message != null) {
            try {
                answer = mgson.fromJson(chat.Message.toString(), SatAnswer.class);
            } catch (JsonParseException e) {
                answer = null;
            }
        }

        // The title is the only view updated from the bound chat.
        tvTitle.setText(chat.Title);
    }

    /**
     * The tile width is ignored by this row.
     */
    @Override
    public void setTileWidth(int width) {

    }

    /**
     * Only defers to the base class. The row click itself goes through forChat in the
     * constructor's listener.
     */
    @Override
    public void onSingleClicked() {
        super.onSingleClicked();

    }

}
