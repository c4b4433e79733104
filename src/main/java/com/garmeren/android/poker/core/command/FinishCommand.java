/*
 * Carries a winner id, set after construction; toString gives the Gson JSON, which parseCommand
 * maps to this class for FINISH.
 */
package com.garmeren.android.poker.core.command;

import com.google.gson.Gson;

public class FinishCommand extends BaseCommand {

    public String winnerId;

    public FinishCommand(String id) {
        super(BaseCommand.RESULT, id);
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
