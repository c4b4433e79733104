/*
 * Signs up an account and makes a fund section channel and a fund inside it, linked by originalid.
 * It then sets AppConfiguration.APP to "livefundus" and builds the section's tab through
 * PageItemFragmentHelper. After hosting the tab, it waits for a single page holding a fund card,
 * then checks the name view and the shown description.
 */
package com.garmeren.android.modules.fund;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.fragments.helper.PageItemFragmentHelper;
import com.garmeren.android.model.Event;
import com.garmeren.android.modules.Modules;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** In the fundraising app a fund section's tab shows the funds it lists as fund cards, with their descriptions. */
@RunWith(RobolectricTestRunner.class)
public class FundTabTest {

    @Test
    public void aFundSectionsTabShowsItsFundsAsCards() throws Exception {
        Modules.signUp("Fu");
        Event section = Modules.channel("title", "Funds", "startup", 33);
        // originalid holds the section's id, which ties this fund to the section the tab lists.
        Modules.channel("title", "Roof", "startup", 33, "originalid", section.ID, "description", "A new roof");
        AppConfiguration.get().APP = "livefundus";
        Fragment tab = new PageItemFragmentHelper(section, 0, null, null, null).getPagerItemFragmentHelper();
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();
        final ViewPager pager = (ViewPager) host.findViewById(R.id.pager_view);
        Modules.until(new Callable<Boolean>() {
            public Boolean call() {
                // Both parts are needed, because the adapter can report a page before its card is
                // laid out.
                return pager.getAdapter().getCount() == 1 && pager.findViewById(R.id.fund_card_view) != null;
            }
        });
        assertNotNull(pager.findViewById(R.id.fund_name_view));
        // shows skips text boxes, so the description must appear in a label.
        assertTrue(Modules.shows(host, "A new roof"));
    }
}
