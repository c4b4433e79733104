package com.garmeren.android;

import com.garmeren.android.transfer.TransferConfig;
import com.stormagain.easycache.Cache;
import com.stormagain.easycache.EasySpCache;
import com.stormagain.easycache.Key;
import com.stormagain.easycache.LoadCache;

/**
 * Keeps the app and transfer configurations in the shared preferences file named here, one key
 * each; the load methods return null until something has been cached.
 */
@EasySpCache(name = "config_cache_proxy")
public interface ConfigCacheProxy {
    @Cache
    void cacheConfiguration(@Key("app_configuration") AppConfiguration configuration);

    @LoadCache(key = "app_configuration", getClassType = AppConfiguration.class)
    AppConfiguration loadConfiguragion();

    @Cache
    void cacheTransferConfig(@Key("transfer_config") TransferConfig config);

    @LoadCache(key = "transfer_config", getClassType = TransferConfig.class)
    TransferConfig loadTransferConfig();
}
