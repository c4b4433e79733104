package com.garmeren.android.events;

/**
 * Carries the cupid feed filter: gender, the age range and the distance chosen by the user.
 */
public class FilterRefresh {
    public int gender;
    /**
     * minAge and maxAge are the two ends of the chosen age range.
     */
    public int minAge;
    public int maxAge;
    public int distance;

    /**
     * No check is made here that minAge is at most maxAge.
     */
    public FilterRefresh(int gender, int minAge, int maxAge, int distance) {
        this.gender = gender;
        this.minAge = minAge;
        this.maxAge = maxAge;
        this.distance = distance;
    }
}
