/*
 * Builds the comment bar's view from a layout and turns taps and the keyboard's send action into
 * calls on the inherited callback. Each action carries an action code, an index and an optional
 * text. Camera, album and gift taps close the emoji row and report their action. The emoji row
 * gets one image per entry of ResConstant.EMOJI_RES. Typed text is reported once, then the box is
 * cleared. When the layout grows by more than keyHeight, the text box gives up focus.
 */
package com.garmeren.android.view.impl;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.ResConstant;
import com.garmeren.android.view.CommentActionBar;

/**
 * Comment bar of a live item: camera, album, gift and emoji buttons beside a text box. The emoji
 * button opens a row of the emojis; a tap on one reports its index.
 */
public class NormalCommentActionBar extends CommentActionBar {

    /**
     * Source of the ACTION_TEXT message; it is emptied after each send.
     */
    private EditText textBox;
    /**
     * Starts with whatever visibility the layout gives it; the emoji button toggles it and every
     * other action button hides it.
     */
    private LinearLayout emojiRow;

    public NormalCommentActionBar(Activity activity, Event event, Chat chat, ActionCallback callback) {
        super(activity, event, chat, callback);
    }

    @Override
    public void initView() {
        // Inflated with no parent, so the bar is not attached anywhere here; contentView must
        // exist before the findViewById calls below.
        contentView = LayoutInflater.from(mActivity).inflate(R.layout.comment_action_bar_normal, null, false);
        textBox = (EditText) contentView.findViewById(R.id.text_comment_box);
        emojiRow = (LinearLayout) contentView.findViewById(R.id.emoji_row);
        // Each of these buttons reports its action with index 0 and no text.
        bindAction(R.id.camera_btn, ACTION_CAMERA);
        bindAction(R.id.album_btn, ACTION_ALBUM);
        bindAction(R.id.gift_btn, ACTION_GIFT);
        contentView.findViewById(R.id.emoji_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // GONE rather than INVISIBLE, so a hidden row takes no space in the bar.
                emojiRow.setVisibility(emojiRow.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });
        for (int i = 0; i < ResConstant.EMOJI_RES.length; i++) {
            // Each listener captures its own final copy, so a tap on the third emoji reports
            // ACTION_EMOJI with index 2.
            final int index = i;
            // emojiRow is passed as parent only so the row's layout params apply; attachToRoot is
            // false, so addView below does the attaching.
            ImageView emojiView = (ImageView) LayoutInflater.from(mActivity).inflate(R.layout.comment_action_bar_emoji, emojiRow, false);
            emojiView.setImageResource(ResConstant.EMOJI_RES[i]);
            emojiView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mCallback != null) {
                        mCallback.callback(ACTION_EMOJI, index, null);
                    }
                }
            });
            emojiRow.addView(emojiView);
        }
        textBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // An empty box sends nothing and leaves the action to the default handling.
                if (TextUtils.isEmpty(v.getText())) {
                    return false;
                }
                // The keyboard is hidden before the text is reported and the box cleared.
                InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm.isActive()) {
                    imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                }
                if (mCallback != null) {
                    mCallback.callback(ACTION_TEXT, 0, v.getText().toString());
                }
                // Clearing after the callback lets the callback read the text first; returning
                // true marks the action as handled.
                v.setText("");
                return true;
            }
        });
    }

    /**
     * Wires one button: the tap hides the emoji row, then reports the action with index 0 and no
     * text.
     */
    private void bindAction(int viewId, final int action) {
        contentView.findViewById(viewId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emojiRow.setVisibility(View.GONE);
                if (mCallback != null) {
                    mCallback.callback(action, 0, null);
                }
            }
        });
    }

    /**
     * A bottom of 0 on either side is skipped. For example, with keyHeight 300, a bottom going
     * from 1200 to 1900 (+700) clears focus, while a change of +100 does not.
     */
    @Override
    public void outLayoutChanged(int bottom, int oldBottom) {
        // The layout grew by more than keyHeight: the keyboard closed, so the box gives up focus.
        if (oldBottom != 0 && bottom != 0 && (bottom - oldBottom > keyHeight)) {
            textBox.clearFocus();
        }
    }
}
