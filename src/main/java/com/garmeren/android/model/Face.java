package com.garmeren.android.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;

/**
 * The avatar URL found for a user id and when it was fetched; an empty url means none was found.
 */
public class Face extends Model {
    @Column(name = "id")
    public Long id;
    /**
     * An empty string records that no avatar was found.
     */
    @Column(name = "url")
    public String url;
    /**
     * A primitive, so a Face made without values holds 0.
     */
    @Column(name = "time")
    public long time;

    /**
     * ActiveAndroid builds rows through this constructor.
     */
    public Face() {
    }

    public Face(Long id, String url, long time) {
        this.id = id;
        this.url = url;
        this.time = time;
    }
}
