/*
 * Lets the user edit one line of text in its own screen. The factory methods set the title, hint,
 * starting content and an optional extra directly on the instance. Done returns the text, plus the
 * extra unchanged, as an activity result with RESULT_OK and finishes the activity. Empty text
 * shows a toast instead, and the up arrow goes back with no result.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.content.Intent;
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
import android.widget.Toast;

import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;

public class EnterTextFragment extends Fragment {

    private EditText textBox;
    private String hint;
    private String title;
    private String content;
    /**
     * Passed back unchanged under "extra"; it is null when the three-argument factory was used.
     */
    private String extra;
    private ActionBar actionBar;

    public static EnterTextFragment newInstance(String title,String hint, String content) {
        EnterTextFragment enterTextFragment = new EnterTextFragment();
        enterTextFragment.title = title;
        enterTextFragment.hint = hint;
        enterTextFragment.content = content;
        return enterTextFragment;
    }

    public static EnterTextFragment newInstance(String title,String hint, String content,String extra) {
        EnterTextFragment enterTextFragment = new EnterTextFragment();
        enterTextFragment.title = title;
        enterTextFragment.hint = hint;
        enterTextFragment.content = content;
        enterTextFragment.extra = extra;
        return enterTextFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity must be a DefaultActivity, because the next line casts it to set the
        // title.
        setHasOptionsMenu(true);
        ((DefaultActivity)getActivity()).setActionBarTitle(title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_enter_text, container, false);
        textBox = (EditText) contentView.findViewById(R.id.text_box);
        textBox.setHint(hint);
        // Starts with the given content, which the user edits in place.
        textBox.setText(content);
        return contentView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_action_done, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        // The up arrow goes back without setting any result.
        if (i == android.R.id.home) {
            getActivity().onBackPressed();
        }else if (i == R.id.action_done) {
            // isEmpty does not trim, so text of only spaces is accepted.
            if (TextUtils.isEmpty(textBox.getText().toString())) {
                Toast.makeText(getContext(), R.string.tip_please_enter_text, Toast.LENGTH_SHORT).show();
                return super.onOptionsItemSelected(item);
            }
            Intent data = new Intent();
            // Callers read the results under the keys "text" and "extra".
            data.putExtra("text", textBox.getText().toString());
            data.putExtra("extra", extra);
            getActivity().setResult(Activity.RESULT_OK, data);
            getActivity().finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Nothing extra is done with results here.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
