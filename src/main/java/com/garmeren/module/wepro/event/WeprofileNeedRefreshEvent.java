package com.garmeren.module.wepro.event;

/**
 * Tells the WePro profile pages that the profile changed and must be reloaded.
 */
public class WeprofileNeedRefreshEvent {
}
