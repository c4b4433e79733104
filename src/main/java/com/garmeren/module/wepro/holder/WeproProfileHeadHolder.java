/*
 * Binds an Event that describes a user to the profile header: avatar, cover, name, ID line, sex
 * icon, description and a verification badge. The constructor wires every click handler once, and
 * each handler reads mUser, which only bindData sets, so the handlers act on whichever event was
 * bound last. Avatar and cover taps offer an upload only when the bound event's ID equals the
 * configured PROFILE_ID. The verify button opens a dialog that sends a license lookup through
 * OkHttp. When the lookup returns a non-empty license list, it rewrites the event's transfer info
 * with a weProVerified entry through EventProxy and updates the badge on the UI thread.
 */
package com.garmeren.module.wepro.holder;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.ChangeItemActivity;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.CropImageActivity;
import com.garmeren.android.activities.PickPhotoActivity;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.module.wepro.AuthenticationDataBean;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class WeproProfileHeadHolder extends BaseViewHolder<Event> {
    public TextView contentView;
    public Comment comment;
    /**
     * Set only by bindData; the avatar and cover handlers check it for null so that taps before
     * the first bind do nothing.
     */
    private Event mUser;
    private final ImageView coverImageView;
    private final ImageView headIconView;
    private final TextView userNameView;
    private final TextView userIdView;
    private final ImageView sexTag;

    private TextView userInfoView;
    private final ImageView ivEditUserInfo;

    private View settingBtn;
    private View backBtn;
    private final ImageView verfiedButton;
    /**
     * Scratch buffer for the transferinfo string sent on verification; it is cleared with
     * setLength(0) before each build because the same holder can verify more than once.
     */
    StringBuffer sb = new StringBuffer();
    /**
     * Holds the last non-empty, non-"0" weProVerified value seen by bindData; the verify dialog
     * uses it to prefill the ID field and to pick the "Change Verify" title.
     */
    private String weProVerified;
    private final RelativeLayout rlBg;

    public WeproProfileHeadHolder(final View itemView) {
        super(itemView);
        rlBg = (RelativeLayout) itemView.findViewById(R.id.rl_bg);
        backBtn = itemView.findViewById(R.id.back_btn);
        // The back button is always hidden in this header, while the settings button's visibility
        // is decided on each bind.
        backBtn.setVisibility(View.GONE);
        settingBtn = itemView.findViewById(R.id.setting_btn);
        sexTag = (ImageView) itemView.findViewById(R.id.sex_tag);
        coverImageView = (ImageView) itemView.findViewById(R.id.cover_image_view);
        headIconView = (ImageView) itemView.findViewById(R.id.head_icon_view);
        userNameView = (TextView) itemView.findViewById(R.id.user_name_view);
        userIdView = (TextView) itemView.findViewById(R.id.user_id_view);
        userInfoView = (TextView) itemView.findViewById(R.id.user_info_view);
        ivEditUserInfo = (ImageView) itemView.findViewById(R.id.iv_edit_user_info);
        verfiedButton = itemView.findViewById(R.id.verified_button);

        settingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContainerActivity.go(mActivity, ContainerActivity.TYPE_SETTINGS);
            }
        });

        headIconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog appears only for the own profile, which is checked by comparing the
                // event ID with PROFILE_ID as a long; the null check covers taps made before
                // bindData has run.
                if(mUser != null && mUser.ID == AppConfiguration.get().PROFILE_ID.longValue()){
                    new AlertDialog.Builder(mActivity)
                            .setTitle(R.string.tip_upload_perfect_profile)
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    dialog.dismiss();
                                    // Passes the absolute account ID, so the crop screen gets a
                                    // non-negative ID whatever sign AccountID holds, along with
                                    // the current avatar URL for the configured ACCOUNT_ID.
                                    CropImageActivity.cropImage(mActivity, Math.abs(mUser.AccountID),FaceLoader.getHeadIconUrl(AppConfiguration.get().ACCOUNT_ID));
                                }

                            }
                    ).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    })
                    .show();
                }
            }
        });

        coverImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mUser != null && mUser.ID == AppConfiguration.get().PROFILE_ID.longValue()) {
                    new AlertDialog.Builder(mActivity)
                            .setTitle(R.string.tip_upload_perfect_cover)
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    PickPhotoActivity.pickPhoto(mActivity, 30, 1);
                                }

                            }
                            ).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }

                    })
                            .show();
                }
            }
        });

        ivEditUserInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the item editor with code 8 for the bound user's following and account
                // IDs; the name tap below uses code 9 in the same way.
                ChangeItemActivity.newInstance(mActivity,mUser.getFollowingId(),mUser.getAccountId(),8);
            }
        });

        userNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChangeItemActivity.newInstance(mActivity,mUser.getFollowingId(),mUser.getAccountId(),9);
            }
        });

        verfiedButton.setOnClickListener(new View.OnClickListener() {
            // Keeps the dialog from the most recent tap so that the success path inside the
            // network callback can dismiss it; each tap reassigns it.
            private AlertDialog dialog;

            @Override
            public void onClick(View v) {
                View view = LayoutInflater.from(mActivity).inflate(R.layout.verfied_dialog, null);
                TextView verifiedButton = view.findViewById(R.id.verified_button);
                TextView verifiedTitle = view.findViewById(R.id.verify_title);
                final EditText setVerifyID = view.findViewById(R.id.set_verify_id);
                // A user with no stored verification sees "Verify"; a user already verified sees
                // "Change Verify" with the old ID filled in.
                verifiedTitle.setText(TextUtils.isEmpty(weProVerified) ? "Verify" : "Change Verify");
                if(!TextUtils.isEmpty(weProVerified)){
                    setVerifyID.setText(weProVerified);
                }
                verifiedButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // An empty or whitespace-only ID is rejected locally, so no request is
                        // sent.
                        if (TextUtils.isEmpty(setVerifyID.getText().toString().trim())) {
                            Toast.makeText(mActivity, "Please enter ID...", Toast.LENGTH_SHORT).show();
                        } else {
                            Request.Builder request = new Request.Builder();
                            // The last name, first name and trimmed license are each
                            // percent-encoded with Uri.encode so that spaces or '&' cannot split
                            // parameters; for example, a first name "Ann Lee" is sent as
                            // "Ann%20Lee".
                            String url = AppConfiguration.get().vceDomain + "?lastname=" + Uri.encode(mUser.LastName) + "&firstname=" + Uri.encode(mUser.FirstName) + "&license=" + Uri.encode(setVerifyID.getText().toString().trim());
                            request.url(url);

                            //设置cookie管理为 ACCEPT_ALL
                            CookieManager cookieManager = new CookieManager();
                            cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
                            // Replaces the process-wide default CookieHandler each time the submit
                            // button is pressed.
                            CookieHandler.setDefault(cookieManager);

                            // A new client with 15-second connect, read and write timeouts is
                            // built for every submit.
                            OkHttpClient client = new OkHttpClient.Builder().connectTimeout(15000, TimeUnit.MILLISECONDS)
                                    .readTimeout(15000, TimeUnit.MILLISECONDS)
                                    .writeTimeout(15000, TimeUnit.MILLISECONDS)
                                    .build();
                            Call call = client.newCall(request.build());
                            // OkHttp runs these callbacks on a background thread, which is why
                            // every toast and view change below goes through runOnUiThread.
                            call.enqueue(new Callback() {
                                @Override
                                public void onFailure(Call call, IOException e) {
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(mActivity, "Failed,Please make sure ID is right...", Toast.LENGTH_SHORT).show();
                                        }
                                    });

                                }

                                @Override
                                public void onResponse(Call call, Response response) throws IOException {
                                    ResponseBody body = response.body();
                                    // string() reads the whole body into memory.
                                    String result = body.string();
                                    Gson gson = new Gson();
                                    AuthenticationDataBean data;
                                    // JSON that cannot be parsed is turned into null, so it ends
                                    // in the same "make sure ID is right" toast as an empty
                                    // license list.
                                    try {
                                        data = gson.fromJson(result, AuthenticationDataBean.class);
                                    } catch (JsonParseException e) {
                                        data = null;
                                    }
                                    // A lookup counts as successful only when it yields a parsed
                                    // bean whose license list is non-null and has at least one
                                    // entry.
                                    if (data != null && data.getLicense_list() != null && data.getLicense_list().size() != 0) {
                                        List<NameValue> params = NameValue.list();
                                        Map<String, String> info = new HashMap<>();
                                        // Starts from the event's existing transfer info so that
                                        // other keys survive; put then overwrites any earlier
                                        // weProVerified value.
                                        info.putAll(mUser.parseTransferInfo());
                                        info.put("weProVerified", setVerifyID.getText().toString().trim());
                                        sb.setLength(0);
                                        // Each entry is written as "#key=value " or as "#key "
                                        // when the value is empty; for example,
                                        // {weProVerified=AB12, x=""} becomes "#weProVerified=AB12
                                        // #x ", in HashMap iteration order, which is unspecified.
                                        for (String key : info.keySet()) {
                                            String value = info.get(key);
                                            if (!TextUtils.isEmpty(value)) {
                                                sb.append("#" + key + "=" + value);
                                            } else {
                                                sb.append("#" + key);
                                            }
                                            sb.append(" ");
                                        }
                                        params.add(new NameValue("transferinfo", sb.toString()));
                                        // Sends the rebuilt string as the only parameter,
                                        // transferinfo, for this event's ID.
                                        EventProxy.getInstance().eventApi(mUser.getId(), params, new EventCallback() {
                                            @Override
                                            public void callback(Event event) {
                                                if (ret == 1) {
                                                    mActivity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // Only the badge icon is switched here; the
                                                            // weProVerified field is not updated, so the
                                                            // dialog's prefill changes on the next bindData.
                                                            dialog.dismiss();
                                                            verfiedButton.setVisibility(View.VISIBLE);
                                                            verfiedButton.setImageResource(R.mipmap.verify);
                                                            Toast.makeText(mActivity, "Verify success", Toast.LENGTH_SHORT).show();
                                                        }
                                                    });

                                                } else {
                                                    mActivity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            Toast.makeText(mActivity, "Failed,Please try again...", Toast.LENGTH_SHORT).show();

                                                        }
                                                    });

                                                }
                                            }
                                        });
                                    } else {
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(mActivity, "Failed,Please make sure ID is right...", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    }
                });

                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                builder.setView(view);
                builder.create();
                // show() creates and displays the dialog; the returned instance is stored in the
                // listener field for the success callback.
                dialog = builder.show();
            }
        });

    }

    @Override
    public void bindData(final Event data) {
        // Storing the event here is what the click handlers wired in the constructor depend on.
        mUser = data;

        // The user counts as verified only when the key exists, its value is non-empty and the
        // value is not "0".
        if (mUser.hasTransferInfo("weProVerified") && !TextUtils.isEmpty(mUser.getTransferInfo("weProVerified")) && !mUser.getTransferInfo("weProVerified").equals("0")) {
            weProVerified = mUser.getTransferInfo("weProVerified");
            verfiedButton.setVisibility(View.VISIBLE);
            verfiedButton.setImageResource(R.mipmap.verify);
        } else {
            // The badge is visible in both branches; only the icon differs, so unverified users
            // can still tap it to verify.
            verfiedButton.setVisibility(View.VISIBLE);
            verfiedButton.setImageResource(R.mipmap.verify_not);
        }

        // The avatar is loaded by account ID, with a short name built from the first and last
        // names and a color derived from the account ID, sized to the view's layout width.
        FaceLoader.load(headIconView.getContext(), mUser.AccountID, Util.getShortName(mUser.FirstName, mUser.LastName), Util.getBackgroundColor(mUser.AccountID),
                headIconView.getLayoutParams().width, headIconView);

        // An m_Sex of 1 shows the male icon, 2 shows the female icon, and any other value hides
        // the tag.
        if (mUser.m_Sex == 1){
            sexTag.setImageResource(R.mipmap.male);
            sexTag.setVisibility(View.VISIBLE);

        }else if (mUser.m_Sex == 2){
            sexTag.setImageResource(R.mipmap.female);
            sexTag.setVisibility(View.VISIBLE);
        }else {
            sexTag.setVisibility(View.GONE);
        }
        userNameView.setText(mUser.getAccountName());
        if (!TextUtils.isEmpty(mUser.Description)){
            userInfoView.setVisibility(View.VISIBLE);
            userInfoView.setText(mUser.Description);
        }else {
            userInfoView.setVisibility(View.GONE);
        }
        // Produces text such as "<app name> ID:42" for account ID 42.
        userIdView.setText(userIdView.getContext().getString(R.string.app_name) + " ID:" + mUser.getAccountId());
        int coverH;
        // The own account, detected when the absolute AccountID equals ACCOUNT_ID, gets the
        // settings button and a 284dp cover; every other account gets a 329dp cover. This check
        // uses ACCOUNT_ID, whereas the tap handlers use PROFILE_ID.
        if (Math.abs(mUser.AccountID)==AppConfiguration.get().ACCOUNT_ID.longValue()){
            coverH = Util.dip2px(mActivity, 284);
            settingBtn.setVisibility(View.VISIBLE);
        } else {
            settingBtn.setVisibility(View.GONE);
            coverH = Util.dip2px(mActivity, 329);
        }
        // The height is set before the Picasso call because the resize below reads it.
        coverImageView.getLayoutParams().height = coverH;
        if (!TextUtils.isEmpty(mUser.CoverUrl)){
            rlBg.setBackgroundResource(R.color.rlbg);
            // The signed cover URL is decoded at half the screen width by half the cover height
            // and then center-cropped; for example, a 1080px-wide screen with an 852px cover gives
            // 540x426.
            Picasso.with(mActivity).load(TransferMgr.signUrl(mUser.CoverUrl)).centerCrop()
                    .resize(SystemUtil.getScreenWidth(mActivity)/2,coverImageView.getLayoutParams().height/2).into(coverImageView);
        }else {
            rlBg.setBackgroundResource(R.color.colorAccent);
        }
    }

    /**
     * Tile width has no effect on this header.
     */
    @Override
    public void setTileWidth(int width) {
    }
}
