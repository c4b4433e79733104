// Plain stand-in for the AdProperties class of the Amazon Mobile Ads SDK (com.amazon.device.ads),
// which the package registry does not serve: only the part of it this app uses (a parameter type).
package com.amazon.device.ads;

/**
 * What a loaded ad is like.
 */
public class AdProperties {
}
