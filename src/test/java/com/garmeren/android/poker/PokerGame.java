package com.garmeren.android.poker;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garmeren.android.IrcServer;
import com.garmeren.android.model.Like;
import com.garmeren.android.poker.core.command.BaseCommand;
import com.garmeren.android.service.IMService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A game room open in PokerGameActivity, hosted by this app or by the other account, whose player
 * is a raw IRC user in the room's channel: what the app sends is heard, what the other does is said.
 */
final class PokerGame {
    final PokerFixture f;
    final Like room;
    final Activity a;
    final IrcServer.Client other;
    final String g;
    final List<BaseCommand> heard = Collections.synchronizedList(new ArrayList<BaseCommand>());

    PokerGame(boolean appHosts) throws Exception {
        f = new PokerFixture();
        String nick = "A" + f.other.ID + "t" + System.nanoTime() % 100000;
        // pokerIrcHostId names the host: the app's IM id when it hosts, otherwise the other's
        // nick.
        room = f.like(appHosts ? f.myGid : f.otherGid, null, "title", "Table", "type", 69, "cashpoints", 5, "points", 0,
                "subtype", 50, "extrainfo", "#pokerIrcHostId=" + (appHosts ? IMService.getIMID() : nick));
        if (appHosts) {
            a = f.open(room.ID);
            other = f.joinAfterApp(room, nick);
        } else {
            // When the other hosts, it joins the channel before the app opens the room, then waits
            // to see the app's nick, so its messages reach the app.
            other = new IrcServer.Client(nick);
            other.send("JOIN #pir" + room.ID);
            a = f.open(room.ID);
            f.waitUntil("IM connected", IMService::isConnected);
            other.waitFor(":A" + f.me.ID + "t");
        }
        g = nick;
        // Collects everything the other receives until receiving throws, e.g. once the client is
        // closed.
        new Thread(() -> {
            try {
                for (; ; ) {
                    heard.add(BaseCommand.parseCommand(other.receiveMessage()));
                }
            } catch (Exception closed) {
            }
        }).start();
        // The other account's name begins with "Bo"; once shown, the table has loaded its
        // opponent.
        f.waitUntil("opponent loaded", () -> texts(R.id.player_name_view).get(0).startsWith("Bo"));
    }

    void close() throws Exception {
        f.close();
        other.close();
    }

    /** The other player's message; G in it stands for its IRC id, H for the app's. */
    void say(String json) throws Exception {
        // Every capital G and H is replaced, so the JSON must hold no others in its keys or
        // values.
        other.send("PRIVMSG #pir" + room.ID + " :" + json.replace("G", g).replace("H", IMService.getIMID()));
    }

    long count(int action) {
        // Iterating a synchronized list needs its lock while the reader thread adds to it.
        synchronized (heard) {
            return heard.stream().filter(c -> c != null && c.action == action).count();
        }
    }

    List<String> texts(int id) {
        return texts(a, id);
    }

    /** The texts of the activity's text views with the id, in view-tree order. */
    static List<String> texts(Activity a, int id) {
        List<String> out = new ArrayList<>();
        collect(a.getWindow().getDecorView(), id, out);
        return out;
    }

    private static void collect(View v, int id, List<String> out) {
        if (v.getId() == id && v instanceof TextView) {
            out.add(((TextView) v).getText().toString());
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            collect(((ViewGroup) v).getChildAt(i), id, out);
        }
    }

    /** On this app's turn, taps the button and waits until the other side hears the move. */
    void tap(int id, int action, long times) throws Exception {
        f.waitUntil("my turn", () -> a.findViewById(R.id.action_layout).getVisibility() == View.VISIBLE);
        a.findViewById(id).performClick();
        // times is the total heard so far, not an increase: a second check passes 2.
        f.waitUntil("sent " + action, () -> count(action) == times);
    }
}
