package com.garmeren.module.ama;

/**
 * Carries the AMA bot action picked: 0 recall, 1 reject, 2 close.
 */
public class AmaBotActionEvent {
    /**
     * Any int is taken; only 0, 1 and 2 have a meaning.
     */
    public int action;

    public AmaBotActionEvent(int action) {
        this.action = action;
    }
}
