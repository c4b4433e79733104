/*
 * Binds each SatChoiceItem into a recycler row. The choice's HTML body is loaded into a web view,
 * and the item's selected flag is mirrored on the selection image. Rows at positions 0 to 3 are
 * labelled A. to D.; rows at other positions get no label from this code.
 */
package com.garmeren.android.fragments.helper;

import android.content.Context;

import com.garmeren.android.R;
import com.garmeren.android.baseadapter.BaseRcvAdapter;
import com.garmeren.android.baseadapter.BaseViewHolder;
import com.garmeren.android.widget.AdvancedWebView;
import com.garmeren.android.widget.FontTextView;
import com.garmeren.module.sat.SatChoiceItem;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.List;

public class QuestionChoiceAdapter extends BaseRcvAdapter<SatChoiceItem> {
    /**
     * Holds the same list instance that is handed to the base adapter.
     */
    private List<SatChoiceItem> list;
    /**
     * Only assigned while binding position 3, and then always to 3.
     */
    private int index;


    public QuestionChoiceAdapter(Context context, List<SatChoiceItem> mList) {
        super(context, R.layout.item_question_choices, mList);
        list = mList;
    }

    @Override
    public void convert(BaseViewHolder holder, int position, SatChoiceItem chat) {
        RoundedImageView imageView = holder.getView(R.id.img_select);

        AdvancedWebView webView = holder.getView(R.id.choice_web_view);
        // The web view settings are applied on every bind, so a recycled row is reconfigured
        // before its HTML is loaded.
        webView.setGeolocationEnabled(false);
        webView.setMixedContentAllowed(true);
        webView.setCookiesEnabled(true);
        webView.setThirdPartyCookiesEnabled(true);
        webView.loadHtml(chat.body);
        imageView.setSelected(chat.isIsselected());

        FontTextView textView = holder.getView(R.id.tv_choice_value);

        // The label comes from the row position, not from the item, so reordering the list changes
        // which choice shows as A.
        if (position == 0) {
            textView.setText("A.");
        } else if (position == 1) {
            textView.setText("B.");
        } else if (position == 2) {
            textView.setText("C.");
        } else if (position == 3) {
            textView.setText("D.");
            index = position;
        }

    }
}
