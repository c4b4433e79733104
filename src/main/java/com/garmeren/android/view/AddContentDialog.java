/*
 * Shows a full-screen grid of ways to add content to an event and opens the screen for the one the
 * user picks. The static show checks the record permission on Android 6.0 and later. executeShow
 * then creates the fragment, stores the event id, fills the action list through init and commits
 * the fragment. ActionAdapter shows that list two entries per row. Each tap fetches the event
 * again, may ask for GPS first, and then jumpTo opens the matching activity and dismisses the
 * dialog.
 */
package com.garmeren.android.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.ChatFormActivity;
import com.garmeren.android.activities.HLSRecorderActivity;
import com.garmeren.android.activities.PersonalTweetsLiveActivity;
import com.garmeren.android.activities.PickPhotoActivity;
import com.garmeren.android.activities.PickVideoActivity;
import com.garmeren.android.activities.ScreenRecordActivity;
import com.garmeren.android.activities.StoryActivity;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.User;
import com.garmeren.android.utils.Apps;
import com.garmeren.android.utils.Constant;
import com.garmeren.android.utils.SystemUtil;

import java.util.ArrayList;
import java.util.List;

public class AddContentDialog extends DialogFragment {
    private static final String TAG = "AddContentDialog";

    private View contentView;
    private ActionAdapter listAdapter;
    private RecyclerView listView;
    private LinearLayoutManager mLayoutMgr;
    private FragmentActivity mActivity;
    /**
     * The overlay-permission prompt appears at most once per dialog instance. After it has been
     * shown, a later screen-record tap goes straight on to recording.
     */
    private boolean askedFloatWindow = false;
    private Long mEventId;
    /**
     * Filled only by init and read by ActionAdapter, so the order of the add calls is the order in
     * the grid.
     */
    private List<Content> actions = new ArrayList<Content>();

    public interface AddCallback {
        void callback(boolean result, Event event);
    }

    /**
     * One grid entry: a label, a drawable resource and the type that jumpTo branches on.
     */
    private class Content {
        public static final int TYPE_LIVEVIDEO = 0;
        public static final int TYPE_LIVEAUDIO = 1;
        public static final int TYPE_REMUX = 2;
        public static final int TYPE_PICTURE = 3;
        public static final int TYPE_LINK = 4;
        public static final int TYPE_SHORTVIDEO = 5;
        public static final int TYPE_SCREENRECORD = 6;
        public static final int TYPE_PUSHSTREAMING = 7;
        public static final int TYPE_ADVERTISEMENT = 8;
        public static final int TYPE_BANDER = 9;
        public static final int TYPE_TEST = 100;

        public String title;
        public int type;
        public int image;

        public Content(int type, String title, int imageResId) {
            this.type = type;
            this.title = title;
            this.image = imageResId;
        }
    }

    /**
     * Tags its item view with itself, so the shared click listener can get the bound Content back
     * from the view that was clicked.
     */
    private class ActionViewHolder extends RecyclerView.ViewHolder {
        TextView textView;
        ImageView iconView;
        Content content;

        public ActionViewHolder(View itemView) {
            super(itemView);

            textView = (TextView) itemView.findViewById(R.id.text);
            iconView = (ImageView) itemView.findViewById(R.id.icon);
            itemView.setTag(this);
        }

        /**
         * content is replaced on every rebind, so a click always acts on the entry the view shows
         * at that moment.
         */
        public void bindData(Content c) {
            content = c;
            textView.setText(content.title);
            iconView.setImageResource(content.image);
        }
    }

    private class ActionAdapter extends RecyclerView.Adapter<ActionViewHolder> {

