/*
 * Supplies the email variant of the Account Kit login: the base class runs initialization, the
 * permission check, the activity launch and the result handling. It calls back here for the login
 * type, the permission request and how the fetched account is reported.
 */
package com.garmeren.android.plugin.email;

import android.Manifest;

import com.garmeren.android.plugin.fak.FacebookAccountKitCore;
import com.facebook.accountkit.Account;
import com.facebook.accountkit.ui.LoginType;

public class LoginSDKCore extends FacebookAccountKitCore {

    private static final String TAG = "FAK-EMAIL-LOGIN";

    @Override
    protected int getRequestPermission() {
        return 0x00000021;
    }

    @Override
    protected LoginType getLoginType() {
        return LoginType.EMAIL;
    }

    @Override
    protected String[] getNeedPermission() {
        return new String[]{Manifest.permission.GET_ACCOUNTS};
    }

    @Override
    protected void executeCallback(Account account) {
        // Reports success with the account's email as the only filled value; the other three
        // arguments are null.
        mLoginCallback.onSuccess(7, account.getEmail() , null , null , null) ;
    }
}
