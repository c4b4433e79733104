package com.garmeren.android.fragments.bot;

import com.garmeren.android.httpproxy.NameValue;

import java.util.List;

/**
 * A bot form that hands its host the request parameters it collected; null keeps the user on the
 * form.
 */
public interface GetHttpParams {
    /**
     * BotActivity adds "type" and "subtype" to the returned list, so the list must accept
     * additions.
     */
    List<NameValue> getHttpParams();
}
