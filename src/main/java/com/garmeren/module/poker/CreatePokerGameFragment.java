/*
 * Collects a poker game's title, bet and limit from three text fields, checks them when the done
 * action is chosen, and hands them back to the calling activity as a result. setBundle must run
 * before onCreate, because onCreate reads the action bar title from the bundle. The same bundle
 * later supplies the event id and parameter text that are copied into the result.
 * MainPokerFragment.onActivityResult reads these extras back when the result arrives with request
 * code 44.
 */
package com.garmeren.module.poker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.ComponentFragment;
import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.Util;

public class CreatePokerGameFragment extends Fragment implements ComponentFragment {
    /**
     * These are extra keys shared with MainPokerFragment, which reads the result through these
     * constants. The result intent writes title, bet, limit and eventid under literal strings
     * equal to these values, so a renamed constant must be matched at the putExtra calls too.
     */
    public static final String TITLE = "title";
    public static final String BET = "bet";
    public static final String LIMIT = "limit";
    public static final String PARA_TEXT = "para_text";
    public static final String EVENTID = "eventid";
    private EditText titleBox;

    private EditText betBox;
    private EditText limitBox;
    /**
     * Arguments supplied through setBundle, expected to hold TITLE, EVENTID and PARA_TEXT. They
     * must be set before onCreate runs.
     */
    private Bundle bundle;

    @Override
    public void onCreate(Bundle data) {
        super.onCreate(data);
        // Without this, onCreateOptionsMenu is not called and the done action never appears.
        setHasOptionsMenu(true);
        ((DefaultActivity) getActivity()).setActionBarTitle(bundle.getString(TITLE));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_create_poker_game, container, false);
        titleBox = (EditText) contentView.findViewById(R.id.text_box);
        betBox = (EditText) contentView.findViewById(R.id.bet_box);
        limitBox = (EditText) contentView.findViewById(R.id.limit_box);
        return contentView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_action_done, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            getActivity().onBackPressed();
        } else if (itemId == R.id.action_done) {
            // The profile is looked up before validation but is only used by the funds check
            // further down.
            Event profile =UserProxy.getInstance().getLocalProfile(AppConfiguration.get().PROFILE_ID);
            // Each failed check shows a toast and returns without setting a result, so the screen
            // stays open for the user to correct the entry.
            if (TextUtils.isEmpty(titleBox.getText().toString())) {
                Toast.makeText(getContext(), R.string.tip_please_enter_text, Toast.LENGTH_SHORT).show();
                return super.onOptionsItemSelected(item);
            }
            if(!Util.isInteger(betBox.getText().toString())) {
                Toast.makeText(getContext(), R.string.tip_please_enter_positive_amount, Toast.LENGTH_SHORT).show();
                return super.onOptionsItemSelected(item);
            }
            if(!Util.isInteger(limitBox.getText().toString())) {
                Toast.makeText(getContext(), R.string.tip_please_enter_positive_amount, Toast.LENGTH_SHORT).show();
                return super.onOptionsItemSelected(item);
            }
            // The limit is compared against the profile's CashPoints. With 500 cash points, a
            // limit of 600 is refused and a limit of 500 passes. The bet value is never compared
            // against the balance.
            Integer limit = Integer.parseInt(limitBox.getText().toString());
            if(profile.CashPoints < limit) {
                Toast.makeText(getContext(), "You have no enough money to create a game", Toast.LENGTH_SHORT).show();
                return super.onOptionsItemSelected(item);
            }
            Intent intent = new Intent();
            // Bet and limit are passed as the raw strings. MainPokerFragment forwards them
            // unchanged as the cashpoints and points request parameters.
            intent.putExtra("title", titleBox.getText().toString());
            intent.putExtra("bet", betBox.getText().toString());
            intent.putExtra("limit", limitBox.getText().toString());
            intent.putExtra("eventid", bundle.getLong(EVENTID));
            // PARA_TEXT is copied through untouched; the receiver splits it into name=value pairs.
            intent.putExtra(PARA_TEXT, bundle.getString(PARA_TEXT));
            // Only this path sets RESULT_OK. Pressing home goes back without setting any result,
            // so the receiver does nothing.
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void setBundle(Bundle bundle) {
        this.bundle = bundle;
    }
}
