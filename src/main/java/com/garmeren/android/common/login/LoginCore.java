/*
 * Contract for a login plugin: start a login from an activity, then receive the activity results
 * forwarded to it.
 */
package com.garmeren.android.common.login;

import android.app.Activity;
import android.content.Intent;

public interface LoginCore {
    void login(Activity activity, LoginCallback callback);
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
