package com.garmeren.module.team;

/**
 * Tells the team page that a member was removed.
 */
public class KickOutMemberEvent {
}
