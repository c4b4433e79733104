/*
 * Fills the analysis list shown after an answer is submitted, one row per SatAnalysisBean. convert
 * colours the letter by comparing the row with the pick set through setUserChoice, and loads the
 * row's rationale HTML into the row's web view.
 */
package com.garmeren.module.sat;

import android.content.Context;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.baseadapter.BaseRcvAdapter;
import com.garmeren.android.baseadapter.BaseViewHolder;
import com.garmeren.android.widget.AdvancedWebView;

import java.util.List;

/**
 * Analysis rows A to D after submitting: the letter (marked when correct or when it was the
 * user's pick) and the rationale HTML.
 */
public class QuestionAnalysisAdapter extends BaseRcvAdapter<SatAnalysisBean> {
    private String userChoice;
    private String correctChoice;

    public QuestionAnalysisAdapter(Context context, List<SatAnalysisBean> list) {
        super(context, R.layout.item_question_analysis, list);
    }

    public void setUserChoice(String userChoice) {
        this.userChoice = userChoice;
    }

    public void setCorrectChoice(String correctChoice) {
        this.correctChoice = correctChoice;
    }

    @Override
    public void convert(BaseViewHolder holder, int position, SatAnalysisBean bean) {
        TextView choice = holder.getView(R.id.tv_analysis_choice);
        String text = bean.getChoice();
        // The correct test runs first, so a correct pick shows in the right-answer colour; a wrong
        // pick matches the letter ignoring case, so "b" marks row "B", and a null userChoice marks
        // none.
        if (bean.isCorrect()) {
            choice.setTextColor(mContext.getResources().getColor(R.color.view_question_answer_right_value));
        } else if (bean.getChoice().equalsIgnoreCase(userChoice)) {
            choice.setTextColor(mContext.getResources().getColor(R.color.view_question_answer_wrong_value));
        }
        choice.setText(text);
        AdvancedWebView webView = holder.getView(R.id.analysis_web_view);
        webView.loadHtml(bean.getAnalysis());
    }
}
