/*
 * Binds a Chat that carries a verification request into a timeline row. The requester's name, id,
 * identity, qualification, license and phone come from the chat's extra info, and the photo comes
 * from the chat's file URL or from a generated face. The sign of AccountID drives the row: a
 * positive value is shown as verified and any other value as waiting, while the absolute value
 * serves as the account id. The constructor sets the click listeners once, and they read the chat
 * field when clicked, so they act on whatever bindData stored last. Confirming the verify dialog
 * sends a comment through CommentProxy, and its callback posts a VerifyCenterEvent through the
 * holder's handler.
 */
package com.garmeren.android.view.timeline;

import android.content.DialogInterface;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.events.VerifyCenterEvent;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ChatVerifyHolder extends BaseViewHolder<Chat> {

    public TextView nameView;

    public TextView timeView;

    public TextView idView;

    public TextView statusView;

    public TextView identityView;
    public TextView lawyerView;
    public TextView licenseView;
    public TextView phoneView;

    public View actionLayout;
    public TextView callBtn;
    public TextView verifyBtn;

    /**
     * Set by bindData and read by every listener at click time rather than at construction.
     */
    public Chat chat;
    public ImageView photoView;

    /**
     * Bound to the looper of the thread that builds the holder, so network callbacks that post
     * through it run their view updates and bus events on that thread.
     */
    private Handler uiHandler = new Handler();

    public ChatVerifyHolder(View view) {
        super(view);
        actionLayout = view.findViewById(R.id.action_layout);
        photoView = (ImageView) itemView.findViewById(R.id.photo_view);
        nameView = (TextView) itemView.findViewById(R.id.name_view);
        timeView = (TextView) itemView.findViewById(R.id.time_view);
        statusView = (TextView) itemView.findViewById(R.id.status_view);
        idView = (TextView) itemView.findViewById(R.id.id_view);
        identityView = (TextView) itemView.findViewById(R.id.identity_view);
        lawyerView = (TextView) itemView.findViewById(R.id.lawyer_view);
        licenseView = (TextView) itemView.findViewById(R.id.license_view);
        phoneView = (TextView) itemView.findViewById(R.id.phone_view);
        callBtn = (TextView) itemView.findViewById(R.id.call_view);
        verifyBtn = (TextView) itemView.findViewById(R.id.verify_view);

        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The image opens full size only when signing the file URL gives a non-empty
                // string, and the URL is signed a second time for the launch.
                if (!TextUtils.isEmpty(TransferMgr.signUrl(chat.FileUrl))) {
                    ContainerActivity.go(photoView.getContext(), ContainerActivity.TYPE_LARGE_IMAGE, TransferMgr.signUrl(chat.FileUrl));
                }
            }
        });

        verifyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(itemView.getContext());
                // A positive AccountID means the user is already verified, so the dialog offers to
                // undo it and otherwise offers to verify; the same test picks the message
                // parameter and the numeric type sent below.
                builder.setMessage(chat.AccountID > 0 ? "取消认证该用户?" : "认证该用户?")
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                List<NameValue> params = NameValue.list();
                                params.add(new NameValue("message", chat.AccountID > 0 ? "Unverify" : "Verify"));
                                // The comment goes to the configured verifyId target with this
                                // chat's ID; 26 is sent for an already-verified user and 25
                                // otherwise, with 6 fixed.
                                CommentProxy.getInstance().sendComment(AppConfiguration.get().verifyId, chat.ID,
                                        6, chat.AccountID > 0 ? 26 : 25, params, new CommentCallback() {
                                            @Override
                                            public void callback(Comment comment) {
                                                // Posting through uiHandler raises the event on the
                                                // holder's thread whatever thread the proxy calls
                                                // back on; no view of this row is changed here.
                                                uiHandler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        EventBus.getBus().post(new VerifyCenterEvent(3));
                                                    }
                                                });
                                            }
                                        });
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        })
                        .setCancelable(true)
                        .show();
            }
        });

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the absolute account id, so a pending user stored as -42 and a verified one
                // stored as 42 open the same profile.
                ActivityHelper.goProfile(itemView.getContext(), Math.abs(chat.AccountID));
            }
        });
    }

    @Override
    public void setTileWidth(int width) {
        // The photo takes two fifths of the tile width with integer division, e.g. 500 gives
        // 500*2/5 = 200; bindData later sizes the loaded image to this width.
        photoView.getLayoutParams().width = width * 2 / 5;
    }

    @Override
    public void bindData(Chat object) {
        chat = object;

        // Each value is read from the chat's extra info by key; an empty name falls back to the
        // account name, and an empty field leaves nothing after its label's colon.
        final String name = chat.getExtraInfo("name");
        final String identity = chat.getExtraInfo("idcard");
        final String job = chat.getExtraInfo("ykv");
        final String lawyer = chat.getExtraInfo("personlic");
        final String license = chat.getExtraInfo("companylic");
        final String phone = chat.getExtraInfo("phone");
        timeView.setText(DateUtil.getDateTimeAgo12(timeView.getContext(), chat.CreateTime));
        nameView.setText(TextUtils.isEmpty(name) ? chat.getAccountName() : name);
        // The id is shown without its sign, so -42 and 42 both read ID:42.
        idView.setText("ID:" + Math.abs(chat.AccountID));

        identityView.setText(itemView.getContext().getString(R.string.identity) + ":" + (TextUtils.isEmpty(identity) ? "" : identity));
        lawyerView.setText(itemView.getContext().getString(R.string.lawyer_qualification) + ":" + (TextUtils.isEmpty(lawyer) ? "" : lawyer));
        licenseView.setText(itemView.getContext().getString(R.string.business_license) + ":" + (TextUtils.isEmpty(license) ? "" : license));
        phoneView.setText(itemView.getContext().getString(R.string.phone) + ":" + (TextUtils.isEmpty(phone) ? "" : phone));

        // Verified users show the verified label before the job, and pending ones show the job
        // before the waiting label.
        if (chat.AccountID > 0) {
            statusView.setText(itemView.getContext().getString(R.string.verify_be) + " " + job);
        } else {
            statusView.setText(job + " " + itemView.getContext().getString(R.string.wait_verify));
        }
        // INVISIBLE rather than GONE keeps the button's space in the layout when the phone fails
        // validation.
        callBtn.setVisibility(Util.validateNumber(phone) ? View.VISIBLE : View.INVISIBLE);

        // Replaced on every bind because it captures this bind's phone value.
        callBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SystemUtil.callPhone(mActivity, phone);
            }
        });

        // The verify button shows only when the channel's transfer info holds a numeric group id
        // and the group check reports ret 1. With no channel it is hidden, and a non-numeric group
        // leaves its visibility as the previous bind set it.
        if (channel != null) {
            String group = channel.getTransferInfo("group");
            if (Util.isLong(group)) {
                ActivityHelper.isInGroup(itemView.getContext(), Long.parseLong(group), new BaseCallback() {
                    @Override
                    public void callback() {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // A ret of 1 shows the button labelled for the action that the
                                // current sign of AccountID calls for, and any other value hides
                                // it.
                                if (ret == 1) {
                                    if (chat.AccountID > 0) {
                                        verifyBtn.setText(itemView.getContext().getString(R.string.cancel_verify));
                                    } else {
                                        verifyBtn.setText(itemView.getContext().getString(R.string.start_verify));
                                    }
                                    verifyBtn.setVisibility(View.VISIBLE);
                                } else {
                                    verifyBtn.setVisibility(View.INVISIBLE);
                                }
                            }
                        });
                    }
                });
            }
        } else {
            verifyBtn.setVisibility(View.INVISIBLE);
        }

        // A random color fills the view behind the image while it loads, or behind the generated
        // face.
        photoView.setBackgroundColor(Util.getRandomColor());
        // A file URL is signed and loaded center-cropped to the photo's layout size; without one,
        // FaceLoader draws a face from Util.getShortName of the names and an account-based color
        // at the photo width.
        if (!TextUtils.isEmpty(chat.FileUrl)) {
            String url = TransferMgr.signUrl(chat.FileUrl);
            Picasso.with(itemView.getContext())
                    .load(url)
                    .centerCrop()
                    .resize(photoView.getLayoutParams().width, photoView.getLayoutParams().height)
                    .into(photoView);
        } else {
            FaceLoader.load(itemView.getContext(), chat.AccountID,
                    Util.getShortName(chat.m_FirstName, chat.m_LastName),
                    Util.getBackgroundColor(chat.AccountID), photoView.getLayoutParams().width, photoView);
        }

        // The action buttons are removed for chats whose extra info has a file entry.
        actionLayout.setVisibility(chat.hasExtraInfo("file") ? View.GONE : View.VISIBLE);
    }
}
