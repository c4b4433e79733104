/*
 * Lets the user edit one event's settings and send them back through the event API. The event is
 * fetched by the id passed in the launching intent. When it arrives, its plain fields fill the
 * text boxes, and its transfer info, parsed into a key-value map, fills the menu, style, flag and
 * group controls. Each selection control keeps its display label as text and the value to save as
 * its view tag. Tapping done first uploads any newly picked icon or cover image and writes the
 * resulting URLs into their boxes, and only then submits all fields, including the transfer info
 * rebuilt from the map.
 */
package com.garmeren.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.LikeProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Like;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferUploadListener;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Calls run in this order: onCreate wires the views and starts loadEvent, bindData runs once the
 * event is loaded, the done action runs upload, which ends in submit, and onActivityResult takes
 * results from the picker screens started here. Launch it through goEdit so the "eventId" extra is
 * present.
 */
public class EditEventActivity extends DefaultActivity {

    private static final String TAG = "EditEventActivity";

    /**
     * Request codes 0 to 7 let onActivityResult tell which picker screen returned, so each must
     * stay distinct.
     */
    private static final int REQUEST_ICON_SELECT = 0;

    private static final int REQUEST_COVER_SELECT = 1;

    private static final int REQUEST_LOCATION_SELECT = 2;

    private static final int REQUEST_JMENU_SELECT = 3;

    private static final int REQUEST_KMENU_SELECT = 4;

    private static final int REQUEST_SPECIAL_ROOM_SELECT = 5;

    private static final int REQUEST_CONTENT_GROUP_SELECT = 6;

    private static final int REQUEST_ADMIN_GROUP_SELECT = 7;

    /**
     * Set only by the load callback and null until then; bindData and upload return early while it
     * is null.
     */
    private Event event;

    private ActionBar actionBar;

    /**
     * Transfer info parsed from the event, keyed by option name; flags are present with a null or
     * empty value. assembleTransferInfo updates it from the controls, and keys it does not handle
     * are kept and written back unchanged.
     */
    private Map<String, String> exMap;

    private TextView baseInfoView;

    private EditText titleEditBox;

    private ImageView iconSelectBtn;

    private EditText iconUrlEditBox;

    private ImageView coverSelectBtn;

    private EditText coverUrlEditBox;

    private TextView locationSelectBtn;

    private EditText addressEditBox;

    private EditText phoneEditBox;

    private EditText descriptionEditBox;

    private TextView jmenuSelectBtn;

    private TextView kmenuSelectBtn;

    private EditText kmenuTitleBox;

    private TextView kmenuStyleSelectBtn;

    private CheckBox nocloneCheckBox;

    private CheckBox timelineCheckBox;

    private TextView columnSelectBtn;

    private TextView styleSelectBtn;

    private CheckBox showLatestCheckBox;

    private TextView autoPlaySelectBtn;

    private CheckBox privateCheckBox;

    private CheckBox ihostCheckBox;

    private CheckBox feedCheckBox;

    private CheckBox allRoomsCheckBox;

    private TextView specialRoomSelectBtn;

    private TextView contentGroupSelectBtn;

    private TextView adminGroupSelectBtn;

    private EditText actionUrlEditBox;

    private TextView startUpEditBox;

    /**
     * Performs the image uploads started in upload and reports each one through the listener
     * passed to it.
     */
    private TransferMgr transferMgr;

    /**
     * Shared by upload, submit and their callbacks; each reuses it when it is already showing, so
     * one dialog covers the whole save.
     */
    private ProgressDialog progress;

    /**
     * Labels, parallel by index to AUTOPLAY_TIME; picking "30 seconds" (index 2) stores "30" as
     * the tag.
     */
    private static final String[] AUTOPLAY_TAG = new String[] {
            "Play to end", "10 seconds", "30 seconds"
    };

    private static final String[] AUTOPLAY_TIME = new String[] {
            "0", "10", "30"
    };

    /**
     * The picked index itself is the stored column value. "Default" is 0 and is dropped on save,
     * while "2" at index 2 is stored as "2", which bindData can show directly as the label.
     */
    private static final String[] COLUMNS = new String[] {
            "Default", "1", "2", "3"
    };

    /**
     * Style labels; the dialog stores the picked index, not an id, as the tag, so bindData reads a
     * stored style back as an index into this array.
     */
    private String[] STYLES;

    private int[] STYLEIDS;

