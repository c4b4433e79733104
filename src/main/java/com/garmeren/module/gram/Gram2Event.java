package com.garmeren.module.gram;

/**
 * fromCamera is true when the story camera posts it and false when the chat bar's switch button
 * does.
 */
public class Gram2Event {
    /**
     * Set once when posted; receivers branch on where the switch came from.
     */
    public boolean fromCamera;

    public Gram2Event(boolean fromCamera) {
        this.fromCamera = fromCamera;
    }
}
