/*
 * Picks the icon, optional counter and action flag used to draw an Event entry, taking counts from
 * the signed-in user's Event. getStyle compares the event's ID against configured IDs and fixed
 * Event constants and builds a new StyleHelper for the first match.
 */
package com.garmeren.android.utils;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.model.Event;

public class StyleHelper {

    /**
     * Null for action-style entries, which show no counter.
     */
    public Integer count;

    public boolean isAction = false;

    public int iconRes;

    /**
     * Zero means no second icon; only the balance and income entries set one.
     */
    public int secondIconRes = 0;

    public StyleHelper(int iconRes, Integer count, boolean isAction, int secondIconRes) {
        this.iconRes = iconRes;
        this.count = count;
        this.isAction = isAction;
        this.secondIconRes = secondIconRes;
    }

    /**
     * Branches are tested in order, so if a configured ID equals a later constant the earlier
     * branch wins. Only verifyId is null-checked before unboxing.
     */
    public static StyleHelper getStyle(Event event, Event userInfo) {
        if (event.ID.longValue() == AppConfiguration.get().streamId.longValue()) {
            return new StyleHelper(R.mipmap.streams, userInfo.TotalPhoto, false, 0);
        } else if (AppConfiguration.get().verifyId != null && event.ID.longValue() == AppConfiguration.get().verifyId.longValue()) {
            return new StyleHelper(R.mipmap.verify, null, true, 0);
        } else if (event.ID.longValue() == Event.EVENT_AMA) {
            return new StyleHelper(R.mipmap.askme, userInfo.m_TotalAMA, false, 0);
        } else if (event.ID.longValue() == Event.EVENT_PAID) {
            return new StyleHelper(R.mipmap.paid, userInfo.TotalChat, false, 0);
        } else if (event.ID.longValue() == AppConfiguration.get().recommendId.longValue()) {
            return new StyleHelper(R.mipmap.recommendevents, null, true, 0);
        } else if (event.ID.longValue() == Event.EVENT_FAVORITE) {
            return new StyleHelper(R.mipmap.favorite_oval, null, true, 0);
        } else if (event.ID.longValue() == Event.EVENT_BALANCE) {
            return new StyleHelper(R.mipmap.balance, userInfo.CashPoints, false, R.mipmap.diamond);
        } else if (event.ID.longValue() == Event.EVENT_INCOME) {
            return new StyleHelper(R.mipmap.income, userInfo.m_Coins, false, R.mipmap.coins);
        } else if (event.ID.longValue() == Event.EVENT_CHANNEL) {
            return new StyleHelper(R.mipmap.channel, null, true, 0);
        } else if (event.ID.longValue() == Event.EVENT_BRIEFCASE) {
            return new StyleHelper(R.mipmap.briefcase, null, true, 0);
        } else if (event.ID.longValue() == Event.EVENT_TRASH) {
            return new StyleHelper(R.mipmap.delete_white, null, true, 0);
        } else {
            // Any unmatched ID gets the action style with no counter and this fixed iconRes value.
            return new StyleHelper(0xFFFFFFFF, null, true, 0);
        }
    }


}
