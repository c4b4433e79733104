/*
 * Chooses the Fragment shown for one pager tab from the section event's StartUp value, its Style,
 * timelineStyle and other transfer info, its Address, the configured app name and the tab
 * position. getPagerItemFragmentHelper checks the rules in order and the first match wins.
 * Everything it needs arrives through the constructor, and nothing changes afterwards.
 */
package com.garmeren.android.fragments.helper;

import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.fragments.BrowserFragment;
import com.garmeren.android.fragments.CardFragment;
import com.garmeren.android.fragments.EventFragment;
import com.garmeren.android.fragments.SectionFragment;
import com.garmeren.android.fragments.SplitChannelFragment;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.Util;
import com.garmeren.module.cupid.fragment.HomeCupidFragment;
import com.garmeren.module.wepro.fragment.WeproFragment;

public class PageItemFragmentHelper {

    private final Event sectionEvent;
    private final int position;
    private final String command;
    private final Event tabEvent;
    private final EventFragment tabFragment;

    public PageItemFragmentHelper(Event sectionEvent, int position, String command, Event tabEvent, EventFragment tabFragment) {
        this.sectionEvent = sectionEvent;
        this.position = position;
        this.command = command;
        this.tabEvent = tabEvent;
        this.tabFragment = tabFragment;
    }

    /**
     * Picks the fragment for a pager item based on the section event
     *
     * @return fragment for the section
     */
    public Fragment getPagerItemFragmentHelper() {
        Fragment itemFragment;
        String styleString = sectionEvent.getTransferInfo("Style");
        int style = -1;
        // A missing or non-numeric Style leaves style at -1, which the fund rule treats as no
        // style.
        if (!TextUtils.isEmpty(styleString) && Util.isInteger(styleString)) {
            style = Integer.parseInt(styleString);
        }
        // Example: a fund event with Style 70 skips this branch and gets the cupid home fragment,
        // while timelineStyle 1 picks this branch for any event.
        if ((sectionEvent.StartUp == Event.STARTUP_FUND && style == -1)
                || (sectionEvent.hasTransferInfo("timelineStyle") && (sectionEvent.getTransferInfo("timelineStyle")).equals("1"))) {
            // The livefundus app shows these sections in a WeproFragment instead of the card
            // timeline.
            if (!"livefundus".equals(AppConfiguration.get().APP)) {
                itemFragment = CardFragment.newInstance(sectionEvent.ID, sectionEvent.getFollowingId(), 0);
            } else {
                itemFragment = WeproFragment.getFundInstance(sectionEvent.ID);
            }
        } else if (style == 70) {
            // Uses the configured home id, not the section's own id.
            itemFragment = HomeCupidFragment.newInstance(AppConfiguration.get().homeId);
        } else if (sectionEvent.StartUp == Event.STARTUP_WEPRO) {
            itemFragment = WeproFragment.getInstance(sectionEvent.ID);
        } else if (("6").equals(sectionEvent.getTransferInfo("Style"))
                || ("4").equals(sectionEvent.getTransferInfo("kMenuChannelMenuStyle"))
                || sectionEvent.hasTransferInfo("iRadius")) {
            // Reached for Style 6, a kMenuChannelMenuStyle of 4, or any iRadius. A non-empty iCMD
            // replaces the helper's command for the split channel.
            String sectionCmd = sectionEvent.getTransferInfo("iCMD");

            // The livecupid app uses a SectionFragment for these sections instead.
            if (AppConfiguration.get().APP.equals("livecupid")) {
                itemFragment = SectionFragment.getInstance(sectionEvent.getId(), sectionEvent);
            } else {
                itemFragment = SplitChannelFragment.newInstance(sectionEvent.ID, TextUtils.isEmpty(sectionCmd) ? command : sectionCmd, tabFragment);
            }
        } else if (Util.validateUrl(sectionEvent.Address)) {
            // Reached only when Address passes Util.validateUrl, and that address is opened in a
            // browser fragment.
            itemFragment = BrowserFragment.newInstance(sectionEvent.Address);
        } else if (position == 0) {
            // The first tab gets the command and the tab event; later tabs pass null in the
            // command's place and the command as the last argument.
            itemFragment = SectionFragment.getInstance(sectionEvent.ID, command, tabEvent);
        } else {
            itemFragment = SectionFragment.getInstance(sectionEvent.ID, null, command);
        }

        return itemFragment;
    }
}
