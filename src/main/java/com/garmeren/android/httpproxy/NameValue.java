package com.garmeren.android.httpproxy;

import java.util.ArrayList;
import java.util.List;

/**
 * One request parameter. A null value is left out of the request; any other value is sent as its
 * toString(). Option menus reuse it as a label (name) and id (value) pair.
 */
public class NameValue {
    public String name;
    /**
     * Null means the parameter is left out of the request.
     */
    public Object value;

    public NameValue(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    /**
     * Returns a new, empty and mutable parameter list.
     */
    public static List<NameValue> list() {
        // Each call returns a new list, so callers can add to it without sharing it.
        return new ArrayList<>();
    }
}
