// Plain stand-in for the Ad interface of the Amazon Mobile Ads SDK (com.amazon.device.ads), which
// the package registry does not serve: only the part of it this app uses.
package com.amazon.device.ads;

/**
 * An ad that events are reported for.
 */
public interface Ad {
}
