/*
 * Holds the S3 and CDN settings for two storage setups, "cn" and "us", and picks one of them for
 * the no-argument getters by the isInChina flag. parseInitData fills the fields from a JSON string
 * and then persists them through save(). get() returns the one instance kept in CacheStub. On
 * first use it loads that instance from the config cache proxy, and falls back to an empty config.
 * Secret values are held as received and passed through CodeUtil.decodeS3Secret on every read.
 */
package com.garmeren.android.transfer;

import com.garmeren.android.CacheStub;
import com.garmeren.android.ConfigCacheProxy;
import com.garmeren.android.utils.CodeUtil;
import com.stormagain.easycache.EasyCacheManager;

import org.json.JSONException;
import org.json.JSONObject;

public class TransferConfig {
    /**
     * Selects which field group the no-argument getters read; the default false selects the us
     * group.
     */
    public Boolean isInChina=false;
    public String cdn;
    public String cnS3Domain;
    public Integer cnS3Region;
    public String cnS3Access;
    private String cnS3Secret;
    public String cnS3UsCdn;
    public String cnS3CnCdn;

    public String usS3Domain;
    public Integer usS3Region;
    public String usS3Access;
    private String usS3Secret;
    public String usS3UsCdn;
    public String usS3CnCdn;

    public String profileDomain;

    /** When set, the S3 client sends to this host (path-style) instead of the AWS region's. */
    public String s3Endpoint;

    public String getS3Domain() {
        return isInChina ? cnS3Domain : usS3Domain;
    }

    public String getProfileDomain() {
        return profileDomain;
    }

    public String getS3Bucket() {
        String s3Domain = getS3Domain();
        // Strips "s3" and the one character before it, plus everything after. For example,
        // "mybucket.s3.amazonaws.com" has "s3" at index 9, so substring(0, 8) gives "mybucket". A
        // domain without "s3" is returned whole.
        if ( s3Domain.contains("s3") ) {
            s3Domain = s3Domain.substring(0, s3Domain.indexOf("s3") -1);
        }
        return s3Domain;
    }

    /**
     * Uses the same stripping rule as getS3Bucket(), but the argument chooses the group instead of
     * isInChina.
     */
    public String getS3Bucket(boolean isCn) {
        String s3Domain = isCn ? cnS3Domain :  usS3Domain;
        if ( s3Domain.contains("s3") ) {
            s3Domain = s3Domain.substring(0, s3Domain.indexOf("s3") -1);
        }
        return s3Domain;
    }

    public Integer getS3Region() {
        return isInChina ? cnS3Region : usS3Region;
    }

    public String getAccessKey() {
        return isInChina ? cnS3Access : usS3Access;
    }

    public String getAccessKey(boolean isCn) {
        return isCn ? cnS3Access : usS3Access;
    }

    public String getSecretKey() {
        String secretKey = isInChina ? cnS3Secret : usS3Secret;
        return CodeUtil.decodeS3Secret(secretKey);
    }

    public String getSecretKey(boolean isCn) {
        String secretKey = isCn ? cnS3Secret : usS3Secret;
        return CodeUtil.decodeS3Secret(secretKey);
    }

    public String getCdn(boolean fromChina) {
        // isInChina picks the CnCdn or UsCdn field, and fromChina picks the cnS3 or usS3 group.
        // For example, isInChina false with fromChina true returns cnS3UsCdn.
        return isInChina ? fromChina ? cnS3CnCdn : usS3CnCdn : fromChina ? cnS3UsCdn : usS3UsCdn;
    }

    /**
     * The second null check covers a cache that has nothing stored, so callers never get null. The
     * method is synchronized so concurrent first calls don't each load and store their own
     * instance.
     */
    public synchronized static TransferConfig get() {
        if ( CacheStub.getInstance().getTransferConfig() == null ) {
            loadCacheProxy();
            CacheStub.getInstance().setTransferConfig(CacheStub.getInstance().getConfigCacheProxy().loadTransferConfig());
        }
        if ( CacheStub.getInstance().getTransferConfig() == null ) {
            CacheStub.getInstance().setTransferConfig(new TransferConfig());
        }

        return CacheStub.getInstance().getTransferConfig();
    }

    /**
     * Persists the instance held by CacheStub, not necessarily the object save() is reached from.
     */
    public static void save() {
        loadCacheProxy();
        CacheStub.getInstance().getConfigCacheProxy().cacheTransferConfig(CacheStub.getInstance().getTransferConfig());
    }

    /**
     * Creates the cache proxy once and reuses it from CacheStub afterwards.
     */
    private synchronized static void loadCacheProxy() {
        if (CacheStub.getInstance().getConfigCacheProxy() == null) {
            CacheStub.getInstance().setConfigCacheProxy(EasyCacheManager.getInstance().getCacheProxy().create(ConfigCacheProxy.class));
        }
    }

    /**
     * Only keys present in the JSON overwrite fields; absent keys keep their current values.
     * Malformed JSON throws before any field changes. A non-numeric region throws after earlier
     * fields are already set. The final save() stores CacheStub's instance, which is this object
     * only when it was obtained from get().
     */
    public void parseInitData(String result) throws JSONException {
        JSONObject jsonObject = new JSONObject(result);
        if ( jsonObject.has("cdn")) {
            cdn = jsonObject.getString("cdn");
        }
        if ( jsonObject.has("cnS3Domain")) {
            cnS3Domain = jsonObject.getString("cnS3Domain");
        }
        if ( jsonObject.has("cnS3Region")) {
            cnS3Region = jsonObject.getInt("cnS3Region");
        }
        if ( jsonObject.has("cnS3Access")) {
            cnS3Access = jsonObject.getString("cnS3Access");
        }
        if ( jsonObject.has("cnS3Secret")) {
            cnS3Secret = jsonObject.getString("cnS3Secret");
        }
        if ( jsonObject.has("cnS3UsCdn")) {
            cnS3UsCdn = jsonObject.getString("cnS3UsCdn");
        }
        if ( jsonObject.has("cnS3CnCdn")) {
            cnS3CnCdn = jsonObject.getString("cnS3CnCdn");
        }
        if ( jsonObject.has("usS3Domain")) {
            usS3Domain = jsonObject.getString("usS3Domain");
        }
        if ( jsonObject.has("usS3Region")) {
            usS3Region = jsonObject.getInt("usS3Region");
        }
        if ( jsonObject.has("usS3Access")) {
            usS3Access = jsonObject.getString("usS3Access");
        }
        if ( jsonObject.has("usS3Secret")) {
            usS3Secret = jsonObject.getString("usS3Secret");
        }
        if ( jsonObject.has("usS3UsCdn")) {
            usS3UsCdn = jsonObject.getString("usS3UsCdn");
        }
        if ( jsonObject.has("usS3CnCdn")) {
            usS3CnCdn = jsonObject.getString("usS3CnCdn");
        }
        if ( jsonObject.has("profileDomain")) {
            profileDomain = jsonObject.getString("profileDomain");
        }
        if ( jsonObject.has("s3Endpoint")) {
            s3Endpoint = jsonObject.getString("s3Endpoint");
        }

        save();
    }
}
