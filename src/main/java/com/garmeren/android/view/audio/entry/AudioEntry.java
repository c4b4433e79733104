/*
 * Serializable record of one audio file's metadata plus a playing flag; equality and hashing use
 * only id, so entries with the same id match whatever their other fields hold.
 */
package com.garmeren.android.view.audio.entry;

import java.io.Serializable;

public class AudioEntry implements Serializable{
    private static final long serialVersionUID = 2178420052691000209L;

    public long id;

    public String fileName;

    public String title;

    public int duration;

    /**
     * Set and cleared by the list's play button, not by the query.
     */
    public boolean isPlaying;

    public String artist;

    public String album;

    public String year;

    public String mime;

    public String size;

    public String fileUrl;

    @Override
    public int hashCode() {
        return Long.valueOf(id).hashCode();
    }

    @Override
    public boolean equals(final Object obj) {
        return obj == null ? false : (obj == this || (obj instanceof AudioEntry && ((AudioEntry) obj).id == this.id));
    }
}
