/*
 * A list tile where the user types a question. bindData takes the account profile and puts the
 * price of asking into the input's hint. Tapping submit with non-empty text posts a
 * SubmitQuestionEvent, and tapping the help tip posts a GoSetPointEvent of type TYPE_DIAMOND.
 * AmaActivity's bus subscribers handle both events. Prices are hundredths shown as decimals next
 * to a currency string.
 */
package com.garmeren.module.ama;

import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;

public class AmaAskTile extends BaseViewHolder<Event> {
    private Event profile;

    private EditText questionContentBox;
    private TextView questionHelpTip;
    private View submitBtn;

    public AmaAskTile(View itemView) {
        super(itemView);

        questionContentBox = (EditText) itemView.findViewById(R.id.question_content_box);
        questionHelpTip = (TextView) itemView.findViewById(R.id.question_help_tip);
        submitBtn = itemView.findViewById(R.id.submit_btn);
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blank input is ignored. After posting, the box is cleared and the soft keyboard
                // hidden.
                if(!TextUtils.isEmpty(questionContentBox.getText().toString())){
                    EventBus.getBus().post(new SubmitQuestionEvent(questionContentBox.getText().toString()));
                    questionContentBox.setText("");
                    SystemUtil.hideSoftKeyboard(questionContentBox);
                }
            }
        });

        questionHelpTip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getBus().post(new GoSetPointEvent(GoSetPointEvent.TYPE_DIAMOND));
            }
        });
    }

    @Override
    public void setTileWidth(int w) {

    }

    @Override
    public void bindData(Event event) {
        this.profile = event;
        String costString;
        // When neither price is above zero, the question is free and the hint carries no cost.
        if (profile.m_PointsAMA <= 0 && profile.m_CashPointsAMA <= 0) {
            costString = "";

            questionContentBox.setHint(itemView.getContext().getString(R.string.type_your_question));
            questionHelpTip.setText(itemView.getContext().getString(R.string.free_public_question));
        } else {
            String cnyString = "";
            String usdString = "";
            if (profile.m_PointsAMA > 0) {
                // Float division turns hundredths into a decimal, so 250 becomes "2.5" and 199
                // becomes "1.99", followed by the currency string.
                cnyString = (new Float(profile.m_PointsAMA) / 100) + itemView.getContext().getString(R.string.cny);
            }
            if (profile.m_CashPointsAMA > 0) {
                usdString = (new Float(profile.m_CashPointsAMA) / 100) + itemView.getContext().getString(R.string.usd);
            }
            costString = "";
            if (!TextUtils.isEmpty(cnyString)) {
                costString += cnyString;
            }
            if (!TextUtils.isEmpty(usdString)) {
                // The "or" string is inserted only when both prices are present, for example "5.0"
                // + cny + or + "1.5" + usd.
                if (!TextUtils.isEmpty(costString)) {
                    costString += itemView.getContext().getResources().getString(R.string.or);
                }
                costString += usdString;
            }
            // The cost text and the hint template go to Util.getColorSpan with the icon_red
            // colour.
            SpannableString spannableString = Util.getColorSpan(itemView.getResources(), costString, itemView.getContext().getString(R.string.type_your_question_spend), R.color.icon_red);
            questionContentBox.setHint(spannableString);
        }

        // Binding always shows the fixed figure "100" with the diamond icon. setPoint2 replaces it
        // with a chosen amount.
        Util.setRichTextIcon(questionHelpTip, itemView.getContext().getString(R.string.public_question_get_money), "100", R.mipmap.diamond);
    }

    /**
     * AmaActivity calls this when the diamond amount comes back from the point-setting screen.
     */
    public void setPoint2(int ponit2){
        Util.setRichTextIcon(questionHelpTip, itemView.getContext().getString(R.string.public_question_get_money), ponit2 + "", R.mipmap.diamond);
    }
}
