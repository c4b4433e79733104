package com.garmeren.android.events;

/**
 * Carries the price entered in form step two, as a string of cents.
 */
public class FormStepTwoEvent {
    /**
     * A count of cents as a string: "1999" is 19.99 in currency units.
     */
    public final String price;

    public FormStepTwoEvent(String price) {
        this.price = price;
    }
}
