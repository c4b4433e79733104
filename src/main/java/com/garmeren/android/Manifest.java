package com.garmeren.android;

/**
 * Class to expose generated permissions.
 * This should be used to populate String value references for providers,
 * permissions, intents, etc., in AndroidManifest XML elements.
 */
public final class Manifest {
  /**
   * These strings must match the permission names declared in the manifest, or the push components
   * will not match them.
   */
  public static final class permission {
    /**
     * Permission to register with GCM and receive message
     */
    public static final String C2D_MESSAGE
        = "com.garmeren.phoenixtv.permission.C2D_MESSAGE";
    public static final String phoenixtv
            = "getui.permission.GetuiService." + "com.garmeren.phoenixtv";
  }
}
