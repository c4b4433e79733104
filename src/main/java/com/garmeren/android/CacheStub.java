package com.garmeren.android;

import com.garmeren.android.transfer.TransferConfig;

/**
 * Process-wide holder of the loaded configurations and of the cache proxy that persists them;
 * AppConfiguration and TransferConfig fill it on first use.
 */
public class CacheStub {
    private static final CacheStub instance = new CacheStub();

    private AppConfiguration config;
    private TransferConfig transferConfig;
    private ConfigCacheProxy configCacheProxy;

    private CacheStub() {
    }

    public static CacheStub getInstance() {
        return instance;
    }

    public AppConfiguration getConfig() {
        return config;
    }

    public void setConfig(AppConfiguration config) {
        this.config = config;
    }

    public TransferConfig getTransferConfig() {
        return transferConfig;
    }

    public void setTransferConfig(TransferConfig transferConfig) {
        this.transferConfig = transferConfig;
    }

    public ConfigCacheProxy getConfigCacheProxy() {
        return configCacheProxy;
    }

    public void setConfigCacheProxy(ConfigCacheProxy configCacheProxy) {
        this.configCacheProxy = configCacheProxy;
    }
}