    /**
     * Startup labels, parallel by index to STARTUPIDS; the tag holds the matching id from
     * STARTUPIDS as an Integer.
     */
    private String[] STARTUP;

    private int[] STARTUPIDS;

    /**
     * Labels parallel by index to KMENUSTYLEIDS; the stored value is the id, so "Button" at index
     * 4 stores "9".
     */
    private String[] KMENUSTYLES;

    private int[] KMENUSTYLEIDS;

    /**
     * Number of image uploads started by the current upload call; compared with uploadcount, which
     * counts successes, to decide when to submit.
     */
    int uploadMax = 0;

    int uploadcount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_event);
        actionBar = getSupportActionBar();
        // Built here rather than as static fields because getString needs the activity's
        // resources.
        STYLES = new String[] {
                getString(R.string.style_default),
                getString(R.string.style_square_snap),
                getString(R.string.style_slim_snap),
                getString(R.string.style_fat_snap),
                getString(R.string.style_circle_event),
                getString(R.string.style_grid_event),
                getString(R.string.style_follow_event),
                getString(R.string.style_admin_event),
                getString(R.string.style_netred_default),
                getString(R.string.style_netred_brief),
                getString(R.string.style_periscope_style),
                getString(R.string.style_yk_profile_one),
                getString(R.string.style_yk_profile_two),
                getString(R.string.style_yk_item_one),
                getString(R.string.style_yk_item_two),
                getString(R.string.style_yk_item_three),
                getString(R.string.style_yk_item_four),
                getString(R.string.style_yk_item_five)
        };
        STYLEIDS = new int[] {
                0, 4, 5, 2, 3, 6, 8, 10, 11, 12, 21, 13, 14, 15, 17, 18, 19
        };

        STARTUP = new String[] {
                getString(R.string.start_up_item_na),
                getString(R.string.start_up_item_chat),
                getString(R.string.start_up_item_album),
                getString(R.string.start_up_item_map),
                getString(R.string.start_up_item_broadcast),
                getString(R.string.start_up_item_ama),
                getString(R.string.start_up_item_job),
                getString(R.string.start_up_item_forum),
                getString(R.string.start_up_item_market),
                getString(R.string.start_up_item_story)
        };
        // Ids in the same order as STARTUP; the first entry maps to 0.
        STARTUPIDS = new int[] {
                0, 1, 2, 3, Event.STARTUP_BROADCAST, Event.STARTUP_AMA, Event.STARTUP_JOB, Event.STARTUP_FORUM, Event.STARTUP_MARKET, Event.STARTUP_STORY
        };

        KMENUSTYLES = new String[] {
                "Default", "Square", "Circle", "Slim", "Button", "Without Text"
        };

        // Ids are not consecutive, so both saving and bindData go through this array instead of
        // using the index.
        KMENUSTYLEIDS = new int[] {
                0, 1, 2, 3, 9, 11
        };

        baseInfoView = (TextView)findViewById(R.id.base_info_view);
        titleEditBox = (EditText)findViewById(R.id.title_edit_box);
        iconSelectBtn = (ImageView)findViewById(R.id.icon_select_btn);
        iconUrlEditBox = (EditText)findViewById(R.id.iconurl_edit_box);
        coverSelectBtn = (ImageView)findViewById(R.id.cover_select_btn);
        coverUrlEditBox = (EditText)findViewById(R.id.coverurl_edit_box);
        locationSelectBtn = (TextView)findViewById(R.id.location_select_btn);
        addressEditBox = (EditText)findViewById(R.id.address_edit_box);
        phoneEditBox = (EditText)findViewById(R.id.phone_edit_box);
        descriptionEditBox = (EditText)findViewById(R.id.description_edit_box);
        jmenuSelectBtn = (TextView)findViewById(R.id.jmenu_select_btn);
        kmenuSelectBtn = (TextView)findViewById(R.id.kmenu_select_btn);
        kmenuTitleBox = (EditText)findViewById(R.id.kmenu_title_edit_box);
        kmenuStyleSelectBtn = (TextView)findViewById(R.id.kmenu_style_select_btn);
        nocloneCheckBox = (CheckBox)findViewById(R.id.noclone_check_box);
        timelineCheckBox = (CheckBox)findViewById(R.id.timeline_check_box);
        columnSelectBtn = (TextView)findViewById(R.id.column_select_btn);
        styleSelectBtn = (TextView)findViewById(R.id.style_select_btn);
        showLatestCheckBox = (CheckBox)findViewById(R.id.show_latest_check_box);
        autoPlaySelectBtn = (TextView)findViewById(R.id.auto_play_select_btn);
        privateCheckBox = (CheckBox)findViewById(R.id.private_check_box);
        ihostCheckBox = (CheckBox)findViewById(R.id.ihost_check_box);
        feedCheckBox = (CheckBox)findViewById(R.id.feed_check_box);
        allRoomsCheckBox = (CheckBox)findViewById(R.id.all_rooms_check_box);
        specialRoomSelectBtn = (TextView)findViewById(R.id.special_room_select_btn);
        contentGroupSelectBtn = (TextView)findViewById(R.id.content_group_select_btn);
        adminGroupSelectBtn = (TextView)findViewById(R.id.admin_group_select_btn);
        actionUrlEditBox = (EditText)findViewById(R.id.actionurl_edit_box);
        startUpEditBox = (TextView)findViewById(R.id.start_up_edit_box);

        transferMgr = new TransferMgr(this);

        iconSelectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picked path comes back to onActivityResult under REQUEST_ICON_SELECT.
                PickPhotoActivity.pickPhoto(EditEventActivity.this, REQUEST_ICON_SELECT, 1);
            }
        });

        coverSelectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PickPhotoActivity.pickPhoto(EditEventActivity.this, REQUEST_COVER_SELECT, 1);
            }
        });

        locationSelectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Map picker; its lat, lng and radius come back to onActivityResult and become the
                // location text.
                PinMapActivity.pinMap(EditEventActivity.this, REQUEST_LOCATION_SELECT);
            }
        });

        jmenuSelectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Event picker offering a "No menu" entry; the chosen id and name come back to
                // onActivityResult.
                SelectEventActivity.pickEvent(EditEventActivity.this, REQUEST_JMENU_SELECT, "No menu");
            }
        });

        kmenuSelectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectEventActivity.pickEvent(EditEventActivity.this, REQUEST_KMENU_SELECT, "No menu");
            }
        });

        kmenuStyleSelectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(EditEventActivity.this)
                        .setTitle(R.string.select)
                        .setItems(KMENUSTYLES, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                kmenuStyleSelectBtn.setText(KMENUSTYLES[which]);
                                // Picking Default (index 0) clears the tag, so
                                // assembleTransferInfo removes "kmenustyle"; any other choice
                                // stores the id as text, e.g. "Circle" stores "2".
                                kmenuStyleSelectBtn.setTag(which > 0 ? "" + KMENUSTYLEIDS[which] : null);
                            }
                        })
                        .setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        });

        columnSelectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(EditEventActivity.this)
                        .setTitle(R.string.select)
                        .setItems(COLUMNS, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                columnSelectBtn.setText(COLUMNS[which]);
                                // The index is the stored value; index 0 ("Default") becomes "0",
                                // which assembleTransferInfo treats as no value and removes.
                                columnSelectBtn.setTag("" + which);
                            }
                        })
                        .setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        });

        styleSelectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(EditEventActivity.this)
                        .setTitle(R.string.select)
                        .setItems(STYLES, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                styleSelectBtn.setText(STYLES[which]);
                                // Stores the index into STYLES; as with the column, index 0 is
                                // dropped on save.
                                styleSelectBtn.setTag("" + which);
                            }
                        })
                        .setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        });

        startUpEditBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(EditEventActivity.this)
                        .setTitle(R.string.select)
                        .setItems(STARTUP, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startUpEditBox.setText(STARTUP[which]);
                                // The tag is an Integer from STARTUPIDS; submit sends it even when
                                // it is 0, because it only checks that the tag's text is
                                // non-empty.
                                startUpEditBox.setTag(STARTUPIDS[which]);
                            }
                        })
                        .setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        });

        autoPlaySelectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(EditEventActivity.this)
                        .setTitle(R.string.select)
                        .setItems(AUTOPLAY_TAG, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                autoPlaySelectBtn.setText(AUTOPLAY_TAG[which]);
                                // Stores the seconds as a string; "Play to end" stores "0", which
                                // removes "autoplay" on save.
                                autoPlaySelectBtn.setTag(AUTOPLAY_TIME[which]);
                            }
                        })
                        .setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        });

        specialRoomSelectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Group picker offering a "No group" entry, shared by the three group buttons,
                // which differ only in request code.
                SelectGroupActivity.pickGroup(EditEventActivity.this, REQUEST_SPECIAL_ROOM_SELECT, "No group");
            }
        });

        contentGroupSelectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectGroupActivity.pickGroup(EditEventActivity.this, REQUEST_CONTENT_GROUP_SELECT, "No group");
            }
        });

        adminGroupSelectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectGroupActivity.pickGroup(EditEventActivity.this, REQUEST_ADMIN_GROUP_SELECT, "No group");
            }
        });

        // A missing extra yields id 0, which is still passed to the proxy.
        loadEvent(getIntent().getLongExtra("eventId", 0));
    }

    private void loadEvent(Long eventId)
    {
        EventProxy.getInstance().getEvent(eventId, new EventCallback() {
            @Override
            public void callback(Event ev) {
                // On any failure, event and exMap stay null, so the form stays unfilled and upload
                // does nothing.
                if (ret != 1 || ev == null)
                    return;
                event = ev;
                exMap = event.parseTransferInfo();

                // bindData touches views, so it is run through runOnUiThread rather than directly
                // inside the callback.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bindData();
                    }
                });
            }
        });
    }

    /**
     * Copies the loaded event into the controls; empty text fields leave the layout defaults in
     * place. Select buttons get both a label and a tag, so a control the user leaves alone saves
     * back the same value.
     */
    private void bindData()
    {
        if (event == null)
        {
            return;
        }

        baseInfoView.setText("BASIC #"+ event.ID);

        if (!TextUtils.isEmpty(event.DeviceName))
            titleEditBox.setText(event.DeviceName);

        if (!TextUtils.isEmpty(event.HostPhotoUrl)) {
            iconUrlEditBox.setText(event.HostPhotoUrl);
            // Remote images load through a signed URL, resized to the button's layout size and
            // center-cropped.
            Picasso.with(this).load(TransferMgr.signUrl(event.HostPhotoUrl))
                    .resize(iconSelectBtn.getLayoutParams().width, iconSelectBtn.getLayoutParams().height)
                    .centerCrop().into(iconSelectBtn);
        }

        if (!TextUtils.isEmpty(event.CoverUrl)) {
            coverUrlEditBox.setText(event.CoverUrl);
            Picasso.with(this).load(TransferMgr.signUrl(event.CoverUrl))
                    .resize(coverSelectBtn.getLayoutParams().width, coverSelectBtn.getLayoutParams().height)
                    .centerCrop().into(coverSelectBtn);
        }

        // The same "lat,lng,radius" text form that onActivityResult writes and submit sends as
        // geocode.
        locationSelectBtn.setText(event.Lat + "," + event.Log  + "," + event.Radius);

        if (!TextUtils.isEmpty(event.Address))
            addressEditBox.setText(event.Address);

        if (!TextUtils.isEmpty(event.Phone))
            phoneEditBox.setText(event.Phone);

        if (!TextUtils.isEmpty(event.Description))
            descriptionEditBox.setText(event.Description);

        if (!TextUtils.isEmpty(event.StartUp.toString()))
        {
            // Finds the label whose id equals StartUp. Only the text is set and the tag stays
            // null, so submit omits startup unless the user picks it again.
            for (int i = 0; i < STARTUPIDS.length; i++)
            {
                if (event.StartUp == STARTUPIDS[i])
                {
                    startUpEditBox.setText(STARTUP[i]);
                }
            }
        }

        if (exMap.containsKey("jmenu"))
        {
            // The stored id is looked up in the event cache to show that event's name, and on a
            // cache miss the raw id is shown instead. Either way the tag keeps the id string, so
            // saving is unaffected.
            Long id = Long.parseLong(exMap.get("jmenu"));
            Event menuEvent = EventProxy.getInstance().getEventInCache(id);
            if (menuEvent != null) {
                jmenuSelectBtn.setText(menuEvent.DeviceName);
            } else {
                jmenuSelectBtn.setText(exMap.get("jmenu"));
            }
            jmenuSelectBtn.setTag(exMap.get("jmenu"));
        }

        if (exMap.containsKey("kmenu"))
        {
            // Same lookup as for jmenu, against the same event cache.
            Long id = Long.parseLong(exMap.get("kmenu"));
            Event menuEvent = EventProxy.getInstance().getEventInCache(id);
            if (menuEvent != null) {
                kmenuSelectBtn.setText(menuEvent.DeviceName);
            } else {
                kmenuSelectBtn.setText(exMap.get("kmenu"));
            }
            kmenuSelectBtn.setTag(exMap.get("kmenu"));
        }

        if (exMap.containsKey("kmenutitle"))
        {
            kmenuTitleBox.setText(exMap.get("kmenutitle"));
        }

        if (exMap.containsKey("kmenustyle"))
        {
            // the stored value is a style id, not a position in KMENUSTYLES
            int style = Integer.parseInt(exMap.get("kmenustyle"));
            // A stored "9" matches index 4 and shows "Button"; an unknown id leaves the layout
            // text, but the tag below still keeps the stored value.
            for (int i = 0; i < KMENUSTYLEIDS.length; i++)
            {
                if (KMENUSTYLEIDS[i] == style)
                {
                    kmenuStyleSelectBtn.setText(KMENUSTYLES[i]);
                }
            }
            kmenuStyleSelectBtn.setTag(exMap.get("kmenustyle"));
        }

        // For flags, the presence of the key alone means checked.
        nocloneCheckBox.setChecked(exMap.containsKey("noclone"));

        timelineCheckBox.setChecked(exMap.containsKey("timeline"));

        if (exMap.containsKey("column"))
        {
            // Shows the stored number directly, which matches the COLUMNS label for 1 to 3. With
            // no key the tag stays null, so column stays absent on save.
            columnSelectBtn.setText(exMap.get("column"));
            columnSelectBtn.setTag(exMap.get("column"));
        } else
        {
            columnSelectBtn.setText("Default");
        }

        if (exMap.containsKey("style"))
        {
            int style = Integer.parseInt(exMap.get("style"));
            // An index past the end shows the label at position 1 but keeps the stored value as
            // the tag, so saving writes it back unchanged.
            if (style >= STYLES.length)
            {
                styleSelectBtn.setText(STYLES[1]);
                styleSelectBtn.setTag(exMap.get("style"));
            } else
            {
                styleSelectBtn.setText(STYLES[style]);
                styleSelectBtn.setTag(exMap.get("style"));
            }
        }

        showLatestCheckBox.setChecked(exMap.containsKey("latest"));

        if (exMap.containsKey("autoplay"))
        {
            // Shows the raw seconds, e.g. "10", not the dialog label "10 seconds".
            autoPlaySelectBtn.setText(exMap.get("autoplay"));
            autoPlaySelectBtn.setTag(exMap.get("autoplay"));
        } else
        {
            autoPlaySelectBtn.setText("Play to end");
        }

        privateCheckBox.setChecked(exMap.containsKey("private"));

        ihostCheckBox.setChecked(exMap.containsKey("iHost"));

        feedCheckBox.setChecked(exMap.containsKey("global"));

        allRoomsCheckBox.setChecked(exMap.containsKey("iallrooms"));

        if (exMap.containsKey("iroom"))
        {
            // The id is resolved through LikeProxy's cache to show a title, with the raw id shown
            // on a miss; igroup and group below follow the same pattern.
            Long id = Long.parseLong(exMap.get("iroom"));
            Like like = LikeProxy.getInstance().getLikeInCache(id);
            if (like != null) {
                specialRoomSelectBtn.setText(like.Title);
            } else {
                specialRoomSelectBtn.setText(exMap.get("iroom"));
            }
            specialRoomSelectBtn.setTag(exMap.get("iroom"));
        }

        if (exMap.containsKey("igroup"))
        {
            Long id = Long.parseLong(exMap.get("igroup"));
            Like like = LikeProxy.getInstance().getLikeInCache(id);
            if (like != null) {
                contentGroupSelectBtn.setText(like.Title);
            } else {
                contentGroupSelectBtn.setText(exMap.get("igroup"));
            }
            contentGroupSelectBtn.setTag(exMap.get("igroup"));
        }

        if (exMap.containsKey("group"))
        {
            Long id = Long.parseLong(exMap.get("group"));
            Like like = LikeProxy.getInstance().getLikeInCache(id);
            if (like != null) {
                adminGroupSelectBtn.setText(like.Title);
            } else {
                adminGroupSelectBtn.setText(exMap.get("group"));
            }
            adminGroupSelectBtn.setTag(exMap.get("group"));
        }

        if (!TextUtils.isEmpty(event.ActionUrl))
        {
            actionUrlEditBox.setText(event.ActionUrl);
        }
    }

    // Builds the "#key=value #flag " string stored as the event's transfer info
    private String assembleTransferInfo() {
        // Every handled key is put or removed according to its control, so those entries mirror
        // the form; a tag that is null or reads "0" removes its key. Tags may be Strings from
        // bindData or Long values from pickers, hence toString.
        StringBuffer sb = new StringBuffer();
        if (jmenuSelectBtn.getTag() != null && !"0".equals(jmenuSelectBtn.getTag().toString()))
            exMap.put("jmenu", jmenuSelectBtn.getTag().toString());
        else
            exMap.remove("jmenu");

        if (kmenuSelectBtn.getTag() != null && !"0".equals(kmenuSelectBtn.getTag().toString()))
            exMap.put("kmenu", kmenuSelectBtn.getTag().toString());
        else
            exMap.remove("kmenu");

        if (!TextUtils.isEmpty(kmenuTitleBox.getText().toString()))
            exMap.put("kmenutitle", kmenuTitleBox.getText().toString());
        else
            exMap.remove("kmenutitle");

        if (kmenuStyleSelectBtn.getTag() != null && !"0".equals(kmenuStyleSelectBtn.getTag().toString()))
            exMap.put("kmenustyle", kmenuStyleSelectBtn.getTag().toString());
        else
            exMap.remove("kmenustyle");

        if (nocloneCheckBox.isChecked())
            exMap.put("noclone", null);
        else
            exMap.remove("noclone");

        if (timelineCheckBox.isChecked())
            exMap.put("timeline", null);
        else
            exMap.remove("timeline");

        if (columnSelectBtn.getTag() != null && !"0".equals(columnSelectBtn.getTag().toString()))
            exMap.put("column", columnSelectBtn.getTag().toString());
        else
            exMap.remove("column");

        if (styleSelectBtn.getTag() != null && !"0".equals(styleSelectBtn.getTag().toString()))
            exMap.put("style", styleSelectBtn.getTag().toString());
        else
            exMap.remove("style");

        if (showLatestCheckBox.isChecked())
            exMap.put("latest", null);
        else
            exMap.remove("latest");

        if (autoPlaySelectBtn.getTag() != null && !"0".equals(autoPlaySelectBtn.getTag().toString()))
            exMap.put("autoplay", autoPlaySelectBtn.getTag().toString());
        else
            exMap.remove("autoplay");

        if (privateCheckBox.isChecked())
            exMap.put("private", null);
        else
            exMap.remove("private");

        if (ihostCheckBox.isChecked())
            exMap.put("iHost", null);
        else
            exMap.remove("iHost");

        if (feedCheckBox.isChecked())
            exMap.put("global", null);
        else
            exMap.remove("global");

        if (allRoomsCheckBox.isChecked())
            exMap.put("iallrooms", null);
        else
            exMap.remove("iallrooms");

        if (specialRoomSelectBtn.getTag() != null && !"0".equals(specialRoomSelectBtn.getTag().toString()))
            exMap.put("iroom", specialRoomSelectBtn.getTag().toString());
        else
            exMap.remove("iroom");

        if (contentGroupSelectBtn.getTag() != null && !"0".equals(contentGroupSelectBtn.getTag().toString()))
            exMap.put("igroup", contentGroupSelectBtn.getTag().toString());
        else
            exMap.remove("igroup");

        if (adminGroupSelectBtn.getTag() != null && !"0".equals(adminGroupSelectBtn.getTag().toString()))
            exMap.put("group", adminGroupSelectBtn.getTag().toString());
        else
            exMap.remove("group");

        // Emits entries in exMap's iteration order, including keys parsed from the event that no
        // control handles. With jmenu=42 and noclone set, the result contains "#jmenu=42 " and
        // "#noclone ", each entry followed by one space.
        for (String key : exMap.keySet()) {
            String value = exMap.get(key);
            if (!TextUtils.isEmpty(value))
                sb.append("#" + key + "=" + value);
            else
                sb.append("#" + key);
            sb.append(" ");
        }
        return sb.toString();
    }

    /**
     * Starts the save: uploads each image whose button tag holds a picked local path, then submits
     * once all of them succeed, or at once when none is pending.
     */
    public void upload()
    {
        if (event == null || exMap == null)
            return;
        // Reset so that a second tap on done counts only the uploads it starts.
        uploadMax = 0;
        uploadcount = 0;
        if (progress == null || !progress.isShowing()) {
            progress = ProgressDialog.show(this, null, "Uploading", false, false);
        }

        TransferUploadListener uploadListener = new TransferUploadListener() {
            @Override
            public void onSuccess(Long eventId, String localPath, String objectKey) {
                // Deletes the local file at the uploaded path once its upload has succeeded.
                File tmpFile = new File(localPath);
                if (tmpFile.exists()) {
                    tmpFile.delete();
                }

                uploadcount ++;
                // URL of the uploaded object, built from the configured S3 domain and the object
                // key.
                String uploadedUrl = "http://" + TransferConfig.get().getS3Domain() + "/" + objectKey;
                // The path decides which box receives the URL. Clearing the tag marks the image as
                // no longer pending, so a later save does not upload it again.
                if (iconSelectBtn.getTag() != null && localPath.equals(iconSelectBtn.getTag().toString())) {
                    iconSelectBtn.setTag(null);
                    iconUrlEditBox.setText(uploadedUrl);
                }
                if (coverSelectBtn.getTag() != null && localPath.equals(coverSelectBtn.getTag().toString())) {
                    coverSelectBtn.setTag(null);
                    coverUrlEditBox.setText(uploadedUrl);
                }
                // Submits only when the number of successes reaches the number of uploads started.
                if (uploadMax == uploadcount) {
                    submit();
                }
            }

            @Override
            public void onFailure(Long eventId) {
                // A failed upload only closes the dialog and submit is not called; tags of images
                // not yet uploaded still hold their paths, so tapping done again retries them.
                if (progress != null && progress.isShowing())
                    progress.dismiss();
            }
        };

        if (iconSelectBtn.getTag() != null) {
            uploadMax++;
            File file = new File(iconSelectBtn.getTag().toString());
            String imageKey = "file/" + event.ID + "/" + file.getName();
            transferMgr.upload(imageKey, file.getAbsolutePath(), uploadListener);
        }
        if (coverSelectBtn.getTag() != null) {
            uploadMax++;
            File file = new File(coverSelectBtn.getTag().toString());
            String imageKey = "file/" + event.ID + "/" + file.getName();
            transferMgr.upload(imageKey, file.getAbsolutePath(), uploadListener);
        }
        // Nothing to upload, so submit directly.
        if (uploadMax == 0) {
            submit();
        }
    }

    /**
     * Sends the form to the event API. The title and the transfer info are always sent; other text
     * fields only when non-empty. Box contents are read as they stand, so URLs written in by the
     * uploads are included.
     */
    public void submit()
    {
        // When submit is reached without upload having shown the dialog, it is shown here.
        if (progress == null || !progress.isShowing())
        {
            progress = ProgressDialog.show(this, null, "Uploading", false, false);
        }

        String userEx = assembleTransferInfo();

        List<NameValue> paras = NameValue.list();
        paras.add(new NameValue("title", titleEditBox.getText().toString()));
        if (!TextUtils.isEmpty(iconUrlEditBox.getText().toString()))
            paras.add(new NameValue("hostphotourl", iconUrlEditBox.getText().toString()));
        if (!TextUtils.isEmpty(coverUrlEditBox.getText().toString()))
            paras.add(new NameValue("coverurl", coverUrlEditBox.getText().toString()));
        if (!TextUtils.isEmpty(locationSelectBtn.getText().toString()))
            paras.add(new NameValue("geocode", locationSelectBtn.getText().toString()));
        if (!TextUtils.isEmpty(addressEditBox.getText().toString()))
            paras.add(new NameValue("address", addressEditBox.getText().toString()));
        if (!TextUtils.isEmpty(phoneEditBox.getText().toString()))
            paras.add(new NameValue("phone", phoneEditBox.getText().toString()));
        if (!TextUtils.isEmpty(descriptionEditBox.getText().toString()))
            paras.add(new NameValue("description", descriptionEditBox.getText().toString()));
        if (!TextUtils.isEmpty(actionUrlEditBox.getText().toString()))
            paras.add(new NameValue("actionurl", actionUrlEditBox.getText().toString()));
        // Only a startup picked in this session carries a tag.
        if (startUpEditBox.getTag() != null && !TextUtils.isEmpty(startUpEditBox.getTag().toString()))
            paras.add(new NameValue("startup", startUpEditBox.getTag().toString()));
        // Rebuilt from the controls right before sending.
        paras.add(new NameValue("transferinfo", userEx));
        EventProxy.getInstance().eventApi(event.ID, paras, new EventCallback() {
            @Override
            public void callback(Event event) {
                // The parameter shadows the event field. On success the screen closes; otherwise
                // it stays open with the entered values, and the dialog is dismissed in both
                // cases.
                if (ret == 1 && event != null) {
                    EditEventActivity.this.finish();
                }
                if (progress != null && progress.isShowing())
                    progress.dismiss();
            }
        });
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Adds the done action, whose selection runs upload.
        getMenuInflater().inflate(R.menu.menu_action_done, menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // Home closes the screen without saving anything.
            case android.R.id.home: {
                finish();
            } break;
            case R.id.action_done:
                upload();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker leaves every control unchanged.
        if (resultCode != Activity.RESULT_OK)
            return;
        if (requestCode == REQUEST_ICON_SELECT)
        {
            String[] paths = data.getStringArrayExtra("photos");
            // Only the first returned path is used. Storing it as the tag marks the icon as
            // pending upload, and the preview loads from the local file.
            if (paths.length > 0) {
                String path = paths[0];
                iconSelectBtn.setTag(path);
                Picasso.with(this).load(new File(path))
                        .resize(iconSelectBtn.getLayoutParams().width, iconSelectBtn.getLayoutParams().height)
                        .centerCrop().into(iconSelectBtn);
            }
        } else if (requestCode == REQUEST_COVER_SELECT) {
            String[] paths = data.getStringArrayExtra("photos");
            if (paths.length > 0) {
                String path = paths[0];
                coverSelectBtn.setTag(path);
                Picasso.with(this).load(new File(path))
                        .resize(coverSelectBtn.getLayoutParams().width, coverSelectBtn.getLayoutParams().height)
                        .centerCrop().into(coverSelectBtn);
            }
        } else if (requestCode == REQUEST_LOCATION_SELECT) {
            // Missing extras become 0; this text is what submit sends as geocode.
            locationSelectBtn.setText(data.getDoubleExtra("lat", 0) + "," + data.getDoubleExtra("lng", 0) + "," +  data.getDoubleExtra("radius", 0));
        } else if (requestCode == REQUEST_JMENU_SELECT) {
            // The tag becomes a Long id, which assembleTransferInfo turns into text; the name is
            // read at the same index as the id.
            long[] eventids = data.getLongArrayExtra("ids");
            String[] names = data.getStringArrayExtra("names");
            if (eventids != null && eventids.length > 0)
            {
                jmenuSelectBtn.setText(names[0]);
                jmenuSelectBtn.setTag(eventids[0]);
            }
        } else if (requestCode == REQUEST_KMENU_SELECT) {
            long[] eventids = data.getLongArrayExtra("ids");
            String[] names = data.getStringArrayExtra("names");
            if (eventids != null && eventids.length > 0)
            {
                kmenuSelectBtn.setText(names[0]);
                kmenuSelectBtn.setTag(eventids[0]);
            }
        } else if (requestCode == REQUEST_SPECIAL_ROOM_SELECT) {
            // Group results follow the same pattern: the first id becomes the tag and its name
            // becomes the label.
            long[] groupids = data.getLongArrayExtra("ids");
            String[] names = data.getStringArrayExtra("names");
            if (groupids != null && groupids.length > 0)
            {
                specialRoomSelectBtn.setText(names[0]);
                specialRoomSelectBtn.setTag(groupids[0]);
            }
        } else if (requestCode == REQUEST_CONTENT_GROUP_SELECT) {
            long[] groupids = data.getLongArrayExtra("ids");
            String[] names = data.getStringArrayExtra("names");
            if (groupids != null && groupids.length > 0)
            {
                contentGroupSelectBtn.setText(names[0]);
                contentGroupSelectBtn.setTag(groupids[0]);
            }
        } else if (requestCode == REQUEST_ADMIN_GROUP_SELECT) {
            long[] groupids = data.getLongArrayExtra("ids");
            String[] names = data.getStringArrayExtra("names");
            if (groupids != null && groupids.length > 0)
            {
                adminGroupSelectBtn.setText(names[0]);
                adminGroupSelectBtn.setTag(groupids[0]);
            }
        }
    }

    /**
     * Starts the editor for the given event; the id becomes the "eventId" extra that onCreate
     * reads.
     */
    public static void goEdit(Context context, Long eventId)
    {
        Intent intent = new Intent(context, EditEventActivity.class);
        intent.putExtra("eventId", eventId);
        context.startActivity(intent);
    }

}
