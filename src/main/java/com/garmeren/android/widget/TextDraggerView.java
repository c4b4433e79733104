/*
 * Movable caption with two modes: an EditText for typing, and a TextView that mirrors the typed
 * text and can be dragged up and down. A quick tap on the TextView returns to editing, and
 * whenSoftKeyboardHide switches to display mode when there is text. Focus changes of the EditText
 * are reported to onTextFocusListener.
 */
package com.garmeren.android.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.utils.SystemUtil;

public class TextDraggerView extends FrameLayout {

    private float mStartX;
    private float mStartY;
    private long mStartTime;
    private EditText mEditView;
    private TextView mTextView;
    /**
     * Receives focus changes of the EditText and may be null.
     */
    private onTextFocusListener onTextFocusListener;

    public TextDraggerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public TextDraggerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextDraggerView(Context context) {
        super(context);
    }

    /**
     * The inflated layout's root must be a TextDraggerView. The listener is set before init, so
     * the focus change from init's requestFocus already reaches it. The view is then hidden until
     * show is called.
     */
    public static TextDraggerView createView(Context context, RelativeLayout container, onTextFocusListener listener){
        TextDraggerView view = (TextDraggerView)(LayoutInflater.from(context).inflate(R.layout.text_dragger,null,false));
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        container.addView(view,layoutParams);
        view.onTextFocusListener = listener;
        view.init();
        view.setVisibility(GONE);
        return view;
    }

    public void init(){
        mTextView = (TextView) findViewById(R.id.show_drag_view);
        mTextView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch(event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        mStartX = event.getRawX();
                        mStartY = event.getRawY();
                        mStartTime = System.currentTimeMillis();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // The new position is applied with layout() and not stored in layout
                        // params, so a later layout pass of the parent may put the view back.
                        float left = getLeft() + (int) (event.getRawX() - mStartX);
                        float top = getTop() + (int) (event.getRawY() - mStartY);
                        float right = getRight() + (int) (event.getRawX() - mStartX);
                        float bottom = getBottom() + (int) (event.getRawY() - mStartY);
                        // only the vertical position follows the finger
                        layout(getLeft(), (int)top, getRight(), (int)bottom);
                        // Start points are reset after every move, so each move shifts the view by
                        // the distance since the previous event.
                        mStartX = event.getRawX();
                        mStartY = event.getRawY();
                        break;
                    case MotionEvent.ACTION_UP:
                        // Any touch shorter than 100 ms from down to up counts as a tap, even if
                        // it moved, and switches back to editing mode with the keyboard shown.
                        if (System.currentTimeMillis() - mStartTime < 100){
                            mTextView.setVisibility(GONE);
                            mEditView.setVisibility(VISIBLE);
                            mEditView.requestFocus();
                            SystemUtil.showSoftKeyboard(mEditView);
                        }
                        break;
                }
                return true;
            }
        });

        mEditView = (EditText) findViewById(R.id.edit_drag_view);
        mEditView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Keeps the display TextView in step with every edit.
                mTextView.setText(s);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        mEditView.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (onTextFocusListener != null){
                    onTextFocusListener.onTextFocus(hasFocus);
                }
            }
        });
        mEditView.requestFocus();
        SystemUtil.showSoftKeyboard(mEditView);
    }

    public String getText(){
        return mEditView.getText().toString();
    }

    /**
     * Brings the whole view back in editing mode, with focus and the keyboard.
     */
    public void show (){
        setVisibility(VISIBLE);
        mTextView.setVisibility(View.GONE);
        mEditView.setVisibility(VISIBLE);
        mEditView.requestFocus();
        SystemUtil.showSoftKeyboard(mEditView);
    }

    /**
     * Called when the keyboard hides. With text present it shows the TextView and returns true.
     * With empty text nothing changes and it returns false.
     */
    public boolean whenSoftKeyboardHide(){
        if (!TextUtils.isEmpty(mEditView.getText().toString())){
            mEditView.setVisibility(GONE);
            mTextView.setVisibility(VISIBLE);
            return true;
        }
        return false;
    }

    public interface onTextFocusListener{
        void onTextFocus(boolean hasFocus);
    }
}
