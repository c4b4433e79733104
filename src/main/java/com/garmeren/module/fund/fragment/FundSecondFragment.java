/*
 * Collects the goal amount for the second step of a fund campaign. newInstance keeps the parent
 * event id, onCreateView inflates the goal box and turns on a Next menu, and setApiParams appends
 * the parent id as originalid and the goal as points to the parameter list its caller supplies.
 * Picking Next hides the keyboard and leaves the action itself to the host, since the item is not
 * consumed here.
 */
package com.garmeren.module.fund.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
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

/**
 * Second step of a campaign: the goal in dollars, sent as the fund event's "points" (the tiles show
 * Points as the goal), under the parent event.
 */
public class FundSecondFragment extends Fragment {

    private Long eventId;
    private EditText goalEditBox;

    public static FundSecondFragment newInstance(Long eventId) {
        FundSecondFragment fragment = new FundSecondFragment();
        fragment.eventId = eventId;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View contentView = inflater.inflate(R.layout.fragment_fund_second, container, false);
        goalEditBox = (EditText) contentView.findViewById(R.id.goal_edit_box);
        return contentView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears the host's items first so only Next shows while this step is up.
        menu.clear();
        inflater.inflate(R.menu.menu_action_next, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    public void setApiParams(List<NameValue> params) {
        params.add(new NameValue("originalid", eventId));
        String goal = goalEditBox.getText().toString();
        // An empty box sends 0; otherwise the text is parsed, so "500" sends 500.
        params.add(new NameValue("points", TextUtils.isEmpty(goal) ? 0 : Integer.parseInt(goal)));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_next) {
            SystemUtil.hideSoftKeyboard(goalEditBox);
        }
        return super.onOptionsItemSelected(item);
    }
}
