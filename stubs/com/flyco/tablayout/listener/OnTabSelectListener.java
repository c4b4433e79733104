// Plain stand-in for the OnTabSelectListener interface of the FlycoTabLayout library
// (com.flyco.tablayout.listener), which the package registry does not serve: only the part of it
// this app uses.
package com.flyco.tablayout.listener;

/**
 * Told when the user taps a tab: a different one, or the one already selected.
 */
public interface OnTabSelectListener {
    void onTabSelect(int position);

    void onTabReselect(int position);
}
