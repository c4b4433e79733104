/*
 * Drives a room's chat in RoomActivity against a web test server and an IRC server, through a
 * RoomFixture and a second IRC client that stands in for the other member. setUp posts one history
 * chat as that member and joins the client to the room's channel. openAndJoin then waits for that
 * chat, for IMService to connect and for the client to see this user's nick. Sending is checked
 * both on the screen and through the JSON the client receives. Other helpers lay out the list to
 * find a chat's row and choose options from its long-press dialog. The tests cover forwarding,
 * favourites, edits, deletions and messages split into pieces.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.activeandroid.query.Select;
import com.garmeren.android.IrcServer;
import com.garmeren.android.R;
import com.garmeren.android.RoomFixture;
import com.garmeren.android.activities.RoomActivity;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Like;
import com.garmeren.android.model.Temp;
import com.garmeren.android.service.IMService;
import com.garmeren.android.view.room.BaseChatViewHolder;
import com.garmeren.android.view.room.ChatListAdapter;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A room's chat (RoomActivity with RoomFragment) against the web server and the IRC server. */
@RunWith(RobolectricTestRunner.class)
public class RoomChatTest {
    /**
     * Built fresh for each test in setUp and closed in tearDown.
     */
    private RoomFixture f;
    /**
     * The one chat posted as the other member before any test opens the room, so every test can
     * wait for it to show.
     */
    private Chat history;
    private IrcServer.Client other;

    @Before
    public void setUp() throws Exception {
        f = new RoomFixture();
        history = f.postAsOther("hello from Bo");
        // The nick is "A", the other member's ID, "t", and a suffix under 100000 taken from
        // nanoTime. openAndJoin waits for the same "A<id>t" prefix for this user.
        other = new IrcServer.Client("A" + f.other.ID + "t" + System.nanoTime() % 100000);
        other.send("JOIN " + f.channel());
    }

    @After
    public void tearDown() throws Exception {
        f.close();
        other.close();
    }

    private RoomActivity openAndJoin() throws Exception {
        RoomActivity a = f.open(f.room.ID);
        f.waitUntil("history shown", () -> shows(a, history.ID));
        f.waitUntil("IM connected", IMService::isConnected);
        // Waits until the other client sees a line carrying this user's nick, so a message sent
        // next can reach it.
        other.waitFor(":A" + f.me.ID + "t");
        return a;
    }

    private static ChatListAdapter adapter(Activity a) {
        RecyclerView list = (RecyclerView) a.findViewById(R.id.list_view);
        // Returns null until the list exists, so shows() can be polled straight after open.
        return list == null ? null : (ChatListAdapter) list.getAdapter();
    }

    private static boolean shows(Activity a, long id) {
        if (adapter(a) == null) {
            return false;
        }
        // Matches by adapter item ids, so the test does not depend on the row having been laid
        // out.
        for (long shown : adapter(a).getItemIds()) {
            if (shown == id) {
                return true;
            }
        }
        return false;
    }

    // The row showing the chat, laid out on a tall screen.
    private static BaseChatViewHolder row(Activity a, long id) {
        RecyclerView list = (RecyclerView) a.findViewById(R.id.list_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            BaseChatViewHolder holder = (BaseChatViewHolder) list.getChildViewHolder(list.getChildAt(i));
            if (holder.chat.ID == id) {
                return holder;
            }
        }
        return null;
    }

    private Chat send(RoomActivity a, String text) throws Exception {
        ((EditText) a.findViewById(R.id.message_edit_box)).setText(text);
        a.findViewById(R.id.send_btn).performClick();
        // Posting is treated as done once no Temp rows remain.
        f.waitUntil("chat posted", () -> new Select().from(Temp.class).execute().isEmpty());
        // The other client's next received message is parsed as a Chat, and its ID is then
        // expected to be in the list.
        Chat sent = new Gson().fromJson(other.receiveMessage(), Chat.class);
        assertTrue(shows(a, sent.ID));
        return sent;
    }

