/*
 * Reports a call by a sender with its bet amount; toString gives the JSON that parseCommand reads
 * back.
 */
package com.garmeren.android.poker.core.command;

import com.google.gson.Gson;

public class CallCommand extends BaseCommand {

    public int bet;

    public CallCommand(String id, int bet) {
        super(BaseCommand.CALL, id);
        this.bet = bet;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
