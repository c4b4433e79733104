/*
 * Carries only the OUT action code and the sender id, serialized by Gson in toString.
 */
package com.garmeren.android.poker.core.command;

import com.google.gson.Gson;

public class OutCommand extends BaseCommand {

    public OutCommand(String id) {
        super(BaseCommand.OUT, id);
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