    // Long-presses the chat's row and picks the option with that label.
    private void choose(RoomActivity a, long id, int label) {
        // The row must be laid out for the long press, and the options come from the newest
        // AlertDialog.
        row(a, id).contentLayout.performLongClick();
        ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < options.getAdapter().getCount(); i++) {
            // Options are matched by their displayed string. An AssertionError below names the
            // label when none matches.
            if (options.getAdapter().getItem(i).toString().equals(a.getString(label))) {
                options.performItemClick(options.getAdapter().getView(i, null, options), i, i);
                return;
            }
        }
        throw new AssertionError("no option " + a.getString(label));
    }

    private void waitForSuccessToast(RoomActivity a) throws Exception {
        f.waitUntil("success toast", () -> a.getString(R.string.tip_operation_success).equals(ShadowToast.getTextOfLatestToast()));
        // The toast is reset, so a later wait for the same text cannot pass on this toast.
        ShadowToast.reset();
    }

    @Test
    public void openingTheRoomShowsItsHistoryFromTheServer() throws Exception {
        RoomActivity a = f.open(f.room.ID);
        f.waitUntil("history shown", () -> shows(a, history.ID));
        // isSame is expected to be true for the room just opened.
        assertTrue(RoomActivity.isSame(f.room.ID));
    }

    @Test
    public void aSentMessageReachesTheOtherSideAndTheServer() throws Exception {
        RoomActivity a = openAndJoin();
        Chat sent = send(a, "hi Bo");
        assertEquals("hi Bo", sent.Message);
        assertTrue(f.serverChats(f.room.ID).stream().anyMatch(c -> c.ID.equals(sent.ID)));
    }

    @Test
    public void aMessageFromTheOtherSideShowsInTheList() throws Exception {
        RoomActivity a = openAndJoin();
        // The message is raw IRC with one JSON chat as its payload. The ID 987654321 is chosen
        // only so the test can find the row.
        other.send("PRIVMSG " + f.channel() + " :{\"ID\":987654321,\"Type\":1,\"Message\":\"from IRC\",\"AccountID\":" + f.other.ID + "}");
        f.waitUntil("received chat shown", () -> shows(a, 987654321L));
        assertEquals("from IRC", row(a, 987654321L).chat.Message);
    }

    @Test
    public void aLongMessageArrivesWholeBothWays() throws Exception {
        RoomActivity a = openAndJoin();
        StringBuilder text = new StringBuilder();
        // Each append adds 18 characters: 38 appends give 684, so a 39th is made and the text ends
        // at 702.
        while (text.length() < 700) {
            text.append("Grüße 你好 and more ");
        }
        assertEquals(text.toString(), send(a, text.toString()).Message);

        Chat chat = new Chat();
        chat.ID = 987654322L;
        chat.Type = 1;
        chat.Message = text.toString();
        String json = new Gson().toJson(chat);
        // n is the number of 300-character pieces, rounded up: JSON of 745 characters gives n = 3,
        // cut as 0–299, 300–599 and 600–744. Each piece is sent as "id|n|i|piece".
        for (int i = 0, n = (json.length() + 299) / 300; i < n; i++) {
            other.send("PRIVMSG " + f.channel() + " :" + chat.ID + "|" + n + "|" + i + "|" + json.substring(i * 300, Math.min(json.length(), i * 300 + 300)));
        }
        f.waitUntil("long chat shown", () -> shows(a, 987654322L));
        assertEquals(text.toString(), row(a, 987654322L).chat.Message);
    }

    @Test
    public void anEmptyMessageIsNotSent() throws Exception {
        RoomActivity a = f.open(f.room.ID);
        f.waitUntil("history shown", () -> shows(a, history.ID));
        int before = adapter(a).getItemCount();
        a.findViewById(R.id.send_btn).performClick();
        // A condition that holds at once gives queued work one turn before the count is compared
        // again.
        f.waitUntil("idle", () -> true);
        assertEquals(before, adapter(a).getItemCount());
        assertTrue(new Select().from(Temp.class).execute().isEmpty());
        // The one server chat is the history chat from setUp.
        assertEquals(1, f.serverChats(f.room.ID).size());
    }

    @Test
    public void aMessageIsForwardedAndMadeAFavourite() throws Exception {
        // Takes the first room this command returns as the forward target, after the fixture's
        // third account has been made available.
        Like second = f.command(1037556L, ":?@" + f.third.ID).likes.get(0);
        RoomActivity a = f.open(f.room.ID);
        f.waitUntil("history shown", () -> shows(a, history.ID));

        choose(a, history.ID, R.string.favorite);
        waitForSuccessToast(a);
        // The history chat must be among the chats this command lists after it has been marked as
        // a favourite.
        assertTrue(f.command(138529L, ":").chats.stream().anyMatch(c -> c.ID.equals(history.ID)));

        choose(a, history.ID, R.string.forward);
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        // Stands in for the picker screen by answering it with "ids" holding the target room.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("ids", new long[]{second.ID}));
        waitForSuccessToast(a);
        // The forwarded copy keeps the original's text and points back to it through ReferenceID.
        assertTrue(f.serverChats(second.ID).stream().anyMatch(c -> c.ReferenceID.equals(history.ID) && "hello from Bo".equals(c.Message)));
    }

    // Edits the chat through its Edit option and waits for the list to show the new text.
    private void edit(RoomActivity a, long id, String text) throws Exception {
        choose(a, id, R.string.edit);
        Intent edit = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(edit, Activity.RESULT_OK, new Intent().putExtra("text", text));
        f.waitUntil("edited text shown", () -> text.equals(row(a, id).chat.Message));
    }

    @Test
    public void oneEditsOnesOwnMessageAfterReopeningTheRoom() throws Exception {
        Chat mine = send(openAndJoin(), "before edit");
        // The room is opened a second time, so the edit runs on a chat loaded from history and not
        // on one sent in the same session.
        RoomActivity a = f.open(f.room.ID);
        f.waitUntil("own chat shown", () -> shows(a, mine.ID));
        edit(a, mine.ID, "after edit");
    }

    /** A chat sent in this session has no stored row yet: the edit still shows. */
    @Test
    public void oneEditsAMessageRightAfterSendingIt() throws Exception {
        RoomActivity a = openAndJoin();
        Chat mine = send(a, "Book club meets Thursday");
        edit(a, mine.ID, "Book club meets Friday at 7");
        assertTrue(f.serverChats(f.room.ID).stream().anyMatch(c -> "Book club meets Friday at 7".equals(c.Message)));
    }

    /** The other side's live edit, then deletion, of a chat received live (no stored row). */
    @Test
    public void theOtherSidesLiveEditAndDeletionShow() throws Exception {
        RoomActivity a = openAndJoin();
        // All three messages reuse this prefix, so they share ID 987654323 and target one chat.
        String chat = " :{\"ID\":987654323,\"Type\":1,\"AccountID\":" + f.other.ID + ",";
        other.send("PRIVMSG " + f.channel() + chat + "\"Message\":\"draft\"}");
        f.waitUntil("received chat shown", () -> shows(a, 987654323L));
        // A second message with the same ID plus editTime is expected to replace the shown text.
        other.send("PRIVMSG " + f.channel() + chat + "\"Message\":\"final\",\"editTime\":1}");
        f.waitUntil("live edit shown", () -> "final".equals(row(a, 987654323L).chat.Message));
        other.send("PRIVMSG " + f.channel() + chat + "\"Message\":\"final\",\"deleteTime\":2}");
        // Once deleteTime is set, the row is expected to show the deleted-message string in place
        // of the text.
        f.waitUntil("live deletion shown", () -> a.getString(R.string.message_be_deleted).equals(row(a, 987654323L).chat.Message));
    }

    @Test
    public void oneDeletesOnesOwnMessage() throws Exception {
        RoomActivity a = openAndJoin();
        Chat mine = send(a, "to be deleted");
        choose(a, mine.ID, R.string.delete);
        f.waitUntil("deleted chat gone", () -> !shows(a, mine.ID));
        // The deletion must also reach the server, not only the list.
        assertFalse(f.serverChats(f.room.ID).stream().anyMatch(c -> c.ID.equals(mine.ID)));
    }

    @Test
    public void severalSelectedMessagesAreDeletedTogether() throws Exception {
        RoomActivity a = openAndJoin();
        Chat one = send(a, "first to go"), two = send(a, "second to go");
        // The "more" option is taken to enter selection, and the row clicks below then select both
        // chats.
        choose(a, one.ID, R.string.more);
        row(a, one.ID).itemView.performClick();
        row(a, two.ID).itemView.performClick();
        a.findViewById(R.id.delete_multi_btn).performClick();
        f.waitUntil("both chats gone", () -> !shows(a, one.ID) && !shows(a, two.ID));
    }
}
