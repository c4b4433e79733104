/*
 * EditText that regroups its text with a separator character while the user types. A watcher
 * copies the new text into a buffer, strips every separator and reinserts them, after the second
 * character or after every four, depending on split_count. It then writes the result back with
 * setText and moves the cursor right by the number of separators added. The isChanged flag lets
 * only the user's edit reformat, because setText runs the watcher again.
 */
package com.garmeren.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import com.garmeren.android.R;

public class SplitTextInputBox extends EditText {

    private int splitCount = 0;
    /**
     * Taken from the first character of split_letter, or a space when that attribute is empty or
     * absent.
     */
    private char splitLetter;

    public SplitTextInputBox(Context context) {
        super(context);
        init(context, null);
    }

    public SplitTextInputBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public SplitTextInputBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public char getSplitLetter() {
        return splitLetter;
    }

    public void init(Context context, AttributeSet attrs){
        final TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.SplitTextInputBox, 0, 0);
        splitCount = attributes.getInteger(R.styleable.SplitTextInputBox_split_count, 0);
        String splitWord = attributes.getString(R.styleable.SplitTextInputBox_split_letter);
        if (TextUtils.isEmpty(splitWord)){
            splitLetter = ' ';
        }else splitLetter = splitWord.charAt(0);

        SplitTextInputBox.this.addTextChangedListener(new TextWatcher() {
            private char[] tempChar;
            //该次字符串中包含间隔符的个数
            int konggeNumberB = 0;
            //该次总长度
            int beforeTextLength = 0;
            //标记删除或者输入情况时的操作后的总长度
            int onTextLength = 0;
            //标记是否应该变化，也就是什么时候改变text
            boolean isChanged = false;
            //改变的光标下标
            int location = 0;
            //保存用户输入的中的数字，不保存空格
            private StringBuffer buffer = new StringBuffer();

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
                // Records the old length and counts separators in the old text for the cursor
                // shift in afterTextChanged. The buffer is emptied here and refilled in
                // onTextChanged.
                if(s!=null){
                    beforeTextLength = s.length();
                    if(buffer.length() > 0){
                        buffer.delete(0, buffer.length());
                    }
                    konggeNumberB = 0;
                    //获得该串中的空格数
                    for (int i = 0; i < s.length(); i++) {
                        if (s.charAt(i) == splitLetter) {
                            konggeNumberB++;
                        }
                    }
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                //这里主要是判断，改变text的条件，是否满足现在的条件
                if(s != null){
                    onTextLength = s.length();
                    buffer.append(s.toString());

                    // Reformatting is wanted only when the length changed and the new text is
                    // longer than 3 characters. In the pass caused by setText, isChanged is still
                    // true, so it turns false through either the toggle or the else branch. That
                    // nested afterTextChanged then does nothing.
                    if(onTextLength != beforeTextLength && onTextLength > 3){
                        if(!isChanged){
                            isChanged = true;
                        }else {
                            isChanged = false;
                        }
                    }else{
                        isChanged = false;
                    }
                }

            }

            @Override
            public void afterTextChanged(Editable s) {
                //判断是否满足改变的标志
                if(s != null && isChanged){
                    // Cursor position left by the user's edit, before any separators are added.
                    location = SplitTextInputBox.this.getSelectionEnd();
                    int index = 0;
                    //去掉所有的空格，保存所有的数字字符
                    while(index < buffer.length()){
                        if(buffer.charAt(index) == splitLetter){
                            buffer.deleteCharAt(index);
                        }else{
                            index++;
                        }
                    }

                    index = 0;
                    int konggeNumberC = 0;
                    //在保存的数字字符串中重新插入空格
                    while(index < buffer.length()){
                        if(splitCount == 2){
                            if(index == 2){
                                buffer.insert(index, splitLetter);
                                konggeNumberC++;
                            }
                        }
                        else if(splitCount == 4) {
                            if(index == 4||
                                    index == 9||
                                    index == 14||
                                    index == 19){
                                buffer.insert(index, splitLetter);
                                konggeNumberC++;
                            }
                        }
                        index++;
                    }

                    //如果当前字符串的空格数大于原始串的空格数，则对光标右移操作
                    if(konggeNumberC > konggeNumberB){
                        location += (konggeNumberC - konggeNumberB);
                    }

                    tempChar = new char[buffer.length()];
                    buffer.getChars(0, buffer.length(), tempChar, 0);
                    String str = buffer.toString();
                    // The clamp keeps the cursor within the rebuilt text, for example after
                    // characters were deleted.
                    if(location > str.length()){
                        location = str.length();
                    }else if(location < 0){
                        location = 0;
                    }

                    SplitTextInputBox.this.setText(str);
                    Editable etable = SplitTextInputBox.this.getText();
                    Selection.setSelection(etable, location);
                    // Cleared again so the next user edit starts the toggle from false.
                    isChanged = false;
                }
            }
        });
    }
}
