package com.garmeren.android.events;

/**
 * Asks the profile pages to go back to the home page instead of finishing the activity.
 */
public class BackToHomePager {
}