        /**
         * One listener serves every item. Each tap fetches the event for mEventId again and does
         * nothing until that request answers.
         */
        private View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                EventProxy.getInstance().getEvent(mEventId, new EventCallback() {
                    @Override
                    public void callback(final Event event) {
                        // Any other ret or a null event ends the tap with no effect, and the
                        // dialog stays open.
                        if (ret == 1 && event != null) {
                            // The alert dialog and the navigation are both UI work, so they run on
                            // the main thread, and only while the dialog is still open: a second
                            // tap's answer, or one after closing, finds it gone.
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isAdded()) {
                                        return;
                                    }
                                    // When the event has "geoOn" transfer info and GPS is off,
                                    // only the prompt is shown. Confirming opens the GPS settings.
                                    // Neither button calls jumpTo, so the dialog stays open for
                                    // another tap.
                                    if (event.hasTransferInfo("geoOn") && !SystemUtil.checkGPS(getContext())) {
                                        new AlertDialog.Builder(getContext())
                                                .setMessage(R.string.tip_open_gps_for_broadcast)
                                                .setPositiveButton(R.string.confirm,
                                                        new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialogInterface,
                                                                                int i) {
                                                                dialogInterface.dismiss();
                                                                SystemUtil.goSetGPS(getContext());
                                                            }
                                                        })
                                                .setNegativeButton(R.string.cancel,
                                                        new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialogInterface,
                                                                                int i) {
                                                                dialogInterface.dismiss();
                                                            }
                                                        })
                                                .show();
                                    } else {
                                        jumpTo(view);
                                    }
                                }
                            });
                        }
                    }

                    // Runs on the main thread with the tapped item view. It reads the entry from
                    // the holder in the view's tag. Every path ends in dismiss except the first
                    // overlay prompt, which returns early.
                    private void jumpTo(View view) {
                        ActionViewHolder holder = (ActionViewHolder) view.getTag();
                        if (holder.content.type == Content.TYPE_LIVEVIDEO) {
                            HLSRecorderActivity.goActivity(getActivity(), mEventId, null, 0);
                        } else if (holder.content.type == Content.TYPE_LIVEAUDIO) {
                            HLSRecorderActivity.goActivity(getActivity(), mEventId, null, 1);
                        } else if (holder.content.type == Content.TYPE_SCREENRECORD) {
                            // The first screen-record tap without overlay permission only asks and
                            // returns, so the dialog stays open. Because askedFloatWindow is then
                            // true, the next tap starts recording whether or not permission was
                            // granted.
                            if (!askedFloatWindow && !SystemUtil.canFloatWindow(mActivity)) {
                                new AlertDialog.Builder(mActivity)
                                        .setTitle(R.string.tips)
                                        .setMessage(R.string.tip_allow_popup_float_window)
                                        .setPositiveButton(R.string.yes,
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION");
                                                        intent.setData(Uri.parse("package:" + mActivity.getPackageName()));
                                                        // The request is started from the host activity, so
                                                        // result code 35 reaches that activity's
                                                        // onActivityResult and not this fragment.
                                                        mActivity.startActivityForResult(intent, 35);
                                                    }
                                                })
                                        .setNegativeButton(R.string.no,
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {

                                                    }
                                                })
                                        .show();
                                askedFloatWindow = true;
                                return;
                            }
                            ScreenRecordActivity.goBroadcast(getActivity(), mEventId);
                        } else if (holder.content.type == Content.TYPE_SHORTVIDEO) {
                            // In the poollive flavour a short video opens the story screen for the
                            // configured profile story instead of the video picker.
                            if ("poollive".equals(AppConfiguration.get().APP)) {
                                StoryActivity.go(mActivity, AppConfiguration.get().profileStoryId);
                            } else {
                                PickVideoActivity.pickVideoForContent(getActivity());
                            }
                        } else if (holder.content.type == Content.TYPE_PICTURE) {
                            if ("poollive".equals(AppConfiguration.get().APP)) {
                                // The bottom picker is built and shown here, before the dismiss at
                                // the end of jumpTo closes this fragment.
                                showDialog();
                            } else {
                                PickPhotoActivity.pickPhotoForBroadcast(getActivity(), 1);
                            }
                        } else if (holder.content.type == Content.TYPE_LINK) {
                            ChatFormActivity.doLinkForm(getActivity(), mEventId);
                        } else if (holder.content.type == Content.TYPE_REMUX) {
                            ChatFormActivity.doRemuxForm(getActivity(), mEventId);
                        } else if (holder.content.type == Content.TYPE_PUSHSTREAMING) {
                            PersonalTweetsLiveActivity.goActivity(getContext());
                        } else if (holder.content.type == Content.TYPE_ADVERTISEMENT) {
                            PersonalTweetsLiveActivity.goActivity(getActivity(), 1);
                        } else if (holder.content.type == Content.TYPE_BANDER) {
                            PersonalTweetsLiveActivity.goActivity(getActivity(), 2);
                        } else if (holder.content.type == Content.TYPE_TEST){
                            try{
                                // The activity is looked up by name at run time. When the class is
                                // absent, the stack trace is printed and the code still reaches
                                // dismiss.
                                Class<?> cls = Class.forName("com.garmeren.arcore.unity.UnityPlayerActivity");
                                Intent intent = new Intent(getContext(), cls);

                                intent.putExtra("model_url", "http://192.168.31.127:8080/test/Zombie");
                                intent.putExtra("model_name", "Zombie");
                                intent.putExtra("model_version", 100);

                                getContext().startActivity(intent);
                            }catch (ClassNotFoundException cnfe){
                                cnfe.printStackTrace();
                            }
                        }
                        // Reached for every type, including ones no branch matched.
                        dismiss();
                    }
                });
            }
        };

        @Override
        public ActionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated against the parent for its layout params but not attached, because
            // RecyclerView adds the view itself.
            View itemView = LayoutInflater.
                    from(AddContentDialog.this.getContext()).
                    inflate(R.layout.dialog_add_chat_action_list_item_view, parent, false);

            ActionViewHolder holder = new ActionViewHolder(itemView);
            // All item views share the same listener instance, and the holder in each view's tag
            // tells the taps apart.
            itemView.setOnClickListener(onClickListener);

            return holder;
        }

        @Override
        public void onBindViewHolder(ActionViewHolder holder, int position) {
            holder.bindData(actions.get(position));
        }

        @Override
        public int getItemCount() {
            return actions.size();
        }
    }

    /**
     * Must run before the adapter reads actions. executeShow calls it before showing, and onCreate
     * calls it when mActivity is still null. For example, a non-poollive account created one day
     * ago gets live video, live audio and screen record. Past two days it also gets short video
     * and picture, and while EXPIRED_TIME is later than now it gets link and remux too.
     */
    private void init(FragmentActivity activity, Long eventId) {
        mActivity = activity;
        mEventId = eventId;

        if ("poollive".equals(AppConfiguration.get().APP)) {
            actions.add(new Content(Content.TYPE_LIVEVIDEO, mActivity.getString(R.string.live_video), R.mipmap.poillive_livevideo));

            User user = UserProxy.getInstance().getHostUser();
            // The account's age is the current time minus CreateTime, compared against two
            // Constant.TIME_ONE_DAY. The host user must exist, because its CreateTime is read
            // without a null check.
            if (System.currentTimeMillis() - user.CreateTime > Constant.TIME_ONE_DAY * 2) {
                actions.add(new Content(Content.TYPE_PICTURE, mActivity.getString(R.string.web_upload), R.mipmap.poollive_photo));
                if (AppConfiguration.get().EXPIRED_TIME > System.currentTimeMillis()) {
                    actions.add(new Content(Content.TYPE_PUSHSTREAMING, mActivity.getString(R.string.push_stream), R.mipmap.poollive_plug_flow));
                }
            }
        } else {
            actions.add(new Content(Content.TYPE_LIVEVIDEO, mActivity.getString(R.string.live_video), R.mipmap.add_livevideo));
            actions.add(new Content(Content.TYPE_LIVEAUDIO, mActivity.getString(R.string.live_audio), R.mipmap.add_liveaudio));
            actions.add(new Content(Content.TYPE_SCREENRECORD, mActivity.getString(R.string.record_screen), R.mipmap.add_screenrecord));

            User user = UserProxy.getInstance().getHostUser();
            if (System.currentTimeMillis() - user.CreateTime > Constant.TIME_ONE_DAY * 2) {
                actions.add(new Content(Content.TYPE_SHORTVIDEO, mActivity.getString(R.string.short_video), R.mipmap.add_shortvideo));
                actions.add(new Content(Content.TYPE_PICTURE, mActivity.getString(R.string.picture), R.mipmap.add_picture));

                if (AppConfiguration.get().EXPIRED_TIME > System.currentTimeMillis()) {
                    actions.add(new Content(Content.TYPE_LINK, mActivity.getString(R.string.link), R.mipmap.add_videolink));
                    actions.add(new Content(Content.TYPE_REMUX, mActivity.getString(R.string.remux), R.mipmap.add_remux));
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A dialog made by executeShow has already run init, so skipping it here stops the actions
        // from being added a second time.
        if (mActivity == null) {
            // A copy the system recreates fills its list again from the event id in its arguments.
            init(getActivity(), (Long) getArguments().getSerializable("eventId"));
        }
        // The poollive flavour uses a translucent theme and the others a black full-screen theme.
        // Both are set here, before the dialog is created.
        if ("poollive".equals(AppConfiguration.get().APP)) {
            setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        } else {
            setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if ("poollive".equals(AppConfiguration.get().APP)) {
            contentView = inflater.inflate(R.layout.dialog_add_chat_action_buttom, container, false);
        } else {
            contentView = inflater.inflate(R.layout.dialog_add_chat_action, container, false);
        }
        contentView.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        listView = (RecyclerView) contentView.findViewById(R.id.add_action_list_view);

        // Two columns, so the entries fill the grid left to right, two per row.
        mLayoutMgr = new GridLayoutManager(getActivity(), 2);

        if ("poollive".equals(AppConfiguration.get().APP)) {
            // Only the poollive flavour, which inflates the bottom layout above, passes its dialog
            // to Apps.setBottomDialog.
            Apps.setBottomDialog(getDialog(), getContext());
        }
        listAdapter = new ActionAdapter();
        listView.setLayoutManager(mLayoutMgr);
        listView.setAdapter(listAdapter);

        return contentView;
    }

    /**
     * Commits through mActivity's fragment manager, so init must have set mActivity first.
     */
    private void showView() {
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_NONE);
        this.show(ft, "addchataction");
    }

    /**
     * On Android 6.0 and later the dialog appears only when requestRecordPermission returns true.
     * Otherwise nothing is shown, and the caller must call show again later.
     */
    public static void show(FragmentActivity activity, Long eventId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (SystemUtil.requestRecordPermission(activity)) {
                executeShow(activity, eventId);
            }
        } else {
            executeShow(activity, eventId);
        }
    }

    /**
     * The id goes both into the arguments, which outlive this instance, and into init, which uses
     * it at once. init runs before showView because showView needs mActivity.
     */
    private static void executeShow(FragmentActivity activity, Long eventId) {
        AddContentDialog dialog = new AddContentDialog();
        Bundle args = new Bundle();
        args.putSerializable("eventId", eventId);
        dialog.setArguments(args);
        dialog.init(activity, eventId);
        dialog.showView();
    }

    /**
     * Opens a photo-or-video picker along the bottom of the screen, filling its width. A touch
     * outside cancels it.
     */
    public void showDialog() {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.serch_picorvideo_dialog, null);
        final Dialog dialog = new Dialog(getActivity(), R.style.dialog_background);
        TextView picBtn = (TextView) view.findViewById(R.id.select_pic_poollive);
        TextView videoBtn = (TextView) view.findViewById(R.id.select_Video_poollive);
        TextView abolishBtn = (TextView) view.findViewById(R.id.select_abolish_poollive);
        dialog.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Window window = dialog.getWindow();
        window.setWindowAnimations(R.style.dialog_anim_style);
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.x = 0;
        // A y offset of the full display height places the window at the bottom of the screen.
        wl.y = getActivity().getWindowManager().getDefaultDisplay().getHeight();
        wl.width = ViewGroup.LayoutParams.MATCH_PARENT;
        wl.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialog.onWindowAttributesChanged(wl);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        picBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // These listeners use mActivity, which stays set after jumpTo has dismissed this
                // fragment.
                PickPhotoActivity.pickPhotoForBroadcast(mActivity, 1);
                dialog.dismiss();
            }
        });
        videoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PickVideoActivity.pickVideoForContent(mActivity);
                dialog.dismiss();
            }
        });
        abolishBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }
}
