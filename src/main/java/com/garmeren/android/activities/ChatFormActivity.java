/*
 * Hosts one posting form whose visible fields depend on a form type passed in the launching
 * intent, and turns what the user enters into either a result bundle or server requests. Static
 * launchers set the form type and, for all but the two live forms, an event ID. onCreate hides
 * sections for that type, and the menu's done action calls the matching submit method. Live forms
 * hand their values back to the caller through setResult; the other forms build a NameValue list
 * and call submit, which asks ChatProxy for a chat and then runs a NextStepTask that carries that
 * chat. Picture posts upload one file and send its URL to the chat, while short video and remux
 * posts chain compression (short video only), segmenting and a queued upload of the segment
 * directory, with worker-thread progress shown through ProgressHandler.
 */
package com.garmeren.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.ChatChangedEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferQueueListener;
import com.garmeren.android.transfer.TransferUploadListener;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.Constant;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.MediaUtil;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.TagPopupWindow;
import com.garmeren.android.view.audio.entry.AudioEntry;
import com.garmeren.android.view.audio.util.CacheUtils;
import com.garmeren.android.widget.CircleProgressBar;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import net.jalrivo.ffmpegwrapper.SegmentWrapper;

import org.m4m.CompressWrapper;

public class ChatFormActivity extends DefaultActivity {
    private static final String TAG = "ChatFormActivity";

    /**
     * Form types carried in the "form_type" intent extra. onCreate and onOptionsItemSelected
     * switch on them, and any other value, including the -1 default, makes onCreate finish the
     * activity.
     */
    private static final int FORM_LIVEVIDEO = 0;
    private static final int FORM_LIVEAUDIO = 1;
    private static final int FORM_SHORTVIDEO = 2;
    private static final int FORM_PICTURE = 3;
    private static final int FORM_LINK = 4;
    private static final int FORM_REMUX = 5;

    /**
     * Bar value set when a step reports completion through message code 2.
     */
    private static final int MAX_PROGRESS = 100;

    /**
     * Target event for created posts. It is -1 when the intent has no "eventId" extra, which only
     * the two live forms accept.
     */
    private Long eventId;
    /**
     * Current form type. It is read once in onCreate and used again when the done action is
     * pressed.
     */
    private int mode;

    private RadioGroup radioGroupSelectBtn;
    private ImageView pictureSelectBtn;
    private ImageView shortVideoSelectBtn;
    private TextView linkEditBox;
    private TextView titleEditBox;
    private TextView contentEditBox;
    private CheckBox locationCheckBox;
    private CheckBox commentCheckBox;
    private CheckBox privateCheckBox;
    private TextView tagSelectBtn;
    private TextView passcodeSelectBtn;
    private EditText cashpointEditBox;
    private EditText shopurlEditBox;
    private TextView qualitySelectBtn;

    private View progressLayout;
    private CircleProgressBar progressBarView;
    private TextView progressTipView;

    private TextView musicSelectBtn;
    /**
     * Blocking dialog shown by submitPicture and submitLink. It is null in the other flows, so
     * every dismiss site checks it first.
     */
    private ProgressDialog progress;

    /**
     * Created along with the activity on the main thread, so the no-argument Handler constructor
     * binds it to the main looper. Callbacks from worker threads use it to update the progress
     * views.
     */
    private ProgressHandler progressHandler = new ProgressHandler();

    /**
     * Request code for the local music picker. onActivityResult handles its result by reloading
     * the saved music list rather than reading the returned intent.
     */
    private static final int REQUEST_CODE_ADD_MUSIC = 1;

    private Set<AudioEntry> addAudioTracks = new HashSet<AudioEntry>();

