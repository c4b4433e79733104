package com.garmeren.module.forum;

import java.util.List;

/**
 * Event posted with the attachments and options chosen in the second forum step
 */
public class ForumStepTwoEvent {

    /**
     * The list is passed as is, so later changes in the fragment show through the event.
     */
    public final List<String> path;//photo or video path
    public final boolean checked;//location checkbox
    public final String link;//url link

    public ForumStepTwoEvent(List<String> mPath, boolean checked,String link) {
        this.path = mPath;
        this.checked = checked;
        this.link = link;
    }

}
