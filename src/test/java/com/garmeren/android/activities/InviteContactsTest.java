package com.garmeren.android.activities;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;

import com.garmeren.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/** Inviting contacts from the phone book. */
@RunWith(RobolectricTestRunner.class)
public class InviteContactsTest {

    /** The phone book: one contact with a name and a phone number. */
    public static class PhoneBook extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor rows = new MatrixCursor(projection);
            rows.addRow(new Object[]{1, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, "Gus Ray", 7});
            rows.addRow(new Object[]{2, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "5550100", 7});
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

    private static Intent screen(int screen) {
        return new Intent(RuntimeEnvironment.getApplication(), AccountActivity.class).putExtra("SCREEN", screen);
    }

    @Test
    public void aPickedContactIsInvited() throws Exception {
        Accounts.signedIn("Hal", "Ames");
        Robolectric.buildContentProvider(PhoneBook.class).create(ContactsContract.AUTHORITY);
        final AccountActivity invite = Robolectric.buildActivity(AccountActivity.class, screen(AccountActivity.INVITE_CONTACTS)).setup().get();
        final RecyclerView list = (RecyclerView) invite.findViewById(R.id.list_view);
        Accounts.until(new Callable<Boolean>() {
            public Boolean call() {
                return list.getChildCount() == 1;
            }
        });
        list.getChildAt(0).performClick();
        shadowOf(invite).clickMenuItem(R.id.action_next);
        Accounts.until(new Callable<Boolean>() {
            public Boolean call() {
                return invite.isFinishing();
            }
        });
    }
}
