package com.garmeren.module.cupid.activity;

import com.garmeren.android.activities.PickPhotoActivity;

/**
 * The cupid profile picks its cover with the photo picker, under this name.
 */
public class PickCoverActivity extends PickPhotoActivity {
}
