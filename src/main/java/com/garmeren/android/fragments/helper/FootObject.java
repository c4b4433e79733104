package com.garmeren.android.fragments.helper;

import com.garmeren.android.model.ExtraObject;

/**
 * The footer row of a list (loading, no more, error); its view is the ExtraObject's contentView.
 */
public class FootObject extends ExtraObject {
}
