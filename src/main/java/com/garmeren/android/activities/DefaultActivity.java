package com.garmeren.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.ComponentFragment;
import com.garmeren.android.R;

/**
 * Base of the app's screens: an action bar with a back button and a title, set up before the
 * subclass sets its content, so setActionBarTitle may be called first. Started by goComponent, it
 * shows the named ComponentFragment with the given arguments.
 */
public class DefaultActivity extends AppCompatActivity {

    protected ImageView actionBackBtn;

    /** The action bar's right button, hidden until a screen gives it a use. */
    protected ImageView actionRightBtn;

    private TextView actionTitle;

    /**
     * Opens the ComponentFragment class for a result; the bundle is what its setBundle is handed.
     */
    public static void goComponent(Activity activity, String fragmentClass, Bundle bundle, int requestCode) {
        Intent intent = new Intent(activity, DefaultActivity.class);
        intent.putExtra("component", fragmentClass);
        intent.putExtra("bundle", bundle);
        activity.startActivityForResult(intent, requestCode);
    }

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
        String component = getIntent().getStringExtra("component");
        if (component != null && savedInstanceState == null) {
            try {
                Fragment fragment = (Fragment) Class.forName(component).newInstance();
                ((ComponentFragment) fragment).setBundle(getIntent().getBundleExtra("bundle"));
                getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
            } catch (ReflectiveOperationException e) {
                finish();
            }
        }
    }

    public void setActionBarTitle(String title) {
        if (actionTitle != null) {
            actionTitle.setText(title);
        }
    }
}
