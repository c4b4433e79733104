package com.garmeren.android.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.garmeren.android.R;
import com.garmeren.android.fragments.AddContactFragment;
import com.garmeren.android.fragments.ProfileUpdateFragment;
import com.garmeren.android.fragments.QrcodeSigninFragment;
import com.garmeren.android.fragments.SettingsFragment;
import com.garmeren.android.fragments.UserArticleFragment;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;

/**
 * Hosts the screens of the signed-in account: settings, editing the profile or password,
 * inviting contacts, confirming a sign-in by QR code, and a user's articles.
 */
public class AccountActivity extends DefaultActivity {
    public static final int SETTINGS = 0;
    public static final int UPDATE_USERINFO = 1;
    public static final int UPDATE_PASSWORD = 2;
    public static final int INVITE_CONTACTS = 3;
    public static final int QRCODE_SIGNIN = 4;
    public static final int USER_ARTICLES = 5;

    private Fragment mFragment;

    public static void go(Context context, int screen) {
        Intent intent = new Intent(context, AccountActivity.class);
        intent.putExtra("SCREEN", screen);
        context.startActivity(intent);
    }

    /**
     * @param url the sign-in address read from the QR code
     */
    public static void goQrcodeSignin(Context context, String url) {
        Intent intent = new Intent(context, AccountActivity.class);
        intent.putExtra("SCREEN", QRCODE_SIGNIN);
        intent.putExtra("URL", url);
        context.startActivity(intent);
    }

    public static void goArticles(Context context, Long accountId) {
        Intent intent = new Intent(context, AccountActivity.class);
        intent.putExtra("SCREEN", USER_ARTICLES);
        intent.putExtra("ACCOUNT_ID", accountId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mFragment = getSupportFragmentManager().findFragmentById(android.R.id.content);
            return;
        }
        switch (getIntent().getIntExtra("SCREEN", SETTINGS)) {
            case UPDATE_USERINFO:
                show(ProfileUpdateFragment.newInstance(ProfileUpdateFragment.UPDATE_USERINFO));
                break;
            case UPDATE_PASSWORD:
                show(ProfileUpdateFragment.newInstance(ProfileUpdateFragment.UPDATE_PASSWORD));
                break;
            case INVITE_CONTACTS:
                show(AddContactFragment.newInstance(getString(R.string.invite_contacts)));
                break;
            case QRCODE_SIGNIN:
                show(QrcodeSigninFragment.newInstance(getIntent().getStringExtra("URL")));
                break;
            case USER_ARTICLES:
                // The articles are the chats in the user's profile, so the profile is loaded first.
                UserProxy.getInstance().getProfile(getIntent().getLongExtra("ACCOUNT_ID", 0L), new EventCallback() {
                    @Override
                    public void callback(final Event profile) {
                        if (ret == 1 && profile != null) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setActionBarTitle(profile.getAccountName());
                                    show(UserArticleFragment.newInstance(profile));
                                }
                            });
                        }
                    }
                });
                break;
            default:
                setActionBarTitle(getString(R.string.settings));
                show(SettingsFragment.newInstance());
                break;
        }
    }

    private void show(Fragment fragment) {
        mFragment = fragment;
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitAllowingStateLoss();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Pickers started with this activity answer here; the screen shown handles their results.
        if (mFragment != null) {
            mFragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
