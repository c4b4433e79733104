/*
 * Plain holder for an app listing's form values, passed as one event object; the constructor sets
 * every public field once, with no checks or copies.
 */
package com.garmeren.android.events;

import com.garmeren.android.model.Chat;

import java.util.List;

/**
 * Carries everything entered for an app listing, from the form to the activity that submits it.
 * imagePath holds the picked photos in the order they were picked (the first is the logo, the
 * second the cover); flag is 1 when an existing chat was loaded for editing and 0 for a new one.
 */
public class AppEvent {
    /**
     * Kept by reference, so later changes made by the sender show through here.
     */
    public List<String> imagePath;
    public String appName;
    public int appType;
    public String appInfo;
    public String iosPath;
    public String androidPath;
    public String webPath;
    public Double lat;
    public Double lng;
    public int flag;
    public Chat chat;
    /**
     * typeNames and eventIds are stored as given; nothing here ties their lengths to each other.
     */
    public List<String> typeNames;
    public List<Long> eventIds;

    public AppEvent(List<String> imagePath, String appName, int appType, String appInfo, String iosPath, String androidPath, String webPath, Double lat, Double lng, int flag, Chat chat, List<String> typeNames, List<Long> eventIds) {
        this.imagePath = imagePath;
        this.appName = appName;
        this.appType = appType;
        this.appInfo = appInfo;
        this.iosPath = iosPath;
        this.androidPath = androidPath;
        this.webPath = webPath;
        this.lat = lat;
        this.lng = lng;
        this.flag = flag;
        this.chat = chat;
        this.typeNames = typeNames;
        this.eventIds = eventIds;
    }
}
