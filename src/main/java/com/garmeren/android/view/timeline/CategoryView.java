/*
 * Shows a horizontally scrolling row of tiles for a list of Entry items, binding each as an Event
 * or a Chat by its runtime type and the configured app. getContentView builds the view only once,
 * choosing container, layout manager and tile layout from the style integer, so setStyle must be
 * called first. setData then copies the items and refreshes the adapter, while adjustPaddingLeft
 * centres rows narrower than the screen. CategoryItemHolder binds each tile and sends taps to a
 * browser, an event screen or ItemActivity. In the "poollive" app each tile loads the chat it
 * references and, through chained comment queries, sets a live, finished, ordered or order state
 * on its button.
 */
package com.garmeren.android.view.timeline;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.BrowserActivity;
import com.garmeren.android.activities.ItemActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.fragments.helper.DateHelper;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.KMenuView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class CategoryView extends KMenuView {
    /**
     * Style codes chosen through setStyle. Each code picks a tile layout in onCreateViewHolder,
     * tile sizing in the holder and the tile width used by adjustPaddingLeft. Any other value
     * falls back to the default card and default tile width.
     */
    private static final int STYLE_DEFAULT = 0;
    private static final int STYLE_SQUARE = 1;
    private static final int STYLE_CIRCLE = 2;
    private static final int STYLE_SLIM = 3;
    private static final int STYLE_BOTTOM = 26;
    private static final int STYLE_ORDER = 4;
    private static final int STYLE_BUTTON = 9;
    private RecyclerView listView;
    private TextView titleView;
    private View unmissableView;
    private View titleLayout;
    private int style = STYLE_DEFAULT;
    private boolean hasOffer = false;
    private boolean hasYearOffer = false;
    /**
     * Span count of the grid used by STYLE_BOTTOM and STYLE_SQUARE on screens under 6 inches;
     * screens isPad treats as tablets use one span instead.
     */
    private int count = 2;

    /**
     * Backing list of the adapter. setData replaces its contents in place, so the adapter keeps
     * reading this same list object.
     */
    List<Entry> items = new ArrayList<Entry>();

    public CategoryView(Activity act) {
        super(act);
    }

    @Override
    public void setStyle(int st) {
        // Takes effect only if called before the first getContentView, because the container,
        // layout manager, adapter and every holder read style when they are created.
        style = st;
    }

    public void setCount(int count) {
        this.count = count;
        boolean isPad = isPad();
        // Needs getContentView to have run with STYLE_BOTTOM or STYLE_SQUARE, since those are the
        // only styles that assign the grid mLayoutManager field.
        mLayoutManager.setSpanCount(isPad ? 1 : count);
        listView.getAdapter().notifyDataSetChanged();
    }

    @Override
    public View getContentView() {
        if (contentView == null) {
            // STYLE_BOTTOM uses a bare RecyclerView with no title bar, so titleView, titleLayout
            // and unmissableView stay null and setTitle has no effect.
            if (style == STYLE_BOTTOM) {
                listView = new RecyclerView(mActivity);
                contentView = listView;
            } else {
                contentView = LayoutInflater.from(mActivity).inflate(R.layout.category_scroll_view, null, false);
                titleLayout = contentView.findViewById(R.id.layout_unmissable);
                // In the "poollive" app the title bar is shown straight away, before any title is
                // set.
                if ("poollive".equals(AppConfiguration.get().APP)) {
                    titleLayout.setVisibility(View.VISIBLE);
                }
                titleView = (TextView) contentView.findViewById(R.id.category_tag_view);
                unmissableView = contentView.findViewById(R.id.iv_unmissable);
                listView = (RecyclerView) contentView.findViewById(R.id.line_view);
            }

            // Per-style changes to the list's layout params. The cast on the square/default branch
            // relies on the inflated list having LinearLayout.LayoutParams.
            if (style == STYLE_BUTTON) {
                listView.getLayoutParams().height = Util.dip2px(listView.getContext(), 70);
            } else if (style == STYLE_SQUARE || style == STYLE_DEFAULT) {
                ((LinearLayout.LayoutParams) listView.getLayoutParams()).topMargin = Util.dip2px(mActivity, 5);
            } else if (style == STYLE_ORDER) {
                if(!"poollive".equals(AppConfiguration.get().APP)) {
                    listView.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
                }
            }
            // With horizontal orientation the grid spans become rows: phones get count rows
            // scrolling sideways, tablets a single row.
            if (style == STYLE_BOTTOM || style == STYLE_SQUARE) {
                boolean isPad = isPad();
                if (isPad) {
                    mLayoutManager = new GridLayoutManager(mActivity, 1);
                } else {
                    mLayoutManager = new GridLayoutManager(mActivity, count);
                }
                mLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
                listView.setLayoutManager(mLayoutManager);
            } else {
                // This local manager shadows the field, so mLayoutManager stays null for these
                // styles.
                LinearLayoutManager mLayoutManager = new LinearLayoutManager(mActivity);
                mLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
                listView.setLayoutManager(mLayoutManager);
            }

            listView.setAdapter(new RecyclerView.Adapter<CategoryItemHolder>() {
                @Override
                public CategoryItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                    // The style picks the card layout; STYLE_ORDER also depends on the app, and
                    // unknown styles use the default card.
                    int resId = R.layout.category_card_default;
                    if (style == STYLE_CIRCLE) {
                        resId = R.layout.category_card_circle;
                    } else if (style == STYLE_SLIM) {
                        resId = R.layout.category_card_slim;
                    } else if (style == STYLE_SQUARE) {
                        resId = R.layout.category_card_square;
                    } else if (style == STYLE_BUTTON) {
                        resId = R.layout.category_card_button;
                    } else if (style == STYLE_BOTTOM) {
                        resId = R.layout.category_card_bottom;
                    } else if (style == STYLE_ORDER) {
                        if ("poollive".equals(AppConfiguration.get().APP)) {
                            resId = R.layout.category_card_vs;
                        } else {
                            resId = R.layout.category_card_chat_4;
                        }
                    }
                    View view = LayoutInflater.from(mActivity).inflate(resId, parent, false);
                    return new CategoryItemHolder(view) {
                    };
                }

                @Override
                public void onBindViewHolder(CategoryItemHolder holder, int position) {
                    // In "poollive" every item is treated as a Chat. Elsewhere, instanceof tells
                    // Event from Chat, and any other Entry leaves a recycled tile showing what it
                    // had before.
                    if ("poollive".equals(AppConfiguration.get().APP)) {
                        Chat chat = (Chat) items.get(position);
                        if (chat != null) {
                            holder.bindReferencedChat(chat);
                        }
                    } else {
                        if (items.get(position) instanceof Event) {
                            Event event = (Event) items.get(position);
                            holder.bindData(event);
                        } else if (items.get(position) instanceof Chat) {
                            Chat chat = (Chat) items.get(position);
                            holder.bindData(chat);
                        }
                    }

                }

                @Override
                public int getItemCount() {
                    // Order tiles are capped at two, so 5 items show 2 tiles and 1 item shows 1.
                    if (style == STYLE_ORDER) {
                        return items.size() > 2 ? 2 : items.size();
                    }
                    return items.size();
                }
            });
        }
        return contentView;
    }

    private boolean isPad() {
        // Estimates the diagonal in inches from pixels and dpi on each axis. For example,
        // 1080×1920 at 480 dpi gives 2.25 and 4 inches, and sqrt(5.06 + 16) ≈ 4.6, so it is not a
        // tablet; 6 inches or more counts as one.
        WindowManager wm = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
        double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
        // Screen size
        double screenInches = Math.sqrt(x + y);
        return screenInches >= 6.0d;
    }

    @Override
    public void setData(List<Entry> items) {
        // Padding is recomputed only for a non-empty list; an empty list keeps the padding from
        // earlier.
        if (items.size() > 0) {
            adjustPaddingLeft(items.size());
        }
        // The caller's list is copied element by element, so later changes to it do not reach the
        // adapter until setData is called again.
        this.items.clear();
        this.items.addAll(items);
        // listView exists only after getContentView, so that call must come first.
        listView.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void setTitle(String title) {
        // Does nothing visible for STYLE_BOTTOM, where titleView is null.
        if (!TextUtils.isEmpty(title) && titleView != null) {
            try {
                // The title arrives URL-encoded and is decoded as UTF-8 before display.
                String s = URLDecoder.decode(title, "utf-8");
                titleView.setText(s);
                titleView.setVisibility(View.VISIBLE);
                titleLayout.setVisibility(View.VISIBLE);
                if ("poollive".equals(AppConfiguration.get().APP)) {
                    unmissableView.setVisibility(View.VISIBLE);
                } else {
                    unmissableView.setVisibility(View.GONE);
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                // If decoding fails, the title is hidden rather than shown raw.
                titleView.setVisibility(View.GONE);
                unmissableView.setVisibility(View.GONE);
            }
        } else if (titleView != null) {
            titleView.setVisibility(View.GONE);
            unmissableView.setVisibility(View.GONE);
        }
    }

    @Override
    public void redraw() {
        // Reapplies the centring padding for the current items, for example after the screen width
        // changes.
        if (items != null && items.size() > 0) {
            adjustPaddingLeft(items.size());
        }
    }

    /**
     * One tile. Which child views exist depends on the layout inflated for the style, so hv, mv1,
     * mv2 and btn may be null and are checked before use. mEvent, mChat and referencedChat hold
     * the bound item for the click listeners.
     */
    private class CategoryItemHolder extends RecyclerView.ViewHolder {
        private ImageView iv;
        private TextView tv;
        Event mEvent;
        Chat mChat;
        Chat referencedChat;
        private ImageView hv;
        TextView mv1, mv2, btn;
        CardView cardView;

        CategoryItemHolder(View itemView) {
            super(itemView);
            hv = (ImageView) itemView.findViewById(R.id.user_icon_view);
            iv = (ImageView) itemView.findViewById(R.id.image_view);
            mv1 = (TextView) itemView.findViewById(R.id.more1_view);
            mv2 = (TextView) itemView.findViewById(R.id.more2_view);
            tv = (TextView) itemView.findViewById(R.id.text_view);
            btn = (TextView) itemView.findViewById(R.id.btn_state_vs);
            cardView = (CardView) itemView.findViewById(R.id.card);
            // Default and circle cards get the fore colour for their text.
            if (style == STYLE_DEFAULT || style == STYLE_CIRCLE) {
                tv.setTextColor(mActivity.getResources().getColor(R.color.fore));
            }
            // Listener for event tiles: it reads mEvent at tap time, so it follows whatever item
            // the holder was last bound to.
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // mEvent is set only in bindData; tiles bound from a Chat have none and do
                    // nothing when tapped here.
                    if (mEvent == null) {
                        return;
                    }
                    // A valid Address opens BrowserActivity with the event's DeviceName and
                    // Address; otherwise ActivityHelper.goEvent handles the event.
                    if (Util.validateUrl(mEvent.Address)) {
                        BrowserActivity.goActivity(mActivity, mEvent.DeviceName, mEvent.Address);
                    } else {
                        ActivityHelper.goEvent(mActivity, mEvent);
                    }
                }
            };
            View.OnClickListener listener1 = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // referencedChat, fetched in bindReferencedChat, takes priority; the tapped
                    // item's own ID is still passed as the last argument.
                    if (referencedChat != null) {
                        ItemActivity.goActivity(mActivity, referencedChat.getFollowingId(), referencedChat.ID, mChat.ID);
                    } else if (mChat != null) {
                        ItemActivity.goActivity(mActivity, mChat.getFollowingId(), mChat.ID, mChat.ID);
                    }
                }
            };
            // Order tiles react to taps on the whole tile and on the button; other styles react
            // only on the image and the text.
            if (style == STYLE_ORDER) {
                itemView.setOnClickListener(listener1);
                if (btn != null) {
                    btn.setOnClickListener(listener1);
                }
            } else {
                iv.setOnClickListener(listener);
                tv.setOnClickListener(listener);
            }
            if (style == STYLE_CIRCLE) {
                // Four tiles fit across the screen, less a gap. On a 1080 px screen where
                // dip2px(10) gives 30, the width is 270 − 30 = 240 px, and the text width matches
                // it.
                int perWidth = SystemUtil.getScreenWidth(mActivity) / 4 - Util.dip2px(mActivity, 10);
                itemView.getLayoutParams().width = perWidth;
                tv.getLayoutParams().width = perWidth;
            } else if (style == STYLE_BUTTON) {
                // Button tiles take half the screen width less a gap.
                int perWidth = SystemUtil.getScreenWidth(mActivity) / 2 - Util.dip2px(mActivity, 10);
                itemView.getLayoutParams().width = perWidth;
            } else if (style == STYLE_ORDER) {
                // In "poollive" the order tile is exactly half the screen width. Otherwise it is a
                // square of half the width less a gap, and the image matches it; bindData(Chat)
                // later resizes images to these params.
                if ("poollive".equals(AppConfiguration.get().APP)) {
                    int perWidth = SystemUtil.getScreenWidth(mActivity) / 2 - Util.dip2px(mActivity, 0);
                    itemView.getLayoutParams().width = perWidth;
                } else {
                    int perWidth = SystemUtil.getScreenWidth(mActivity) / 2 - Util.dip2px(mActivity, 5);
                    itemView.getLayoutParams().width = perWidth;
                    itemView.getLayoutParams().height = perWidth;
                    iv.getLayoutParams().width = perWidth;
                    iv.getLayoutParams().height = perWidth;
                }
            }
        }

        public void bindData(Event event) {
            mEvent = event;
            // Bottom tiles are sized from the screen, with the same result on tablets and phones.
            // In portrait at 1080×1920 the width is 360 and the height is 360 − 154 = 206; in
            // landscape at 1920×1080 the width is 270 + 135 = 405 and the height is 270.
            if (style == CategoryView.STYLE_BOTTOM) {
                int screenHeight = SystemUtil.getScreenHeight(mActivity);
                int screenWidth = SystemUtil.getScreenWidth(mActivity);
                boolean isPad = isPad();
                if (isPad) {
                    if (screenWidth > screenHeight) {
                        itemView.getLayoutParams().width = screenHeight / 4 + screenHeight / 8;
                        itemView.getLayoutParams().height = screenHeight / 4;
                    } else {
                        itemView.getLayoutParams().width = screenWidth / 3;
                        itemView.getLayoutParams().height = screenWidth / 3 - screenWidth / 7;
                    }
                } else {
                    if (screenWidth > screenHeight) {
                        itemView.getLayoutParams().width = screenHeight / 4 + screenHeight / 8;
                        itemView.getLayoutParams().height = screenHeight / 4;
                    } else {
                        itemView.getLayoutParams().width = screenWidth / 3;
                        itemView.getLayoutParams().height = screenWidth / 3 - screenWidth / 7;
                    }
                }
            }
            String s;
            // Host photo wins over the cover image; if both are empty no image is shown.
            if (!TextUtils.isEmpty(mEvent.HostPhotoUrl)) {
                s = mEvent.HostPhotoUrl;
            } else {
                s = mEvent.CoverUrl;
            }
            // The URL is signed through TransferMgr before loading. With no URL, the pending load
            // is cancelled so a recycled view cannot receive an earlier item's image.
            if (!TextUtils.isEmpty(s)) {
                String signUrl = TransferMgr.signUrl(s);
                Picasso.with(mActivity).load(signUrl).into(iv, new Callback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onError() {
                    }
                });
            } else {
                Picasso.with(mActivity).cancelRequest(iv);
                iv.setImageDrawable(null);
            }
            // Uses the event's DeviceName as the tile text.
            tv.setText(event.DeviceName);
        }

        public void bindData(Chat chat) {
            mChat = chat;
            // Clearing mEvent makes the event listener ignore this tile.
            mEvent = null;
            if (!TextUtils.isEmpty(chat.FileUrl)) {
                // The image is cropped to the ImageView's layout-param size, so those params must
                // already hold positive sizes.
                Picasso.with(mActivity).load(TransferMgr.signUrl(chat.FileUrl))
                        .centerCrop().resize(iv.getLayoutParams().width, iv.getLayoutParams().height).into(iv);
            } else {
                Picasso.with(mActivity).cancelRequest(iv);
                iv.setImageDrawable(null);
            }
            if (hv != null) {
                // The avatar is built from the account ID, a short name from first and last name,
                // and a background colour derived from the account ID.
                FaceLoader.load(mActivity, chat.AccountID,
                        Util.getShortName(chat.m_FirstName, chat.m_LastName),
                        Util.getBackgroundColor(chat.AccountID),
                        hv.getLayoutParams().width, hv);
            }

            tv.setText(chat.getAccountName());
            if (mv1 != null) {
                mv1.setText(chat.Title);
            }
            if (mv2 != null) {
                // With a valid location, the distance from the configured lat/lng is shown;
                // otherwise the unknow_planet string is shown.
                if (Util.validateLocation(chat.Lat, chat.Log)) {
                    Double distance = Util.distance(AppConfiguration.get().lat, AppConfiguration.get().lng, chat.Lat, chat.Log);
                    mv2.setText(Util.convertDistance(mActivity, distance));
                } else {
                    mv2.setText(R.string.unknow_planet);
                }
            }
        }

        public void bindReferencedChat(final Chat chat1) {
            mChat = chat1;
            // Reset so listener1 falls back to mChat until the referenced chat arrives.
            referencedChat = null;
            // The tile is filled from the chat this item references, loaded asynchronously; a
            // late response for an earlier item of a recycled holder is ignored.
            ChatProxy.getInstance().getChat(mChat.ReferenceID, new ChatCallback() {
                @Override
                public void callback(final Chat chat, final List<Comment> comments) {
                    // Views are only touched after posting to the UI thread.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (chat != null && mChat == chat1) {
                                referencedChat = chat;
                                if (chat != null && chat.FileUrl != null && chat.FileUrl.length() > 0) {
                                    Picasso.with(mActivity).load(chat.FileUrl).into(iv);
                                } else {
                                    Picasso.with(mActivity).cancelRequest(iv);
                                    iv.setImageDrawable(null);
                                }
                                // Shows the live state once the "time" extra, parsed as epoch
                                // milliseconds, has been reached and PageUrl is an rtmp stream.
                                if (chat.getExtraInfo("time") != null && System.currentTimeMillis() >= Long.parseLong(chat.getExtraInfo("time")) && chat.PageUrl.startsWith("rtmp://")) {
                                    btn.setText(R.string.lives);
                                    btn.setTextColor(Color.WHITE);
                                    btn.setBackgroundResource(R.drawable.rounder_light_red_1);
                                } else if (chat.PageUrl.endsWith(".m3u8")) {
                                    btn.setText(R.string.poollive_finished);
                                    btn.setTextColor(Color.WHITE);
                                    btn.setBackgroundResource(R.drawable.rounder_light_grey);
                                } else {
                                    //check if user has already order the vs channel
                                    CommentProxy.getInstance().getList(chat.getFollowingId(), chat.getFollowingId(), Comment.TYPE_EVENT, null, true, null, null, new CommentListCallback() {
                                        @Override
                                        public void callback(List<Comment> comments) {
                                            // The comments are used only when ret is 1; otherwise
                                            // the button keeps its previous state.
                                            if (ret == 1) {
                                                boolean yearOffer = false;
                                                for (int j = 0; j < comments.size(); j++) {
                                                    if (comments.get(j).CommentType == Comment.COMMENTTYPE_COMMENT_MATCH_OFFER && Math.abs(comments.get(j).getAccountId()) == AppConfiguration.get().ACCOUNT_ID) {
                                                        // The result is kept per request, so each tile
                                                        // shows only its own order state.
                                                        yearOffer = true;
                                                        break;
                                                    }
                                                }
                                                final boolean ordered = yearOffer;
                                                mActivity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (ordered) {
                                                            btn.setText(R.string.ordered);
                                                            btn.setTextColor(Color.WHITE);
                                                            btn.setBackgroundResource(R.drawable.rounder_light_grey);

                                                        } else {
                                                            // Second check, made only when the first finds
                                                            // nothing: chat-type comments on this chat's own ID,
                                                            // using the same match-offer test.
                                                            CommentProxy.getInstance().getList(chat.getFollowingId(), chat.getId(), Comment.TYPE_CHAT, null
                                                                    , true, null, null, new CommentListCallback() {
                                                                @Override
                                                                public void callback(List<Comment> comments) {
                                                                    if (ret == 1) {
                                                                        //check if there is order for this channel for this user
                                                                        mActivity.runOnUiThread(new Runnable() {
                                                                            @Override
                                                                            public void run() {
                                                                                boolean channelOffer = false;
                                                                                for (int j = 0; j < comments.size(); j++) {
                                                                                    if (comments.get(j).CommentType == Comment.COMMENTTYPE_COMMENT_MATCH_OFFER && Math.abs(comments.get(j).getAccountId()) == AppConfiguration.get().ACCOUNT_ID) {
                                                                                        channelOffer = true;
                                                                                        break;
                                                                                    }
                                                                                }
                                                                                if (channelOffer) {
                                                                                    btn.setText(R.string.ordered);
                                                                                    btn.setTextColor(Color.WHITE);
                                                                                    btn.setBackgroundResource(R.drawable.rounder_light_grey);
                                                                                } else {
                                                                                    // No order was found in either query, so the button
                                                                                    // shows the red order state.
                                                                                    btn.setText(R.string.order);
                                                                                    btn.setTextColor(Color.RED);
                                                                                    btn.setBackgroundResource(R.drawable.rounder_light_red);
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
                                        }
                                    });
                                }
                                // A non-empty "time" extra is formatted by DateHelper; otherwise
                                // the tile shows coming_soon.
                                if (chat.getExtraInfo("time") != null && chat.getExtraInfo("time").length() > 0) {
                                    DateHelper dataHelper = new DateHelper();
                                    tv.setText(dataHelper.dateFormat(chat.getExtraInfo("time"), mActivity));
                                } else {
                                    if (tv != null) {
                                        tv.setText(R.string.coming_soon);
                                    }

                                }
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Sets a left padding that centres a row narrower than the screen. For example, STYLE_CIRCLE
     * on 1080 px with margin 30 and 3 tiles: 810 + 30 < 1080, so the padding is (1080 − 810 + 30)
     * / 2 = 150. With 4 tiles, 1080 is not greater than 1110, so the padding falls back to margin.
     * STYLE_ORDER always gets zero padding.
     */
    private void adjustPaddingLeft(int count) {
        int screenWidth = SystemUtil.getScreenWidth(mActivity);
        int margin = Util.dip2px(mActivity, 10f);
        int tileWidth;
        if (style == STYLE_CIRCLE) {
            tileWidth = SystemUtil.getScreenWidth(mActivity) / 4;
        } else if (style == STYLE_BUTTON) {
            tileWidth = SystemUtil.getScreenWidth(mActivity) / 2;
        } else if (style == STYLE_SLIM) {
            tileWidth = Util.dip2px(mActivity, 70) + margin;
        } else if (style == STYLE_SQUARE) {
            tileWidth = Util.dip2px(mActivity, 100) + margin;
        } else if (style == STYLE_ORDER) {
            tileWidth = SystemUtil.getScreenWidth(mActivity) / 2;
        } else {
            tileWidth = mActivity.getResources().getDimensionPixelSize(R.dimen.category_tile_width) + margin;
        }
        if (screenWidth > tileWidth * count + margin) {
            int padding = (screenWidth - tileWidth * count + margin) / 2;
            if (style == STYLE_ORDER) {
                listView.setPadding(0, 0, 0, 0);
            } else {
                listView.setPadding(padding, 0, 0, 0);
            }
        } else {
            if (style == STYLE_ORDER) {
                listView.setPadding(0, 0, 0, 0);
            } else {
                listView.setPadding(margin, 0, 0, 0);
            }
        }
    }

    /**
     * Grid manager kept for setCount. It is assigned only for STYLE_BOTTOM and STYLE_SQUARE and
     * stays null otherwise.
     */
    GridLayoutManager mLayoutManager;

}
