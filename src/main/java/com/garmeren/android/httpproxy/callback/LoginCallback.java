package com.garmeren.android.httpproxy.callback;

import com.garmeren.android.model.User;

/**
 * Receives the signed-in user with the names and host URL of the request, or all nulls when it
 * failed. pin is set when a sign-up reply asks for a pin.
 */
public class LoginCallback extends BaseCallback {
    public String pin;

    /**
     * On failure all four arguments are null; check user before the rest.
     */
    public void callback(User user, String firstname, String lastname, String hosturl) {

    }
}
