/*
 * Reports a check, carrying only the inherited action code and sender id as Gson JSON.
 */
package com.garmeren.android.poker.core.command;

import com.google.gson.Gson;

public class CheckCommand extends BaseCommand {

    public CheckCommand(String id) {
        super(BaseCommand.CHECK, id);
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
