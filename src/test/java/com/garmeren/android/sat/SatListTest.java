/*
 * Hosts SatFragment in a bare FragmentActivity against the Feeds test data and checks its list of
 * days and its cache. The open helper adds the fragment, waits for items and lays out the list so
 * its rows have view holders. One test clicks a row and checks the SatActivity intent it starts.
 * The other seeds the cache with an old list, then cuts the feed off to show that today's list is
 * served from the cache.
 */
package com.garmeren.android.sat;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.utils.Constant;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.module.sat.SatActivity;
import com.garmeren.module.sat.SatFragment;
import com.garmeren.module.sat.SatListCache;
import com.garmeren.module.sat.SatListProxy;
import com.stormagain.easycache.EasyCacheManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The last days' SAT questions (SatFragment), each opening its day's question. */
@RunWith(RobolectricTestRunner.class)
public class SatListTest {
    /**
     * Today's date in the format that the rows and the cached list carry.
     */
    private final String today = DateUtil.formatTime(System.currentTimeMillis(), "yyyy-MM-dd");

    @Before
    public void setUp() throws Exception {
        Feeds.signedIn();
    }

    /**
     * commitNow runs the fragment's view creation at once, so list_view can be found right after.
     */
    private static RecyclerView open(FragmentActivity host) throws Exception {
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, SatFragment.newInstance(2000002L)).commitNow();
        RecyclerView list = (RecyclerView) host.findViewById(R.id.list_view);
        Feeds.until(() -> list.getAdapter().getItemCount() > 0);
        // A RecyclerView binds no rows without a measure and layout pass, and
        // findViewHolderForAdapterPosition would return null; the tall area lets the rows under
        // test be laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list;
    }

    @Test
    public void listTheLastDaysAndOpenOne() throws Exception {
        FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
        RecyclerView list = open(host);
        // Eight days are expected with today first, so position 1 is yesterday.
        assertEquals(8, list.getAdapter().getItemCount());
        View yesterday = list.findViewHolderForAdapterPosition(1).itemView;
        String day = ((TextView) yesterday.findViewById(R.id.tv_time)).getText().toString();
        assertEquals(DateUtil.formatTime(System.currentTimeMillis() - Constant.TIME_ONE_DAY, "yyyy-MM-dd"), day);

        yesterday.performClick();
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(SatActivity.class.getName(), intent.getComponent().getClassName());
        // The row's date is passed on in the "text" extra.
        assertEquals(day, intent.getStringExtra("text"));
    }

    @Test
    public void todaysListIsKeptAndAnOlderOneFetchedAgain() throws Exception {
        SatListProxy cache = EasyCacheManager.getInstance().getCacheProxy().create(SatListProxy.class);
        // An entry dated 2000-01-01 is not today's, so opening the list must fetch again and
        // overwrite it.
        SatListCache old = new SatListCache();
        old.date = "2000-01-01";
        cache.cacheSatList(old);
        open(Robolectric.setupActivity(FragmentActivity.class));
        assertEquals(today, cache.loadSatList().date);
        assertEquals(8, cache.loadSatList().list.size());

        // with the feed gone, today's list still comes from the cache
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName())
                .applicationInfo.metaData.putString("SAT_URL", "http://127.0.0.1:9/none");
        // SAT_URL now names a local address that the test does not serve, so the eight rows have
        // to come from the list cached by the first open.
        assertEquals(8, open(Robolectric.setupActivity(FragmentActivity.class)).getAdapter().getItemCount());
    }
}
