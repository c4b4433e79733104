/*
 * Caches server items in the ActiveAndroid database: each Cache row is a named key with create and
 * expiry times, Relation rows link it to Item rows and carry an optional section, and saveItem
 * deduplicates items by id and type. parseRelation turns one JSON object into an unsaved Relation
 * holding a new Item. saveCacheItem then writes the cache, its items and its relations inside one
 * transaction, and getCacheItem reads them back by joining Item to Relation on the cache's
 * database id. clearCache empties these tables along with several other model tables.
 */
package com.garmeren.android.dao;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.query.Delete;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.garmeren.android.model.Cache;
import com.garmeren.android.model.ChatMessage;
import com.garmeren.android.model.Face;
import com.garmeren.android.model.Item;
import com.garmeren.android.model.Relation;
import com.garmeren.android.model.SignedURL;
import com.garmeren.android.model.Temp;
import com.garmeren.android.transfer.StreamEntry;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DaoCore {

	public static void save(Model model){
        // Looks up a stored row of the same class by the model's ID and copies its database id
        // onto the model, so the save targets that row instead of adding a second one.
        Model existing = Model.get(model.getClass(),model.getID());
        if(existing!=null)
            model.setDbId(existing.getDbId());
		
		model.save();
	}	
	
	public static void saveItem( Item item ){
        // Items count as the same only when both id and type match, so one id under two types
        // keeps two rows.
        Item existing = new Select().from(Item.class).where("id=? and type=?", item.id,item.type).executeSingle();
        if(existing!=null)
            item.setDbId(existing.getDbId());
        
        item.save();
	}
	
	public static List<Item> getCacheItem( final String cacheKey, final String section){
        Cache cache = new Select().from(Cache.class).where("key=?",cacheKey).executeSingle();
        // A key never stored has no items.
        if (cache == null)
            return new ArrayList<Item>();
        
        return getCacheItem(cache, section);

	}

	public static List<Item> getCacheItem( final Cache cache, final String section){
        From from = new Select().from(Item.class).as("i").join(Relation.class).as("r").on("i.dbid=r.itemid").where("r.cacheid=?",cache.getDbId());
        // A null or empty section returns items from every section of the cache.
        if(section!=null&&section.length()>0)
            from.and("r.section=?", section);
        
        return from.execute();
	}

    public static Item getCacheItemSingle( final Cache cache, final String section){
        // The cache must not be null, since its database id is read at once; returns the first
        // joined item.
        From from = new Select().from(Item.class).as("i").join(Relation.class).as("r").on("i.dbid=r.itemid").where("r.cacheid=?",cache.getDbId());
        if(section!=null&&section.length()>0)
            from.and("r.section=?", section);

        return from.executeSingle();
    }	

	public static void saveCacheItem(String cacheKey, Cache oldcache, List<Relation> relations, Long exptime) {
		saveCacheItem(true,cacheKey,oldcache,relations,exptime);
	}
	public static void saveCacheItem(boolean delOld, String cacheKey, Cache oldcache, List<Relation> relations, Long exptime) {
		// A null list writes nothing, not even a fresh create time on the cache.
		if(relations ==null){
			return;
		}
		ActiveAndroid.beginTransaction();
		try
		{
			Cache newCache;
			if(oldcache == null) {
				newCache = new Cache();
				newCache.key = cacheKey;
			} else {
				newCache = oldcache;
				// With delOld false, the old relations stay and the new ones are added beside
				// them; the short overload always passes true.
				if(delOld)
					new Delete().from(Relation.class).where("cacheid=?",newCache.getDbId()).execute();
			}

			newCache.createTime = System.currentTimeMillis();
			// exptime is added unboxed, so a null value throws, and the transaction is rolled back.
			newCache.expiredTime = System.currentTimeMillis()+exptime;
			// The cache is saved first so that getDbId has a value to copy into each relation.
			newCache.save();

			for( Relation relation : relations)
			{
				relation.cacheId = newCache.getDbId();
				// The item is saved before its database id is read into relation.itemId.
				saveItem(relation.item);
				relation.itemId = relation.item.getDbId();
				
				relation.save();
			}			
		    // Any exception before this line reaches endTransaction without success being marked,
		    // so the whole batch is discarded.
		    ActiveAndroid.setTransactionSuccessful();

		}
		finally
		{
		    ActiveAndroid.endTransaction();
		}
	}	

	public static Relation parseRelation(int itemType, String jsonString , Long exptime){
		try {
			JSONObject json = new JSONObject(jsonString);		

			Relation relation = null;
			
			relation = new Relation();
			Item item = new Item();
			// Malformed JSON or a missing or non-numeric "ID" throws JSONException, which is
			// caught, so the method returns null.
			item.id = json.getLong("ID");
			item.content = json.toString();
			
			
			item.createTime = System.currentTimeMillis();
			// A null exptime throws a NullPointerException that this catch does not cover; with
			// exptime 60000, the item expires one minute after creation.
			item.expiredTime = System.currentTimeMillis()+exptime;
			item.type = itemType;
			// cacheId and itemId stay unset here; saveCacheItem fills them in when it stores the
			// relation.
			relation.item = item;
			
			return relation;
			
		} catch (JSONException jsone) {
			jsone.printStackTrace();
			
		}			
		
		return null;

	}


    public static void clearCache() {
        // Passes eight model classes to Model.clear: the cache tables Cache, Relation and Item,
        // and also stream entries, temps, faces, signed URLs and chat messages.
        Model.clear(Cache.class);
        Model.clear(Relation.class);
        Model.clear(Item.class);
        Model.clear(StreamEntry.class);
        Model.clear(Temp.class);
        Model.clear(Face.class);
        Model.clear(SignedURL.class);
        Model.clear(ChatMessage.class);
    }

}
