/*
 * Holds one nag channel's settings and cached item ids, stored field by field by NagDao; type
 * starts at -1, which loadNag treats as never fetched.
 */
package com.garmeren.android.view.nag;

import com.google.gson.Gson;

import java.util.Set;

public class NagChannel {
    public Long id;
    public String title;
    public Long expired;
    public Long time;
    public String command;
    public int type = -1;
    public int maxCount;
    public Set<String> itemIds;
    public boolean byGeo = false;

    @Override
    public String toString() {
        Gson gson = new Gson();
        return "Nag : " + gson.toJson(this);
    }
}
