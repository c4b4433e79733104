package com.garmeren.android.events.livebot;

/**
 * Carries a translation to show: the text, an optional title, the code of its language and the
 * rank of the page it belongs to.
 */
public class UpdateTranslateEvent {
    public String text;
    /**
     * title may be null. rank names the page this text belongs to.
     */
    public String title;
    public String transCode;
    public int rank;

    /**
     * text and title are both Strings, so swapping them is not caught.
     */
    public UpdateTranslateEvent(String text, String title, String transCode, int rank) {
        this.text = text;
        this.title = title;
        this.transCode = transCode;
        this.rank = rank;
    }
}
