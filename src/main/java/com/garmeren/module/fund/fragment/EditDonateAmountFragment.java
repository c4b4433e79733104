/*
 * Shows one amount field, labelled with the title passed to newInstance, and adds a next action to
 * the options menu. When next is chosen it hides the keyboard and does not consume the event. The
 * host reads the entered value through getAmount once the view exists.
 */
package com.garmeren.module.fund.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.utils.SystemUtil;

public class EditDonateAmountFragment extends Fragment {
    private ActionBar actionBar;
    private EditText amountBox;
    private TextView stripeAmountTag;
    private String title;

    public static EditDonateAmountFragment newInstance(String title) {
        EditDonateAmountFragment fragment = new EditDonateAmountFragment();
        // The title is held in a field and applied to the label in onCreateView.
        fragment.title = title;
        return fragment;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The fragment adds its own menu.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_edit_donate_amount, container, false);
        amountBox = (EditText) contentView.findViewById(R.id.amount_box);
        stripeAmountTag = (TextView) contentView.findViewById(R.id.stripe_amount_tag);
        stripeAmountTag.setText(title);
        return contentView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The existing menu is cleared so only the next action is shown.
        menu.clear();
        inflater.inflate(R.menu.menu_action_next, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_next) {
            SystemUtil.hideSoftKeyboard(amountBox);
        }
        // The superclass result is returned, so the selection is not marked handled here.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Empty text gives 0, and "25" gives 25. Text that is not a whole number makes parseInt throw
     * NumberFormatException. This needs onCreateView to have run, because amountBox is assigned
     * there.
     */
    public Integer getAmount() {
        return !TextUtils.isEmpty(amountBox.getText().toString()) ? Integer.parseInt(amountBox.getText().toString()) : 0;
    }
}
