package com.garmeren.android.activities;

/**
 * Asks the home page to switch to its discover page.
 */
public class DiscoverPagerEvent {
}
