/*
 * Configures a single-line EditText whose keyboard action key is search and whose left compound
 * drawable is the system search icon; it adds no behaviour of its own.
 */
package com.garmeren.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

/**
 * A one-line search field with a magnifier at its start.
 */
public class SearchBox extends EditText {

    public SearchBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine(true);
        setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_menu_search, 0, 0, 0);
    }
}
