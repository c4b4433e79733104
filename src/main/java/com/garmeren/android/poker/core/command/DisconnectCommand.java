/*
 * Reports that a sender disconnects, carrying only the action code and id as Gson JSON.
 */
package com.garmeren.android.poker.core.command;

import com.google.gson.Gson;

public class DisconnectCommand extends BaseCommand {

    public DisconnectCommand(String id) {
        super(BaseCommand.DISCONNECT, id);
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
