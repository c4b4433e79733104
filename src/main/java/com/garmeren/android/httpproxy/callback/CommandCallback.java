/*
 * Collects the results of one call as seven typed lists of entries, one list per kind. Callers can
 * reach the lists through the public fields, by index through getList, or merged into one new list
 * through getAll. The sort methods set each entry's t_Spell key from SpellUtil and sort every list
 * in place by that key. SpellComparator reads the key, so it is only meaningful after one of those
 * two methods has run.
 */
package com.garmeren.android.httpproxy.callback;

import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Geo;
import com.garmeren.android.model.Like;
import com.garmeren.android.model.Photo;
import com.garmeren.android.model.Quiz;
import com.garmeren.android.utils.SpellUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CommandCallback extends BaseCallback {
    public List<Event> events = new ArrayList<>();
    public List<Photo> photos = new ArrayList<>();
    public List<Chat> chats = new ArrayList<>();
    public List<Geo> geos = new ArrayList<>();
    public List<Like> likes = new ArrayList<>();
    public List<Quiz> quizs = new ArrayList<>();
    public List<Comment> comments = new ArrayList<>();
    /**
     * Holds the same list objects as the fields above, at index events 0, photos 1, chats 2, geos
     * 3, quizs 4, likes 5, comments 6. Reassigning a field later leaves the old list in this
     * array, so add to the existing lists instead.
     */
    private List listArr[] = new List[]{events, photos, chats, geos, quizs, likes, comments};

    @SuppressWarnings("unchecked")
    public List<Entry> getList(int commandSeq) {
        // Returns the live list, not a copy, so changes show up in the matching field. An index
        // outside 0–6 throws ArrayIndexOutOfBoundsException.
        return listArr[commandSeq];
    }

    /**
     * Builds a fresh list on each call, so callers can change it without touching the fields. The
     * size checks only skip empty lists.
     */
    public List<Entry> getAll() {
        List<Entry> array = new ArrayList<>();
        if (events.size() > 0) {
            array.addAll(events);
        }
        if (photos.size() > 0) {
            array.addAll(photos);
        }
        if (chats.size() > 0) {
            array.addAll(chats);
        }
        if (geos.size() > 0) {
            array.addAll(geos);
        }
        // Likes are added before quizs here, which is the reverse of their order in listArr.
        if (likes.size() > 0) {
            array.addAll(likes);
        }
        if (quizs.size() > 0) {
            array.addAll(quizs);
        }
        if (comments.size() > 0) {
            array.addAll(comments);
        }
        return array;
    }

    @SuppressWarnings("unchecked")
    protected void sortByTitle() {
        // First sets every entry's t_Spell from its title, then sorts the list in place; the
        // public fields see the new order.
        for (List lst : listArr) {
            for (Object ob : lst) {
                Entry item = (Entry) ob;
                item.t_Spell = SpellUtil.getSpells(item.getTitle());
            }
            Collections.sort(lst, new SpellComparator());
        }
    }

    @SuppressWarnings("unchecked")
    protected void sortByAccountName() {
        for (List lst : listArr) {
            for (Object ob : lst) {
                Entry item = (Entry) ob;
                // Overwrites any t_Spell left by sortByTitle, so the last sort method called
                // decides the key.
                item.t_Spell = SpellUtil.getSpells(item.getAccountName());
            }
            Collections.sort(lst, new SpellComparator());
        }
    }

    /**
     * Relies on t_Spell having been set by sortByTitle or sortByAccountName before sorting.
     */
    public class SpellComparator implements Comparator<Entry> {
        @Override
        public int compare(Entry left, Entry right) {
            // Equal spellings, ignoring case, compare as 0. A null t_Spell on the left throws
            // NullPointerException.
            return left.t_Spell.compareToIgnoreCase(right.t_Spell);
        }
    }
}
