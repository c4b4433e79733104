/*
 * Reports a fold, carrying only the inherited action code and sender id as Gson JSON.
 */
package com.garmeren.android.poker.core.command;

import com.google.gson.Gson;

public class FoldCommand extends BaseCommand {

    public FoldCommand(String id) {
        super(BaseCommand.FOLD, id);
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
