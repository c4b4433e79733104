package com.garmeren.module.sat;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Question tile holder of SatQuestionAdapter (its bind is empty there).
 */
public class QuestionItemHolder extends RecyclerView.ViewHolder {
    public QuestionItemHolder(View itemView) {
        // Holds only the item view; no child views are looked up here.
        super(itemView);
    }
}
