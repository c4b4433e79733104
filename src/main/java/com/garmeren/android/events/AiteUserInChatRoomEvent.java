/*
 * Names a user by account id and name; both fields stay public and mutable.
 */
package com.garmeren.android.events;

public class AiteUserInChatRoomEvent {
    public Long accountId;
    public String userName;

    public AiteUserInChatRoomEvent(Long accountId, String userName) {
        this.accountId = accountId;
        this.userName = userName;
    }
}
