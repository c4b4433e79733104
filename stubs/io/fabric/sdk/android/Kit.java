// Plain stand-in for the Kit class of the Fabric SDK (io.fabric.sdk.android), which the package
// registry does not serve: only the part of it this app uses.
package io.fabric.sdk.android;

/**
 * A part of the SDK that Fabric.with starts.
 */
public abstract class Kit {
}
