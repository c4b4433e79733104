/*
 * Checks the app's local storage under Robolectric. The first test saves the configuration, drops
 * its cached copy and reads it back. The second test walks the item cache under one key through
 * listing by section, replacement on a later save and a save that throws, each step relying on
 * what the previous save left under "home".
 */
package com.garmeren.android;

import com.garmeren.android.dao.DaoCore;
import com.garmeren.android.model.Item;
import com.garmeren.android.model.Relation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The app's local storage: its configuration through EasyCache, its item cache through ActiveAndroid. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    @Test
    public void configurationSurvivesAReload() throws Exception {
        // parseInitData fills the configuration from the JSON, and save persists it so the reload
        // below has stored data to read.
        AppConfiguration.get().parseInitData("{\"apiDomain\":\"127.0.0.1:8089\",\"startUpEventId\":138529}");
        AppConfiguration.save();

        // Clearing the cached config makes get() build a new instance from what was saved instead
        // of returning the object just filled.
        CacheStub.getInstance().setConfig(null);
        AppConfiguration reloaded = AppConfiguration.get();

        assertEquals("127.0.0.1:8089", reloaded.getApiDomain());
        assertEquals(Long.valueOf(138529L), reloaded.startUpEventId);
        // The UDID is not in the parsed JSON, so this shows a device id with the expected prefix
        // is present after the reload.
        assertTrue(reloaded.UDID.startsWith("garmeren_"));
    }

    @Test
    public void cachedItemsAreListedBySectionAndReplacedOnResave() {
        List<Relation> relations = new ArrayList<>();
        for (int id = 1; id <= 3; id++) {
            // Relations 1 and 2 go to section "list" and relation 3 to "top", so a query with a
            // null section should return three items and "top" only one.
            Relation relation = DaoCore.parseRelation(1, "{\"ID\":" + id + ",\"Title\":\"t" + id + "\"}", 60000L);
            relation.section = id == 3 ? "top" : "list";
            relations.add(relation);
        }
        DaoCore.saveCacheItem("home", null, relations, 60000L);

        assertEquals(3, DaoCore.getCacheItem("home", null).size());
        List<Item> top = DaoCore.getCacheItem("home", "top");
        assertEquals(1, top.size());
        assertEquals(Long.valueOf(3L), top.get(0).id);

        // The stored Cache row for "home" is read through ActiveAndroid so the next save can be
        // given it as the existing entry to replace.
        com.garmeren.android.model.Cache cache = new com.activeandroid.query.Select()
                .from(com.garmeren.android.model.Cache.class).where("key=?", "home").executeSingle();
        assertNotNull(cache);
        List<Relation> again = new ArrayList<>();
        again.add(DaoCore.parseRelation(1, "{\"ID\":9}", 60000L));
        again.get(0).section = "list";
        DaoCore.saveCacheItem("home", cache, again, 60000L);

        List<Item> items = DaoCore.getCacheItem("home", null);
        assertEquals(1, items.size());
        assertEquals(Long.valueOf(9L), items.get(0).id);
        // parseRelation yields an object for JSON with an ID and null for JSON without one.
        assertNotNull(DaoCore.parseRelation(1, "{\"ID\":1}", 1L));
        assertEquals(null, DaoCore.parseRelation(1, "{\"Title\":\"no id\"}", 1L));

        // a key never stored has no items
        assertTrue(DaoCore.getCacheItem("never stored", null).isEmpty());
        // a save that fails (no expiry time) is rolled back, its old items kept
        try {
            // A null expiry makes this save throw; the catch takes the expected
            // NullPointerException so the next assertion can check that the single item from the
            // previous save is still there.
            DaoCore.saveCacheItem("home", cache, new ArrayList<Relation>(), null);
        } catch (NullPointerException expected) {
        }
        assertEquals(1, DaoCore.getCacheItem("home", null).size());
    }
}
