// Plain stand-in for the Digits kit of the Digits SDK (com.digits.sdk.android), which the package
// registry does not serve: only the part of it this app uses (it is only handed to Fabric.with).
package com.digits.sdk.android;

import io.fabric.sdk.android.Kit;

/**
 * The phone number sign-in kit.
 */
public class Digits extends Kit {
    public Digits() {
    }
}