    /**
     * The form type and eventId come from the intent, and non-live types need eventId >= 0. For
     * example, a picture form opened without an eventId reads -1 and finishes before any view is
     * bound. initView must run before the per-type init, because those methods use the fields it
     * assigns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarTitle(getString(R.string.create));
        setContentView(R.layout.activity_chat_form);
        mode = getIntent().getIntExtra("form_type", -1);
        eventId = getIntent().getLongExtra("eventId", -1);
        if (mode != FORM_LIVEVIDEO && mode != FORM_LIVEAUDIO && eventId < 0) {
            finish();
            // Returning here keeps initView and the per-type setup from running on an activity
            // that is already finishing.
            return;
        }
        initView();

        switch (mode) {
            case FORM_LIVEVIDEO:
                initLiveVideo();
                break;
            case FORM_LIVEAUDIO:
                initLiveAudio();
                break;
            case FORM_SHORTVIDEO:
                initShortVideo();
                break;
            case FORM_PICTURE:
                initPicture();
                break;
            case FORM_LINK:
                initLink();
                break;
            case FORM_REMUX:
                initRemux();
                break;
            // An unknown type with a valid eventId still passes the first check and runs initView,
            // then finishes here.
            default:
                finish();
                break;
        }
    }

    /**
     * Inflates one of two menu resources, chosen by the configured APP string.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if ("poollive".equals(AppConfiguration.get().APP)) {
            getMenuInflater().inflate(R.menu.menu_action_done_poollive, menu);
        } else {
            getMenuInflater().inflate(R.menu.menu_action_done, menu);
        }
        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Home closes the form with no result set. Done dispatches on mode to exactly one submit
     * method. Both paths then fall through to the superclass, whose value is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuItemId = item.getItemId();
        if (menuItemId == android.R.id.home) {
            finish();
        } else if (menuItemId == R.id.action_done) {
            switch (mode) {
                case FORM_LIVEVIDEO:
                    submitLiveVideo();
                    break;
                case FORM_LIVEAUDIO:
                    submitLiveAudio();
                    break;
                case FORM_SHORTVIDEO:
                    submitShortVideo();
                    break;
                case FORM_PICTURE:
                    submitPicture();
                    break;
                case FORM_LINK:
                    submitLink();
                    break;
                case FORM_REMUX:
                    submitRemux();
                    break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Binds every view that any form type uses and wires up the pickers; the per-type init methods
     * only hide sections afterwards. Selections are kept for submit in different places: tags and
     * passcode as the text of their TextViews, quality as a Float view tag, and media paths as the
     * tags of the picker ImageViews.
     */
    private void initView() {
        radioGroupSelectBtn = (RadioGroup) findViewById(R.id.radioGroup_state_select);

        pictureSelectBtn = (ImageView) findViewById(R.id.picture_select_btn);
        pictureSelectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PickPhotoActivity.pickPhoto(ChatFormActivity.this, 1);
            }
        });

        shortVideoSelectBtn = (ImageView) findViewById(R.id.shortvideo_select_btn);
        shortVideoSelectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PickVideoActivity.pickVideo(ChatFormActivity.this);
            }
        });

        linkEditBox = (EditText) findViewById(R.id.link_edit_box);
        titleEditBox = (EditText) findViewById(R.id.title_edit_box);
        contentEditBox = (EditText) findViewById(R.id.content_edit_box);
        // For one configured APP value the content section is hidden on every form, so its text
        // stays empty and no content or message is sent.
        if ("poollive".equals(AppConfiguration.get().APP)) {
            findViewById(R.id.content_layout).setVisibility(View.GONE);
        }
        locationCheckBox = (CheckBox) findViewById(R.id.location_check_box);
        commentCheckBox = (CheckBox) findViewById(R.id.comment_check_box);
        privateCheckBox = (CheckBox) findViewById(R.id.private_check_box);

        tagSelectBtn = (TextView) findViewById(R.id.tag_select_btn);
        passcodeSelectBtn = (TextView) findViewById(R.id.passcode_select_btn);
        passcodeSelectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The entered code comes back in the "pin" extra and becomes this button's text,
                // which every submit method reads as the passcode.
                ValidatePinActivity.startValidate(ChatFormActivity.this, null, getString(R.string.set_passcode_tip));
            }
        });
        tagSelectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each chosen tag is appended as #tag#, so picking a and then b leaves "#a##b#".
                // The submit methods later add that text to the title.
                TagPopupWindow.show(ChatFormActivity.this, AppConfiguration.get().tagsId, new TagPopupWindow.Callback() {
                    @Override
                    public void callback(String text) {
                        tagSelectBtn.append("#" + text + "#");
                    }
                });
            }
        });

        cashpointEditBox = (EditText) findViewById(R.id.cashpoint_edit_box);
        shopurlEditBox = (EditText) findViewById(R.id.shopurl_edit_box);

        qualitySelectBtn = (TextView) findViewById(R.id.quality_select_btn);
        qualitySelectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(ChatFormActivity.this).setTitle(R.string.select)
                        .setItems(R.array.video_quality_names, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // which indexes both this name array and
                                // Constant.VIDEO_QUALITY_VALUES, so the two must keep the same
                                // length and order.
                                String[] qualityNames = getResources().getStringArray(R.array.video_quality_names);
                                qualitySelectBtn.setText(qualityNames[which]);
                                // Stored as a Float because submitLiveVideo casts the tag back to
                                // Float. If nothing is chosen the tag stays null and no quality is
                                // returned.
                                qualitySelectBtn.setTag(Float.valueOf(Constant.VIDEO_QUALITY_VALUES[which]));
                                dialog.dismiss();
                            }
                        }).setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
            }
        });

        progressLayout = findViewById(R.id.progress_layout);
        progressBarView = (CircleProgressBar) findViewById(R.id.progress_bar_view);
        progressTipView = (TextView) findViewById(R.id.progress_tip_view);

        musicSelectBtn = (TextView) findViewById(R.id.music_select_btn);
        // The picker's result is handled in onActivityResult under REQUEST_CODE_ADD_MUSIC.
        musicSelectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContainerActivity.goForResult(ChatFormActivity.this,
                        ContainerActivity.TYPE_LOCAL_MUSIC,
                        REQUEST_CODE_ADD_MUSIC,
                        "Local Music");
            }
        });

        // The initial music label lists each cached entry's fileName followed by a newline, so two
        // entries x and y give "x\ny\n". An empty list leaves the label empty.
        List<AudioEntry> musicData = CacheUtils.getMusicData();
        String songTitle = "";
        for (int position = 0; position < musicData.size(); position++) {
            songTitle += musicData.get(position).fileName + "\n";
        }
        musicSelectBtn.setText(songTitle);

    }

    /**
     * Hides the media, link, title, location, privacy, tag and comment sections and shows the
     * music section. The fields still visible are the ones submitLiveVideo returns.
     */
    private void initLiveVideo() {
        radioGroupSelectBtn.setVisibility(View.GONE);
        findViewById(R.id.shortvideo_layout).setVisibility(View.GONE);
        findViewById(R.id.picture_layout).setVisibility(View.GONE);
        findViewById(R.id.link_layout).setVisibility(View.GONE);
        findViewById(R.id.title_layout).setVisibility(View.GONE);
        findViewById(R.id.location_layout).setVisibility(View.GONE);
        findViewById(R.id.private_layout).setVisibility(View.GONE);
        findViewById(R.id.tag_layout).setVisibility(View.GONE);
        findViewById(R.id.comment_layout).setVisibility(View.GONE);
        findViewById(R.id.music_setting_view).setVisibility(View.VISIBLE);
        findViewById(R.id.music_layout).setVisibility(View.VISIBLE);
    }

    /**
     * Same as initLiveVideo, but it also hides the video settings and quality, which
     * submitLiveAudio does not read.
     */
    private void initLiveAudio() {
        radioGroupSelectBtn.setVisibility(View.GONE);
        findViewById(R.id.shortvideo_layout).setVisibility(View.GONE);
        findViewById(R.id.picture_layout).setVisibility(View.GONE);
        findViewById(R.id.link_layout).setVisibility(View.GONE);
        findViewById(R.id.title_layout).setVisibility(View.GONE);
        findViewById(R.id.location_layout).setVisibility(View.GONE);
        findViewById(R.id.private_layout).setVisibility(View.GONE);
        findViewById(R.id.tag_layout).setVisibility(View.GONE);
        findViewById(R.id.video_setting_view).setVisibility(View.GONE);
        findViewById(R.id.quality_layout).setVisibility(View.GONE);
        findViewById(R.id.comment_layout).setVisibility(View.GONE);
        findViewById(R.id.music_setting_view).setVisibility(View.VISIBLE);
        findViewById(R.id.music_layout).setVisibility(View.VISIBLE);
    }

    /**
     * The video path from the intent becomes the picker's tag, which postVideoResource later reads
     * as the compression input. The comment box starts checked, which the submit methods turn into
     * subtype "0".
     */
    private void initShortVideo() {
        radioGroupSelectBtn.setVisibility(View.GONE);
        findViewById(R.id.picture_layout).setVisibility(View.GONE);
        findViewById(R.id.link_layout).setVisibility(View.GONE);
        findViewById(R.id.video_setting_view).setVisibility(View.GONE);
        findViewById(R.id.quality_layout).setVisibility(View.GONE);
        String path = getIntent().getStringExtra("video_path");
        shortVideoSelectBtn.setTag(path);
        commentCheckBox.setChecked(true);
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MICRO_KIND);
        shortVideoSelectBtn.setImageBitmap(bitmap);
    }

    /**
     * The "picture_path" extra must be non-null, since it is wrapped in a File for Picasso. The
     * path is stored as the picker's tag for postImageResource, and the preview is resized to the
     * ImageView's layout size and center-cropped.
     */
    private void initPicture() {
        radioGroupSelectBtn.setVisibility(View.GONE);
        findViewById(R.id.shortvideo_layout).setVisibility(View.GONE);
        findViewById(R.id.link_layout).setVisibility(View.GONE);
        findViewById(R.id.video_setting_view).setVisibility(View.GONE);
        findViewById(R.id.quality_layout).setVisibility(View.GONE);
        findViewById(R.id.music_setting_view).setVisibility(View.VISIBLE);
        findViewById(R.id.music_layout).setVisibility(View.VISIBLE);

        String path = getIntent().getStringExtra("picture_path");
        pictureSelectBtn.setTag(path);
        // Unlike the other forms, comments start unchecked here, so subtype defaults to "1" unless
        // the user checks the box.
        commentCheckBox.setChecked(false);
        Picasso.with(this)
                .load(new File(path))
                .resize(pictureSelectBtn.getLayoutParams().width, pictureSelectBtn.getLayoutParams().height)
                .centerCrop()
                .into(pictureSelectBtn);
    }

    /**
     * Unlike the other media forms it keeps the radio group visible. The group's selection decides
     * whether submitLink adds #file to extrainfo.
     */
    private void initLink() {
        findViewById(R.id.picture_layout).setVisibility(View.GONE);
        findViewById(R.id.shortvideo_layout).setVisibility(View.GONE);
        findViewById(R.id.title_layout).setVisibility(View.GONE);
        findViewById(R.id.content_layout).setVisibility(View.GONE);
        findViewById(R.id.video_setting_view).setVisibility(View.GONE);
        findViewById(R.id.quality_layout).setVisibility(View.GONE);
        commentCheckBox.setChecked(true);
    }

    /**
     * The link box stays visible because submitRemux requires it and passes its text to cutVideo
     * as the input.
     */
    private void initRemux() {
        radioGroupSelectBtn.setVisibility(View.GONE);
        findViewById(R.id.picture_layout).setVisibility(View.GONE);
        findViewById(R.id.shortvideo_layout).setVisibility(View.GONE);
        findViewById(R.id.title_layout).setVisibility(View.GONE);
        commentCheckBox.setChecked(true);
    }

    /**
     * Only RESULT_OK results are handled. The request code selects what to read: the "photos"
     * extra (2), the "videos" extra (10), the "pin" extra (0), or the saved music list
     * (REQUEST_CODE_ADD_MUSIC).
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode == RESULT_OK) {
            if (requestCode == 2) {
                String[] pathes = intent.getStringArrayExtra("photos");
                // Only the first path is used. An empty array leaves the previous selection and
                // its preview in place.
                if (pathes.length > 0) {
                    String path = pathes[0];
                    pictureSelectBtn.setTag(path);
                    Picasso.with(this)
                            .load(new File(path))
                            .resize(pictureSelectBtn.getLayoutParams().width, pictureSelectBtn.getLayoutParams().height)
                            .centerCrop()
                            .into(pictureSelectBtn);
                }
            } else if (requestCode == 10) {
                // Replaces the tag that postVideoResource will compress and refreshes the
                // thumbnail from the new path.
                String[] videos = intent.getStringArrayExtra("videos");
                if (videos.length > 0) {
                    String path = videos[0];
                    shortVideoSelectBtn.setTag(path);
                    Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MICRO_KIND);
                    shortVideoSelectBtn.setImageBitmap(bitmap);
                }
            } else if (requestCode == 0) {
                String pin = intent.getStringExtra("pin");
                passcodeSelectBtn.setText(pin);
            } else if (requestCode == REQUEST_CODE_ADD_MUSIC) {
                // Reloads the list saved for the current PROFILE_ID instead of reading the result
                // intent. A null list clears the label.
                List<AudioEntry> musicData = CacheUtils.getMusicDataToFile(this, AppConfiguration.get().PROFILE_ID + "");
                String songTitle = "";
                if (musicData != null) {
                    for (int position = 0; position < musicData.size(); position++) {
                        songTitle += musicData.get(position).fileName + "\n";
                    }
                }
                musicSelectBtn.setText(songTitle);
            }
        }
    }

    /**
     * No server call is made for live forms: the values go back to the caller as extras and the
     * activity finishes. cashpoint is always present, possibly as an empty string, while content,
     * shopurl, quality and passcode are added only when set.
     */
    private void submitLiveVideo() {
        Intent intent = new Intent();
        Bundle paras = new Bundle();
        if (!TextUtils.isEmpty(contentEditBox.getText().toString())) {
            paras.putString("content", contentEditBox.getText().toString());
        }
        paras.putString("cashpoint", cashpointEditBox.getText().toString());
        if (!TextUtils.isEmpty(shopurlEditBox.getText().toString())) {
            paras.putString("shopurl", shopurlEditBox.getText().toString());
        }
        if (qualitySelectBtn.getTag() != null) {
            // The cast depends on the tag holding the Float stored by the quality dialog.
            paras.putFloat("quality", (Float)qualitySelectBtn.getTag());
        }
        if (!TextUtils.isEmpty(passcodeSelectBtn.getText())) {
            paras.putString("passcode", passcodeSelectBtn.getText().toString());
        }

        intent.putExtras(paras);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Returns the same bundle as submitLiveVideo, minus quality.
     */
    private void submitLiveAudio() {
        Intent intent = new Intent();
        Bundle paras = new Bundle();
        if (!TextUtils.isEmpty(contentEditBox.getText().toString())) {
            paras.putString("content", contentEditBox.getText().toString());
        }
        paras.putString("cashpoint", cashpointEditBox.getText().toString());
        if (!TextUtils.isEmpty(shopurlEditBox.getText().toString())) {
            paras.putString("shopurl", shopurlEditBox.getText().toString());
        }
        if (!TextUtils.isEmpty(passcodeSelectBtn.getText())) {
            paras.putString("passcode", passcodeSelectBtn.getText().toString());
        }

        intent.putExtras(paras);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Builds the request fields, then hands off to postVideoResource, which creates the chat and
     * runs the compress, cut and upload chain.
     */
    private void submitShortVideo() {
        List<NameValue> params = NameValue.list();

        // cashpoints is sent only when Util.isInteger accepts the text. Otherwise the field is
        // left out, not sent as empty.
        if (Util.isInteger(cashpointEditBox.getText().toString())) {
            params.add(new NameValue("cashpoints", cashpointEditBox.getText().toString()));
        }
        String extrainfo = "";
        if (!TextUtils.isEmpty(shopurlEditBox.getText().toString())) {
            // extrainfo joins the shop URL and passcode with one space: shop "s" and passcode "12"
            // give "#shopurl=s #passcode=12". With neither set it stays empty and is not sent.
            extrainfo = "#shopurl=" + shopurlEditBox.getText().toString();
        }
        if (!TextUtils.isEmpty(passcodeSelectBtn.getText().toString())) {
            extrainfo += (TextUtils.isEmpty(extrainfo) ? "" : " ") + "#passcode=" + passcodeSelectBtn.getText().toString();
        }
        if (!TextUtils.isEmpty(extrainfo)) {
            params.add(new NameValue("extrainfo", extrainfo));
        }
        // geocode is "lat,lng" taken from AppConfiguration. It is sent only when the box is
        // checked and Util.validateLocation accepts the pair.
        if (locationCheckBox.isChecked() && Util.validateLocation(AppConfiguration.get().lat, AppConfiguration.get().lng)) {
            params.add(new NameValue("geocode", "" + AppConfiguration.get().lat + "," + AppConfiguration.get().lng));
        }
        if (!TextUtils.isEmpty(contentEditBox.getText().toString())) {
            params.add(new NameValue("message", contentEditBox.getText().toString()));
        }
        String title = "";
        if (!TextUtils.isEmpty(titleEditBox.getText().toString())) {
            title = titleEditBox.getText().toString();
        }
        // Tags follow the title after a space. With no title the result begins with that space,
        // for example " #a#".
        if (!TextUtils.isEmpty(tagSelectBtn.getText().toString())) {
            title += " " + tagSelectBtn.getText().toString();
        }
        if (!TextUtils.isEmpty(title)) {
            params.add(new NameValue("title", title));
        }
        // pf follows the private box and type is fixed. Both codes are sent as literal strings.
        params.add(new NameValue("pf", privateCheckBox.isChecked() ? "11" : "12"));
        params.add(new NameValue("type", "14"));
        // For one APP value subtype is fixed and passed as an int through another NameValue
        // constructor. Otherwise the comment box decides it.
        if ("poollive".equals(AppConfiguration.get().APP)) {
            params.add(new NameValue("subtype", 22));
        } else {
            params.add(new NameValue("subtype", commentCheckBox.isChecked() ? "0" : "1"));
        }
        FileUtil.getDirectory("cache");
        postVideoResource(params, shortVideoSelectBtn);
    }

    /**
     * Builds the same fields as submitShortVideo, except that subtype always follows the comment
     * box. postImageResource then creates the chat and uploads the picture while the dialog is up.
     */
    private void submitPicture() {
        // Not cancelable. It is dismissed only by the fileurl update callback, by submitFailed or when submit fails,
        // so any other exit path leaves it on screen.
        progress = ProgressDialog.show(this, null, null, false, false);

        List<NameValue> params = NameValue.list();
        if (Util.isInteger(cashpointEditBox.getText().toString())) {
            params.add(new NameValue("cashpoints", cashpointEditBox.getText().toString()));
        }
        String extrainfo = "";
        if (!TextUtils.isEmpty(shopurlEditBox.getText().toString())) {
            extrainfo = "#shopurl=" + shopurlEditBox.getText().toString();
        }
        if (!TextUtils.isEmpty(passcodeSelectBtn.getText().toString())) {
            extrainfo += (TextUtils.isEmpty(extrainfo) ? "" : " ") + "#passcode=" + passcodeSelectBtn.getText().toString();
        }
        if (!TextUtils.isEmpty(extrainfo)) {
            params.add(new NameValue("extrainfo", extrainfo));
        }
        if (locationCheckBox.isChecked() && Util.validateLocation(AppConfiguration.get().lat, AppConfiguration.get().lng)) {
            params.add(new NameValue("geocode", "" + AppConfiguration.get().lat + "," + AppConfiguration.get().lng));
        }
        if (!TextUtils.isEmpty(contentEditBox.getText().toString())) {
            params.add(new NameValue("message", contentEditBox.getText().toString()));
        }
        String title = "";
        if (!TextUtils.isEmpty(titleEditBox.getText().toString())) {
            title = titleEditBox.getText().toString();
        }
        if (!TextUtils.isEmpty(tagSelectBtn.getText().toString())) {
            title += " " + tagSelectBtn.getText().toString();
        }
        if (!TextUtils.isEmpty(title)) {
            params.add(new NameValue("title", title));
        }
        params.add(new NameValue("pf", privateCheckBox.isChecked() ? "11" : "12"));
        params.add(new NameValue("type", "14"));
        params.add(new NameValue("subtype", commentCheckBox.isChecked() ? "0" : "1"));

        postImageResource(params, pictureSelectBtn);
    }

    /**
     * Sends the link text as pageurl and passes a null task to submit, so nothing runs after the
     * chat is created.
     */
    private void submitLink() {
        List<NameValue> params = NameValue.list();
        // The dialog is shown before the request. submit finishes the activity on success, or
        // dismisses the dialog and shows a toast on failure.
        progress = ProgressDialog.show(this, null, null, false, false);
        if (!TextUtils.isEmpty(linkEditBox.getText().toString())) {
            params.add(new NameValue("pageurl", linkEditBox.getText().toString()));
        }
        if (Util.isInteger(cashpointEditBox.getText().toString())) {
            params.add(new NameValue("cashpoints", cashpointEditBox.getText().toString()));
        }
        String extrainfo = "";
        if (!TextUtils.isEmpty(shopurlEditBox.getText().toString())) {
            extrainfo = "#shopurl=" + shopurlEditBox.getText().toString();
        }
        if (!TextUtils.isEmpty(passcodeSelectBtn.getText().toString())) {
            extrainfo += (TextUtils.isEmpty(extrainfo) ? "" : " ") + "#passcode=" + passcodeSelectBtn.getText().toString();
        }
        // #file is added unless the video radio button is the checked one, and having no button
        // checked also adds it. Passcode "12" with another option checked gives "#passcode=12
        // #file".
        extrainfo += (TextUtils.isEmpty(extrainfo) ? "" : " ") + (radioGroupSelectBtn.getCheckedRadioButtonId() == R.id.radioButton_video ? "" : "#file");
        if (!TextUtils.isEmpty(extrainfo)) {
            params.add(new NameValue("extrainfo", extrainfo));
        }
        if (locationCheckBox.isChecked() && Util.validateLocation(AppConfiguration.get().lat, AppConfiguration.get().lng)) {
            params.add(new NameValue("geocode", "" + AppConfiguration.get().lat + "," + AppConfiguration.get().lng));
        }
        if (!TextUtils.isEmpty(contentEditBox.getText().toString())) {
            params.add(new NameValue("message", contentEditBox.getText().toString()));
        }
        String title = "";
        if (!TextUtils.isEmpty(titleEditBox.getText().toString())) {
            title = titleEditBox.getText().toString();
        }
        if (!TextUtils.isEmpty(tagSelectBtn.getText().toString())) {
            title += " " + tagSelectBtn.getText().toString();
        }
        if (!TextUtils.isEmpty(title)) {
            params.add(new NameValue("title", title));
        }
        params.add(new NameValue("pf", privateCheckBox.isChecked() ? "11" : "12"));
        params.add(new NameValue("type", "14"));
        params.add(new NameValue("subtype", commentCheckBox.isChecked() ? "0" : "1"));
        submit(params, null);
    }

    /**
     * Runs once submit has created the chat. It uploads the file named by the ImageView's tag
     * under a key built from ACCOUNT_ID, the new chat ID and the current time, such as
     * "flash/<account>/sc42-<millis>.jpg". It then sends the URL built from that key to the same
     * chat as fileurl.
     */
    private void postImageResource(final List<NameValue> params, final ImageView imageView) {
        submit(params, new NextStepTask() {
            @Override
            public void nextStep() {
                String key = "flash/" + AppConfiguration.get().ACCOUNT_ID + "/sc" + nChat.ID + "-" + System.currentTimeMillis() + ".jpg";
                TransferMgr transferMgr = new TransferMgr(ChatFormActivity.this);
                transferMgr.upload(key, imageView.getTag().toString(), new TransferUploadListener() {
                    @Override
                    public void onSuccess(Long id, String path, String key) {
                        // Deletes the file at the path the upload reports as done: the app's
                        // own copy of the picked photo, never the original.
                        File tmpFile = new File(path);
                        if (tmpFile.exists()) {
                            tmpFile.delete();
                        }
                        // The URL is rebuilt from TransferConfig's domain and the upload key, not
                        // taken from the listener's arguments.
                        String url = "http://" + TransferConfig.get().getS3Domain() + "/" + key;
                        List<NameValue> params = NameValue.list();
                        params.add(new NameValue("fileurl", url));
                        // Passes a null event and the new chat's ID, so the request goes to the
                        // chat that submit just returned rather than the event.
                        ChatProxy.getInstance().chatApi(null, nChat.getId(), params, new ChatCallback() {
                            @Override
                            public void callback(final Chat chat, List<Comment> comments) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The dialog closes whatever the outcome. On ret 1 the
                                        // change event is posted and the form closes; otherwise a
                                        // Snackbar anchored to the title box reports the failure
                                        // and the form stays open.
                                        if (progress != null && progress.isShowing()) {
                                            progress.dismiss();
                                        }
                                        if (ret == 1) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    EventBus.getBus().post(new ChatChangedEvent(2, chat));
                                                    finish();
                                                }
                                            });
                                        } else {
                                            Snackbar.make(titleEditBox, R.string.tip_update_failed, Snackbar.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            }
                        });
                    }

                    @Override
                    public void onFailure(Long id) {
                        // A failed upload leaves the chat already created on the server;
                        // submitFailed only reports the failure on screen.
                        submitFailed();
                    }
                });
            }
        });
    }

    /**
     * Chains three steps after the chat is created: compress the picked video to
     * cache/compress.mp4, cut it with its index at cache/<chatId>/<chatId>-.m3u8, then upload that
     * whole directory. submit sets nChat only on the outermost task, so each inner NextStepTask
     * receives the chat through its constructor.
     */
    private void postVideoResource(final List<NameValue> params, final ImageView imageView) {
        final File cacheDir = FileUtil.getDirectory("cache");
        submit(params, new NextStepTask() {
            @Override
            public void nextStep() {
                if (!cacheDir.exists()) {
                    cacheDir.mkdirs();
                }
                // One fixed file name is reused for every post, and cutVideo deletes it once
                // cutting ends.
                final String compressPath = new File(cacheDir, "compress.mp4").getAbsolutePath();
                compressVideo(imageView.getTag().toString(), compressPath, new NextStepTask(nChat) {
                    @Override
                    public void nextStep() {
                        // The directory is named by chat ID so each post's output stays separate,
                        // which lets uploadBroadcast upload every file it finds there.
                        File segmentDir = new File(cacheDir, nChat.ID + "");
                        if (!segmentDir.exists()) {
                            segmentDir.mkdirs();
                        }
                        final File indexFile = new File(segmentDir, nChat.ID + "-.m3u8");
                        cutVideo(compressPath, indexFile.getAbsolutePath(), true, new NextStepTask(nChat) {
                            @Override
                            void nextStep() {
                                uploadBroadcast(nChat, indexFile.getParentFile());
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Requires a non-empty link and builds the same fields as the other media forms. After the
     * chat is created it cuts the link's source straight into segments, with no compression, and
     * uploads them. cutVideo gets delay false here.
     */
    private void submitRemux() {
        if (TextUtils.isEmpty(linkEditBox.getText().toString())) {
            Toast.makeText(this, "Please enter the video link.", Toast.LENGTH_SHORT).show();
            return;
        }
        List<NameValue> params = NameValue.list();
        if (Util.isInteger(cashpointEditBox.getText().toString())) {
            params.add(new NameValue("cashpoints", cashpointEditBox.getText().toString()));
        }
        String extrainfo = "";
        if (!TextUtils.isEmpty(shopurlEditBox.getText().toString())) {
            extrainfo = "#shopurl=" + shopurlEditBox.getText().toString();
        }
        if (!TextUtils.isEmpty(passcodeSelectBtn.getText().toString())) {
            extrainfo += (TextUtils.isEmpty(extrainfo) ? "" : " ") + "#passcode=" + passcodeSelectBtn.getText().toString();
        }
        if (!TextUtils.isEmpty(extrainfo)) {
            params.add(new NameValue("extrainfo", extrainfo));
        }
        if (locationCheckBox.isChecked() && Util.validateLocation(AppConfiguration.get().lat, AppConfiguration.get().lng)) {
            params.add(new NameValue("geocode", "" + AppConfiguration.get().lat + "," + AppConfiguration.get().lng));
        }
        if (!TextUtils.isEmpty(contentEditBox.getText().toString())) {
            params.add(new NameValue("message", contentEditBox.getText().toString()));
        }
        String title = "";
        if (!TextUtils.isEmpty(titleEditBox.getText().toString())) {
            title = titleEditBox.getText().toString();
        }
        if (!TextUtils.isEmpty(tagSelectBtn.getText().toString())) {
            title += " " + tagSelectBtn.getText().toString();
        }
        if (!TextUtils.isEmpty(title)) {
            params.add(new NameValue("title", title));
        }
        params.add(new NameValue("pf", privateCheckBox.isChecked() ? "11" : "12"));
        params.add(new NameValue("type", "14"));
        params.add(new NameValue("subtype", commentCheckBox.isChecked() ? "0" : "1"));

        // Fetched before the request so the NextStepTask can capture it as a final local.
        final File cacheDir = FileUtil.getDirectory("cache");
        submit(params, new NextStepTask() {
            @Override
            public void nextStep() {
                if (!cacheDir.exists()) {
                    cacheDir.mkdirs();
                }
                File segmentDir = new File(cacheDir, nChat.ID + "");
                if (!segmentDir.exists()) {
                    segmentDir.mkdirs();
                }
                final File indexFile = new File(segmentDir, nChat.ID + "-.m3u8");
                // The link text is the cutVideo input. Its deletion step only removes the input if
                // it names an existing local file.
                cutVideo(linkEditBox.getText().toString(), indexFile.getAbsolutePath(), false, new NextStepTask(nChat) {
                    @Override
                    void nextStep() {
                        uploadBroadcast(nChat, indexFile.getParentFile());
                    }
                });
            }
        });
    }

    /**
     * Calls ChatProxy with this form's eventId and no chat ID and handles the reply on the UI
     * thread. Success needs both ret 1 and a non-null chat. Any other outcome dismisses the dialog
     * if it is showing and shows a toast, leaving the form open so the user can submit again.
     */
    private void submit(List<NameValue> params, final NextStepTask task) {
        ChatProxy.getInstance().chatApi(eventId, null, params, new ChatCallback() {
            @Override
            public void callback(final Chat chat, List<Comment> comments) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (ret == 1 && chat != null) {
                            if (task != null) {
                                // nChat has to be set before nextStep runs, because every later
                                // step reads the chat's ID from it.
                                task.nChat = chat;
                                task.nextStep();
                            } else {
                                // With no follow-up task, for example from submitLink, success
                                // posts the change event and closes the form straight away.
                                EventBus.getBus().post(new ChatChangedEvent(2, chat));
                                finish();
                            }
                        } else {
                            if (progress != null && progress.isShowing()) {
                                progress.dismiss();
                            }
                            Toast.makeText(ChatFormActivity.this, R.string.tip_submit_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    /**
     * Live forms are started for a result, with request code 27 here and 28 for audio, because
     * their values come back through setResult rather than a server call.
     */
    public static void doLiveVideoForm(Activity activity) {
        Intent in = new Intent(activity, ChatFormActivity.class);
        in.putExtra("form_type", FORM_LIVEVIDEO);
        activity.startActivityForResult(in, 27);
    }

    public static void doLiveAudioForm(Activity activity) {
        Intent in = new Intent(activity, ChatFormActivity.class);
        in.putExtra("form_type", FORM_LIVEAUDIO);
        activity.startActivityForResult(in, 28);
    }

    /**
     * Short video and remux, the two forms that run cutVideo, are the only launchers that check
     * SystemUtil.checkCpuArchInfo() first. When the check fails they show a toast and open
     * nothing.
     */
    public static void doShortVideoForm(Activity activity, Long eventId, String path) {
        if (!SystemUtil.checkCpuArchInfo()) {
            Toast.makeText(activity, "Your device not support this feature.", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent in = new Intent(activity, ChatFormActivity.class);
        in.putExtra("form_type", FORM_SHORTVIDEO);
        in.putExtra("video_path", path);
        in.putExtra("eventId", eventId);
        activity.startActivity(in);
    }

    /**
     * onCreate requires eventId for this form, so a negative value makes the form finish as soon
     * as it opens.
     */
    public static void doPictureForm(Activity activity, Long eventId, String path) {
        Intent in = new Intent(activity, ChatFormActivity.class);
        in.putExtra("form_type", FORM_PICTURE);
        in.putExtra("picture_path", path);
        in.putExtra("eventId", eventId);
        activity.startActivity(in);
    }

    public static void doLinkForm(Activity activity, Long eventId) {
        Intent in = new Intent(activity, ChatFormActivity.class);
        in.putExtra("form_type", FORM_LINK);
        in.putExtra("eventId", eventId);
        activity.startActivity(in);
    }

    public static void doRemuxForm(Activity activity, Long eventId) {
        if (!SystemUtil.checkCpuArchInfo()) {
            Toast.makeText(activity, "Your device not support this feature.", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent in = new Intent(activity, ChatFormActivity.class);
        in.putExtra("form_type", FORM_REMUX);
        in.putExtra("eventId", eventId);
        activity.startActivity(in);
    }

    /**
     * Drives the progress panel from message codes. 0 shows it with the bar at 0 and a tip; 1
     * shows it and sets the bar to arg1; 2 fills the bar to MAX_PROGRESS and sets a tip; 3 hides
     * it and shows a failure toast. Codes 0 and 2 call toString on obj, so callers must pass
     * non-null text for them.
     */
    private class ProgressHandler extends Handler {
        /**
         * Packs the code into what, the percent into arg1 and the text into obj, then queues the
         * message for handleMessage.
         */
        public void execute(int what, int num, String text) {
            Message msg = obtainMessage(what, num, 0, text);
            sendMessage(msg);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                progressLayout.setVisibility(View.VISIBLE);
                progressBarView.setProgress(0);
                progressTipView.setText(msg.obj.toString());
            } else if (msg.what == 1) {
                progressLayout.setVisibility(View.VISIBLE);
                progressBarView.setProgress(msg.arg1);
            } else if (msg.what == 2) {
                progressBarView.setProgress(MAX_PROGRESS);
                progressTipView.setText(msg.obj.toString());
            } else if (msg.what == 3) {
                progressLayout.setVisibility(View.GONE);
                Toast.makeText(ChatFormActivity.this, R.string.tip_operation_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Called from the upload failure callback, so it switches to the UI thread before dismissing
     * the dialog and showing a Snackbar anchored to the title box.
     */
    private void submitFailed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }
                Snackbar.make(titleEditBox, R.string.tip_upload_image_file_failed, Snackbar.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Runs compression on a new thread with a bitrate of 512, and progress arrives as code 1
     * messages. On success nextTask runs from the wrapper's completion callback, on whichever
     * thread invokes it. On failure only code 3 is sent and the chain stops.
     */
    private void compressVideo(String inputPath, final String outputPath, final NextStepTask nextTask) {
        CLog.i(TAG, "Compress " + inputPath);
        final CompressWrapper wrapper = new CompressWrapper(this);
        wrapper.setBitrate(512);
        wrapper.setPath(inputPath, outputPath);
        wrapper.setOnProgressListener(new CompressWrapper.onProgressListener() {
            @Override
            public void onProgress(int progress) {
                progressHandler.execute(1, progress, "");
            }

            @Override
            public void onCompleted(boolean result, int duration) {
                if (result) {
                    progressHandler.execute(2, 0, "Compress completed");
                    if (nextTask != null) {
                        nextTask.nextStep();
                    }
                } else {
                    progressHandler.execute(3, 0, "");
                }
            }
        });

        new Thread() {
            @Override
            public void run() {
                wrapper.startCompress();
            }
        }.start();

        // The start message is sent after the thread is launched. It resets the bar to 0 and shows
        // the tip.
        progressHandler.execute(0, 0, "Compressing");

    }

    /**
     * Cuts inputPath with a segment duration of 1 on a new thread, writing the index at
     * outputPath, and reports through the same progress codes. Completion runs nextTask only on
     * success. Either way it deletes inputPath if it names an existing file, which removes
     * compress.mp4 in the short video flow. nextTask must not be null, because the worker thread
     * reads its chat ID.
     */
    private void cutVideo(final String inputPath, final String outputPath, final boolean delay, final NextStepTask nextTask) {
        CLog.i(TAG, "Cut " + inputPath);
        final SegmentWrapper wrapper = new SegmentWrapper();
        wrapper.setDuration(1);
        wrapper.setOnProgressListener(new SegmentWrapper.onProgressListener() {
            @Override
            public void onProgress(int progress) {
                progressHandler.execute(1, progress, "");
            }

            @Override
            public void onCompleted(boolean result) {
                if (result) {
                    progressHandler.execute(2, 0, "Cut completed");
                    if (nextTask != null) {
                        nextTask.nextStep();
                    }
                } else {
                    progressHandler.execute(3, 0, "");
                }
                File compressFile = new File(inputPath);
                if (compressFile.exists()) {
                    compressFile.delete();
                }
            }
        });

        new Thread() {
            @Override
            public void run() {
                List<NameValue> params = NameValue.list();
                // MediaMetadataRetriever's duration key is in milliseconds. photoid is duration /
                // 10000, with 0 replaced by 1, so 25000 gives 2 and 9999 gives 1.
                int duration = MediaUtil.getMediaProperty(inputPath, MediaMetadataRetriever.METADATA_KEY_DURATION, 0);
                params.add(new NameValue("photoid", duration / 10000 == 0 ? 1 : duration / 10000));
                // Sent before cutting starts, with a null event and the new chat's ID.
                ChatProxy.getInstance().chatApi(null, nextTask.nChat.ID, params, new ChatCallback() {
                    @Override
                    public void callback(Chat chat, List<Comment> comments) {
                        if (ret == 1) {

                        }
                    }
                });
                // The short video flow passes delay true and waits 300 ms before cutting; remux
                // passes false and cuts at once.
                if (delay) {
                    try {
                        sleep(300);
                    } catch (InterruptedException ie) {
                        ie.printStackTrace();
                    }
                }
                wrapper.cutSegment(inputPath, outputPath);
            }
        }.start();

        progressHandler.execute(0, 0, "Cutting");

    }

    /**
     * Enqueues every file in segmentDir under keys prefixed "flash/<ACCOUNT_ID>/" and counts
     * outcomes in two AtomicIntegers. segmentDir must exist, since listFiles would return null
     * otherwise. An empty directory enqueues nothing, so no completion ever fires. When successes
     * plus failures reach the file count, completed either finishes the form or offers a retry.
     */
    private void uploadBroadcast(final Chat chat, final File segmentDir) {
        progressHandler.execute(0, 0, "Uploading");
        final File itemFiles[] = segmentDir.listFiles();
        final AtomicInteger successCount = new AtomicInteger(0);
        final AtomicInteger failedCount = new AtomicInteger(0);
        String keyTemplate = "flash/" + AppConfiguration.get().ACCOUNT_ID + "/";
        TransferMgr transferMgr = new TransferMgr(this);
        transferMgr.setQueueListener(new TransferQueueListener() {
            @Override
            public void onProgress(int count, int total) {
            }

            @Override
            public void onSuccess(String bucket, String path, String key, Long startTime) {
                CLog.i(TAG, "Upload success : " + key);
                successCount.set(successCount.intValue() + 1);
                // Percent of files uploaded so far, using integer division: 3 of 8 gives 300 / 8 =
                // 37.
                progressHandler.execute(1, successCount.intValue() * 100 / itemFiles.length, "");
                // Each uploaded local file is deleted right away, which is what lets a retry list
                // only the files still waiting.
                File file = new File(path);
                if (file.exists()) {
                    file.delete();
                }

                List<NameValue> params = NameValue.list();
                // Only .jpg and .m3u8 uploads send a URL to the chat. Other segment files just
                // count toward the total.
                if (path.endsWith(".jpg")) {
                    params.add(new NameValue("fileurl", "http://" + TransferConfig.get().getS3Domain() + "/" + key));
                } else if (path.endsWith(".m3u8")) {
                    params.add(new NameValue("pageurl", "http://" + TransferConfig.get().getS3Domain() + "/" + key));
                }
                if (params.size() > 0) {
                    ChatProxy.getInstance().chatApi(null, chat.ID, params, new ChatCallback() {
                        @Override
                        public void callback(Chat chat, List<Comment> comments) {
                            if (ret == 1) {

                            }
                        }
                    });
                }


                // Completion is checked in both callbacks, so whichever one brings successes plus
                // failures up to the file count calls completed.
                if (successCount.intValue() == itemFiles.length) {
                    progressHandler.execute(2, 100, "Upload completed");
                    completed(true);
                } else {
                    if (successCount.intValue() + failedCount.intValue() == itemFiles.length) {
                        completed(false);
                    }
                }

            }

            @Override
            public void onFailure() {
                failedCount.set(failedCount.intValue() + 1);
                if (successCount.intValue() + failedCount.intValue() == itemFiles.length) {
                    completed(false);
                }
            }

            // On full success it removes the directory, posts the change event and closes the
            // form. Otherwise a dialog shows the failure count and offers a retry that calls
            // uploadBroadcast again on the same directory. Successful files were already deleted,
            // so 10 files with 3 failures retry just those 3, with fresh counters.
            public void completed(final boolean result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (result) {
                            FileUtil.deleteDirectory(segmentDir);
                            EventBus.getBus().post(new ChatChangedEvent(2, chat));
                            finish();
                        } else {
                            new AlertDialog.Builder(ChatFormActivity.this).setMessage(failedCount.intValue() + " segments upload failed.\nDo you want to try again?")
                                    .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            uploadBroadcast(chat, segmentDir);
                                        }
                                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Cancel closes the form and leaves the chat and any files not
                                    // yet uploaded where they are.
                                    finish();
                                    dialogInterface.dismiss();
                                }
                            }).show();
                        }
                    }
                });
            }
        });

        // The index file is uploaded under a -vod.m3u8 key, so "42-.m3u8" becomes
        // "flash/<account>/42-vod.m3u8". replaceAll treats its pattern as a regex, where the dot
        // matches any character; for names of this shape that gives the same result as a literal
        // replace.
        for (File itemFile : itemFiles) {
            if (itemFile.getName().endsWith("-.m3u8")) {
                transferMgr.enqueue(chat.ID, keyTemplate + itemFile.getName().replaceAll("-.m3u8", "-vod.m3u8"), itemFile.getAbsolutePath(), 0);
            } else {
                transferMgr.enqueue(chat.ID, keyTemplate + itemFile.getName(), itemFile.getAbsolutePath(), 0);
            }
        }
    }

    /**
     * One step of a post flow that needs the created chat. submit fills nChat on the first task,
     * and later steps receive it through the constructor so the chat is carried across each hop.
     */
    private abstract class NextStepTask {
        Chat nChat;

        public NextStepTask() {
        }

        public NextStepTask(Chat chat) {
            this.nChat = chat;
        }

        abstract void nextStep();
    }
}
