/*
 * Collects a title and description in two text fields, and adds a next action that hides the
 * keyboard for both. The host gathers the entered text by passing a request parameter list to
 * setApiParams, which appends a "title" pair and a "description" pair.
 */
package com.garmeren.module.fund.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.garmeren.android.R;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.utils.SystemUtil;

import java.util.List;

public class FundFirstFragment extends Fragment {

    private EditText titleEditBox;
    private EditText descriptionEditBox;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The options menu is requested here, in onCreateView, rather than in onCreate.
        setHasOptionsMenu(true);
        View contentView = inflater.inflate(R.layout.fragment_fund_first, container, false);
        titleEditBox = (EditText) contentView.findViewById(R.id.title_edit_box);
        descriptionEditBox = (EditText) contentView.findViewById(R.id.description_edit_box);
        return contentView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.menu_action_next, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Appends to the caller's list without checking for existing keys, so calling this twice adds
     * duplicate pairs. Empty text is sent as an empty string. The view must already exist, because
     * both fields are assigned in onCreateView.
     */
    public void setApiParams(List<NameValue> params) {
        params.add(new NameValue("title", titleEditBox.getText().toString()));
        params.add(new NameValue("description", descriptionEditBox.getText().toString()));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_next) {
            // The keyboard is hidden for each field, since either one may have focus.
            SystemUtil.hideSoftKeyboard(titleEditBox);
            SystemUtil.hideSoftKeyboard(descriptionEditBox);
        }
        return super.onOptionsItemSelected(item);
    }
}
