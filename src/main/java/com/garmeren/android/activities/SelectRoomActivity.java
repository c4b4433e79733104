package com.garmeren.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Like;

import java.util.ArrayList;
import java.util.List;

/**
 * The group chooser over all the user's rooms: "ids" are room ids, and the long[] extra "userids"
 * holds, in the same order, each room's other party (for a group, its host). Mode 1 takes a single
 * room by a tap. Given the ids of a room's members, only the rooms with someone else, who is not
 * among them, are offered, to add them.
 */
public class SelectRoomActivity extends SelectGroupActivity {
    private final List<Long> userIds = new ArrayList<>();
    private long[] excluded;

    public static void pickRoom(Activity activity, int requestCode) {
        pickRoom(activity, requestCode, 0);
    }

    public static void pickRoom(Activity activity, int requestCode, int mode) {
        activity.startActivityForResult(new Intent(activity, SelectRoomActivity.class).putExtra("mode", mode), requestCode);
    }

    public static void pickRoom(Activity activity, int requestCode, long[] existingIds) {
        activity.startActivityForResult(new Intent(activity, SelectRoomActivity.class).putExtra("existing", existingIds), requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        single = getIntent().getIntExtra("mode", 0) == 1;
        excluded = getIntent().getLongArrayExtra("existing");
        super.onCreate(savedInstanceState);
    }

    @Override
    protected boolean accept(Entry entry) {
        Like room = (Like) entry;
        long other = Math.abs(room.AccountID) == AppConfiguration.get().ACCOUNT_ID ? Math.abs(room.OriginalID) : Math.abs(room.AccountID);
        if (excluded != null) {
            if (other == AppConfiguration.get().ACCOUNT_ID) {
                return false;
            }
            for (long id : excluded) {
                if (id == other) {
                    return false;
                }
            }
        }
        userIds.add(other);
        return true;
    }

    @Override
    protected Intent result(List<Integer> positions) {
        long[] chosenUserIds = new long[positions.size()];
        for (int i = 0; i < positions.size(); i++) {
            chosenUserIds[i] = userIds.get(positions.get(i));
        }
        return super.result(positions).putExtra("userids", chosenUserIds);
    }
}
