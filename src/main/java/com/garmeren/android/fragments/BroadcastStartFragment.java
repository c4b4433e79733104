/*
 * Builds and runs the setup screen shown before a broadcast starts, in video mode (0) or audio
 * mode (1). It inflates the layout, wires toggle buttons for privacy, download, comments, location
 * and live-only, and talks to the rest of the app only through EventBus posts such as filter,
 * lens, stream-target and close events. Values returned by other screens land in fields through
 * onActivityResult. The start button packs those fields and the toggle states into one
 * StartBroadcastEvent. On that tap a background MediaStore scan may also seed the music cache. The
 * fragment registers on the bus in onCreateView and unregisters in onDestroy.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.ChatFormActivity;
import com.garmeren.android.activities.PickPhotoActivity;
import com.garmeren.android.events.broadcast.ChangeCameraLensEvent;
import com.garmeren.android.events.broadcast.ChangeFilterEvent;
import com.garmeren.android.events.broadcast.CloseBtnActionEvent;
import com.garmeren.android.events.broadcast.StartBroadcastEvent;
import com.garmeren.android.events.broadcast.StreamTargetChangeEvent;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.User;
import com.garmeren.android.utils.Constant;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.view.OptionListDialog;
import com.garmeren.android.view.TagPopupWindow;
import com.garmeren.android.view.audio.entry.AudioEntry;
import com.garmeren.android.view.audio.util.CacheUtils;
import com.garmeren.android.widget.tooltips.ToolTip;
import com.garmeren.android.widget.tooltips.ToolTipsManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CyclicBarrier;

public class BroadcastStartFragment extends Fragment {
    private static final int MAX_PROGRESS = 100;

    private static final int PAGE_SIZE = 20;
    /**
     * Serves both as the selection arguments and as the count of "=?" placeholders built in
     * getLocalAudioes, so each entry needs exactly one placeholder.
     */
    private static final String[] SUPPORT_DECODE_AUDIOFORMAT = new String[]{"audio/mpeg", "audio/x-ms-wma",
            "audio/mp4a-latm", "audio/x-wav"};
    /**
     * One-based page for the audio query. With PAGE_SIZE 20, page 1 gives row offset (1-1)*20 = 0.
     */
    private int mPage = 1;
    private final static int REQUEST_CODE_ADD_MUSIC = 1;
    private static final int FRAGMENT_ADD_MUSIC = 15;
    private ImageView selectMusicBtn;

    private View moreActionBtn;
    private View selectFlipperBtn;
    private View selectFilterBtn;
    private TextView startBroadcastTextView;
    private ImageView withLocationBtn;
    private ImageView liveOnlyBtn;
    private ImageView canCommentBtn;
    private ImageView canDownloadBtn;
    private ImageView setPrivateBtn;

    /**
     * Index of the filter picked in the option dialog, sent with the start event. It stays 0 until
     * the user picks one.
     */
    private int filter = 0;

    private ViewGroup contentView;
    private ToolTipsManager mToolTipsManager;

    /**
     * Optional channel. It is read in onCreateView to decide the comment button's state, so
     * setPostChannel has to run before the view is created to have any effect.
     */
    private Event postChannel;

    private EditText titleEditBox;

    /**
     * Set from the photo picker result (request code 30). It stays null when no cover is picked.
     */
    private String coverPath;
    /**
     * Set from the text extra of request code 18.
     */
    private String shopUrl;
    /**
     * 0 means video and 1 means audio. It drives the label, the background and which camera
     * buttons are shown.
     */
    private int mode = 0;

    private CyclicBarrier recordBarrier = new CyclicBarrier(2);

    private ProgressDialog dlgDecoding;

    private Set<AudioEntry> addAudioTracks = new HashSet<>();

    /**
     * The four strings and quality are filled only from request codes 27 and 28, then copied as-is
     * into the StartBroadcastEvent. quality stays 0 unless a result carries it.
     */
    private String point;
    private String cashpoint;
    private String content;
    private String passcode;
    private float quality = 0;

    /**
     * Stores mode straight on the new instance. Call this before the fragment's view is created,
     * since onCreateView reads mode.
     */
    public static BroadcastStartFragment getInstance(int mode) {
        BroadcastStartFragment fragment = new BroadcastStartFragment();
        fragment.mode = mode;
        return fragment;
    }

    public void setPostChannel(Event event) {
        this.postChannel = event;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Registration here is paired with unregister in onDestroy.
        EventBus.getBus().register(this);
        // The dismiss listener does nothing. Tips are closed by the delayed message that popTip
        // schedules.
        mToolTipsManager = new ToolTipsManager(new ToolTipsManager.TipListener() {
            @Override
            public void onTipDismissed(View view, int anchorViewId, boolean byUser) {
            }
        });
        contentView = (ViewGroup) inflater.inflate(com.garmeren.android.R.layout.fragment_broadcast_start, container, false);
        contentView.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Carries the hosting activity's hash code in the close event.
                EventBus.getBus().post(new CloseBtnActionEvent(getActivity().hashCode()));
            }
        });

        // A non-empty zorroDomain hides the lock and save rows.
        if (!TextUtils.isEmpty(AppConfiguration.get().zorroDomain)) {
            contentView.findViewById(R.id.layout_lock).setVisibility(View.GONE);
            contentView.findViewById(R.id.layout_save).setVisibility(View.GONE);
        }

        // Only audio mode gets the black_50 background color.
        if (mode == 1) {
            contentView.setBackgroundResource(R.color.black_50);
        }
        startBroadcastTextView = (TextView) contentView.findViewById(R.id.start_broadcast_text_view);
        startBroadcastTextView.setText(mode == 0 ? R.string.start_video_broadcast : R.string.start_audio_broadcast);
        if ("poollive".equals(AppConfiguration.get().APP)) {
            startBroadcastTextView.setTextColor(getContext().getResources().getColor(R.color.poollive_green));
        }

        titleEditBox = (EditText) contentView.findViewById(R.id.broadcast_tip_view);
        User host = UserProxy.getInstance().getHostUser();
        // The hint is account name, app name and the broadcast word joined by spaces. getEditTitle
        // falls back to this text when the field is empty.
        titleEditBox.setHint(host.getAccountName() + " " + getResources().getString(R.string.app_name) + " " + getResources().getString(R.string.broadcast));

        titleEditBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done hides the soft keyboard and consumes the action. Any other action returns
                // false, so the default editor handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm.isActive()) {
                        imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                    }
                    return true;
                }
                return false;
            }
        });

        View cameraFliperBtn = contentView.findViewById(R.id.camera_fliper_btn);
        // The flip listener is attached only when the device reports more than one camera.
        // Otherwise the button is hidden here.
        if (Camera.getNumberOfCameras() > 1) {
            cameraFliperBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventBus.getBus().post(new ChangeCameraLensEvent());
                }
            });
        } else {
            cameraFliperBtn.setVisibility(View.GONE);
        }

        setPrivateBtn = (ImageView) contentView.findViewById(R.id.private_btn);
        setPrivateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each toggle follows the same pattern: flip the selected state, tint white when
                // on and black_black_small when off, then show an on/off tooltip. The start button
                // later reads only the selected state.
                setPrivateBtn.setSelected(!setPrivateBtn.isSelected());
                if (setPrivateBtn.isSelected()) {
                    setPrivateBtn.setColorFilter(0xFFFFFFFF);
                } else {
                    setPrivateBtn.setColorFilter(getResources().getColor(R.color.black_black_small));
                }
                popTip(getString(R.string.tag_private) + " " + getString(setPrivateBtn.isSelected() ? R.string.on : R.string.off), setPrivateBtn);
            }
        });

        canDownloadBtn = (ImageView) contentView.findViewById(R.id.download_btn);
        canDownloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                canDownloadBtn.setSelected(!canDownloadBtn.isSelected());
                if (canDownloadBtn.isSelected()) {
                    canDownloadBtn.setColorFilter(0xFFFFFFFF);
                } else {
                    canDownloadBtn.setColorFilter(getResources().getColor(R.color.black_black_small));
                }
                popTip(getString(R.string.save_to_local) + " " + getString(canDownloadBtn.isSelected() ? R.string.on : R.string.off), canDownloadBtn);
            }
        });

        canCommentBtn = (ImageView) contentView.findViewById(R.id.comment_permission_btn);
        // A channel whose StartUp is STARTUP_FUND turns comments off and hides the button. With
        // any other channel, or none, comments start on and the button is visible.
        if (postChannel != null) {
            canCommentBtn.setSelected(!(postChannel.StartUp == Event.STARTUP_FUND));
            canCommentBtn.setVisibility(postChannel.StartUp == Event.STARTUP_FUND ? View.GONE : View.VISIBLE);
        } else {
            canCommentBtn.setSelected(true);
            canCommentBtn.setVisibility(View.VISIBLE);
        }
        // The initial tint is white in every case. In the fund case the button is hidden, so the
        // tint is never seen.
        canCommentBtn.setColorFilter(0xFFFFFFFF);
        canCommentBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                canCommentBtn.setSelected(!canCommentBtn.isSelected());
                if (canCommentBtn.isSelected()) {
                    canCommentBtn.setColorFilter(0xFFFFFFFF);
                } else {
                    canCommentBtn.setColorFilter(getResources().getColor(R.color.black_black_small));
                }
                popTip(getString(R.string.comment) + " " + getString(canCommentBtn.isSelected() ? R.string.on : R.string.off), canCommentBtn);
            }
        });

        withLocationBtn = (ImageView) contentView.findViewById(R.id.with_location_btn);
        // Location starts on.
        withLocationBtn.setSelected(true);
        withLocationBtn.setColorFilter(0xFFFFFFFF);
        withLocationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                withLocationBtn.setSelected(!withLocationBtn.isSelected());
                if (withLocationBtn.isSelected()) {
                    withLocationBtn.setColorFilter(0xFFFFFFFF);
                } else {
                    withLocationBtn.setColorFilter(getResources().getColor(R.color.black_black_small));
                }
                popTip(getString(R.string.location) + " " + getString(withLocationBtn.isSelected() ? R.string.on : R.string.off), withLocationBtn);
            }
        });


        liveOnlyBtn = (ImageView) contentView.findViewById(R.id.live_only_btn);
        // The live-only button appears only when an RTMP domain is configured.
        if (!TextUtils.isEmpty(AppConfiguration.get().rtmpDomain)) {
            liveOnlyBtn.setVisibility(View.VISIBLE);
        } else {
            liveOnlyBtn.setVisibility(View.GONE);
        }
        // For the livezorro and poollive apps live-only starts selected. Every other app starts it
        // deselected.
        if ("livezorro".equals(AppConfiguration.get().APP) || "poollive".equals(AppConfiguration.get().APP)) {
            liveOnlyBtn.setSelected(true);
            liveOnlyBtn.setColorFilter(0xFFFFFFFF);
        } else {
            liveOnlyBtn.setSelected(false);
            liveOnlyBtn.setColorFilter(getResources().getColor(R.color.black_black_small));
        }
        liveOnlyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                liveOnlyBtn.setSelected(!liveOnlyBtn.isSelected());
                if (liveOnlyBtn.isSelected()) {
                    liveOnlyBtn.setColorFilter(0xFFFFFFFF);
                } else {
                    liveOnlyBtn.setColorFilter(getResources().getColor(R.color.black_black_small));
                }
                // Each toggle posts the stream target: 2 when live-only is selected, 0 when not,
                // along with the configured rtmpOnly flag and true.
                EventBus.getBus().post(new StreamTargetChangeEvent(liveOnlyBtn.isSelected() ? 2 : 0, AppConfiguration.get().rtmpOnly, true));
                // The tooltip text comes from liveonly1 for poollive and livezorro and from
                // liveonly for every other app.
                if (!"poollive".equals(AppConfiguration.get().APP) && !"livezorro".equals(AppConfiguration.get().APP)) {
                    popTip(getString(R.string.liveonly) + " " + getString(liveOnlyBtn.isSelected() ? R.string.on : R.string.off), liveOnlyBtn);
                } else {
                    popTip(getString(R.string.liveonly1) + " " + getString(liveOnlyBtn.isSelected() ? R.string.on : R.string.off), liveOnlyBtn);
                }
            }
        });

        selectFilterBtn = contentView.findViewById(R.id.select_filter_btn);
        selectFilterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Options are the camera_filter_names entries, numbered in array order starting at
                // 0. Picking the third name stores 2 in filter and posts ChangeFilterEvent(2).
                List<NameValue> options = NameValue.list();
                int index = 0;
                for (String name : getResources().getStringArray(R.array.camera_filter_names)) {
                    options.add(new NameValue(name, index++));
                }
                OptionListDialog.show(getActivity(), options, new OptionListDialog.OnOptionActionListener() {
                    @Override
                    public void onOptionSelected(int nameId) {
                        filter = nameId;
                        EventBus.getBus().post(new ChangeFilterEvent(nameId));
                    }
                });
            }
        });
        // The filter picker exists only in video mode.
        selectFilterBtn.setVisibility(mode == 0 ? View.VISIBLE : View.GONE);

        // This looks up the same camera_fliper_btn view as above. The listener set here replaces
        // the earlier one, and the button's visibility now depends on mode alone.
        selectFlipperBtn = contentView.findViewById(R.id.camera_fliper_btn);
        selectFlipperBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getBus().post(new ChangeCameraLensEvent());
            }
        });
        selectFlipperBtn.setVisibility(mode == 0 ? View.VISIBLE : View.GONE);

        contentView.findViewById(R.id.cover_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Loads the profile for the current account before allowing a cover change. A
                // successful result for an account created less than two days ago
                // (Constant.TIME_ONE_DAY * 2) shows a warning instead of the picker.
                UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, new EventCallback() {
                    @Override
                    public void callback(Event host) {
                        if (ret == 1 && host != null && System.currentTimeMillis() - host.CreateTime < Constant.TIME_ONE_DAY * 2L) {
                            new AlertDialog.Builder(getContext()).setTitle(R.string.warning).setMessage(R.string.tip_new_user_cannot_change_image).setPositiveButton(R.string.cancel,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).show();
                        } else {
                            // Opens the photo picker with request code 30. onActivityResult stores
                            // the first returned path as coverPath.
                            PickPhotoActivity.pickPhoto(getActivity(), 30, 1);
                        }
                    }
                });
            }
        });

        contentView.findViewById(R.id.tag_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TagPopupWindow.show(getActivity(), AppConfiguration.get().tagsId, new TagPopupWindow.Callback() {
                    @Override
                    public void callback(String tag) {
                        // The chosen tag is appended wrapped in hashes. A tag "music" adds
                        // "#music#" at the end of the title.
                        titleEditBox.append("#" + tag + "#");
                    }
                });
            }
        });

        moreActionBtn = contentView.findViewById(R.id.more_action_btn);
        moreActionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the live video form in mode 0 and the live audio form in mode 1. Any other
                // mode does nothing.
                if (mode == 0) {
                    ChatFormActivity.doLiveVideoForm(getActivity());
                } else if (mode == 1) {
                    ChatFormActivity.doLiveAudioForm(getActivity());
                }
            }
        });

        contentView.findViewById(R.id.weibo_share_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        contentView.findViewById(R.id.twitter_share_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        contentView.findViewById(R.id.start_broadcast_btn).setOnClickListener(new View.OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onClick(View v) {
                // importLocalMusic only starts an async task, so the start event below is posted
                // without waiting for the music scan.
                importLocalMusic();
                // For these two apps the current stream target is posted again so receivers see
                // the final live-only state before the start event.
                if ("livezorro".equals(AppConfiguration.get().APP) || "poollive".equals(AppConfiguration.get().APP)) {
                    EventBus.getBus().post(new StreamTargetChangeEvent(liveOnlyBtn.isSelected() ? 2 : 0, AppConfiguration.get().rtmpOnly, true));
                }
                // Bundles the title (the typed text or the hint), cover, shop URL, filter, mode
                // and the four toggle states, then attaches the extras collected from the form
                // results.
                StartBroadcastEvent sbe = new StartBroadcastEvent(getEditTitle(), coverPath, shopUrl, filter,
                        mode, canCommentBtn.isSelected(), canDownloadBtn.isSelected(), withLocationBtn.isSelected(), setPrivateBtn.isSelected());
                sbe.point = point;
                sbe.cashpoint = cashpoint;
                sbe.content = content;
                sbe.passcode = passcode;
                sbe.quality = quality;
                EventBus.getBus().post(sbe);
                SystemUtil.hideSoftKeyboard(titleEditBox);
            }
        });

        return contentView;
    }

    /**
     * Reads the cached music list stored under the profile id as a string. A device scan is
     * started only when that cache is missing or empty.
     */
    private void importLocalMusic() {
        List<AudioEntry> entries = CacheUtils.getMusicDataToFile(getActivity(), "" + AppConfiguration.get().PROFILE_ID);
        if (entries == null || entries.size() == 0) {
            new GetAudiosTask(getActivity()).execute();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Focuses the title and raises the keyboard as soon as the view exists.
        titleEditBox.requestFocus();
        SystemUtil.showSoftKeyboard(titleEditBox);
        super.onViewCreated(view, savedInstanceState);
    }

    @NonNull
    private String getEditTitle() {
        // An empty title field yields the hint text, so the returned title is never blank unless
        // the hint is.
        return TextUtils.isEmpty(titleEditBox.getText().toString()) ? titleEditBox.getHint().toString() : titleEditBox.getText().toString();
    }

    @Override
    public void onPause() {
        // For livezorro, pausing posts the live-only state once more.
        if ("livezorro".equals(AppConfiguration.get().APP)) {
            EventBus.getBus().post(new StreamTargetChangeEvent(liveOnlyBtn.isSelected() ? 2 : 0, AppConfiguration.get().rtmpOnly, true));
        }
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK are ignored, so the stored fields keep their previous
        // values.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 30) {
                String[] imagePathes = data.getStringArrayExtra("photos");
                // An empty photo array leaves coverPath unchanged.
                if (imagePathes.length > 0) {
                    coverPath = imagePathes[0];
                }
            } else if (requestCode == 10 || requestCode == 11) {
                // nothing to handle for these request codes
            } else if (requestCode == 18) {
                shopUrl = data.getStringExtra("text");
            } else if (requestCode == 27 || requestCode == 28) {
                // Each extra is copied only when present, so a later result does not clear values
                // set by an earlier one.
                if (data.hasExtra("content")) {
                    content = data.getStringExtra("content");
                }
                if (data.hasExtra("point")) {
                    point = data.getStringExtra("point");
                }
                if (data.hasExtra("cashpoint")) {
                    cashpoint = data.getStringExtra("cashpoint");
                }
                if (data.hasExtra("passcode")) {
                    passcode = data.getStringExtra("passcode");
                }
                if (data.hasExtra("quality")) {
                    // Under the Android Intent API, the 4.5 default is returned only when the
                    // stored quality extra is not a float.
                    quality = data.getFloatExtra("quality", 4.5f);
                }
            }
        }
    }

    /**
     * Dismisses any tip already anchored to this view first, so repeated taps replace the tip
     * rather than stack it. The new tip's tag is an Integer used as the message code for
     * dismissing it after 1000 ms.
     */
    private void popTip(String text, View view) {
        mToolTipsManager.findAndDismiss(view);
        ToolTip.Builder builder = new ToolTip.Builder(getContext(), view, contentView, text, 0);
        builder.setAlign(0);
        ToolTip tip = builder.build();
        Integer tipButton = (Integer) mToolTipsManager.show(tip).getTag();
        uiHandler.sendEmptyMessageDelayed(tipButton, 1000);
    }

    /**
     * A Handler made with the no-argument constructor binds to the looper of the thread that
     * creates the fragment. It closes the tip whose id arrives as msg.what.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            mToolTipsManager.dismiss((Integer) msg.what);
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters from the bus registration made in onCreateView.
        EventBus.getBus().unregister(this);
    }

    /**
     * Scans device audio off the main thread and caches up to five matching entries. Its results
     * use the outer fragment's getActivity when writing the cache file.
     */
    private class GetAudiosTask extends AsyncTask<Void, Void, List<AudioEntry>> {
        Context context;

        GetAudiosTask(Context context) {
            this.context = context;
        }

        @Override
        protected List<AudioEntry> doInBackground(Void... params) {
            // Always asks for page mPage of size PAGE_SIZE, so with mPage at 1 it reads the first
            // 20 rows.
            return getLocalAudioes(context, mPage, PAGE_SIZE);
        }

        @Override
        protected void onPostExecute(List<AudioEntry> result) {
            super.onPostExecute(result);
            // Only the first five results are stored, then the cache is written to file once. A
            // null or empty result writes nothing.
            if (result != null && result.size() > 0) {
                for (int i = 0; i < result.size() && i < 5; i++) {
                    CacheUtils.setMusicData(result.get(i));
                }
                CacheUtils.setMusicDataToFile(getActivity());
            }
        }

        private ArrayList<AudioEntry> getLocalAudioes(Context context, int page, int size) {
            StringBuilder sb = new StringBuilder();
            // Builds "mime_type=? or " once per supported format, four times for the four formats.
            for (int i = 0, length = SUPPORT_DECODE_AUDIOFORMAT.length; i != length; ++i) {
                sb.append(MediaStore.Audio.AudioColumns.MIME_TYPE + "=? or ");
            }
            // Deleting the last three characters removes the trailing "or " and leaves "...=? ".
            // That gives four placeholders matching the four arguments.
            sb.delete(sb.length() - 3, sb.length());
            String selection = sb.toString();

            // The LIMIT clause rides on the sort order. Page 1 with size 20 gives "title_key LIMIT
            // 0 , 20 ".
            String sortOrder = String.format("%s LIMIT %s , %s ", MediaStore.Audio.AudioColumns.TITLE_KEY,
                    (page - 1) * size, size);
            // The numbered projection fixes the column indexes the loop reads below, so reordering
            // it would shift every getter.
            Cursor cursor = context.getContentResolver().query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Audio.AudioColumns._ID, // 0
                            MediaStore.Audio.AudioColumns.DISPLAY_NAME, // 1
                            MediaStore.Audio.AudioColumns.TITLE, // 2
                            MediaStore.Audio.AudioColumns.DURATION, // 3
                            MediaStore.Audio.AudioColumns.ARTIST, // 4
                            MediaStore.Audio.AudioColumns.ALBUM, // 5
                            MediaStore.Audio.AudioColumns.YEAR, // 6
                            MediaStore.Audio.AudioColumns.MIME_TYPE, // 7
                            MediaStore.Audio.AudioColumns.SIZE, // 8
                            MediaStore.Audio.AudioColumns.DATA, // 9
                    }, selection, SUPPORT_DECODE_AUDIOFORMAT, sortOrder);
            ArrayList<AudioEntry> entries = new ArrayList<>();
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        // Reads the size column as a number. Only files larger than
                        // 800000 bytes are kept, so short clips never reach the cache.
                        long fileSize = cursor.getLong(8);
                        if (fileSize > 800000) {
                            AudioEntry audioEntry = new AudioEntry();
                            audioEntry.id = cursor.getLong(0);
                            audioEntry.fileName = cursor.getString(1);
                            audioEntry.title = cursor.getString(2);
                            audioEntry.duration = cursor.getInt(3);
                            audioEntry.artist = cursor.getString(4);
                            audioEntry.album = cursor.getString(5);
                            audioEntry.year = cursor.getString(6);
                            // The MIME type is trimmed before storing.
                            audioEntry.mime = cursor.getString(7).trim();
                            // The same size column read as a number above is stored again as a
                            // string.
                            audioEntry.size = cursor.getString(8);
                            audioEntry.fileUrl = cursor.getString(9);
                            entries.add(audioEntry);
                        }
                    } while (cursor.moveToNext());
                }
                // The cursor is closed after the loop. A null cursor skips this block and returns
                // an empty list.
                cursor.close();
            }
            return entries;
        }
    }
}
