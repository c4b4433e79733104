package com.garmeren.android.utils;

import android.support.v4.app.Fragment;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.fragments.UserInfoFragment;
import com.garmeren.module.cupid.fragment.CupidProfileFragment;
import com.garmeren.module.wepro.fragment.WeproProfileFragment;

/**
 * The profile tab of the main screens: the signed-in user's own profile, in the app's own kind
 * ("livecupid" and "wepro" have profiles of their own).
 */
public class CustomeProfileFactory {

    public static Fragment newInstance() {
        // equals on the literal also handles a null APP; any value other than these two exact
        // names gives UserInfoFragment.
        if ("livecupid".equals(AppConfiguration.get().APP)) {
            return CupidProfileFragment.newInstance(AppConfiguration.get().ACCOUNT_ID, null);
        } else if ("wepro".equals(AppConfiguration.get().APP)) {
            return WeproProfileFragment.newInstance(AppConfiguration.get().ACCOUNT_ID);
        }
        return UserInfoFragment.newInstance(AppConfiguration.get().ACCOUNT_ID, null);
    }
}
