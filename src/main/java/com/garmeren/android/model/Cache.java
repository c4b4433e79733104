package com.garmeren.android.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;

/**
 * A stored server reply, found by its request key; its items are the Relation rows that point at
 * its row id. Times are in milliseconds.
 */
public class Cache extends Model {
    /**
     * Relation.cacheId holds this row's id, not this key.
     */
    @Column(name = "key")
    public String key;
    @Column(name = "createtime")
    public Long createTime;
    @Column(name = "expiredtime")
    public Long expiredTime;
}
