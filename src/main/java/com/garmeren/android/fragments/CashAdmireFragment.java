/*
 * Lets the user enter a cash amount for the given title and returns it to the calling activity.
 * newInstance stores the title, and onCreateView shows it beside the amount box. The done action
 * in the options menu validates the text, then finishes the activity with RESULT_OK and the amount
 * as a float extra named cash_amount. Invalid input shows a toast and leaves the screen open.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.content.Intent;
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
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.utils.Util;

public class CashAdmireFragment extends Fragment {
    private ActionBar actionBar;
    private EditText amountBox;
    private TextView cashForView;
    private String title;

    public static CashAdmireFragment newInstance(String title){
        CashAdmireFragment fragment = new CashAdmireFragment();
        // The title is kept only in this field, not in an arguments Bundle.
        fragment.title = title;
        return fragment;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this call, onCreateOptionsMenu is never invoked and the done action does not
        // appear; the next line also requires the host to be a DefaultActivity.
        setHasOptionsMenu(true);
        ((DefaultActivity)getActivity()).setActionBarTitle(getString(R.string.i_will_pay));

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_cash_admire, container, false);
        amountBox = (EditText) contentView.findViewById(R.id.amount_box);
        cashForView = (TextView) contentView.findViewById(R.id.cash_for_view);
        cashForView.setText(title);
        return contentView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_action_done, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The toolbar's home arrow behaves like the back button.
        if (itemId == android.R.id.home) {
            getActivity().onBackPressed();
        } else if (itemId == R.id.action_done) {
            // Float.parseFloat throws on text it cannot parse, so validation has to come before
            // parsing.
            if (!Util.validateFloat(amountBox.getText().toString())){
                Toast.makeText(getContext(), R.string.tip_please_enter_positive_amount, Toast.LENGTH_SHORT).show();
                return super.onOptionsItemSelected(item);
            }
            Intent intent = new Intent();
            intent.putExtra("cash_amount", Float.parseFloat(amountBox.getText().toString()));
            // The result is set before finish so that the caller's onActivityResult receives
            // RESULT_OK together with the extra.
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
