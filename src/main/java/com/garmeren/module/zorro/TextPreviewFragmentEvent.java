/*
 * Holds the same poll fields that TextPollPreviewFragment.newInstance accepts, except the event
 * id, in public final fields set once by the constructor. The distription parameter is stored in
 * description.
 */
package com.garmeren.module.zorro;

public class TextPreviewFragmentEvent {
    public final int flag;
    public final String question, description, option1, option2, option3, option4,answer;

    public TextPreviewFragmentEvent(int flag, String question, String distription, String option1, String option2, String option3, String option4,String answer) {
        this.flag = flag;
        this.question = question;
        description = distription;
        this.option1 = option1;
        this.option2 = option2;
        this.option3 = option3;
        this.option4 = option4;
        this.answer=answer;
    }
}
