/*
 * Carries dealt cards, added to the initially empty list after construction, with the id they
 * belong to and a table state code, all serialized to JSON by Gson.
 */
package com.garmeren.android.poker.core.command;

import com.garmeren.android.poker.core.model.Card;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class DealCommand extends BaseCommand {

    public List<Card> cards = new ArrayList<>();
    public String belongId;
    public int tableState;

    public DealCommand(String id, String belong, int state) {
        super(BaseCommand.DEAL, id);
        belongId = belong;
        tableState = state;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
