package com.garmeren.android.model;

/**
 * One country of the picker's list, read with Gson. code also names the flag asset,
 * flags/flag_<code>.png.
 */
public class Country {
    /**
     * Gson fills these fields by name, so renaming them breaks reading the list.
     */
    public String name;
    public String code;
}
