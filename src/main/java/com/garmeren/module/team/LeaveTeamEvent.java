package com.garmeren.module.team;

/**
 * Tells the team pages that the user left the current team.
 */
public class LeaveTeamEvent {
}
