/*
 * Bundles a win flag, a round number and a message text in public fields, all set by the
 * constructor.
 */
package com.garmeren.android.poker.core.event;

public class BackupMessageEvent {

    public boolean isWinFlag = false;
    public int round = 0;
    public String message;

    public BackupMessageEvent(boolean isWinFlag, int round, String message) {
        this.isWinFlag = isWinFlag;
        this.round = round;
        this.message = message;
    }
}
