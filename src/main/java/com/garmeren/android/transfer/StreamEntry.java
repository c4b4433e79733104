package com.garmeren.android.transfer;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;

/**
 * A file waiting to be uploaded to bucket under key. Entries of one upload queue share queueId;
 * a single upload stores the negated transfer id instead. maxAge 1 marks a short cache lifetime.
 */
public class StreamEntry extends Model {
    /**
     * Positive for a queue and negated for a single upload, so the sign tells them apart; e.g.
     * transfer 42 stores -42.
     */
    @Column(name = "queueid")
    public Long queueId;
    @Column(name = "key")
    public String key;
    @Column(name = "bucket")
    public String bucket;
    @Column(name = "path")
    public String path;
    @Column(name = "maxage")
    public Integer maxAge;
    @Column(name = "time")
    public long time;

    /**
     * ActiveAndroid builds rows through this constructor.
     */
    public StreamEntry() {
    }

    public StreamEntry(Long queueId, String key, String bucket, String path, Integer maxAge, long time) {
        this.queueId = queueId;
        this.key = key;
        this.bucket = bucket;
        this.path = path;
        this.maxAge = maxAge;
        this.time = time;
    }
}
