/*
 * Shows a bottom-anchored profile card for one account over an activity and tracks the current
 * card in the static instance field. A card is built by chaining three calls: config inflates the
 * layout, creates the PopupWindow and wires the buttons; bindData fetches the profile
 * asynchronously and fills mUser and the views on the UI thread; show displays the window. The
 * chat, avatar, follow, block and report handlers all check mUser first, so taps made before the
 * profile arrives do nothing. Closing the window, by the close button or by touching outside it,
 * clears the static instance through the dismiss listener, so the next showCard builds a fresh
 * card.
 */
package com.garmeren.android.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.support.design.widget.Snackbar;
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
import com.garmeren.android.activities.RoomActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.dao.CacheMap;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Like;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;

import java.util.List;

/**
 * The calls must come in the order config, bindData, show. bindData's callback writes to views
 * that config creates, and show uses the PopupWindow that config builds.
 */
public class PeopleInfoPopup {
    private Activity mActivity;
    /**
     * Account whose profile bindData requests. When showCard reuses the card, it overwrites this
     * value before calling bindData again.
     */
    private Long mAccountId;
    private View contentView;
    private PopupWindow popupWindow;
    private View closeBtn;
    private View chatBtn;
    private ImageView userHeadView;
    private TextView userNameView;
    private TextView descriptionView;
    private TextView baseInfoView;

    private TextView coinCountView;
    private TextView diamondCountView;
    private TextView followBtn;
    private TextView blockBtn;
    private TextView reportBtn;

    /**
     * Profile from the last successful fetch, or null until the first one arrives. It keeps the
     * previous account's profile while a reload for a new account is still pending.
     */
    private Event mUser;
    /**
     * The card that showCard reuses and dismissCard closes. It is set when a card is built and
     * cleared by dismissCard and by the window's dismiss listener.
     */
    public static PeopleInfoPopup instance;

    /**
     * If a card is already tracked for the same activity, it is reused and only its data is
     * reloaded for the new account. No new window is created and show is not called again.
     */
    public static void showCard(Activity activity, Long accountId) {
        if (instance != null && instance.mActivity != activity) {
            // A card tracked for another activity is dropped, so a new one is built for this one.
            if (instance.contentView.getWindowToken() != null) {
                dismissCard();
            }
            instance = null;
        }
        // The three calls are chained because bindData and show both rely on the views and the
        // window that config creates.
        if (instance == null) {
            instance = new PeopleInfoPopup(activity, accountId).config().bindData().show();
        } else {
            // When the card is reused, its views keep showing the previous profile until the new
            // fetch returns with ret 1.
            instance.mAccountId = accountId;
            instance.bindData();
        }
    }

    /**
     * Dismissing a showing popup also fires the dismiss listener, which clears instance as well.
     * Setting it to null here also covers a card whose window is no longer showing.
     */
    public static void dismissCard() {
        if (instance != null) {
            if (instance.popupWindow != null && instance.popupWindow.isShowing())
                instance.popupWindow.dismiss();
            instance = null;
        }
    }

    public PeopleInfoPopup(Activity activity, Long accountId) {
        mActivity = activity;
        mAccountId = accountId;
    }

