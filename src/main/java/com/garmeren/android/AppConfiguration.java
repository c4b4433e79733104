/*
 * Holds the app's process-wide settings as one shared instance, loaded lazily from an
 * EasyCache-backed ConfigCacheProxy and written back through it. get() loads or builds the
 * instance, parseInitData() overwrites fields from a server JSON payload and then saves, and
 * save() writes the current instance out. Fields that callers change directly stay in memory only
 * until save() runs. The accessor methods choose the API endpoint and the device identifiers,
 * preferring CDN or server-supplied values and falling back to local ones.
 */
package com.garmeren.android;

import android.text.TextUtils;

import com.garmeren.android.transfer.TransferConfig;
import com.stormagain.easycache.EasyCacheManager;

import org.json.JSONException;
import org.json.JSONObject;

public class AppConfiguration {
    /**
     * Set by AppInitializer on each start and used as the prefix of both generated and
     * server-supplied device ids.
     */
    public String APP;
    public int VERSIONCODE = 0;

    public Long ACCOUNT_ID;
    public Long PROFILE_ID;
    public String UDID;
    public long EXPIRED_TIME = 0;
    public double lat = 0;
    public double lng = 0;
    public String address;
    public Integer GID;

    //for laun config
    public String zorroDomain;
    public String rtmpDomain;
    public String rtmpVhost;
    /**
     * Private so that reads go through getApiDomain, where a non-empty debugApi takes its place.
     */
    private String apiDomain;
    public String rtmpReplayDomain;

    public String cnApiCdn;
    public String usApiCdn;
    public String apiUdid;
    public String apiGid;
    /**
     * Override for apiDomain set by setDebugApi; cleared whenever a parsed payload carries
     * apiDomain.
     */
    private String debugApi;

    public String preDomain;
    public String webDomain;
    public String vceDomain;
    public String st_ip;

    public String offsetGeo;

    public String videoQuality;
    public int[] videoSize = new int[]{480, 270};
    public float bitrateWeight = 4.5f;
    public String welbuttons = "1,2";
    public String signinbuttons = "1,2";

    public Integer appProfile;
    public Integer homeStyle = 1;
    public int topAds = 0;
    public int bottomAds = 0;
    public Long homeId;
    public int ltMenu = 0;
    public int rtMenu;
    //for start up login template
    public Long startUpEventId;
    public Long reportEventId;
    public Long subscribeEventId;
    //main template
    public Long likeId;
    /**
     * Ids with defaults keep them when a payload omits the key, because parseInitData only assigns
     * keys it finds.
     */
    public Long recommendId = 17L;
    public Long discoverId;
    public Long tagsId = 1666411L;
    public Long streamId = 190L;

    public Long profileMenuId = 30L;
    public Long profileMeId = 31L;
    public Long profileChannelsId;

    public Long profileBriefcasesId;
    public Long profileStoryId;
    public Long myCollectionsId = 32L;

    //others
    public Long activityId;
    public Long actionId;
    public Long adid;
    public Long bannerId;
    public Long giftId;
    public Long postId;

    //detail template
    public String postStyle;
    public Long geoId;

    public Integer statusBarStyle;


    public Integer InviteFriend = 0;

    public int rtmpOnly = 0;

    public int directPay = 0;

    //camera
    public int[] cameraSize;
    public int accountThemeResId;
    //langauge
    public int language;
    public String downloadUrl;
    /**
     * Used for hotfix
     */
    public String hotfixUrl;
    public Long verifyId;
    public Long verifyingId;
    public Long verifiedId;

    public Long youtubeBotTagId;

    public String payPalId;
    //wx
    //商户号
    public String wxMchId;
    //商户号对应的密钥
    public String wxMchKey;

    public String wxMchNotifyUrl;
    //微信开放平台审核通过的应用APPID
    public String wxSecretId;

    public String stripePublishKey;
    public String stripeClientId;
    public String stripeAccount;

    public String terms;
    public String privacy;


    public int cupid_gender = 1;
    public int cupid_minAge = 17;
    public int cupid_maxAge = 80;
    public int cupid_distance = 500;


    /**
     * Synchronized so that concurrent first calls load only once. When the stub holds no config,
     * it creates the cache proxy and loads the stored copy; if nothing was stored, a fresh default
     * instance is used. Later calls return that same object, so every caller shares and mutates
     * one instance. A new default is not saved here, so it exists only in memory until save()
     * runs.
     */
    public synchronized static AppConfiguration get() {
        if (CacheStub.getInstance().getConfig() == null) {
            loadCacheProxy();
            CacheStub.getInstance().setConfig(CacheStub.getInstance().getConfigCacheProxy().loadConfiguragion());
        }
        if (CacheStub.getInstance().getConfig() == null) {
            CacheStub.getInstance().setConfig(new AppConfiguration());
        }
        return CacheStub.getInstance().getConfig();
    }

