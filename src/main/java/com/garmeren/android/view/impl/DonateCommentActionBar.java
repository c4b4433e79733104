/*
 * Builds the comment bar for an event. At rest it shows a comment button and a donate button;
 * tapping comment swaps them for a text box and opens the soft keyboard. Submitting non-empty text
 * through the keyboard's editor action hands it to the inherited callback and clears the box.
 * outLayoutChanged watches the layout's bottom edge, treats growth of more than keyHeight as the
 * keyboard closing, and swaps the buttons back in. initView must run before outLayoutChanged,
 * because both use the views that initView looks up.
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
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.view.CommentActionBar;
import com.garmeren.module.fund.activity.CreateDonateActivity;

public class DonateCommentActionBar extends CommentActionBar {

    private EditText textBox;
    private View commentBtn;
    private View donateBtn;

    public DonateCommentActionBar(Activity activity, Event event, Chat chat, ActionCallback callback) {
        super(activity, event, chat, callback);
    }

    @Override
    public void initView() {
        contentView = LayoutInflater.from(mActivity).inflate(R.layout.comment_action_bar_donate, null, false);
        textBox = (EditText) contentView.findViewById(R.id.text_comment_box);
        commentBtn = contentView.findViewById(R.id.text_comment_btn);
        commentBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides both buttons and shows the text box before focusing it, so the keyboard
                // opens on a visible, focused box.
                setViewVisible(false);
                textBox.requestFocus();
                SystemUtil.showSoftKeyboard(textBox);
            }
        });
        donateBtn = contentView.findViewById(R.id.donate_btn);
        donateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens donation creation for the event passed to the constructor, identified by
                // its ID.
                CreateDonateActivity.createDonate(mActivity, mEvent.ID);
            }
        });
        textBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean flag = false;
                // Empty text returns false, so the editor action is not consumed. Non-empty text
                // is cleared and consumed even when there is no callback.
                if (!TextUtils.isEmpty(v.getText())) {
                    if (mCallback != null) {
                        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm.isActive()) {
                            imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                        }
                        // The keyboard is hidden before the text is handed on, and the text is
                        // read here before the box is cleared below.
                        mCallback.callback(4, 0, v.getText().toString());
                    }
                    v.setText("");
                    flag = true;
                }

                return flag;
            }
        });
    }

    /**
     * The flag refers to the two buttons: true shows them and hides the text box, and false does
     * the reverse.
     */
    private void setViewVisible(boolean visible) {
        if (visible) {
            textBox.setVisibility(View.GONE);
            donateBtn.setVisibility(View.VISIBLE);
            commentBtn.setVisibility(View.VISIBLE);
        } else {
            textBox.setVisibility(View.VISIBLE);
            donateBtn.setVisibility(View.GONE);
            commentBtn.setVisibility(View.GONE);
        }
    }

    @Override
    public void outLayoutChanged(int bottom, int oldBottom) {
        // A zero on either side is ignored, and only a change larger than keyHeight counts. For
        // example, oldBottom 1200 to bottom 1800 with keyHeight 300 is a growth of 600, so the
        // second branch restores the buttons.
        if (oldBottom != 0 && bottom != 0 && (oldBottom - bottom > keyHeight)) {
            // layout shrank: keyboard shown, nothing to do
        } else if (oldBottom != 0 && bottom != 0 && (bottom - oldBottom > keyHeight)) {
            textBox.clearFocus();
            InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(textBox.getWindowToken(), 0);
            setViewVisible(true);
        }
    }
}
