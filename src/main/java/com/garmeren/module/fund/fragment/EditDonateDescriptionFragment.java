/*
 * Shows a single text box where the donor writes a description, and exposes its text through
 * getDescription. The Next menu action only hides the keyboard and leaves navigation to other
 * handlers.
 */
package com.garmeren.module.fund.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.garmeren.android.R;
import com.garmeren.android.utils.SystemUtil;

public class EditDonateDescriptionFragment extends Fragment {

    private EditText textBox;
    private ActionBar actionBar;

    public static EditDonateDescriptionFragment newInstance() {
        return new EditDonateDescriptionFragment();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Needed so the Next menu is created and its clicks reach onOptionsItemSelected.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_edit_donate_description, container, false);
        textBox = (EditText) contentView.findViewById(R.id.text_box);
        return contentView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_next) {
            SystemUtil.hideSoftKeyboard(textBox);
        }
        // The superclass result is returned, so Next is not consumed here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first leaves only the Next item from this resource in the menu.
        menu.clear();
        inflater.inflate(R.menu.menu_action_next, menu);
    }

    /**
     * Valid only after onCreateView has set textBox. Before that, the call fails with a
     * NullPointerException.
     */
    public String getDescription() {
        return textBox.getText().toString();
    }
}