    /**
     * Ensures the cache proxy exists, then writes whatever instance the stub holds; it does not
     * call get(), so it never loads or creates an instance itself.
     */
    public static void save() {
        loadCacheProxy();
        CacheStub.getInstance().getConfigCacheProxy().cacheConfiguration(CacheStub.getInstance().getConfig());
    }

    /**
     * Creates the ConfigCacheProxy once through EasyCacheManager, which AppInitializer sets up
     * before its first get(), and stores it in the stub for both get() and save().
     */
    private synchronized static void loadCacheProxy() {
        if (CacheStub.getInstance().getConfigCacheProxy() == null) {
            CacheStub.getInstance().setConfigCacheProxy(EasyCacheManager.getInstance().getCacheProxy().create(ConfigCacheProxy.class));
        }
    }


    /**
     * Parses a JSON object string and copies each known key into its field; absent keys keep the
     * current value, except homeId, terms and privacy, which fall back. Malformed JSON, or a value
     * that cannot be read as the requested type, throws JSONException partway through, leaving
     * earlier fields changed and skipping the final save().
     */
    public void parseInitData(String st) throws JSONException {
        JSONObject data = new JSONObject(st);
        if (data.has("zorroDomain")) {
            zorroDomain = data.getString("zorroDomain");
        }
        if (data.has("rtmpDomain")) {
            rtmpDomain = data.getString("rtmpDomain");
        }
        if (data.has("rtmpVhost")) {
            rtmpVhost = data.getString("rtmpVhost");
        }
        if (data.has("apiDomain")) {
            apiDomain = data.getString("apiDomain");

            // A server-supplied domain discards any debug override, so getApiDomain returns the
            // new value.
            debugApi = null;
        }
        if (data.has("rtmpReplayDomain")) {
            rtmpReplayDomain = data.getString("rtmpReplayDomain");
        }
        if (data.has("usApiCdn")) {
            usApiCdn = data.getString("usApiCdn");
        }
        if (data.has("cnApiCdn")) {
            cnApiCdn = data.getString("cnApiCdn");
        }
        if (data.has("apiUdid")) {
            // Prefixed with APP, so APP "demo" and apiUdid "42" give "demo_42"; getCdnUdid returns
            // this in place of UDID.
            apiUdid = APP + "_" + data.getString("apiUdid");
        }
        if (data.has("apiGid")) {
            apiGid = data.getString("apiGid");
        }

        if (data.has("preDomain")) {
            preDomain = data.getString("preDomain");
        }

        if (data.has("webDomain")) {
            webDomain = data.getString("webDomain");
        }
        if (data.has("vceDomain")) {
            vceDomain = data.getString("vceDomain");
        }

        if (data.has("videoQuality")) {
            videoQuality = data.getString("videoQuality");
        }

        // Read before homeId below, so the homeId fallback sees a startUpEventId from this same
        // payload.
        if (data.has("startUpEventId")) {
            startUpEventId = data.getLong("startUpEventId");
        }

        if (data.has("welbuttons")) {
            welbuttons = data.getString("welbuttons");
        }
        if (data.has("signinbuttons")) {
            signinbuttons = data.getString("signinbuttons");
        }

        if (data.has("reportEventId")) {
            reportEventId = data.getLong("reportEventId");
        }

        if (data.has("subscribeEventId")) {
            subscribeEventId = data.getLong("subscribeEventId");
        }

        if (data.has("ltMenu")) {
            ltMenu = data.getInt("ltMenu");
        }
        if (data.has("rtMenu")) {
            rtMenu = data.getInt("rtMenu");
        }

        if (data.has("likeId")) {
            likeId = data.getLong("likeId");
        }

        if (data.has("homeStyle")) {
            homeStyle = data.getInt("homeStyle");
        }
        if (data.has("topAds")) {
            topAds = data.getInt("topAds");
        }

        if (data.has("bottomAds")) {
            bottomAds = data.getInt("bottomAds");
        }

        if (data.has("homeId")) {
            homeId = data.getLong("homeId");
        } else {
            // Without a homeId key, homeId follows startUpEventId, which stays null if neither
            // this payload nor earlier state set it.
            homeId = startUpEventId;
        }

        if (data.has("appProfile")) {
            appProfile = data.getInt("appProfile");
        }

        if (data.has("discoverId")) {
            discoverId = data.getLong("discoverId");
        }

        if (data.has("tagsId")) {
            tagsId = data.getLong("tagsId");
        }

        if (data.has("streamId")) {
            streamId = data.getLong("streamId");
        }

        if (data.has("activityId")) {
            activityId = data.getLong("activityId");
        }

        if (data.has("actionId")) {
            actionId = data.getLong("actionId");
        }

        if (data.has("postId")) {
            postId = data.getLong("postId");
        }

        if (data.has("adid")) {
            adid = data.getLong("adid");
        }

        if (data.has("bannerId")) {
            bannerId = data.getLong("bannerId");
        }

        if (data.has("giftId")) {
            giftId = data.getLong("giftId");
        }

        if (data.has("postStyle")) {
            postStyle = data.getString("postStyle");
        }

        if (data.has("recommendId")) {
            recommendId = data.getLong("recommendId");
        }

        if (data.has("profileMenuId")) {
            profileMenuId = data.getLong("profileMenuId");
        }

        if (data.has("profileMeId")) {
            profileMeId = data.getLong("profileMeId");
        }
        if (data.has("geoId")) {
            geoId = data.getLong("geoId");
        }
        if (data.has("profileChannelsId")) {
            profileChannelsId = data.getLong("profileChannelsId");
        }
        if (data.has("profileBriefcasesId")) {
            profileBriefcasesId = data.getLong("profileBriefcasesId");
        }
        if (data.has("profileStoryId")) {
            profileStoryId = data.getLong("profileStoryId");
        }
        if (data.has("myCollectionsId")) {
            myCollectionsId = data.getLong("myCollectionsId");
        }

        if (data.has("statusBarStyle")) {
            statusBarStyle = data.getInt("statusBarStyle");
        }
        // The JSON key is lowercase inviteFriend while the field is InviteFriend.
        if (data.has("inviteFriend")) {
            InviteFriend = data.getInt("inviteFriend");
        }

        if (data.has("rtmpOnly")) {
            rtmpOnly = data.getInt("rtmpOnly");
        }

        // The download link arrives under the key androiddownload.
        if (data.has("androiddownload")) {
            downloadUrl = data.getString("androiddownload");
        }
        if (data.has("hotfixUrl")) {
            hotfixUrl = data.getString("hotfixUrl");
        }

        if (data.has("verifyId")) {
            verifyId = data.getLong("verifyId");
        }
        if (data.has("verifyingId")) {
            verifyingId = data.getLong("verifyingId");
        }
        if (data.has("verifiedId")) {
            verifiedId = data.getLong("verifiedId");
        }
        if (data.has("youtubeBotTagId")) {
            youtubeBotTagId = data.getLong("youtubeBotTagId");
        }

        if (data.has("payPalId")) {
            payPalId = data.getString("payPalId");
        }

        if (data.has("wxMchId")) {
            wxMchId = data.getString("wxMchId");
        }

        if (data.has("wxMchKey")) {
            wxMchKey = data.getString("wxMchKey");
        }

        if (data.has("wxSecretId")) {
            wxSecretId = data.getString("wxSecretId");
        }

        if (data.has("wxMchNotifyUrl")) {
            wxMchNotifyUrl = data.getString("wxMchNotifyUrl");
        }

        if (data.has("stripePublishKey")) {
            stripePublishKey = data.getString("stripePublishKey");
        }

        if (data.has("stripeClientId")) {
            stripeClientId = data.getString("stripeClientId");
        }
        if (data.has("stripeAccount")) {
            stripeAccount = data.getString("stripeAccount");
        }

        if (data.has("directPay")) {
            directPay = data.getInt("directPay");
        }

        if (data.has("terms")) {
            terms = data.getString("terms");
        } else {
            // Reset to the built-in page whenever the key is absent, even if an earlier payload
            // had set it; privacy below behaves the same way.
            terms = "http://app.company.example/terms.html";
        }
        if (data.has("privacy")) {
            privacy = data.getString("privacy");
        } else {
            privacy = "http://app.company.example/privacy.html";
        }
        // Persists the merged result so that the next cold start's get() loads these values from
        // the cache.
        save();

    }

