/*
 * Shows an edit screen for one room: a grid of the room's members, then an add tile and a
 * full-width edit panel, all in one RecyclerView. onCreateView builds the grid and calls loadRoom,
 * which stores the fetched Like in room and then calls loadMember. loadMember fetches the members,
 * sorts them by spelling and appends two placeholder Comments (ID -1 for the add tile, ID 0 for
 * the panel), then hands the list to the adapter on the UI thread. The panel's view holder calls
 * initEditPanel, which reads room, so the panel can only be built after the room has loaded. The
 * Done item asks for confirmation, uploads a picked cover photo if there is one, then submits the
 * changed title and cover URL. Delete removes the room; both paths post a bus event and finish the
 * activity on success.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.ApplicationContext;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.activities.MemberActivity;
import com.garmeren.android.activities.PickPhotoActivity;
import com.garmeren.android.activities.SelectRoomActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.events.DeleteRoomEvent;
import com.garmeren.android.events.UpdateRoomEvent;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.LikeProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.httpproxy.callback.LikeCallback;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Like;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferUploadListener;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.ImageUtil;
import com.garmeren.android.utils.SpellUtil;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.JoinLayout;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RoomUpdateFragment extends Fragment {
    private ImageView coverPhotoBox;
    private EditText coverUrlBox;
    private CheckBox alertBox;
    private View coverPhotoView;
    private EditText nameBox;
    private View deleteBtn;
    private View shareRoomBtn;
    private View allStaffBtn;
    private View allStaffSeperator;
    private View allCustomerBtn;
    private View allCustomerSeperator;
    private View showQrCodeBtn;
    private View goMemberListBtn;
    /**
     * Local path of the picked cover photo, set in onActivityResult; when it is non-null,
     * confirming Done uploads the photo before submitting.
     */
    private String imagePath;
    /**
     * Root view of the edit-panel row; MemberViewHolder assigns it just before calling
     * initEditPanel, which looks up every panel control inside it.
     */
    private View panelView;

    private Long roomId;

    private RecyclerView mListView;
    private MemberListAdapter mListAdapter;
    private GridLayoutManager mLayoutMgr;
    /**
     * Grid span count: 4 when the screen is wider than it is tall, otherwise 3. The edit panel row
     * spans all of them.
     */
    private int column;

    /**
     * These values serve both as placeholder Comment IDs and as adapter view types.
     * getItemViewType returns the ID itself for non-positive IDs, so the two uses line up; real
     * members get type 1.
     */
    private static final int VIEW_EDIT_PANEL = 0;
    private static final int VIEW_ADD_ICON = -1;

    /**
     * Stays null until loadRoom's callback succeeds; every handler and panel setup below reads it
     * and assumes the load has finished.
     */
    private Like room;

    /**
     * The id is kept in the arguments, and loadRoom uses it as the room to fetch.
     */
    public static RoomUpdateFragment newInstance(Long id) {
        RoomUpdateFragment fragment = new RoomUpdateFragment();
        Bundle args = new Bundle();
        args.putSerializable("id", id);
        fragment.setArguments(args);
        // The field is also set directly, but onCreate reads the value back from the arguments.
        // That restore matters when the fragment is recreated through its no-argument constructor.
        fragment.roomId = id;
        return fragment;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (getArguments() != null) {
            roomId = (Long) getArguments().getSerializable("id");
        }
        setHasOptionsMenu(true);
        ((DefaultActivity)getActivity()).setActionBarTitle(getString(R.string.edit_room_settings));
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.activity_list_only, container, false);
        // For example, a 1920x1080 screen gives 4 columns and a 1080x1920 screen gives 3.
        column = SystemUtil.getScreenWidth(getActivity()) > SystemUtil.getScreenHeight(getActivity()) ? 4 : 3;
        mListView = (RecyclerView) contentView.findViewById(R.id.list_view);
        mLayoutMgr = new GridLayoutManager(getContext(), column);
        mListAdapter = new MemberListAdapter();

        mLayoutMgr.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                    // The lookup reads the adapter's list directly; the panel entry with ID 0 is
                    // always last, so only the final row is full width.
                    Comment m = mListAdapter.members.get(position);
                // the edit panel spans the whole row
                if(m.ID == 0) {
                    return column;
                } else {
                    return 1;
                }
            }
        });
        mListView.setLayoutManager(mLayoutMgr);
        mListView.setAdapter(mListAdapter);
        // The grid stays empty until both the room and its members have loaded, because loadRoom
        // chains into loadMember.
        loadRoom();
        return contentView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_action_done, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuItemId = item.getItemId();
        if (menuItemId == android.R.id.home) {
            getActivity().onBackPressed();
        } else if (menuItemId == R.id.action_done) {
            // Nothing is sent unless the user picks the positive button; the negative button only
            // dismisses the dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage(R.string.tip_sure_to_modify).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // With a picked image, upload fills coverUrlBox and calls submit itself once
                    // the upload succeeds. Otherwise submit runs at once with the current title
                    // and any URL already in coverUrlBox.
                    if(imagePath != null) {
                        upload();
                    } else {
                        submit();
                    }
                }
            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            }).show();
        }

        // Returns the superclass result even for the two items handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

    }

    /**
     * Called from the MemberViewHolder constructor for the panel view type; it needs panelView to
     * be assigned and room to be loaded. It wires the panel buttons, fills the name, alert and
     * cover fields from room, and shows or hides buttons by room type and host status.
     */
    public void initEditPanel(){
        shareRoomBtn = panelView.findViewById(R.id.share_room_view);
        shareRoomBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

            }
        });

        showQrCodeBtn = panelView.findViewById(R.id.show_qr_code_view);
        showQrCodeBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String temp;
                if(room.Type == Like.TYPE_GROUP_ALERT_ON || room.Type == Like.TYPE_GROUP_ALERT_OFF) {
                    temp = "croom://" + room.ID + "+";
                } else if(room.Type == Like.TYPE_OFFICIAL_ALERT_OFF || room.Type == Like.TYPE_OFFICIAL_ALERT_ON) {
                    temp = "croom://" + room.ID + "!";
                } else {
                    temp = "caccount://" + (room.AccountID < 0 ? Math.abs(room.OriginalID) : room.AccountID);
                }
                final String content = temp;
                // Chooses the image shown beside the QR code: with no AudioUrl a face is
                // generated, otherwise the cover at AudioUrl is downloaded.
                if (TextUtils.isEmpty(room.AudioUrl)) {
                    if(room.Type == Like.TYPE_GROUP_ALERT_OFF || room.Type == Like.TYPE_GROUP_ALERT_ON) {
                        // When loadUpFace returns false, the room's members are fetched instead
                        // and a combined face is built from them.
                        if(!FaceLoader.loadUpFace(getContext(), room.ID, new FaceLoader.FaceHandler() {
                            @Override
                            public void handleBitmap(Bitmap bmp) {
                                ContainerActivity.go(getContext(), ContainerActivity.TYPE_QR_CODE, room.Title, content, ImageUtil.bmpToByteArray(bmp));
                            }
                        })) {
                            LikeProxy.getInstance().getMembers(room.FollowingID, room.ID, false, new CommentListCallback() {
                                @Override
                                public void callback(List<Comment> comments) {
                                    if(ret == 1 && comments != null && comments.size() > 0) {
                                        // Both arrays are capped at JoinLayout.max(). For example,
                                        // 10 members with a max of 4 keep the first 4 in the order
                                        // the server returned them.
                                        Long[] ids = new Long[Math.min(comments.size(), JoinLayout.max())];
                                        String[] names = new String[Math.min(comments.size(), JoinLayout.max())];
                                        for(int i = 0;i<Math.min(comments.size(), JoinLayout.max());i++) {
                                            ids[i] = comments.get(i).AccountID;
                                            // Each member contributes the first letter of its
                                            // account name, or "T" when the name is empty.
                                            names[i] = !TextUtils.isEmpty(comments.get(i).getAccountName()) ? comments.get(i).getAccountName().substring(0, 1) : "T";
                                        }
                                        if(getActivity() != null) {
                                            // The combined face is built on the UI thread, and
                                            // only while the fragment is still attached to an
                                            // activity.
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run(){
                                                    FaceLoader.loadMulti(ApplicationContext.getApplication(), room.ID, ids, names, Util.dip2px(getContext(), 50), new FaceLoader.FaceHandler() {
                                                        @Override
                                                        public void handleBitmap(Bitmap bmp) {
                                                            ContainerActivity.go(getContext(), ContainerActivity.TYPE_QR_CODE, room.Title, content, ImageUtil.bmpToByteArray(bmp));
                                                        }
                                                    });
                                                }
                                            });
                                        }
                                    } else {
                                        if(getActivity() != null) {
                                            // When the member call fails or returns no members, a
                                            // default face is drawn from the room title's first
                                            // letter (or "T") on a random color.
                                            Bitmap bitmap = Util.drawDefaultFace(!TextUtils.isEmpty(room.Title) ? room.Title.substring(0, 1) : "T", Util.getRandomColor(), Util.dip2px(getContext(), 50));
                                            ContainerActivity.go(getActivity(), ContainerActivity.TYPE_QR_CODE, room.Title, content, ImageUtil.bmpToByteArray(bitmap));
                                        }
                                    }
                                }
                            });
                        }
                    } else {
                        // Non-group rooms load a single face for the account id chosen as in the
                        // caccount content, falling back to "P" as the letter.
                        FaceLoader.load(ApplicationContext.getApplication(), (room.AccountID < 0 ? Math.abs(room.OriginalID) : room.AccountID), !TextUtils.isEmpty(room.Title) ? room.Title.substring(0, 1) : "P", Util.getRandomColor(), Util.dip2px(getActivity(), 50), new FaceLoader.FaceHandler() {
                            @Override
                            public void handleBitmap(Bitmap bmp) {
                                if(getActivity() != null) {
                                    ContainerActivity.go(getActivity(), ContainerActivity.TYPE_QR_CODE, room.Title, content, ImageUtil.bmpToByteArray(bmp));
                                }
                            }
                        });
                    }

                } else {
                    // The cover is downloaded as a 50dp square with a center crop. onBitmapFailed
                    // falls back to a default face drawn from the title's first letter.
                    Picasso.with(getContext())
                            .load(TransferMgr.signUrl(room.AudioUrl))
                            .resize(Util.dip2px(getContext(), 50), Util.dip2px(getContext(), 50))
                            .centerCrop()
                            .into(new Target() {
                                @Override
                                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                    if(getActivity() != null) {
                                        ContainerActivity.go(getActivity(), ContainerActivity.TYPE_QR_CODE, room.Title, content, ImageUtil.bmpToByteArray(bitmap));
                                    }                                }

                                @Override
                                public void onBitmapFailed(Drawable errorDrawable) {
                                    if(getActivity() != null) {
                                        Bitmap bitmap = Util.drawDefaultFace(!TextUtils.isEmpty(room.Title) ? room.Title.substring(0, 1) : "P", Util.getRandomColor(), Util.dip2px(getActivity(), 50));
                                        ContainerActivity.go(getActivity(), ContainerActivity.TYPE_QR_CODE, room.Title, content, ImageUtil.bmpToByteArray(bitmap));
                                    }
                                }

                                @Override
                                public void onPrepareLoad(Drawable placeHolderDrawable) {

                                }
                            });
                }
            }
        });

        goMemberListBtn = panelView.findViewById(R.id.go_member_list_view);
        goMemberListBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MemberActivity.listMember(getActivity(), room.ID, Comment.TYPE_MEMBER);
            }
        });

        if (AppConfiguration.get().homeStyle == 4) {
            goMemberListBtn.setVisibility(View.GONE);
        }

        nameBox = (EditText)panelView.findViewById(R.id.name_box);
        alertBox = (CheckBox)panelView.findViewById(R.id.alert_box);
        coverPhotoView = panelView.findViewById(R.id.cover_photo_view);
        coverPhotoBox = (ImageView)panelView.findViewById(R.id.cover_photo_box);
        coverUrlBox = (EditText)panelView.findViewById(R.id.cover_url_box);

        // One listener is shared by the photo box and its surrounding view, and both open the
        // photo picker with request code 1.
        View.OnClickListener onClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                PickPhotoActivity.pickPhoto(getActivity(), 1);
            }
        };

        coverPhotoBox.setOnClickListener(onClickListener);
        coverPhotoView.setOnClickListener(onClickListener);

        deleteBtn = panelView.findViewById(R.id.delete_btn);
        deleteBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                delete();
            }
        });
        // The fields are filled before the checkbox listener is attached below, so setting the
        // initial state does not send a switchAlert command.
        nameBox.setText(room.Title);
        // An odd Type value starts the checkbox checked, and an even one starts it unchecked.
        alertBox.setChecked(room.Type % 2 == 1);
        if (!TextUtils.isEmpty(room.AudioUrl)) {
            Picasso.with(getContext())
                    .load(TransferMgr.signUrl(room.AudioUrl))
                    .resize(coverPhotoBox.getLayoutParams().width, coverPhotoBox.getLayoutParams().height)
                    .centerCrop()
                    .into(coverPhotoBox);
        }

        // The share button appears only for the two group types.
        if ((room.Type == Like.TYPE_GROUP_ALERT_OFF) || (room.Type == Like.TYPE_GROUP_ALERT_ON)) {
            shareRoomBtn.setVisibility(View.VISIBLE);
        } else {
            shareRoomBtn.setVisibility(View.GONE);
        }

        alertBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                switchAlert(isChecked);
            }
        });

        allStaffBtn = panelView.findViewById(R.id.staff_list_view);
        allCustomerBtn = panelView.findViewById(R.id.customer_list_view);
        allStaffSeperator = panelView.findViewById(R.id.staff_seperator);
        allCustomerSeperator = panelView.findViewById(R.id.customer_seperator);

        // A host of an AMA sub-typed room gets separate staff and customer list buttons, which
        // list members with type TYPE_MEMBER and 9. The general member list button is hidden in
        // that case.
        if (room.isHost() && room.SubType == Like.SUBTYPE_AMA) {
            allStaffBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    MemberActivity.listMember(getActivity(), room.ID, Comment.TYPE_MEMBER);
                }
            });

            allCustomerBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    MemberActivity.listMember(getActivity(), room.ID, 9);
                }
            });
            goMemberListBtn.setVisibility(View.GONE);
        } else {
            allStaffBtn.setVisibility(View.GONE);
            allStaffSeperator.setVisibility(View.GONE);
            allCustomerBtn.setVisibility(View.GONE);
            allCustomerSeperator.setVisibility(View.GONE);
            // In every other case the staff and customer rows are hidden, and the member list and
            // QR buttons show only for the official and group types.
            if ((room.Type == Like.TYPE_OFFICIAL_ALERT_OFF)
                    || (room.Type == Like.TYPE_OFFICIAL_ALERT_ON)
                    || (room.Type == Like.TYPE_GROUP_ALERT_OFF)
                    || (room.Type == Like.TYPE_GROUP_ALERT_ON)) {
                goMemberListBtn.setVisibility(View.VISIBLE);
                showQrCodeBtn.setVisibility(View.VISIBLE);
            } else {
                goMemberListBtn.setVisibility(View.GONE);
                showQrCodeBtn.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            // Request 2 reads the "photos" array and keeps only its first path. It previews that
            // file in coverPhotoBox; nothing is uploaded until Done is confirmed.
            if (requestCode == 2) {
                String[] pathes = data.getStringArrayExtra("photos");
                if (pathes.length > 0) {
                    imagePath = pathes[0];
                    File picFile = new File(imagePath);
                    Picasso.with(getContext()).load(picFile).into(coverPhotoBox);
                }
            } else if(requestCode == 17) {
                data.getLongArrayExtra("ids");
                long[] userids = data.getLongArrayExtra("userids");
                data.getStringArrayExtra("names");
                // The command appends one "@<id>|" per picked user. For example, room ID 42 with
                // userids {7, 9} gives ":+42+@7|@9|".
                String command = ":+" + room.ID + "+";
                for(int i = 0;i<userids.length;i++) {
                    command += "@" + userids[i] + "|";
                }
                EventProxy.getInstance().command(room.FollowingID, command, null, null, new CommandCallback() {

                    @Override
                    public void callback() {
                        // On success the member list is reloaded with refresh true, so the newly
                        // added users appear.
                        if(ret == 1 && getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loadMember(true);
                                }
                            });
                        }
                    }
                });
            }
        }
    }

    /**
     * Fetches the room by roomId. If the call fails or returns null, room stays null and the grid
     * stays empty.
     */
    private void loadRoom() {
        LikeProxy.getInstance().getLike(roomId, new LikeCallback() {
            @Override
            public void callback(Like like) {
                if (ret == 1 && like != null) {
                    room = like;
                    loadMember(false);
                }
            }
        });
    }

    private void loadMember(boolean refresh) {
        // The refresh flag is passed straight to getMembers: it is false on the first load and
        // true after members are added.
        LikeProxy.getInstance().getMembers(room.FollowingID, room.ID, refresh, new CommentListCallback() {
            @Override
            public void callback(List<Comment> comments) {
                if(ret == 1 && comments != null) {
                    for(Comment member : comments) {
                        // Each member's t_Spell is computed from its account name first, because
                        // the comparator below reads it.
                        member.t_Spell = SpellUtil.getSpells(member.getAccountName());
                    }
                    // Sorts members by t_Spell, ignoring case.
                    Collections.sort(comments, new Comparator<Comment>() {
                        @Override
                        public int compare(Comment lhs, Comment rhs) {
                            return lhs.t_Spell.compareToIgnoreCase(rhs.t_Spell);
                        }
                    });
                    // placeholder rows for the add button and the edit panel
                    Comment add = new Comment();
                    // The placeholders are appended after sorting, so the add tile and then the
                    // panel always come last.
                    add.ID = (long) VIEW_ADD_ICON;
                    comments.add(add);

                    Comment panel = new Comment();
                    panel.ID = (long) VIEW_EDIT_PANEL;
                    comments.add(panel);

                    // The callback may arrive off the UI thread, so the adapter is updated on the
                    // UI thread, and only if the fragment still has an activity.
                    if(getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mListAdapter.setMembers(comments);
                            }
                        });
                    }
                }
            }
        });

    }

    private void upload() {
        // The key depends only on the room, so each upload for a room uses the same name. For
        // example, FollowingID 3 and ID 42 give "file/3/sc42.jpg".
        String key = "file/" + room.FollowingID + "/sc" + room.ID + ".jpg";

        TransferMgr transferMgr = new TransferMgr(getContext());
        transferMgr.upload(key, imagePath, new TransferUploadListener() {
            @Override
            public void onSuccess(Long id, String path, String key) {
                // After a successful upload, the file at the path the listener reports is deleted
                // if it exists.
                File tmpFile = new File(path);
                if (tmpFile.exists()) {
                    tmpFile.delete();
                }

                // The public URL is built from the S3 domain and the key, then placed in
                // coverUrlBox so submit sends it as audiourl.
                String url = "http://" + TransferConfig.get().getS3Domain() + "/" + key;
                coverUrlBox.setText(url);

                submit();
            }

            @Override
            public void onFailure(Long id) {
            }
        });
    }

    private void switchAlert(boolean onoff){
        // Sent as soon as the checkbox changes, separately from Done. For room 42 the command is
        // ":^+42" when turning on and ":^-42" when turning off, and the result is ignored.
        EventProxy.getInstance().command(Long.valueOf(Event.EVENT_CHAT), ":^" + (onoff ? "+" : "-") + room.ID, null, null, true, new CommandCallback() {
            @Override
            public void callback() {

            }
        });
    }

    private void submit() {
        // Only a changed title and a non-empty cover URL are sent. If neither applies, no request
        // is made and the screen stays open.
        List<NameValue> params =  NameValue.list();
        if (!room.Title.equals(nameBox.getText().toString())) {
            params.add(new NameValue("title", nameBox.getText().toString()));
        }
        if (!TextUtils.isEmpty(coverUrlBox.getText().toString())) {
            params.add(new NameValue("audiourl", coverUrlBox.getText().toString()));
        }

        if(params.size() != 0) {
            LikeProxy.getInstance().likeApi(room.FollowingID, room.ID, params, new LikeCallback() {
                @Override
                public void callback(final Like like) {
                    final Activity activity = getActivity();
                    if (ret == 1 && like != null) {
                        // UpdateRoomEvent carries the Like returned by the server, and then the
                        // host activity is finished on the UI thread.
                        EventBus.getBus().post(new UpdateRoomEvent(like));
                        if (activity != null) activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                activity.finish();
                            }
                        });
                    }
                }
            });
        }
    }

    private void delete() {
        // On success the room is removed from the LikeProxy cache, DeleteRoomEvent is posted, and
        // the activity is finished. On failure nothing changes.
        EventProxy.getInstance().deleteItem(room.ID, Comment.TYPE_LIKE, new BaseCallback() {
            @Override
            public void callback() {
                final Activity activity = getActivity();
                if (ret == 1) {
                    LikeProxy.getInstance().removeCache(room.ID);
                    EventBus.getBus().post(new DeleteRoomEvent());
                    if (activity != null) activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.finish();
                        }
                    });
                }
            }
        });
    }

    /**
     * One holder class serves all three view types; itemType keeps the view type given at
     * construction and decides both setup and click handling.
     */
    public class MemberViewHolder extends RecyclerView.ViewHolder {
        public Comment member;
        public int itemType;
        public ImageView iconView;
        public TextView textView;

        private View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(member != null) {
                    // The add tile collects the IDs of every adapter entry, including the -1 and 0
                    // placeholders, and opens the room picker with request 17, which
                    // onActivityResult handles.
                    if(itemType == VIEW_ADD_ICON) {
                        long[] ids = new long[mListAdapter.members.size()];
                        for(int i = 0;i<mListAdapter.members.size();i++) {
                            ids[i] = mListAdapter.members.get(i).ID;
                        }
                        SelectRoomActivity.pickRoom(getActivity(), 17, ids);
                    } else if(itemType != VIEW_EDIT_PANEL) {
                        ActivityHelper.goProfile(itemView.getContext(), member.AccountID);
                    }
                }
            }
        };

        public MemberViewHolder(View itemView, int viewType) {
            super(itemView);
            itemType = viewType;
            // The panel holder publishes its view through the fragment's panelView before
            // initEditPanel reads it.
            if (itemType == VIEW_EDIT_PANEL){
                panelView = itemView;
                initEditPanel();
            } else if (itemType == VIEW_ADD_ICON) {
                iconView = (ImageView)itemView.findViewById(R.id.icon);
                textView = (TextView)itemView.findViewById(R.id.text);
                // The add tile's label is made invisible rather than removed, so the tile keeps
                // the same size as member tiles.
                textView.setVisibility(View.INVISIBLE);

                iconView.setImageResource(R.mipmap.add_cross_white);
                int padding = Util.dip2px(getContext(), 8);
                iconView.setPadding(padding, padding, padding, padding);

                iconView.setColorFilter(getResources().getColor(R.color.text_black));

                itemView.setOnClickListener(clickListener);
            } else {
                iconView = (ImageView)itemView.findViewById(R.id.icon);
                textView = (TextView)itemView.findViewById(R.id.text);
                textView.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);

                itemView.setOnClickListener(clickListener);
            }
        }

        public void bindData(final Comment m) {
            member = m;
            // Only real members (positive ID) are bound; the placeholder rows keep what their
            // constructors set up.
            if (member.ID > 0 ) {
                textView.setText(member.getAccountName());
                // The face uses the absolute AccountID, and the background color is derived from
                // the absolute member ID, so each member gets a fixed color.
                FaceLoader.load(getContext(), Math.abs(member.AccountID), Util.getShortName(member.m_FirstName, member.m_LastName), Util.getBackgroundColor(Math.abs(member.ID)), iconView.getLayoutParams().width, iconView);
            }
        }
    }

    public class MemberListAdapter extends RecyclerView.Adapter<MemberViewHolder> {
        List<Comment> members;

        public MemberListAdapter() {
            members = new ArrayList<>();
        }

        /**
         * Replaces the whole list with a copy of the given entries and redraws every row.
         */
        public void setMembers(List<Comment> ms) {
            members.clear();
            members.addAll(ms);
            notifyDataSetChanged();
        }

        public void insertMember(Comment member) {
        }

        @Override
        public MemberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            int resId;
            // The add tile and member tiles share the user_tile layout; only the panel type uses
            // update_room_panel.
            if(viewType == VIEW_ADD_ICON) {
                resId = R.layout.user_tile;
            } else if(viewType == VIEW_EDIT_PANEL) {
                resId = R.layout.update_room_panel;
            } else {
                resId = R.layout.user_tile;
            }

            View view = LayoutInflater.from(getContext()).inflate(resId, null, false);
            return new MemberViewHolder(view, viewType);
        }

        @Override
        public void onBindViewHolder(MemberViewHolder holder, int position) {
            holder.bindData(members.get(position));
        }

        @Override
        public int getItemCount() {
            return members.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Real members all map to type 1, the add tile to -1 and the panel to 0, matching the
            // branches in onCreateViewHolder.
            Comment member = members.get(position);
            // real members share one view type; placeholders use their own ID
            return member.ID >  0 ? 1 : member.ID.intValue();
        }
    }
}
