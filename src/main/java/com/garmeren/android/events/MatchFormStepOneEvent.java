package com.garmeren.android.events;

/**
 * Carries the title, player and cover entered in match form step one.
 */
public class MatchFormStepOneEvent {
    /**
     * Final fields, set once when step one is posted.
     */
    public final String title;
    public final String player;
    public final String cover;

    public MatchFormStepOneEvent(String title, String player, String cover) {
        this.title = title;
        this.player = player;
        this.cover = cover;
    }
}
