/*
 * Shows one card per Event from the list it is given, for any AdapterView. getView inflates the
 * item layout only when it gets no recycled view, and keeps the child views in a ViewHolder stored
 * as the view's tag. On every call it then fills in the name, the card margins, the picture and
 * the distance line. The picture comes either from FaceLoader or from the event's cover URL
 * through Picasso, and both are sized to the screen width of the activity passed in.
 */
package com.garmeren.android.utils.stylecupid;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.squareup.picasso.Picasso;

import java.util.List;

public class CardAdapter extends BaseAdapter {

    private Context mContext;

    private final Activity mActivity;

    /**
     * Top and bottom margins in pixels, set on every card's layout params in getView. The side
     * margins are fixed at 20.
     */
    private final int mTopHeight;
    private final int mBottomHeight;

    /**
     * Held by reference and never copied, so getCount, getItem and getView always read the
     * caller's list in its current order.
     */
    private List<Event> mData;
    public CardAdapter(Context mContext,
                       Activity mActivity,
                       List<Event> data,
                       int topHeight,
                       int BottomHeight) {
        this.mContext = mContext;
        this.mActivity = mActivity;
        this.mTopHeight = topHeight;
        this.mBottomHeight = BottomHeight;

        this.mData = data;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so an item's id changes whenever items before it are
        // inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        // A null convertView means nothing can be recycled, so the layout is inflated and its
        // children are looked up once. A recycled view brings its holder back through the tag.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item, parent, false);

            holder = new ViewHolder();
            holder.mCardImageView = (ImageView) convertView.findViewById(R.id.user_icon);
            holder.mUserName = (TextView) convertView.findViewById(R.id.user_name);
            holder.mUserAddress = (TextView) convertView.findViewById(R.id.user_address);

            holder.rlItemLayout = (CardView) convertView.findViewById(R.id.rl_item_layout);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Profile events show the account name and all other events show DeviceName. Both branches
        // set the text, so a recycled view never keeps a stale name.
        if (!mData.get(position).isUserProfile()) {
            holder.mUserName.setText(mData.get(position).DeviceName);
        } else {
            holder.mUserName.setText(mData.get(position).getAccountName());
        }

        // New params are built on every call and replace the card's own params. For example, with
        // topHeight 40 and bottomHeight 120 each card gets margins of 20, 40, 20 and 120 pixels.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(20, mTopHeight, 20, mBottomHeight);
        holder.rlItemLayout.setLayoutParams(layoutParams);

        int screenWidth = SystemUtil.getScreenWidth(mActivity);

        // Profiles always get a generated face. FaceLoader is given the absolute AccountID, so ids
        // -42 and 42 load the same face, while the background colour is computed from the signed
        // id.
        if (mData.get(position).isUserProfile()) {
            FaceLoader.load(mContext, Math.abs(mData.get(position).AccountID), Util.getShortName(mData.get(position).FirstName, mData.get(position).LastName), Util.getBackgroundColor(mData.get(position).AccountID), screenWidth, holder.mCardImageView);
        } else {
            // TextUtils.isEmpty treats null and "" alike, so either one falls back to the
            // generated face. Otherwise the cover is resized to a square screenWidth on each side
            // and centre-cropped to fill it.
            if (!TextUtils.isEmpty(mData.get(position).CoverUrl)) {
                Picasso.with(mContext).load(mData.get(position).CoverUrl).resize(screenWidth, screenWidth).centerCrop().into(holder.mCardImageView);
            } else {
                FaceLoader.load(mContext, Math.abs(mData.get(position).AccountID), Util.getShortName(mData.get(position).FirstName, mData.get(position).LastName), Util.getBackgroundColor(mData.get(position).AccountID), screenWidth, holder.mCardImageView);
            }
        }

        // The distance is measured from the location stored in AppConfiguration. Coordinates that
        // fail validation show the fixed placeholder string instead of a number.
        if (Util.validateLocation(mData.get(position).Lat, mData.get(position).Log)) {
            Double distance = Util.distance(AppConfiguration.get().lat, AppConfiguration.get().lng, mData.get(position).Lat, mData.get(position).Log);
            holder.mUserAddress.setText(Util.convertDistance(holder.mUserAddress.getContext(), distance));
        } else {
            holder.mUserAddress.setText(R.string.unknow_planet);
        }

        return convertView;
    }

    class ViewHolder {
        ImageView mCardImageView;
        TextView mUserName;
        TextView mUserAge;
        TextView mUserAddress;

        CardView rlItemLayout;
    }
}
