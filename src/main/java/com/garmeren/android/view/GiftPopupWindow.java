/*
 * Shows a bottom popup where the user picks a gift from a paged grid and sends it, or pays to top
 * up the balance. show() builds the object and calls loadData(). loadData() requests the gift list
 * and, on success, prepends a cash entry. It then calls configView(), which inflates and shows the
 * popup, and only after that requests the profile whose CashPoints becomes the balance. Tiles
 * share selection state through the adapter's holder cache, so the send button and each tile walk
 * the same set of holders.
 */
package com.garmeren.android.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.PaymentActivity;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.widget.GridPagerView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class GiftPopupWindow {

    private Activity mActivity;
    private PopupWindow popupWindow;

    /**
     * Stays null until the profile request succeeds, so until then the send button ignores
     * selections and updateCashPoint does nothing.
     */
    private Event profile;

    private View contentView;
    private GridPagerView gridPagerView;
    private GridPagerView.GridPagerAdapter adapter;
    /**
     * Tiles per row, passed to the adapter in configView; set once in the constructor from the
     * screen orientation.
     */
    private int column = 0;

    private Callback mCallback;

    private View buyBtn;
    private TextView diamondCountView;

    /**
     * Backing list for mTileFactory, filled by configView with the cash entry at index 0 followed
     * by the server's gifts.
     */
    private List<Chat> gifts = new ArrayList<>();

    public GiftPopupWindow(Activity act, Callback callback) {
        mActivity = act;
        mCallback = callback;
        // A taller-than-wide screen gets 5 columns and any other gets 7; for example, 1080x1920
        // gives 5 and 1920x1080 gives 7.
        if (SystemUtil.getScreenWidth(act) < SystemUtil.getScreenHeight(act)) {
            column = 5;
        } else {
            column = 7;
        }
    }

    /**
     * Called by the adapter per grid position: an index inside gifts gets a GiftHolder for that
     * entry, and a later index gets a BlankHolder.
     */
    private GridPagerView.TileFactory mTileFactory = new GridPagerView.TileFactory() {
        @Override
        public GridPagerView.TileHolder createTile(int position) {
            GridPagerView.TileHolder holder;
            if (position < gifts.size()) {
                Chat gift = gifts.get(position);
                holder = new GiftHolder(gift);
            } else {
                holder = new BlankHolder();
            }

            return holder;
        }
    };

    /**
     * Fetches the gift list and then the profile, each in its own request. The popup appears only
     * if the first request returns ret == 1 with a non-empty list; otherwise nothing is shown.
     */
    private void loadData() {
        EventProxy.getInstance().command(AppConfiguration.get().giftId, ":", null, null, new CommandCallback() {
            @Override
            public void callback() {
                if (ret == 1) {
                    // configView inflates and shows views, so the rest of the work is posted to
                    // the UI thread.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (chats != null && chats.size() > 0) {
                                for (int i = 0; i < chats.size(); i++) {
                                    Chat chat = chats.get(i);
                                    chat.m_PinTotal = 1;
                                    // Tags the server's entries before the cash entry is inserted:
                                    // for [a, b, c], a gets m_PinTotal 0 and b and c get 1. The
                                    // cash entry prepended afterwards is not touched.
                                    if (i == 0) {
                                        chat.m_PinTotal = 0;
                                    }
                                }
                                // The entry with ID -1 makes tile 0 the unpriced admire tile,
                                // whose click sends it at once.
                                Chat cashGift = new Chat();
                                cashGift.ID = -1L;
                                chats.add(0, cashGift);
                                // Runs before the profile request so that buyBtn and
                                // diamondCountView exist by the time the profile callback writes
                                // to them.
                                configView(chats);
                                UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, new EventCallback() {
                                    @Override
                                    public void callback(Event event) {
                                        if (ret == 1) {
                                            if (event != null) {
                                                profile = event;
                                                // The profile callback updates views, so that work
                                                // is posted back to the UI thread; the buy button
                                                // stays hidden until a profile arrives.
                                                mActivity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        buyBtn.setVisibility(View.VISIBLE);
                                                        diamondCountView.setText("" + event.CashPoints);
                                                    }
                                                });
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Builds and shows the popup for the given list. The adapter is sized by gs.size() while tiles
     * are read from gifts, so calling this once keeps the two in step.
     */
    public void configView(List<Chat> gs) {
        gifts.addAll(gs);
        contentView = LayoutInflater.from(mActivity)
                .inflate(R.layout.gift_popup_layout, null, false);

        gridPagerView = (GridPagerView) contentView.findViewById(R.id.grid_pager_view);
        adapter = new GridPagerView.GridPagerAdapter(mActivity, gs.size(), column, 2, mTileFactory);
        gridPagerView.setAdapter(adapter);

        diamondCountView = (TextView) contentView.findViewById(R.id.diamond_count_view);
        // Full screen width and content height; showAtLocation below anchors it to the bottom of
        // the decor view.
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buyBtn = contentView.findViewById(R.id.buy_diamond_btn);
        buyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens payment and closes the popup, which also fires onDismiss on the callback.
                PaymentActivity.goPay(mActivity);
                popupWindow.dismiss();
            }
        });
        View sendBtn = contentView.findViewById(R.id.send_btn);
        // Sends the selected priced gift. It looks through every holder in the adapter cache, and
        // the tile click handler leaves at most one of them selected.
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallback != null) {
                    for (List<GridPagerView.TileHolder> holderList : adapter.getHolderCache().values()) {
                        for (GridPagerView.TileHolder holder : holderList) {
                            if (holder instanceof GiftHolder) {
                                GiftHolder giftHolder = (GiftHolder) holder;
                                if (giftHolder.isSelected && profile != null) {
                                    // profile is only set once the profile request succeeds. The
                                    // gift is sent when the balance covers its price.
                                    if (giftHolder.gift.CashPoints <= profile.CashPoints) {
                                        // With a balance of 50, a gift priced 30 is passed to
                                        // onSeleted, while one priced 80 opens the dialog below
                                        // instead.
                                        mCallback.onSeleted(giftHolder.gift);
                                    } else {
                                        // The dialog offers to open payment, which also closes the
                                        // popup, or to cancel, which keeps the popup open.
                                        new AlertDialog.Builder(buyBtn.getContext())
                                                .setMessage(R.string.tip_no_enough_cashpoint)
                                                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                        PaymentActivity.goPay(buyBtn.getContext());
                                                        popupWindow.dismiss();
                                                    }
                                                })
                                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                }).show();

                                    }
                                }
                            }
                        }
                    }
                }
            }
        });
        // Focusable and outside-touchable with a background drawable, so touches outside the popup
        // close it.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.showAtLocation(mActivity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
        // Every dismissal reaches the callback, whether it comes from an outside touch, a buy
        // button or dismiss().
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (mCallback != null) {
                    mCallback.onDismiss();
                }
            }
        });
    }

    /**
     * Adds cashPoint to the stored balance and shows the sum; for example, 50 plus 20 shows 70.
     * Does nothing before both the view and the profile exist.
     */
    public void updateCashPoint(int cashPoint) {
        if (diamondCountView != null && profile != null) {
            profile.CashPoints += cashPoint;
            diamondCountView.setText("" + profile.CashPoints);
        }
    }

    /**
     * Filler for grid positions past the end of gifts; its view is an empty TextView.
     */
    private class BlankHolder extends GridPagerView.TileHolder {

        @Override
        public View getView() {
            return new TextView(mActivity);
        }
    }

    /**
     * Tile for one gift entry. isSelected and tileView come from TileHolder, and selection is
     * shared with the other holders through the adapter cache.
     */
    private class GiftHolder extends GridPagerView.TileHolder implements View.OnClickListener {

        private Chat gift;
        private ImageView selectView;
        private ImageView iconView;
        private ImageView currencyView;
        private TextView textView;
        private TextView priceView;

        GiftHolder(Chat c) {
            gift = c;
            tileView = LayoutInflater.from(mActivity)
                    .inflate(R.layout.gift_tile, null, false);
            selectView = (ImageView) tileView.findViewById(R.id.select);
            iconView = (ImageView) tileView.findViewById(R.id.icon);
            currencyView = (ImageView) tileView.findViewById(R.id.currency);
            textView = (TextView) tileView.findViewById(R.id.text);
            priceView = (TextView) tileView.findViewById(R.id.price);
            selectView.setVisibility(isSelected ? View.VISIBLE : View.GONE);
            // Entries with a positive ID show their image, title and diamond price. Any other
            // entry, such as the cash entry, shows the admire icon and the cash label and never
            // shows the selection mark.
            if (gift.getId() > 0) {
                if (!TextUtils.isEmpty(gift.FileUrl)) {
                    // The image is resized to the icon view's layout width and height.
                    Picasso.with(mActivity).load(gift.FileUrl).resize(iconView.getLayoutParams().width, iconView.getLayoutParams().height).into(iconView);
                }
                textView.setText(gift.Title);
                currencyView.setVisibility(View.VISIBLE);
                priceView.setText("" + gift.CashPoints);
                currencyView.setImageResource(R.mipmap.diamond);
            } else {
                iconView.setImageResource(R.mipmap.admire);
                priceView.setText(R.string.cash);
                textView.setText(R.string.admire);
                currencyView.setVisibility(View.GONE);
                selectView.setVisibility(View.GONE);
            }

            tileView.setOnClickListener(this);
        }


        @Override
        public View getView() {
            return tileView;
        }

        @Override
        public void onClick(View view) {
            // The cash entry skips selection: it is passed straight to onSeleted and the popup
            // closes. Without a callback the click does nothing.
            if (gift.getId() < 0) {
                if (mCallback != null) {
                    mCallback.onSeleted(gift);
                    if (popupWindow != null && popupWindow.isShowing()) {
                        popupWindow.dismiss();
                    }
                }
            } else {
                //被选择的全部设为未选择状态
                for (List<GridPagerView.TileHolder> holderList : adapter.getHolderCache().values()) {
                    for (GridPagerView.TileHolder holder : holderList) {
                        if (holder instanceof GiftHolder) {
                            GiftHolder giftHolder = (GiftHolder) holder;
                            giftHolder.isSelected = false;
                            giftHolder.selectView.setVisibility(View.GONE);
                        }
                    }
                }
                //选中添加选中标记
                isSelected = true;
                selectView.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * onSeleted receives the chosen gift, and onDismiss is called each time the popup closes.
     */
    public interface Callback {
        void onSeleted(Chat gift);

        void onDismiss();
    }

    /**
     * Returns at once. The popup appears only after loadData's request succeeds, so until then
     * dismiss() on the returned object does nothing.
     */
    public static GiftPopupWindow show(Activity act, Callback callback) {
        GiftPopupWindow popup = new GiftPopupWindow(act, callback);
        popup.loadData();
        return popup;
    }

    public void dismiss() {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }
}
