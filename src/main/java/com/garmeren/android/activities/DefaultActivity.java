package com.garmeren.android.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;

/**
 * Base of the app's screens: an action bar with a back button and a title, set up before the
 * subclass sets its content, so setActionBarTitle may be called first.
 */
public class DefaultActivity extends AppCompatActivity {

    protected ImageView actionBackBtn;

    /** The action bar's right button, hidden until a screen gives it a use. */
    protected ImageView actionRightBtn;

    private TextView actionTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(R.layout.default_action_bar);
            View custom = actionBar.getCustomView();
            actionBackBtn = (ImageView) custom.findViewById(R.id.action_back_btn);
            actionTitle = (TextView) custom.findViewById(R.id.action_title);
            actionRightBtn = (ImageView) custom.findViewById(R.id.action_right_btn);
            actionBackBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
    }

    public void setActionBarTitle(String title) {
        if (actionTitle != null) {
            actionTitle.setText(title);
        }
    }
}
