/*
 * Carries a winner id, set after construction, with the RESULT code; toString gives its Gson JSON.
 */
package com.garmeren.android.poker.core.command;

import com.google.gson.Gson;

public class ResultCommand extends BaseCommand {

    public String winnerId;

    public ResultCommand(String id) {
        super(BaseCommand.RESULT, id);
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
