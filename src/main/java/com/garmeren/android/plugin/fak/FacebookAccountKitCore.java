/*
 * Runs an Account Kit login for subclasses that choose the login type and the runtime permissions,
 * and decide how the logged-in account is reported. login stores the callback, initializes Account
 * Kit if needed and then launches the Account Kit activity with request code 24287. The host must
 * pass its onActivityResult here. A successful result fetches the current account and hands it to
 * executeCallback. Cancel, error and missing-token results go to the stored callback's onError.
 */
package com.garmeren.android.plugin.fak;

import android.app.Activity;
import android.content.Intent;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.common.login.LoginCallback;
import com.garmeren.android.common.login.LoginCore;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.SystemUtil;
import com.facebook.accountkit.AccessToken;
import com.facebook.accountkit.Account;
import com.facebook.accountkit.AccountKit;
import com.facebook.accountkit.AccountKitCallback;
import com.facebook.accountkit.AccountKitError;
import com.facebook.accountkit.AccountKitLoginResult;
import com.facebook.accountkit.ui.AccountKitActivity;
import com.facebook.accountkit.ui.AccountKitConfiguration;
import com.facebook.accountkit.ui.LoginType;

public abstract class FacebookAccountKitCore implements LoginCore {

    private static final String TAG = "FAK-ACCOUNT-KIT-CORE";
    /**
     * Set on each login call and read in onActivityResult and by subclasses; a later login
     * replaces it, so only the most recent caller is notified.
     */
    protected LoginCallback mLoginCallback;

    @Override
    public void login(final Activity activity, LoginCallback loginCallback) {
        mLoginCallback = loginCallback;
        // Initialization is asynchronous, so realLogin runs from its callback; both branches end
        // in the same realLogin call.
        if (!AccountKit.isInitialized()) {
            AccountKit.initialize(activity , new AccountKit.InitializeCallback() {
                @Override
                public void onInitialized() {
                    realLogin(activity);
                }
            });
        }
        else {
            realLogin(activity);
        }
    }

    protected void realLogin(Activity activity) {

        // The activity is launched only when requestAccountPermission returns true; otherwise this
        // method returns without starting it.
        if (SystemUtil.requestAccountPermission(activity, getRequestPermission(), getNeedPermission())) {


            final Intent intent = new Intent(activity, AccountKitActivity.class);
            // The configuration asks for a token response for the subclass's login type, with SMS
            // reception turned off and the theme resource taken from the app configuration.
            AccountKitConfiguration.AccountKitConfigurationBuilder configurationBuilder =
                    new AccountKitConfiguration.AccountKitConfigurationBuilder(getLoginType(),
                            AccountKitActivity.ResponseType.TOKEN);
            configurationBuilder.setReceiveSMS(false);
            configurationBuilder.setTheme(AppConfiguration.get().accountThemeResId);
            final AccountKitConfiguration configuration = configurationBuilder.build();

            intent.putExtra(AccountKitActivity.ACCOUNT_KIT_ACTIVITY_CONFIGURATION,configuration);
            // The same request code is matched in onActivityResult, so both must change together.
            activity.startActivityForResult(intent, 24287);
        }
    }

    /**
     * 获取请求权限 key
     * @return
     */
    protected abstract int getRequestPermission();

    /**
     * 获取登录账号类型
     * @return
     */
    protected abstract LoginType getLoginType();

    /**
     * 获取需要的安全权限,链接手机获取帐号的权限
     * @return
     */
    protected abstract String[] getNeedPermission();

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that arrive with no stored callback or with another request code are ignored.
        if (mLoginCallback != null) {
            if( requestCode == 24287 ){
                String toastMessage;
                AccountKitLoginResult loginResult = AccountKit.loginResultWithIntent(data);
                // A null login result is handled like a cancellation and yields the text Login
                // Cancelled.
                if (loginResult == null || loginResult.wasCancelled()) {
                    toastMessage = "Login Cancelled";
                } else if (loginResult.getError() != null) {
                    toastMessage = loginResult.getError().getErrorType()
                            .getMessage();
                } else {
                    final AccessToken accessToken = loginResult.getAccessToken();
                    final long tokenRefreshIntervalInSeconds =
                            loginResult.getTokenRefreshIntervalInSeconds();
                    if (accessToken != null) {
                        // This text is built only in the success branch and is never passed on,
                        // because the method returns below.
                        toastMessage = "Success:" + accessToken.getAccountId()
                                + tokenRefreshIntervalInSeconds;

                        // Success is reported later: executeCallback runs with the fetched
                        // account, or onError gets the error's text if the fetch fails.
                        AccountKit.getCurrentAccount(new AccountKitCallback<Account>() {
                            @Override
                            public void onSuccess(final Account account) {
                                CLog.i(TAG , "AccountKit login success : " + account.getId() + " / " + account.getEmail() + " / " + account.getPhoneNumber());
                                executeCallback(account);
                            }

                            @Override
                            public void onError(final AccountKitError error) {
                                CLog.i(TAG , "Get Account" + error.toString());
                                mLoginCallback.onError(error.toString());
                            }
                        });
                        // The account callbacks above report the outcome.
                        return;
                    } else {
                        toastMessage = "Unknown response type";
                    }
                }
                // Cancelled, failed or unknown: the callback gets onError with the status text.
                CLog.i(TAG , toastMessage);
                mLoginCallback.onError(toastMessage);
            }
        }
    }

    protected abstract void executeCallback(Account account);
}
