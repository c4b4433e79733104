/*
 * Uses the AMap search services to turn coordinates into an address, an address into coordinates,
 * and a keyword into nearby points of interest, and reports results through the app's own callback
 * types. setContext must run first: it stores the context and creates the single GeocodeSearch,
 * whose shared listener sends forward and reverse results to whichever callback was stored last.
 * Each search method stores its callback in a field and then starts an asynchronous query. A
 * second search of the same kind made before the first one answers therefore sends both answers to
 * the newer callback. Keyword searches build a new PoiSearch each time.
 */
package com.garmeren.android.plugin.alocation;

import android.content.Context;
import android.text.TextUtils;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeAddress;
import com.amap.api.services.geocoder.GeocodeQuery;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.garmeren.android.AppConfiguration;
import com.garmeren.android.common.location.GeocoderCore;
import com.garmeren.android.common.location.GpsLocation;
import com.garmeren.android.common.location.SearchAddressCallback;
import com.garmeren.android.common.location.SearchGeoCallback;

import java.util.ArrayList;
import java.util.List;

public class GeocoderSDKCore implements GeocoderCore {

    /**
     * Created once in setContext and reused by searchGeoByAddress and searchAddressByGeo, so
     * neither method works before setContext has run.
     */
    private GeocodeSearch geocoderSearch;
    private SearchAddressCallback addressCallback;
    private SearchGeoCallback geoCallback;
    private SearchGeoCallback keyAddressCallBack;
    private Context mContext;
    private PoiSearch.Query searchQuery;
    private PoiSearch poiSearch;

    @Override
    public void setContext(Context ctx) {
        mContext = ctx;

        geocoderSearch = new GeocodeSearch(ctx);
        geocoderSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {

            /**
             * 逆编码地址.
             */
            @Override
            public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int rCode) {
                // Results are dropped when no reverse-geocode callback has been stored.
                if (addressCallback != null) {
                    // Only code 1000 counts as success. Any other code reports false with a null
                    // location.
                    if (rCode == 1000) {
                        RegeocodeAddress ra = regeocodeResult.getRegeocodeAddress();
                        // When the city is empty, the province is used as the location's area name
                        // instead.
                        GpsLocation point = new GpsLocation(ra.getFormatAddress(), TextUtils.isEmpty(ra.getCity()) ? ra.getProvince() : ra.getCity());
                        addressCallback.callback(true, point);
                    } else {
                        addressCallback.callback(false, null);
                    }
                }
            }

            /**
             * 地理编码查询回调
             */
            @Override
            public void onGeocodeSearched(GeocodeResult geocodeResult, int rCode) {
                if (geoCallback != null) {
                    // The list is created before the code check, so a failure and an empty result
                    // both deliver a non-null list that may be empty.
                    List<GpsLocation> points = new ArrayList<GpsLocation>();
                    if (rCode == 1000) {
                        List<GeocodeAddress> geocodeAddressList = geocodeResult.getGeocodeAddressList();
                        if (geocodeAddressList != null && geocodeAddressList.size() > 0) {
                            for (int i = 0; i < geocodeAddressList.size(); i++) {
                                // Each geocode match becomes one location with latitude,
                                // longitude, formatted address and city, kept in result order.
                                points.add(new GpsLocation(geocodeAddressList.get(i).getLatLonPoint().getLatitude(),
                                        geocodeAddressList.get(i).getLatLonPoint().getLongitude(),
                                        geocodeAddressList.get(i).getFormatAddress(), geocodeAddressList.get(i).getCity()));
                            }
                        }
                        geoCallback.callback(true, points);
                    } else {
                        geoCallback.callback(false, points);
                    }
                }
            }
        });

    }

    @Override
    public void searchGeoByAddress(String address, SearchGeoCallback callback) {
        this.geoCallback = callback;
        GeocodeQuery query = new GeocodeQuery(address, null);
        geocoderSearch.getFromLocationNameAsyn(query);
    }

    /**
     * 根据经纬度逆编码地址
     */
    @Override
    public void searchAddressByGeo(double lat, double lng, SearchAddressCallback callback) {
        addressCallback = callback;

        LatLonPoint latLonPoint = new LatLonPoint(lat, lng);
        // Builds a reverse query around the point with radius 100, using coordinates in the AMap
        // system.
        RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 100, GeocodeSearch.AMAP);
        geocoderSearch.getFromLocationAsyn(query);
    }

    @Override
    public void searchAddressByKey(String searchText, SearchGeoCallback callback) {
        keyAddressCallBack = callback;

        // The category is empty and the city is null. Up to 50 results fit on a page, and no page
        // number is set here.
        searchQuery = new PoiSearch.Query(searchText, "", null);
        searchQuery.setPageSize(50);
        poiSearch = new PoiSearch(mContext, searchQuery);
        poiSearch.setOnPoiSearchListener(new PoiSearch.OnPoiSearchListener() {
            @Override
            public void onPoiSearched(PoiResult poiResult, int resultCode) {
                if (keyAddressCallBack != null) {
                    List<GpsLocation> points = new ArrayList<GpsLocation>();
                    if (resultCode == 1000) {
                        // Each POI becomes a location built from its coordinates, title and city
                        // name. As in the geocode path, a failure delivers an empty list.
                        ArrayList<PoiItem> items = poiResult.getPois();
                        if (items != null && items.size() > 0) {
                            for (int i = 0; i < items.size(); i++) {
                                points.add(new GpsLocation(items.get(i).getLatLonPoint().getLatitude(),
                                        items.get(i).getLatLonPoint().getLongitude(),
                                        items.get(i).getTitle(), items.get(i).getCityName()));
                            }
                        }
                        keyAddressCallBack.callback(true, points);
                    } else {
                        keyAddressCallBack.callback(false, points);
                    }
                }
            }

            @Override
            public void onPoiItemSearched(PoiItem poiItem, int i) {

            }
        });
        // The search is limited to a radius of 1000 around the coordinates held in
        // AppConfiguration, so the results depend on that configured centre as well as on the
        // query text.
        poiSearch.setBound(new PoiSearch.SearchBound(new LatLonPoint(AppConfiguration.get().lat, AppConfiguration.get().lng), 1000));
        poiSearch.searchPOIAsyn();//异步搜索
    }
}
