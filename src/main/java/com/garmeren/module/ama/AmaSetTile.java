/*
 * Shows an item's question price on a button and turns taps into a request to set that price.
 * bindData reads two hundredth-based price fields from the Event and formats each one above zero
 * as a decimal with its currency label. It joins the two with the "or" string when both are
 * present. The tap handler posts a GoSetPointEvent on the shared bus, always of cash type.
 */
package com.garmeren.module.ama;

import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;

public class AmaSetTile extends BaseViewHolder<Event> {

    private Event profile;

    private TextView setBtn;

    public AmaSetTile(View itemView) {
        super(itemView);

        setBtn = (TextView) itemView.findViewById(R.id.set_point_btn);
        setBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getBus().post(new GoSetPointEvent(GoSetPointEvent.TYPE_CASH));
            }
        });
    }

    @Override
    public void bindData(Event profile) {
        this.profile = profile;
        // Both prices at zero means answering is free, and no price text is built.
        if (this.profile.m_PointsAMA == 0 && this.profile.m_CashPointsAMA == 0) {
            setBtn.setText(itemView.getContext().getString(R.string.answer_question_for_free));
        } else {
            String base = itemView.getContext().getString(R.string.answer_question_charge_money);
            String cnyPrice = "", usdPrice = "";
            if (this.profile.m_PointsAMA > 0) {
                // Hundredths become a decimal: 150 shows as "1.5" followed by the cny label.
                cnyPrice = new Float(this.profile.m_PointsAMA).floatValue() / 100.0f + itemView.getContext().getString(R.string.cny);
            }
            if (this.profile.m_CashPointsAMA > 0) {
                usdPrice = new Float(this.profile.m_CashPointsAMA).floatValue() / 100.0f + itemView.getContext().getString(R.string.usd);
            }

            String price = "";
            if (!TextUtils.isEmpty(cnyPrice)) {
                price += cnyPrice;
            }
            if (!TextUtils.isEmpty(usdPrice)) {
                // The "or" separator is added only when both prices are present, so a lone usd
                // price has no leading separator.
                if (!TextUtils.isEmpty(price)) {
                    price += itemView.getContext().getResources().getString(R.string.or);
                }
                price += usdPrice;
            }

            SpannableString cash = Util.getColorSpan(itemView.getContext().getResources(), price, base, R.color.icon_red);
            setBtn.setText(cash);
        }
    }

    @Override
    public void setTileWidth(int width) {

    }
}
