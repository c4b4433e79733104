/*
 * Gives the message classes in this package a shared shape: an integer action code and a sender
 * id, kept in public fields that Gson writes and reads by name. Each subclass's toString turns an
 * instance into JSON. parseCommand turns that text back into the subclass chosen by the action
 * code, so the code constants and the branches there must stay in step.
 */
package com.garmeren.android.poker.core.command;

import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseCommand {

    /**
     * Action codes, stored in the action field and sent in the JSON; parseCommand dispatches on
     * them.
     */
    public static final int CONNECTED = 0;
    public static final int DEAL = 1;
    public static final int CALL = 2;
    public static final int CHECK = 3;
    public static final int RAISE = 4;
    public static final int FOLD = 5;
    public static final int OUT = 6;
    public static final int RESULT = 7;
    public static final int DISCONNECT = 8;
    public static final int OPERABLE = 9;
    public static final int FINISH = 10;

    public int action;
    public String fromId;

    public BaseCommand(int action, String fromId) {
        this.action = action;
        this.fromId = fromId;
    }

    /**
     * Reads only the action field with org.json, then has Gson build the matching subclass from
     * the same text. Malformed JSON or a missing or non-integer action raises JSONException, which
     * is printed and yields null; an action with no branch below also yields null.
     */
    public static BaseCommand parseCommand(String message) {
        BaseCommand command = null;
        try {
            JSONObject json = new JSONObject(message);
            int action = json.getInt("action");
            Gson gson = new Gson();
            if (action == BaseCommand.CONNECTED) {
                command = gson.fromJson(json.toString(), ConnectCommand.class);
            } else if (action == BaseCommand.CALL) {
                command = gson.fromJson(json.toString(), CallCommand.class);
            } else if (action == BaseCommand.CHECK) {
                command = gson.fromJson(json.toString(), CheckCommand.class);
            } else if (action == BaseCommand.RAISE) {
                command = gson.fromJson(json.toString(), RaiseCommand.class);
            } else if (action == BaseCommand.FOLD) {
                command = gson.fromJson(json.toString(), FoldCommand.class);
            } else if (action == BaseCommand.OUT) {
                command = gson.fromJson(json.toString(), OutCommand.class);
            } else if (action == BaseCommand.RESULT) {
                command = gson.fromJson(json.toString(), ResultCommand.class);
            } else if (action == BaseCommand.DISCONNECT) {
                command = gson.fromJson(json.toString(), DisconnectCommand.class);
            } else if (action == BaseCommand.DEAL) {
                command = gson.fromJson(json.toString(), DealCommand.class);
            } else if (action == BaseCommand.FINISH) {
                command = gson.fromJson(json.toString(), FinishCommand.class);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return command;
    }
}
