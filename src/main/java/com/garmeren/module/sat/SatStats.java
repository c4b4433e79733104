package com.garmeren.module.sat;

/**
 * Answer counts of one question from the stats call (Gson).
 */
public class SatStats {
    /**
     * Both counts are zero when the stats reply lacks the key.
     */
    private int numTotalResponses;
    private int numCorrectResponses;

    public int getNumTotalResponses() {
        return numTotalResponses;
    }

    public int getNumCorrectResponses() {
        return numCorrectResponses;
    }
}
