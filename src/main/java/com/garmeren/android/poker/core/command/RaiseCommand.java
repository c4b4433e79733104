/*
 * Reports a raise by a sender with its bet amount; toString gives the Gson JSON that parseCommand
 * reads back.
 */
package com.garmeren.android.poker.core.command;

import com.google.gson.Gson;

public class RaiseCommand extends BaseCommand {

    public int bet;

    public RaiseCommand(String id, int bet) {
        super(BaseCommand.RAISE, id);
        this.bet = bet;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