    public PeopleInfoPopup config() {
        // The layout is inflated without a parent. The PopupWindow below then sets its size to
        // full width and wrapped height.
        contentView = LayoutInflater.from(mActivity).inflate(R.layout.people_info_card, null, false);
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        closeBtn = contentView.findViewById(R.id.close_button);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        chatBtn = contentView.findViewById(R.id.chat_button);
        chatBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mUser == null) {
                    return;
                }
                //go to private chat room
                EventProxy.getInstance().command(Long.valueOf(Event.EVENT_CHAT), ":?@" + mUser.AccountID, null, null, new CommandCallback() {
                    @Override
                    public void callback() {
                        if (ret == 1 && likes != null && likes.size() > 0) {
                            final Like room = likes.get(0);
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    RoomActivity.goActivity(mActivity, room.ID);
                                }
                            });
                        }
                    }
                });
            }
        });
        userHeadView = (ImageView) contentView.findViewById(R.id.user_head_view);
        userHeadView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mUser != null) {
                    ActivityHelper.goProfile(mActivity, mUser.AccountID);
                }
            }
        });
        userNameView = contentView.findViewById(R.id.user_name_view);
        descriptionView = contentView.findViewById(R.id.description_view);
        baseInfoView = contentView.findViewById(R.id.base_info_view);

        coinCountView = contentView.findViewById(R.id.coins_count_view);
        diamondCountView = contentView.findViewById(R.id.diamond_count_view);
        followBtn = contentView.findViewById(R.id.follow_button);
        followBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mUser == null) {
                    return;
                }
                // A flag value of 2 counts as already followed, so the dialog offers unfollow. The
                // value is captured as final, so confirming toggles from the state shown when the
                // dialog opened.
                final boolean mIsFollowed = mUser.m_ConfirmFlag == 2 ? true : false;
                AlertDialog.Builder builder = new AlertDialog.Builder(followBtn.getContext());
                builder.setMessage(followBtn.getContext().getResources().getString(mIsFollowed ? R.string.unfollow : R.string.follow) + " " + mUser.getAccountName())
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Sends the opposite of the current state. For example, with flag
                                // 2 it sends false, and on ret 1 it sets the flag to 0 and resets
                                // the button text to plain follow. Any other ret leaves both the
                                // flag and the text unchanged.
                                UserProxy.getInstance().confirmFollow(mUser.ID, !mIsFollowed, new BaseCallback() {
                                    @Override
                                    public void callback() {
                                        if (ret == 1) {
                                            dialog.dismiss();
                                            mActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    mUser.m_ConfirmFlag = mIsFollowed ? 0 : 2;
                                                    if (mUser.m_ConfirmFlag == 2) {
                                                        followBtn.setText(mActivity.getString(R.string.cancel) + " " + mActivity.getString(R.string.follow));
                                                    } else {
                                                        followBtn.setText(mActivity.getString(R.string.follow));
                                                    }
                                                }
                                            });
                                        }
                                    }
                                });
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        });
        blockBtn = contentView.findViewById(R.id.block_button);
        blockBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mUser != null) {
                    new AlertDialog.Builder(mActivity).setMessage(R.string.tip_block_this_item)
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The block is recorded through CacheMap against the signed-in
                                    // account, no request is made from here, and the card stays
                                    // open.
                                    CacheMap.blockUser(mActivity, AppConfiguration.get().ACCOUNT_ID, mUser.AccountID, mUser.getAccountName());
                                    Snackbar.make(blockBtn, R.string.tip_block_user, Snackbar.LENGTH_SHORT).show();
                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
            }
        });
        reportBtn = contentView.findViewById(R.id.report_button);
        reportBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mUser != null) {
                    new AlertDialog.Builder(mActivity).setMessage(R.string.tip_report_this_item)
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Reports the user by sharing their ID and name into the
                                    // configured report event. Success shows a snackbar anchored
                                    // on the block button; other results show nothing.
                                    ChatProxy.getInstance().newShareItem(AppConfiguration.get().reportEventId, mUser.ID, "Report item ID:(" + mUser.ID + ")", "Title:(User : " + mUser.getAccountName() + ")", 0, new ChatCallback() {
                                        @Override
                                        public void callback(Chat chat, List<Comment> replys) {
                                            if (ret == 1) {
                                                Snackbar.make(blockBtn, R.string.tip_reported, Snackbar.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
            }
        });
        // The window can be closed by the close button, an outside touch or dismissCard. In every
        // case the static instance is cleared, so showCard will not reuse a card that is gone.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                PeopleInfoPopup.instance = null;
            }
        });
        return this;
    }

    /**
     * Requests the profile for mAccountId. Only when ret is 1 and an event is returned does it
     * replace mUser and refresh every view on the UI thread; otherwise the card keeps its previous
     * content.
     */
    public PeopleInfoPopup bindData() {
        UserProxy.getInstance().getProfile(mAccountId, true, new EventCallback() {
            @Override
            public void callback(Event event) {
                if (ret == 1 && event != null) {
                    mUser = event;
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Loads the avatar at the head view's layout width, passing initials
                            // built from the first and last names and a color derived from the
                            // account ID.
                            FaceLoader.load(userHeadView.getContext(), mUser.AccountID, Util.getShortName(mUser.FirstName, mUser.LastName), Util.getBackgroundColor(mUser.AccountID), userHeadView.getLayoutParams().width, userHeadView);
                            userNameView.setText(mUser.getAccountName());
                            descriptionView.setText(TextUtils.isEmpty(mUser.Description) ? "" : mUser.Description);
                            baseInfoView.setText(mActivity.getString(R.string.app_name) + " ID:" + mUser.AccountID);
                            // Appending an empty string makes setText use its text overload rather
                            // than the one that takes a resource ID.
                            coinCountView.setText(mUser.m_Coins + "");
                            diamondCountView.setText(mUser.CashPoints + "");
                            if (mUser.m_ConfirmFlag == 2) {
                                followBtn.setText(mActivity.getString(R.string.cancel) + " " + mActivity.getString(R.string.follow));
                            } else {
                                followBtn.setText(mActivity.getString(R.string.follow));
                            }
                        }
                    });
                }
            }
        });
        return this;
    }

    /**
     * Focusable and outside-touchable with a non-null background drawable, so touches outside the
     * card close it. The card is anchored to the bottom of the activity's decor view.
     */
    public PeopleInfoPopup show() {
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.showAtLocation(mActivity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
        return this;
    }
}
