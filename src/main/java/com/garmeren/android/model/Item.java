/*
 * Stores a typed content record through ActiveAndroid in the id, type, expiredtime, content and
 * createtime columns, and maps category names to type codes. ITEM_CATEGORY and ITEM_CLASS are
 * parallel arrays indexed by the ITEM_TYPE codes 0 to 6, so index 3 pairs "map" with Geo.class.
 */
package com.garmeren.android.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;

public class Item extends Model{
    @Column(name = "id")
    public Long id;
    @Column(name = "type")
    public Integer type;
    @Column(name = "expiredtime")
    public Long expiredTime;
    @Column(name = "content")
    public String content;
    @Column(name = "createtime")
    public Long createTime;

    public static final int STATE_COMPLETED = 0;
    public static final int STATE_NO_SUBMIT = 1;

    public static final int ITEM_TYPE_EVENT = 0;
    public static final int ITEM_TYPE_PHOTO = 1;
    public static final int ITEM_TYPE_CHAT = 2;
    public static final int ITEM_TYPE_GEO = 3;
    public static final int ITEM_TYPE_QUIZ = 4;
    public static final int ITEM_TYPE_LIKE = 5;
    public static final int ITEM_TYPE_COMMENT = 6;
    public static final int ITEM_TYPE_CHANNEL = 7;
    public static final int ITEM_TYPE_NAG = 100;

    public static final String[] ITEM_CATEGORY = { "location", "photo",
            "chat", "map", "quiz", "like", "comment" };

    public static final Class[] ITEM_CLASS = { Event.class, Photo.class,
            Chat.class, Geo.class, Quiz.class, Like.class,
            Comment.class };

    public
    @Override
    Long getID() {
        return id;
    }

    /**
     * Compares names ignoring case and returns the matching index; for example, "MAP" gives 3,
     * which is ITEM_TYPE_GEO. A null or unknown name falls through to ITEM_TYPE_CHANNEL, which is
     * 7.
     */
    public static int getItemTypeByName(String name) {
        for (int i = 0; i < Item.ITEM_CATEGORY.length; i++) {
            if (Item.ITEM_CATEGORY[i].equalsIgnoreCase(name))
                return i;
        }

        return Item.ITEM_TYPE_CHANNEL;
    }

    @Override
    public String toString() {
        // Combines the column id with getDbId so both identifiers show up in logs.
        return "Item : " + "id=" + id + " , dbid=" + getDbId() + " , type="
                + type + " , expiredtime=" + expiredTime;
    }
}
