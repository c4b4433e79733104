package com.garmeren.android.utils;

/**
 * Placeholder for the status-bar tint helper: IjkPlayerFragment keeps a field of this type but
 * never creates or uses one, so the class has no members.
 */
public class SystemBarTintManager {
}
