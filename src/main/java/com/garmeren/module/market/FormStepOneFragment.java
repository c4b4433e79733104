/*
 * Collects a title and a content text for the first step of a form. When the toolbar's next action
 * is pressed and both fields have text, it posts them on the shared event bus as a
 * FormStepOneEvent. onCreateView stores the two fields and turns on the options menu, and the menu
 * handler later reads those fields.
 */
package com.garmeren.module.market;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.FormStepOneEvent;

public class FormStepOneFragment extends Fragment {

    private EditText titleEditBox;
    private EditText cotentEditBox;

    public FormStepOneFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_form_step_one, container
                , false);
        // Without this call the fragment's onCreateOptionsMenu is never called, so the next action
        // would not appear.
        setHasOptionsMenu(true);
        titleEditBox = (EditText) contentView.findViewById(R.id.title_edit_box);
        cotentEditBox = (EditText) contentView.findViewById(R.id.content_edit_box);
        return contentView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_action_next, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_next) {
            // Both fields are checked after trimming, so text made only of spaces counts as empty.
            // When both are empty, only the title message is shown, because the title is tested
            // first below.
            if (TextUtils.isEmpty(titleEditBox.getText().toString().trim())
                    || TextUtils.isEmpty(cotentEditBox.getText().toString().trim())) {
                if (TextUtils.isEmpty(titleEditBox.getText().toString().trim())) {
                    // Snackbar needs a view to find a parent, and the content box is used as that
                    // view for both messages.
                    Snackbar.make(cotentEditBox, R.string.enter_title, Snackbar.LENGTH_SHORT).show();
                } else {
                    Snackbar.make(cotentEditBox, R.string.enter_content, Snackbar.LENGTH_SHORT).show();
                }
            } else {
                // The posted values are trimmed, so "  Bike " is sent as "Bike".
                EventBus.getBus().post(new FormStepOneEvent(titleEditBox.getText().toString().trim(), cotentEditBox
                        .getText().toString().trim()));
            }

        }
        // Returns the base result whether the input was valid or not, and the base Fragment
        // returns false.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Attaches an empty arguments bundle, which nothing in this class reads.
     */
    public static FormStepOneFragment newInstance() {
        FormStepOneFragment fragment = new FormStepOneFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

}
