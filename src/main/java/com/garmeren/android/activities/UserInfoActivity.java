package com.garmeren.android.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.garmeren.android.fragments.UserInfoFragment;
import com.garmeren.android.model.Event;

/**
 * A user's profile page on its own screen; the profile header brings its own back button, so the
 * action bar is hidden.
 */
public class UserInfoActivity extends DefaultActivity {

    /**
     * Told the profile once the page has loaded it.
     */
    public interface LoadUserCallback {
        void callback(Event profile);
    }

    private Fragment mFragment;

    /**
     * @param normal the plain profile page; every profile is shown by it here
     */
    public static void goActivity(Context context, Long accountId, boolean normal) {
        Intent intent = new Intent(context, UserInfoActivity.class);
        intent.putExtra("ACCOUNT_ID", accountId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        if (savedInstanceState == null) {
            mFragment = UserInfoFragment.newInstance(getIntent().getLongExtra("ACCOUNT_ID", 0L), null);
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, mFragment).commit();
        } else {
            mFragment = getSupportFragmentManager().findFragmentById(android.R.id.content);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The cover picker is started with this activity; the profile page takes its result.
        if (mFragment != null) {
            mFragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
