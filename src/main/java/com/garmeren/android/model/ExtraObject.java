/*
 * Wraps an Android View in an Entry so it can sit among other entries. Every Entry getter returns
 * null and getItemType returns 0, so callers must null-check before unboxing any value, and must
 * set contentView themselves.
 */
package com.garmeren.android.model;

import android.view.View;

public class ExtraObject extends Entry {

    public View contentView;

    @Override
    public int getItemType() {
        return 0;
    }

    @Override
    public Long getTime() {
        return null;
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public String getContent() {
        return null;
    }

    @Override
    public Long getId() {
        return null;
    }

    @Override
    public Long getTakenTime() {
        return null;
    }

    @Override
    public Long getFollowingId() {
        return null;
    }

    @Override
    public Long getAccountId() {
        return null;
    }

    @Override
    public String getAccountName() {
        return null;
    }

    @Override
    public Double getLat() {
        return null;
    }

    @Override
    public Double getLng() {
        return null;
    }
}
