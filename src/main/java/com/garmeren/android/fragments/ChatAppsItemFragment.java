/*
 * A form fragment for creating or editing a chat app entry, with name, description, iOS, Android
 * and web paths, logo and cover photos, a map location and a category chosen in a spinner.
 * onCreateView builds the views and starts the async category load, fills the form from a stored
 * chat when the flag argument is 1, and then wires the click listeners. Photo and map pickers
 * report back through onActivityResult, and the shared field currentImage decides which photo slot
 * a picked image fills. The done menu item checks the form and posts an AppEvent on the event bus
 * with the parallel lists data and eventId.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.query.Select;
import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.PickPhotoActivity;
import com.garmeren.android.activities.PinMapActivity;
import com.garmeren.android.events.AppEvent;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.ChatMessage;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Item;
import com.garmeren.android.utils.Util;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ChatAppsItemFragment extends BaseItemFragment {
    private EditText appName, appInfo;
    private TextView addressContent;
    private ImageView appLogo, appCover, currentImage;
    private View logoLayout, coverLayout, locationLayout;
    private Spinner spinner;
    /**
     * Zero in both coordinates counts as "no location yet", which is why onResume only redraws the
     * address when both are non-zero.
     */
    private Double mLat = 0d, mLng = 0d;
    private String logoPath, coverPath;
    /**
     * Request code for the map picker; onActivityResult matches it to read the returned lat and
     * lng extras.
     */
    private static int REQUEST_CODE = 10086;

    private EditText iosPath, androidPath, webPath;

    /**
     * type is the selected spinner position; flag comes from the arguments, and only the value 1
     * loads an existing entry.
     */
    private int type, flag;
    private String mPath;
    private ArrayAdapter spinnerAdapter;
    private String[] strSpinner = null;

    private Event appsEvent;
    private Long categoryId;

    private String pageUrl;

    /**
     * Becomes 1 once initData has loaded a stored chat, and is sent in the AppEvent together with
     * chat so the receiver can tell an edit from a new entry.
     */
    private int flag1 = 0;

    private Long itemId;
    private Item item;
    private ChatMessage chatMessage;
    private Chat chat;

    /**
     * The three lists are filled together in initSpinner, so data (the spinner labels) and eventId
     * share indexes, and a spinner position picks the matching category id.
     */
    private List<Entry> mData = new ArrayList<>();
    private List<String> data = new ArrayList<>();
    private List<Long> eventId = new ArrayList<>();

    public static Fragment newInstance() {
        return new ChatAppsItemFragment();
    }

    /**
     * Editing entry point: the flag and item id travel in the arguments bundle and are read back
     * in onCreateView.
     */
    public static Fragment newInstance(Long itemId, int flag) {
        ChatAppsItemFragment fragment = new ChatAppsItemFragment();
        Bundle args = new Bundle();
        args.putInt("flag", flag);
        args.putLong("itemId", itemId);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat_apps_item, container, false);
        setHasOptionsMenu(true);

        initView(view);
        Bundle bundle = getArguments();
        // With the no-argument newInstance there is no bundle, so the form stays blank as a new
        // entry.
        if (bundle != null) {
            flag = bundle.getInt("flag", 0);
            if (flag == 1) {
                // Falls back to id 1 if the flag was set but no itemId was stored.
                itemId = bundle.getLong("itemId", 1);
                initData(itemId);
            }

        }

        initListener();
        return view;

    }


    private void initListener() {
        logoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Remembers the target slot, because the picker result gives back only a path, not
                // which image asked for it.
                currentImage = appLogo;
                PickPhotoActivity.pickPhoto(getActivity(), 1);
            }
        });

        coverLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentImage = appCover;
                PickPhotoActivity.pickPhoto(getActivity(), 1);

            }
        });

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position is stored as the chat sub type, which matches initData calling
                // spinner.setSelection(chat.SubType).
                type = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        locationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PinMapActivity.pinMap(getActivity(), REQUEST_CODE);
            }
        });
    }

    private void initData(Long itemId) {
        // The id is looked up first as a ChatMessage, and the matching JSON content is parsed into
        // a Chat.
        chatMessage = new Select().from(ChatMessage.class).where("id=?", itemId).executeSingle();

        if (chatMessage != null) {
            chat = new Gson().fromJson(chatMessage.content, Chat.class);

        } else {
            // Only when no ChatMessage has that id is it read from Item rows of type 2 instead.
            item = new Select().from(Item.class).where("id=? and type=?", itemId, 2).executeSingle();
            chat = new Gson().fromJson(item.content, Chat.class);
        }

        // Both photo paths are cleared on load, so the validation in onOptionsItemSelected fails
        // until the logo and cover are picked again, even when editing.
        logoPath = coverPath = null;
        appName.setText(chat.getTitle());
        type = chat.SubType;
        spinner.setSelection(type);
        mLat = chat.getLat();
        mLng = chat.getLng();
        // Coordinates are joined with no separator; for example, lat 31.2 and lng 121.5 show as
        // "Lat:31.2Lng:121.5".
        addressContent.setText("Lat:" + mLat + "Lng:" + mLng);
        appInfo.setText(chat.Message);

        iosPath.setText(chat.getExtraInfo("iOSPath"));
        androidPath.setText(chat.getExtraInfo("AndroidPath"));
        webPath.setText(chat.getExtraInfo("WebPath"));

        // Fetches the chat's comments; only the first comment's PageUrl is kept, and only when it
        // is non-empty.
        CommentProxy.getInstance().getList(chat.getFollowingId(), chat.getId(), Comment.TYPE_CHAT, null, true, null, null, new CommentListCallback() {
            @Override
            public void callback(List<Comment> comments) {

                if (comments.size() > 0) {
                    if (comments.get(0).PageUrl != null && comments.get(0).PageUrl.length() > 0) {
                        pageUrl = comments.get(0).PageUrl;
                        Activity activity = getActivity();
                        // The callback may arrive after the fragment has detached, so the activity
                        // is checked for null before posting to the UI thread.
                        if (activity != null) activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });

                    }
                }
            }
        });
        // Set after the async comment request has only been started, not after it returns.
        flag1 = 1;
    }

    private void initView(View view) {
        logoPath = coverPath = null;
        appName = (EditText) view.findViewById(R.id.name_et);
        appInfo = (EditText) view.findViewById(R.id.info_et);


        iosPath = (EditText) view.findViewById(R.id.ios_et);
        androidPath = (EditText) view.findViewById(R.id.android_et);
        webPath = (EditText) view.findViewById(R.id.web_et);


        appLogo = (ImageView) view.findViewById(R.id.logo_image);
        appCover = (ImageView) view.findViewById(R.id.cover_image);
        addressContent = (TextView) view.findViewById(R.id.addressContent);
        logoLayout = view.findViewById(R.id.logo_layout);
        coverLayout = view.findViewById(R.id.cover_layout);
        locationLayout = view.findViewById(R.id.location_layout);
        spinner = (Spinner) view.findViewById(R.id.type_spinner);

        // The adapter is backed directly by the data list, so filling data later and calling
        // notifyDataSetChanged updates the spinner without building a new adapter.
        spinnerAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, data);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner.setAdapter(spinnerAdapter);

        initSpinner();
    }

    // Resolves the "APPS" category through the home menu and fills the spinner with its entries.
    private void initSpinner() {
        EventProxy.getInstance().getEvent(AppConfiguration.get().homeId, new EventCallback() {
            @Override
            public void callback(Event event) {
                // First step: the home event's jMenu value is parsed as the id of the menu event
                // fetched next.
                final String jMenu = event.getTransferInfo("jMenu");
                EventProxy.getInstance().getEvent(Long.parseLong(jMenu), new EventCallback() {
                    @Override
                    public void callback(Event event) {
                        String iCmd = event.getTransferInfo("iCMD");
                        // An empty or missing iCMD falls back to ":" as the command sent for the
                        // menu.
                        if (iCmd == null || iCmd.length() == 0) {
                            iCmd = ":";
                        }
                        EventProxy.getInstance().command(Long.parseLong(jMenu), iCmd, null, null, new CommandCallback() {
                            @Override
                            public void callback() {
                                // The loop does not stop at a match, so if several events are
                                // named APPS, the last one is used.
                                for (int i = 0; i < events.size(); i++) {
                                    if ("APPS".equals(events.get(i).DeviceName)) {
                                        appsEvent = events.get(i);
                                    }
                                }
                                String category = appsEvent.getTransferInfo("kMenu");
                                // If kMenu is missing or not numeric, categoryId keeps its earlier
                                // value, which is null on first load.
                                if (category != null && Util.isLong(category))
                                    categoryId = Long.parseLong(category);
                                EventProxy.getInstance().command(categoryId, ":", null, null, true, new CommandCallback() {
                                    @Override
                                    public void callback() {
                                        if (getActivity() != null) {
                                            // List and adapter changes must happen on the UI
                                            // thread, and this is skipped when the fragment is no
                                            // longer attached.
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (mData != null) {
                                                        mData.clear();
                                                    }
                                                    List<Entry> all = getAll();
                                                    for (int i = 0; i < all.size(); i++) {
                                                        Event categoryEvent = (Event) all.get(i);
                                                        // Each entry is cast to Event, and only those whose
                                                        // PostPhotoFlag is 0 become spinner choices.
                                                        if (categoryEvent.getPostPhotoFlag().intValue() == 0) {
                                                            mData.add(all.get(i));
                                                            data.add(((Event) all.get(i)).DeviceName);
                                                            eventId.add(all.get(i).getFollowingId());
                                                        }
                                                    }
                                                    // Refreshes the spinner after data has grown.
                                                    spinnerAdapter.notifyDataSetChanged();
                                                }
                                            });
                                        }

                                    }
                                });
                            }
                        });
                    }
                });
            }
        });


    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu only appears because onCreateView called setHasOptionsMenu(true).
        inflater.inflate(R.menu.menu_action_done, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every text field must be non-blank, and both the logo and the cover must have been
        // picked, before AppEvent is posted. Otherwise a hint toast is shown and nothing is
        // sent.
        if (!TextUtils.isEmpty(appName.getText().toString().trim())
                && !TextUtils.isEmpty(addressContent.getText().toString().trim())
                && !TextUtils.isEmpty(appInfo.getText().toString().trim())
                && !TextUtils.isEmpty(iosPath.getText().toString().trim())
                && !TextUtils.isEmpty(androidPath.getText().toString().trim())
                && !TextUtils.isEmpty(webPath.getText().toString().trim())
                && logoPath != null && coverPath != null) {
            // The photos are passed by slot: the logo, then the cover.
            EventBus.getBus().post(new AppEvent(Arrays.asList(logoPath, coverPath), appName.getText().toString().trim(), type,
                    appInfo.getText().toString().trim(), iosPath.getText().toString().trim(),
                    androidPath.getText().toString().trim(), webPath.getText().toString().trim(), mLat, mLng, flag1, chat, data, eventId));
        } else {
            // The same hint is shown whichever condition failed.
            Toast.makeText(getContext(), getResources().getString(R.string.app_add_info_info), Toast.LENGTH_LONG).show();
        }

        // The super result is returned whether or not the event was posted.
        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // Photo picker results arrive under request code 2. Only the first returned path is
            // used, and it fills the slot (logo or cover) it was picked for.
            if (requestCode == 2) {
                String[] pathes = data.getStringArrayExtra("photos");
                // An empty array leaves both photo paths and the image views unchanged.
                if (pathes.length > 0) {
                    mPath = pathes[0];
                    // Any slot other than the logo is taken as the cover, so the result depends on
                    // the last layout tapped.
                    if (currentImage == appLogo) logoPath = mPath; else coverPath = mPath;
                    Picasso.with(getContext())
                            .load(new File(mPath)).into(currentImage);
                }
            } else if (requestCode == REQUEST_CODE) {
                Bundle bundle = data.getExtras();
                // The map picker returns lat and lng as Double extras, which replace the stored
                // coordinates and the address text.
                mLat = (Double) bundle.get("lat");
                mLng = (Double) bundle.get("lng");
                addressContent.setText("Lat:" + mLat + "Lng:" + mLng);

            }


        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores the address text when coming back with a location set, and leaves the layout's
        // own text while both values are zero.
        if (mLng != 0d && mLat != 0d) {
            addressContent.setText("Lat:" + mLat + "Lng:" + mLng);
        }
    }

}
