/*
 * Tests the invite-contacts screen of AccountActivity against a fake contacts ContentProvider
 * registered under the ContactsContract authority. PhoneBook answers every query with the same 40
 * contacts, as name and phone data rows linked by a contact number, and PhoneBookWithNameless adds
 * a contact that has only a phone. The invite helper signs in, opens the screen, taps one row,
 * presses next and returns the invitations the test server recorded. The sliding test drives the
 * letter index with synthetic touches and checks where the list scrolls.
 */
package com.garmeren.android.activities;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Inviting contacts from the phone book. */
@RunWith(RobolectricTestRunner.class)
public class InviteContactsTest {

    /** The phone book: four contacts for each of the letters A to J, each with a name and a phone. */
    public static class PhoneBook extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Columns follow whatever projection the caller asks for, while every row gives four
            // values: an id, the mimetype, the name or number, and the contact number shared by
            // the pair; a projection of another width would make addRow throw.
            MatrixCursor rows = new MatrixCursor(projection);
            // i / 4 picks the letter, so i = 0 to 3 give A, 24 to 27 give G and 36 to 39 give J.
            for (int i = 0; i < 40; i++) {
                // For example, i = 24 gives "Gny 24" and i = 5 gives "Bny 5".
                String name = (char) ('A' + i / 4) + "ny " + i;
                // Names take even ids and phones odd ids, so the two rows of one contact never
                // share an id.
                rows.addRow(new Object[]{2 * i, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, name, i});
                // The phone is "555010" followed by i, e.g. "5550100" for i = 0.
                rows.addRow(new Object[]{2 * i + 1, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "555010" + i, i});
            }
            return rows;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The same phone book and one contact with only a phone number, no name. */
    public static class PhoneBookWithNameless extends PhoneBook {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Reuses the parent's 40 contacts, then appends a phone row for contact 40 that has no
            // name row.
            MatrixCursor rows = (MatrixCursor) super.query(uri, projection, selection, args, order);
            // Id 80 continues the even-odd sequence past the parent's last id, 79.
            rows.addRow(new Object[]{80, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "5550999", 40});
            return rows;
        }
    }

    /**
     * AccountActivity shows the screen chosen by the SCREEN extra.
     */
    private static Intent screen(int screen) {
        return new Intent(RuntimeEnvironment.getApplication(), AccountActivity.class).putExtra("SCREEN", screen);
    }

    // Opens the invite screen on the phone book with a nameless contact, picks the row and goes on.
    private static List<String> invite(int row) throws Exception {
        // Signed in first, so the invitations can be looked up by this user's ID at the end.
        com.garmeren.android.model.User me = Accounts.signedIn("Hal", "Ames");
        // Registered under ContactsContract.AUTHORITY, so the screen's contact queries reach this
        // fake.
        Robolectric.buildContentProvider(PhoneBookWithNameless.class).create(ContactsContract.AUTHORITY);
        final AccountActivity invite = Robolectric.buildActivity(AccountActivity.class, screen(AccountActivity.INVITE_CONTACTS)).setup().get();
        final RecyclerView list = (RecyclerView) invite.findViewById(R.id.list_view);
        Accounts.until(new Callable<Boolean>() {
            public Boolean call() {
                return list.getChildCount() > 0;
            }
        });
        // the nameless contact is listed first, by its number
        assertEquals("5550999", ((TextView) list.getChildAt(0).findViewById(R.id.info_view)).getText().toString());
        // Row 0 is the nameless contact and row 1 is then "Any 0", as the two tests below rely on.
        list.getChildAt(row).performClick();
        shadowOf(invite).clickMenuItem(R.id.action_next);
        Accounts.until(new Callable<Boolean>() {
            public Boolean call() {
                return invite.isFinishing();
            }
        });
        // As the tests show, a named contact comes back as its name followed by its number, and a
        // nameless one as its number alone.
        return TestServer.invitations(me.ID);
    }

    @Test
    public void aPickedContactIsInvited() throws Exception {
        assertEquals("[Any 05550100]", invite(1).toString());
    }

    @Test
    public void aNamelessContactIsInvitedByItsNumber() throws Exception {
        assertEquals("[5550999]", invite(0).toString());
    }

    private static void touch(View bar, int action, int letter) {
        // The bar is split into 27 equal slots and y lands in the middle of slot letter; e.g. on a
        // 540-pixel bar, letter 2 gives 540 * 2.5 / 27 = 50.
        float y = bar.getHeight() * (letter + 0.5f) / 27;
        long t = SystemClock.uptimeMillis();
        // Both event times are now, x is the bar's centre and the meta state is 0.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, action, bar.getWidth() / 2f, y, 0));
    }

    /** The letter index beside the contacts: sliding to a letter brings its first contact up. */
    @Test
    public void slidingToALetterShowsItsFirstContact() throws Exception {
        Robolectric.buildContentProvider(PhoneBook.class).create(ContactsContract.AUTHORITY);
        AccountActivity invite = Robolectric.buildActivity(AccountActivity.class, screen(AccountActivity.INVITE_CONTACTS)).setup().get();
        final RecyclerView list = (RecyclerView) invite.findViewById(R.id.list_view);
        Accounts.until(new Callable<Boolean>() {
            public Boolean call() {
                return list.getChildCount() > 0;
            }
        });
        LinearLayoutManager layout = (LinearLayoutManager) list.getLayoutManager();
        // Before sliding, position 24 is not yet on screen, so seeing it later proves the scroll.
        assertTrue(layout.findLastVisibleItemPosition() < 24);

        View bar = invite.findViewById(R.id.index_view);
        // A zero-height bar would put every touch at y 0, so layout must have given it a size.
        assertTrue(bar.getHeight() > 0);
        // Down on slot 2, a move to slot 6 and up there: the index follows the finger to G, letter
        // 6 counting A as 0.
        touch(bar, MotionEvent.ACTION_DOWN, 2);
        touch(bar, MotionEvent.ACTION_MOVE, 6);
        touch(bar, MotionEvent.ACTION_UP, 6);
        // Idling runs the scroll that the index requested.
        shadowOf(Looper.getMainLooper()).idle();

        // the first G is scrolled into view, the last row shown
        assertEquals(24, layout.findLastCompletelyVisibleItemPosition());
        // Position 24 is i = 24, the first G, since without a nameless row the list positions
        // match i.
        TextView name = (TextView) layout.findViewByPosition(24).findViewById(R.id.name_view);
        assertEquals("Gny 24", name.getText().toString());
    }
}
