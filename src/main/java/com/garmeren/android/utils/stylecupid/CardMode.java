package com.garmeren.android.utils.stylecupid;

/**
 * Item of a swipe-card stack. MainFragment5 only declares a list of these and never fills it,
 * so the class has no members.
 */
public class CardMode {
}
