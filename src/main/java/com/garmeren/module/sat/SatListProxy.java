/*
 * Declares the EasyCache store sat_list_proxy, which writes and reads back one SatListCache under
 * the key sat_list.
 */
package com.garmeren.module.sat;

import com.stormagain.easycache.Cache;
import com.stormagain.easycache.EasySpCache;
import com.stormagain.easycache.Key;
import com.stormagain.easycache.LoadCache;

@EasySpCache(name = "sat_list_proxy")
public interface SatListProxy {
    @Cache
    void cacheSatList(@Key("sat_list") SatListCache cache);

    @LoadCache(key = "sat_list", getClassType = SatListCache.class)
    SatListCache loadSatList();
}
