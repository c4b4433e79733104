package com.garmeren.android.events;

/**
 * Carries match form step two: the start time in epoch milliseconds as a string, the project, the
 * reward and the cash price.
 */
public class MatchFormStepTwoEvent {
    /**
     * Milliseconds since the epoch fit in a long but not in an int. A 13-digit value overflows
     * Integer.parseInt, so parse it with Long.parseLong.
     */
    public final String time;
    public final String project;
    public final String earn;
    public final String cash;

    public MatchFormStepTwoEvent(String time, String project, String earn, String cash) {
        this.time = time;
        this.project = project;
        this.earn = earn;
        this.cash = cash;
    }
}
