package com.garmeren.android.fragments.split;

/**
 * Carries whether the floating entry list over the map should be shown.
 */
public class SetFloatListVisibleEvent {
    /**
     * true shows the list, false hides it; the field is public and can be changed.
     */
    public boolean visible;

    public SetFloatListVisibleEvent(boolean visible) {
        this.visible = visible;
    }
}
