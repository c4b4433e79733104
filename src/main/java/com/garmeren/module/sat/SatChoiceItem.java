package com.garmeren.module.sat;

/**
 * One answer choice from the question feed (Gson: body, rationale); isselected is the user's pick.
 */
public class SatChoiceItem {
    public String body;
    public String rationale;
    /**
     * The user's pick, kept on the item itself; false until set.
     */
    private boolean isselected;

    public boolean isIsselected() {
        return isselected;
    }

    public void setIsselected(boolean isselected) {
        this.isselected = isselected;
    }
}
