package com.garmeren.module.sat;

/**
 * The feed's passage object (Gson): body and attribution.
 */
public class SatPassage {
    /**
     * Field names are the feed's JSON keys; Gson fills them by name.
     */
    public String body;
    public String attribution;
}
