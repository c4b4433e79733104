package com.garmeren.android.utils;

import android.support.v4.app.Fragment;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.fragments.UserInfoFragment;

/**
 * The profile tab of the main screens: the signed-in user's own profile.
 */
public class CustomeProfileFactory {

    public static Fragment newInstance() {
        return UserInfoFragment.newInstance(AppConfiguration.get().ACCOUNT_ID, null);
    }
}
