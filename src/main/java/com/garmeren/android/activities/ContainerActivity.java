package com.garmeren.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.garmeren.android.R;
import com.garmeren.android.fragments.CashAdmireFragment;
import com.garmeren.android.fragments.EnterTextFragment;
import com.garmeren.android.fragments.LargeImageFragment;
import com.garmeren.android.fragments.QrCodeFragment;
import com.garmeren.android.fragments.SettingsFragment;
import com.garmeren.android.fragments.VideoFragment;
import com.garmeren.android.view.audio.fragment.AudioChooseFragment;

/**
 * Hosts one small screen chosen by its type code: 0 the account's settings, 3 a QR card (a code
 * scanned from it, request 15, goes to the QR sign-in confirmation), 4 an image full screen, 9 a text to
 * enter for a result, 12 a video full screen, 15 a song picked from the device for a result,
 * TYPE_CASH the amount of a tip for a result (request code 24).
 */
public class ContainerActivity extends DefaultActivity {
    public static final int TYPE_SETTINGS = 0;
    public static final int TYPE_QR_CODE = 3;
    public static final int TYPE_LARGE_IMAGE = 4;
    public static final int TYPE_ENTER_TEXT = 9;
    public static final int TYPE_VIDEO = 12;
    public static final int TYPE_LOCAL_MUSIC = 15;
    public static final int TYPE_CASH = 24;

    public static void go(Context context, int type) {
        go(context, type, null);
    }

    public static void go(Context context, int type, String url) {
        Intent intent = new Intent(context, ContainerActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    public static void go(Context context, int type, String title, String content, byte[] icon) {
        Intent intent = new Intent(context, ContainerActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("title", title);
        intent.putExtra("content", content);
        intent.putExtra("icon", icon);
        context.startActivity(intent);
    }

    public static void goForResult(Activity activity, int type, int requestCode, String title) {
        goForResult(activity, type, requestCode, title, null, null, null);
    }

    public static void goForResult(Activity activity, int type, int requestCode, String title, String hint, String content) {
        goForResult(activity, type, requestCode, title, hint, content, null);
    }

    public static void goForResult(Activity activity, int type, int requestCode, String title, String hint, String content, String extra) {
        Intent intent = new Intent(activity, ContainerActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("title", title);
        intent.putExtra("hint", hint);
        intent.putExtra("content", content);
        intent.putExtra("extra", extra);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * The amount comes back as the float extra "cash_amount" under request code 24.
     */
    public static void goForCash(Activity activity, String title) {
        Intent intent = new Intent(activity, ContainerActivity.class);
        intent.putExtra("type", TYPE_CASH);
        intent.putExtra("title", title);
        activity.startActivityForResult(intent, TYPE_CASH);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);
        Intent intent = getIntent();
        int type = intent.getIntExtra("type", -1);
        Fragment fragment = null;
        switch (type) {
            case TYPE_SETTINGS:
                setActionBarTitle(getString(R.string.settings));
                fragment = SettingsFragment.newInstance();
                break;
            case TYPE_QR_CODE:
                fragment = QrCodeFragment.newInstance(intent.getStringExtra("title"), intent.getStringExtra("content"), intent.getByteArrayExtra("icon"));
                break;
            case TYPE_LARGE_IMAGE:
                getSupportActionBar().hide();
                fragment = LargeImageFragment.newInstance(intent.getStringExtra("url"));
                break;
            case TYPE_ENTER_TEXT:
                fragment = EnterTextFragment.newInstance(intent.getStringExtra("title"), intent.getStringExtra("hint"),
                        intent.getStringExtra("content"), intent.getStringExtra("extra"));
                break;
            case TYPE_VIDEO:
                getSupportActionBar().hide();
                fragment = VideoFragment.newInstance(intent.getStringExtra("url"));
                break;
            case TYPE_LOCAL_MUSIC:
                fragment = AudioChooseFragment.newInstance(intent.getStringExtra("title"));
                break;
            case TYPE_CASH:
                fragment = CashAdmireFragment.newInstance(intent.getStringExtra("title"));
                break;
        }
        if (fragment == null) {
            // a type with no screen here
            finish();
            return;
        }
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 15 && resultCode == RESULT_OK) {
            AccountActivity.goQrcodeSignin(this, data.getStringExtra("result"));
        }
    }
}
