package com.garmeren.android.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;

/**
 * Links an Item row to a Cache row by their row ids, optionally within a named section.
 */
public class Relation extends Model {
    /**
     * Points at the Cache's row id, not at its key.
     */
    @Column(name = "cacheid")
    public Long cacheId;
    @Column(name = "itemid")
    public Long itemId;
    @Column(name = "section")
    public String section;

    /**
     * Not stored; carries the parsed item until it is saved and itemId is filled in.
     */
    public Item item;
}
