/*
 * Binds one Chat to a market tile: its signed image or a white placeholder, a dollar price from
 * CashPoints divided by 100, the title, and the distance from the device or a fallback string. A
 * click opens ItemActivity for whichever chat was bound last, and setTileWidth sizes the tile and
 * image to the width the caller passes.
 */
package com.garmeren.module.market;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.ItemActivity;
import com.garmeren.android.model.Chat;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;

public class MarketPlaceHolder extends BaseViewHolder<Chat> {
    private final TextView itemName, tvPrice, locationPosition;
    private final ImageView themeView;
    private final CardView cardView;
    private int width;
    /**
     * Kept so the click listener set in the constructor opens the chat currently bound to this
     * reused holder.
     */
    private Chat chat;

    public MarketPlaceHolder(View inflate) {
        super(inflate);
        themeView = (ImageView) inflate.findViewById(R.id.theme_view);
        tvPrice = (TextView) inflate.findViewById(R.id.tv_price);
        itemName = (TextView) inflate.findViewById(R.id.item_name);
        locationPosition = (TextView) inflate.findViewById(R.id.location_position);
        cardView = (CardView) inflate.findViewById(R.id.card_view);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mActivity and channel come from BaseViewHolder; chat is null until bindData has
                // run.
                ItemActivity.goActivity(mActivity, channel.ID, chat.ID);
            }
        });
    }

    @Override
    public void bindData(Chat data) {
        chat = data;
        // A null or empty FileUrl shows a plain white image so a recycled view drops the previous
        // picture.
        if (chat.FileUrl != null && chat.FileUrl.length() > 0) {
            Picasso.with(themeView.getContext()).load(TransferMgr.signUrl(chat.FileUrl)).into(themeView);
        } else {
            themeView.setImageDrawable(new ColorDrawable(Color.WHITE));
        }
        // CashPoints may be null; the price text is cleared then so a reused view shows no old price.
        if(chat.CashPoints != null){
            // e.g. CashPoints 1250 gives 12.5, formatted "12.50" and shown as "$12.50"; 50 gives
            // ".50" because the pattern has no integer digit.
            float v = chat.CashPoints.intValue()/100.0f;
            DecimalFormat decimalFormat=new DecimalFormat(".00");
            String p = decimalFormat.format(v);
            tvPrice.setText("$" + p);
        } else {
            tvPrice.setText("");
        }
        itemName.setText(!TextUtils.isEmpty(chat.getTitle()) ? chat.getTitle() : "");
        // Distance is only computed for a valid location; otherwise a fixed unknown-place string
        // is shown.
        if (Util.validateLocation(chat.Lat, chat.Log)) {
            Double distance = Util.distance(AppConfiguration.get().lat, AppConfiguration.get().lng, chat.Lat, chat.Log);
            locationPosition.setText(Util.convertDistance(mActivity,distance));
        } else {
            locationPosition.setText(mActivity.getString(R.string.unknow_planet));
        }

    }

    @Override
    public void setTileWidth(int width) {
        this.width = width;
        // Both widths are set so the card and its image match the tile width passed in.
        itemView.getLayoutParams().width = width;
        themeView.getLayoutParams().width = width;
    }
}
