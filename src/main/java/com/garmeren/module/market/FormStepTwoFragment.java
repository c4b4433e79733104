/*
 * Asks for a price as a form step and opens the soft keyboard on the price field. When the next
 * action is pressed, it checks the text, converts it to whole cents and posts the result as a
 * string in a FormStepTwoEvent. Empty text, the text "0" or text that cannot be parsed shows a
 * snackbar instead of posting.
 */
package com.garmeren.module.market;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.FormStepTwoEvent;


public class FormStepTwoFragment extends Fragment {

    private EditText priceEditBox;

    public FormStepTwoFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_form_step_two
                , container, false);
        setHasOptionsMenu(true);
        priceEditBox = (EditText) contentView.findViewById(R.id.price_edit_box);
        return contentView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Focus is made possible and requested once the view exists, so showSoftInput has a
        // focused view to attach the keyboard to; the flag 0 asks for no extra options.
        priceEditBox.setFocusable(true);
        priceEditBox.setFocusableInTouchMode(true);
        priceEditBox.requestFocus();
        InputMethodManager inputManager =
                (InputMethodManager) priceEditBox.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(priceEditBox, 0);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_action_next, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The text is trimmed before every check, so "  5 " is accepted as 5.
        if (!TextUtils.isEmpty(priceEditBox.getText().toString().trim())) {
            // Only the exact text "0" is caught here. Other spellings of zero, such as "0.00",
            // parse and are posted as 0 cents.
            if (priceEditBox.getText().toString().trim().equals("0")) {
                Snackbar.make(priceEditBox, R.string.price_error_one, Snackbar.LENGTH_SHORT).show();
            } else {
                float f;
                try {
                    // Java's parseFloat also accepts forms such as "1e2", which gives 100 and so
                    // 10000 cents.
                    f = Float.parseFloat(priceEditBox.getText().toString().trim());
                } catch (NumberFormatException e) {
                    Snackbar.make(priceEditBox, R.string.price_error_two, Snackbar.LENGTH_SHORT).show();
                    // Returns early so that no event is posted for text that cannot be parsed.
                    return super.onOptionsItemSelected(item);
                }
                // Rounded to whole cents, e.g. "12.345" becomes 1235 cents, "1.05" 105 and "5"
                // 500.
                int i = Math.round(f * 100);
                // price in cents
                EventBus.getBus().post(new FormStepTwoEvent(String.valueOf(i)));
            }
        } else {
            Snackbar.make(priceEditBox, R.string.price_error_two, Snackbar.LENGTH_SHORT).show();
        }
        return super.onOptionsItemSelected(item);
    }

    public static FormStepTwoFragment newInstance() {
        FormStepTwoFragment fragment = new FormStepTwoFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

}
