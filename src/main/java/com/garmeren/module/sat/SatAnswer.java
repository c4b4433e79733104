package com.garmeren.module.sat;

/**
 * The feed's answer object (Gson): correct_choice, hint and choices a to d.
 */
public class SatAnswer {
    /**
     * Field names must match the feed's JSON keys, since Gson fills fields by name.
     */
    public String correct_choice;
    public String hint;
    public Choices choices;

    public static class Choices {
        public SatChoiceItem a, b, c, d;
    }
}
