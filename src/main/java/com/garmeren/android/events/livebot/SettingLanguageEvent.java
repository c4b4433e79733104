package com.garmeren.android.events.livebot;

/**
 * Carries the two languages picked for translation: their codes, display names and icon
 * resources, first and second.
 */
public class SettingLanguageEvent {
    public String code1;
    public String code2;
    public String name1;
    public String name2;
    public int icon1;
    public int icon2;

    /**
     * Arguments come grouped by kind, not by language: both codes, then both names, then both
     * icons, each first before second.
     */
    public SettingLanguageEvent(String code1, String code2, String name1, String name2, int icon1, int icon2) {
        this.code1 = code1;
        this.code2 = code2;
        this.name1 = name1;
        this.name2 = name2;
        this.icon1 = icon1;
        this.icon2 = icon2;
    }
}
