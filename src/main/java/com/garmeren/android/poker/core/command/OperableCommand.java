/*
 * Carries an enable flag with the OPERABLE code; toString turns it, plus the inherited action and
 * sender id, into Gson JSON.
 */
package com.garmeren.android.poker.core.command;

import com.google.gson.Gson;

public class OperableCommand extends BaseCommand {

    public boolean enable = false;

    public OperableCommand(String id, boolean enable) {
        super(BaseCommand.OPERABLE, id);
        this.enable = enable;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
