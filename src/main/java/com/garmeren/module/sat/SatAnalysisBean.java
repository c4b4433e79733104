package com.garmeren.module.sat;

/**
 * One row of the answer analysis: the letter, its rationale and whether it is the correct one.
 */
public class SatAnalysisBean {
    private String choice;
    private String analysis;
    /**
     * False until set, so a row left unset is never shown as the correct answer.
     */
    private boolean correct;

    public String getChoice() {
        return choice;
    }

    public void setChoice(String choice) {
        this.choice = choice;
    }

    public String getAnalysis() {
        return analysis;
    }

    public void setAnalysis(String analysis) {
        this.analysis = analysis;
    }

    public boolean isCorrect() {
        return correct;
    }

    public void setCorrect(boolean correct) {
        this.correct = correct;
    }
}
