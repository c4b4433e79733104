/*
 * Announces a connecting sender with its starting balance in money; toString gives the Gson JSON
 * that parseCommand reads back.
 */
package com.garmeren.android.poker.core.command;

import com.google.gson.Gson;

public class ConnectCommand extends BaseCommand {

    public int money = 0;

    public ConnectCommand(String id, int balance) {
        super(BaseCommand.CONNECTED, id);
        money = balance;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
