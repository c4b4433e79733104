package com.garmeren.android.events;

/**
 * Tells the section timeline that the recommended entries have changed.
 */
public class ChangedRecommendEvent {
}