    public void setDebugApi(String apiurl) {
        debugApi = apiurl;
    }

    /**
     * Uses a regional CDN only when both cnApiCdn and usApiCdn are non-empty; for example, with
     * cnApiCdn set but usApiCdn empty it returns getApiDomain(). Otherwise the isInChina flag of
     * TransferConfig picks the China or US entry.
     */
    public String getApiDomainCDN() {
        if (TextUtils.isEmpty(cnApiCdn) || TextUtils.isEmpty(usApiCdn)) {
            return getApiDomain();
        }
        if (TransferConfig.get().isInChina) {
            return cnApiCdn;
        }
        return usApiCdn;
    }

    /**
     * A non-empty debugApi wins; otherwise it returns apiDomain, which is null until a payload
     * containing it has been parsed.
     */
    public String getApiDomain() {
        if (TextUtils.isEmpty(debugApi)) {
            return apiDomain;
        }
        return debugApi;
    }

    public String getDebugApi() {
        return debugApi;
    }

    /**
     * Falls back to the numeric GID when no apiGid string was supplied.
     */
    public String getCdnGid() {
        if (TextUtils.isEmpty(apiGid)) {
            return GID.toString();
        }
        return apiGid;
    }

    /**
     * Falls back to the device UDID when no payload supplied an apiUdid.
     */
    public String getCdnUdid() {
        if (TextUtils.isEmpty(apiUdid)) {
            return UDID;
        }
        return apiUdid;
    }
}
