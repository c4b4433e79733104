/*
 * Event carrying the comment switch's new checked state, posted by the controller UI.
 */
package com.garmeren.android.common.player;

public class SwitchCommentEventFromPlayerUI {

    public boolean switchFlag = false;


    public SwitchCommentEventFromPlayerUI(boolean switchFlag) {
           this.switchFlag = switchFlag;
    }
}
