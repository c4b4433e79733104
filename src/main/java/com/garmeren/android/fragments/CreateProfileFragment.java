/*
 * Collects a new user's profile (head icon, first and last name, gender and description, plus a
 * user type and a map-picked address in one configuration), sends it to the server, and then moves
 * on to the main screen. onCreate reads the arguments and registers on the event bus. onCreateView
 * wires the views and calls init, which prefills the fields and installs the user-type and address
 * pickers through initListener. The picker results arrive in onActivityResult and the cropped icon
 * arrives in whenUserHeadChanged; both set the fields that validate checks and submit sends.
 * submit chains asynchronous calls (updateProfile, getProfile, then eventApi), each started from
 * the previous callback and hopping to the UI thread for view work. In the wepro configuration it
 * ends with an optional license check over OkHttp that writes a verification tag into the
 * profile's transfer info.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.CropImageActivity;
import com.garmeren.android.activities.MainActivity;
import com.garmeren.android.activities.PinMapActivity;
import com.garmeren.android.activities.WorkFixChooseActivity;
import com.garmeren.android.common.location.GeocoderProxy;
import com.garmeren.android.common.location.GpsLocation;
import com.garmeren.android.common.location.SearchAddressCallback;
import com.garmeren.android.events.ChangedHeadIconEvent;
import com.garmeren.android.events.LoginSwitchEvent;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.User;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.OptionListDialog;
import com.garmeren.module.wepro.AuthenticationDataBean;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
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

/**
 * Shared mutable state is kept in fields: picker selections, the chosen location, the icon flag,
 * the fetched profile event and the reusable StringBuffer. Callbacks read these fields later, so
 * their values at callback time are what get sent.
 */
public class CreateProfileFragment extends Fragment {
    private View backBtn;
    private View addBtn;
    private TextView doneBtn;
    private ImageView userHeadView;
    private EditText firstNameBox;
    private EditText lastNameBox;
    private EditText descriptionBox;
    private RadioGroup genderRadio;
    private TextView tvDescription;

    /**
     * Gate for validate's first check. It becomes true either when init sees a prefilled icon URL
     * or when a ChangedHeadIconEvent arrives, and nothing in this class sets it back to false.
     */
    private boolean hasUploadIcon = false;
    private TextView enterShowType;
    /**
     * Request code for WorkFixChooseActivity. onActivityResult never compares against it: any
     * request code other than 4 is handled as a user-type result.
     */
    private int code = 101;
    //后台用户type
    private int usertypeId;
    //标识是否选择user type
    private boolean usertype = false;

    /**
     * Filled asynchronously from reverse geocoding after a map pin is chosen, and sent as the
     * address only when the coordinates pass Util.validateLocation.
     */
    private TextView addressEditBox;
    /**
     * Both coordinates stay 0 until PinMapActivity returns them. submit includes geocode and
     * address only when Util.validateLocation accepts the pair.
     */
    private double mLat;
    private double mLng;
    /**
     * Profile event fetched during submit. The wepro verification step reads its id and its parsed
     * transfer info long after the fetch.
     */
    private Event mEvent;
    private TextView tvAddressTitle;

    /**
     * Prefill values. They are copied from the arguments in onCreate and written into the views by
     * init when not empty.
     */
    private String firstName;
    private String lastName;
    private String iconUrl;
    private String linkedDescriptions;

    /**
     * Holds the most recently shown job-info dialog. Its OK and Cancel listeners dismiss whatever
     * this field holds when they run.
     */
    private AlertDialog dialog;

    /**
     * The values go into the arguments Bundle, which onCreate reads back, so a fragment the
     * framework recreates from its arguments still gets the prefill. The direct field writes only
     * matter until onCreate runs.
     */
    public static CreateProfileFragment newInstance(String fname, String lname, String iconurl, String linkeddescriptions) {
        CreateProfileFragment fragment = new CreateProfileFragment();
        Bundle args = new Bundle();
        args.putString("fname", fname);
        args.putString("lname", lname);
        args.putString("iconurl", iconurl);
        args.putString("linkeddescriptions", linkeddescriptions);
        fragment.setArguments(args);
        fragment.firstName = fname;
        fragment.lastName = lname;
        fragment.iconUrl = iconurl;
        fragment.linkedDescriptions = linkeddescriptions;
        return fragment;
    }

    @Override
    public void onCreate(Bundle saveBundle) {
        super.onCreate(saveBundle);
        // Arguments are null when the fragment is created without newInstance. The four fields
        // then stay null, and init's TextUtils.isEmpty checks skip every prefill.
        Bundle args = getArguments();
        if (args != null) {
            firstName = args.getString("fname");
            lastName = args.getString("lname");
            iconUrl = args.getString("iconurl");
            linkedDescriptions = args.getString("linkeddescriptions");
        }
        // Registration lets whenUserHeadChanged receive ChangedHeadIconEvent. It is paired with
        // the unregister in onDestroy.
        EventBus.getBus().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        View contentView = inflater.inflate(R.layout.fragment_create_profile, container, false);

        backBtn = contentView.findViewById(R.id.back_btn);

        tvAddressTitle = (TextView) contentView.findViewById(R.id.tv_address_title);
        // These two views and the title are shown by init only in the yuutool configuration with
        // homeStyle 101. enterShowType's visibility is what validate and submit test to decide
        // whether the user-type path applies.
        addressEditBox = (TextView)contentView.findViewById(R.id.address_edit_box);
        enterShowType = (TextView) contentView.findViewById(R.id.enter_show_type);


        tvDescription = (TextView) contentView.findViewById(R.id.tv_description_title);
        // Back delegates to the activity's back handling, so leaving this screen behaves like the
        // system back key.
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        doneBtn = (TextView) contentView.findViewById(R.id.done_btn);

        userHeadView = (ImageView) contentView.findViewById(R.id.head_icon_view);
        addBtn = contentView.findViewById(R.id.add_btn);

        // Both the head image and the add button start cropping for ACCOUNT_ID. The fragment
        // learns of the new icon only through whenUserHeadChanged, not through onActivityResult.
        View.OnClickListener headClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CropImageActivity.cropImage(getActivity(), AppConfiguration.get().ACCOUNT_ID, null);
            }
        };
        userHeadView.setOnClickListener(headClickListener);
        addBtn.setOnClickListener(headClickListener);

        firstNameBox = (EditText) contentView.findViewById(R.id.firstname_edit_box);
        lastNameBox = (EditText) contentView.findViewById(R.id.lastname_edit_box);
        descriptionBox = (EditText) contentView.findViewById(R.id.description_edit_box);

        // In wepro the button reads "next" and the description cannot be typed into. Tapping it
        // opens a job-info dialog whose two fields are combined into the description.
        if ("wepro".equals(AppConfiguration.get().APP)) {
            doneBtn.setText(getString(R.string.next));
            // With focus disabled a tap reaches the click listener instead of placing a cursor and
            // opening the keyboard.
            descriptionBox.setFocusableInTouchMode(false);
            descriptionBox.setFocusable(false);
            descriptionBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final View view = LayoutInflater.from(getActivity()).inflate(R.layout.job_info_dialog, null);
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    TextView tvOk = (TextView) view.findViewById(R.id.tv_ok);
                    TextView tvCancel = (TextView) view.findViewById(R.id.tv_cancel);
                    final TextView setJobTitle = (TextView) view.findViewById(R.id.set_job_title);
                    final TextView setCompany = (TextView) view.findViewById(R.id.set_company);
                    tvOk.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Both fields are trimmed and joined with " at ". For example, "Nurse
                            // " and " City Clinic" give "Nurse at City Clinic", while two empty
                            // fields give " at ".
                            descriptionBox.setText(setJobTitle.getText().toString().trim() + " at " + setCompany.getText().toString().trim());
                            dialog.dismiss();
                        }
                    });
                    tvCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    builder.setView(view);
                    builder.create();
                    // show() builds and displays the dialog; its return value is kept in the
                    // dialog field so the OK and Cancel listeners above can dismiss it.
                    dialog = builder.show();
                }
            });
        }

        genderRadio = (RadioGroup) contentView.findViewById(R.id.gender_radio);

        // Done only runs validate, which calls submit when every check passes and otherwise shows
        // one toast.
        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validate();
            }
        });
        // init must run after every findViewById above, because it writes into these views, reads
        // userHeadView's layout size and attaches listeners to enterShowType and addressEditBox.
        init();

        if ("poollive".equals(AppConfiguration.get().APP)) {
            doneBtn.setTextColor(getContext().getResources().getColor(R.color.poollive_green));
        }

        return contentView;
    }

    private void init() {
        // Both conditions must hold for the user-type and address pickers to appear; in every
        // other configuration they keep their layout visibility.
        if (AppConfiguration.get().homeStyle == 101 && "yuutool".equals(AppConfiguration.get().APP)) {
            tvAddressTitle.setVisibility(View.VISIBLE);
            addressEditBox.setVisibility(View.VISIBLE);
            enterShowType.setVisibility(View.VISIBLE);
        }
        if (!TextUtils.isEmpty(firstName)) {
            firstNameBox.setText(firstName);
        }
        if (!TextUtils.isEmpty(lastName)) {
            lastNameBox.setText(lastName);
        }
        if (!TextUtils.isEmpty(iconUrl)) {
            // The image is resized to the view's layout-param width and height and then
            // center-cropped. A prefilled URL counts as an uploaded icon, so validate passes its
            // icon check without a new crop.
            Picasso.with(getContext()).load(iconUrl).resize(userHeadView.getLayoutParams().width, userHeadView.getLayoutParams().height).centerCrop().into(userHeadView);
            hasUploadIcon = true;
        }
        if (!TextUtils.isEmpty(linkedDescriptions)) {
            descriptionBox.setText(linkedDescriptions);
        }


        initListener();
    }

    private void initListener() {
        // Option ids 1, 2 and 3 are what OptionListDialog hands back to onOptionSelected, and they
        // decide which branch runs there.
        final List<NameValue> options = new ArrayList<>();
        final NameValue nameValueOne = new NameValue(getString(R.string.offer_service), 1);
        final NameValue nameValueTwo = new NameValue(getString(R.string.machine_tech), 2);
        final NameValue nameValueThree = new NameValue(getString(R.string.other), 3);
        options.add(nameValueOne);
        options.add(nameValueTwo);
        options.add(nameValueThree);
        // The click reads the itemDialogListener field at click time, so assigning that field a
        // few lines below is enough as long as it happens before any tap.
        enterShowType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OptionListDialog.show(getActivity(), options, itemDialogListener);
            }
        });

        itemDialogListener = new OptionListDialog.OnOptionActionListener() {
            @Override
            public void onOptionSelected(int id) {
                // Ids 1 and 3 open WorkFixChooseActivity with the id passed as "value", and the
                // choice comes back through onActivityResult. Id 2 is settled here at once with
                // usertypeId 101.
                if (id != 2) {
                    Intent intent = new Intent(getActivity(), WorkFixChooseActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("value", id);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, code);
                } else {
                    // options.get(1) is the id-2 entry, so the label shown is that option's own
                    // name.
                    enterShowType.setText(options.get(1).name);
                    usertypeId = 101;
                    usertype = true;
                }
            }
        };
        addressEditBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //地图选点
                Intent intent = new Intent(getActivity(), PinMapActivity.class);
                // Request code 4 selects the map-pin branch of onActivityResult.
                startActivityForResult(intent, 4);
            }
        });
    }

    /**
     * Assigned in initListener and read by the enterShowType click handler.
     */
    private OptionListDialog.OnOptionActionListener itemDialogListener;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 4 means the map pin. Every other request code falls into the user-type
        // branch, which acts only on RESULT_OK.
        if (requestCode == 4) {
            // A null Intent (for example when the map screen is backed out of) leaves the
            // coordinates and the address untouched.
            if (data != null) {
                // Missing extras default to 0, and submit then relies on Util.validateLocation to
                // decide whether to send the pair.
                mLat = data.getDoubleExtra("lat", 0);
                mLng = data.getDoubleExtra("lng", 0);
                //通过查询经纬度获取地址
                GeocoderProxy proxy = new GeocoderProxy(getContext());
                // The geocoder result is applied on the UI thread. The getActivity check skips the
                // update once the fragment has no activity, and a failed lookup leaves the
                // previous address text.
                proxy.searchAddressByGeo(mLat, mLng, new SearchAddressCallback() {
                    @Override
                    public void callback(boolean ret, final GpsLocation location) {
                        if (ret && getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    addressEditBox.setText(location.address);
                                }
                            });
                        }
                    }
                });
            }
        } else {
            // For example, a result of "Plumbing" sets usertype, stores usertypeId 110 and shows
            // "Plumbing". An empty result clears usertype and restores the prompt, so validate
            // blocks until a type is chosen again; usertypeId keeps its old value.
            if (resultCode == Activity.RESULT_OK) {
                String result = data.getStringExtra("result");
                if (!TextUtils.isEmpty(result)) {
                    usertype = true;
                    usertypeId = 110;
                    enterShowType.setText(result);
                } else {
                    usertype = false;
                    enterShowType.setText(getString(R.string.choose_user_type));
                }
            }

        }
    }

    /**
     * Checks run in order and only the first failure shows a toast. The name rule needs at least
     * one of first or last name, so "Ana" with an empty last name passes. The user-type rule
     * applies only while enterShowType is visible.
     */
    private void validate() {
        if (!hasUploadIcon) {
            Toast.makeText(getContext(), R.string.choose_icon, Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(firstNameBox.getText().toString()) && TextUtils.isEmpty(lastNameBox.getText().toString())) {
            Toast.makeText(getContext(), R.string.choose_name, Toast.LENGTH_SHORT).show();
        } else if (enterShowType.getVisibility() == View.VISIBLE && !usertype) {
            Toast.makeText(getContext(), R.string.choose_type, Toast.LENGTH_SHORT).show();
        } else {
            submit();
        }
    }

    /**
     * Only names and sex go in this first request; description, address and transfer info are sent
     * later through eventApi.
     */
    private void submit() {
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("firstname", firstNameBox.getText().toString()));
        params.add(new NameValue("lastname", lastNameBox.getText().toString()));

        // getCheckedRadioButtonId returns -1 when nothing is checked, so any state other than the
        // male button checked sends 2. For example, female or no selection both give sex=2.
        params.add(new NameValue("sex", Integer.valueOf(genderRadio.getCheckedRadioButtonId() == R.id.male_radio ? 1 : 2)));

        // ret comes from BaseCallback. Only ret == 1 continues, and the fragment must still have
        // an activity; otherwise submit stops silently with no toast.
        UserProxy.getInstance().updateProfile(params, new BaseCallback() {
            // Field of this callback object: set when the verification dialog is shown, and read
            // after a successful verification update so that dialog can be dismissed.
            AlertDialog verifyDialog;

            @Override
            public void callback() {
                if (ret == 1 && getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The locally stored host user gets the same names that were just
                            // sent, and save() persists them so local state matches the server
                            // update.
                            User host = UserProxy.getInstance().getHostUser();
                            host.FirstName = firstNameBox.getText().toString();
                            host.LastName = lastNameBox.getText().toString();
                            host.save();

                            // Three paths follow. When the type picker is visible, the profile
                            // gets its address, description and role tags and the app opens
                            // MainActivity. In wepro, the description is saved and verification is
                            // offered. In every other case, the description is saved and the app
                            // opens MainActivity.
                            if (enterShowType.getVisibility() == View.VISIBLE) {
                                UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, new EventCallback() {
                                    @Override
                                    public void callback(Event event) {
                                        if (ret == 1 && event != null) {
                                            mEvent = event;
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // PROFILE_ID is saved before the update so the
                                                    // eventApi call below, and later code reading
                                                    // AppConfiguration, target this profile.
                                                    AppConfiguration.get().PROFILE_ID = mEvent.ID;
                                                    AppConfiguration.save();

                                                    List<NameValue> params = NameValue.list();
                                                    String transferInfo = mEvent.TransferInfo;
                                                    // Geocode is "lat,lng" built by string
                                                    // concatenation; for example, 31.2 and 121.5 give
                                                    // "31.2,121.5". The address is sent only together
                                                    // with a valid geocode.
                                                    if (Util.validateLocation(mLat, mLng)) {
                                                        params.add(new NameValue("geocode", mLat + "," + mLng));
                                                        params.add(new NameValue("address", addressEditBox.getText().toString()));
                                                    }
                                                    params.add(new NameValue("description", descriptionBox.getText().toString()));
                                                    // Role tags are appended to the existing transfer
                                                    // info. For example, "#a=b" with usertypeId 110 and
                                                    // label "Plumbing" gives "#a=b #roleflag=110
                                                    // #usertype=Plumbing"; with empty transfer info
                                                    // there is no leading space.
                                                    params.add(new NameValue("transferinfo", (!TextUtils.isEmpty(transferInfo) ? transferInfo + " " : "")
                                                            + "#roleflag="
                                                            + usertypeId + " " + "#usertype=" + enterShowType.getText().toString()));
                                                    EventProxy.getInstance().eventApi(AppConfiguration.get().PROFILE_ID, params, new EventCallback() {
                                                        @Override
                                                        public void callback(Event event) {
                                                            if (ret == 1) {
                                                                getActivity().runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        getActivity().runOnUiThread(new Runnable() {
                                                                            @Override
                                                                            public void run() {
                                                                                // MainActivity is started and this activity
                                                                                // finished, so Back from the main screen does not
                                                                                // return to profile creation.
                                                                                startActivity(new Intent(getActivity(), MainActivity.class));
                                                                                getActivity().finish();
                                                                            }
                                                                        });
                                                                    }
                                                                });
                                                            }

                                                        }
                                                    });
                                                }
                                            });
                                        }
                                    }
                                });
                            } else {
                                if ("wepro".equals(AppConfiguration.get().APP)) {
                                    UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, new EventCallback() {
                                        @Override
                                        public void callback(Event event) {
                                            // mEvent is stored before ret is checked; the
                                            // verification step later reads its id and transfer
                                            // info.
                                            mEvent = event;
                                            if (ret == 1) {
                                                List<NameValue> params = NameValue.list();
                                                params.add(new NameValue("description", descriptionBox.getText().toString()));
                                                // Only the description is updated in the wepro path;
                                                // the role and address tags of the other path are
                                                // not sent here.
                                                EventProxy.getInstance().eventApi(event.getId(), params, new EventCallback() {
                                                    @Override
                                                    public void callback(Event event) {
                                                        if (ret == 1) {
                                                            getActivity().runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    // "No" posts LoginSwitchEvent(39) without verifying.
                                                                    // "Go now" replaces this dialog with the ID entry
                                                                    // dialog built below.
                                                                    AlertDialog mDialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.tips).setMessage("Verify now?").setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                                                        @Override
                                                                        public void onClick(DialogInterface dialog, int which) {
                                                                            EventBus.getBus().post(new LoginSwitchEvent(39));
                                                                        }
                                                                    }).setPositiveButton(R.string.go_now, new DialogInterface.OnClickListener() {
                                                                        @Override
                                                                        public void onClick(DialogInterface dialog, int which) {
                                                                            dialog.dismiss();
                                                                            final View view = LayoutInflater.from(getActivity()).inflate(R.layout.verfied_dialog_view, null);
                                                                            final TextView verifiedButton = (TextView) view.findViewById(R.id.verified_button);
                                                                            final EditText setVerifyID = (EditText) view.findViewById(R.id.set_verify_id);
                                                                            TextView cancel_action_button = (TextView) view.findViewById(R.id.cancel_action_button);
                                                                            cancel_action_button.setOnClickListener(new View.OnClickListener() {
                                                                                @Override
                                                                                public void onClick(View v) {
                                                                                    // Cancelling the ID entry posts the same
                                                                                    // LoginSwitchEvent(39) as declining verification.
                                                                                    EventBus.getBus().post(new LoginSwitchEvent(39));
                                                                                }
                                                                            });
                                                                            verifiedButton.setOnClickListener(new View.OnClickListener() {
                                                                                @Override
                                                                                public void onClick(View v) {
                                                                                    // An ID that is blank after trimming shows a toast
                                                                                    // and sends no request.
                                                                                    if (TextUtils.isEmpty(setVerifyID.getText().toString().trim())) {
                                                                                        Toast.makeText(getActivity(), "Please enter ID...", Toast.LENGTH_SHORT).show();
                                                                                    } else {
                                                                                        Request.Builder request = new Request.Builder();
                                                                                        // Names and ID are trimmed and then encoded with
                                                                                        // Uri.encode, so a last name like "Li Na" is sent as
                                                                                        // "Li%20Na", and characters such as & or = cannot
                                                                                        // break the query.
                                                                                        String url = AppConfiguration.get().vceDomain + "?lastname=" + Uri.encode(lastNameBox.getText().toString().trim()) + "&firstname=" + Uri.encode(firstNameBox.getText().toString().trim()) + "&license=" + Uri.encode(setVerifyID.getText().toString().trim());
                                                                                        request.url(url);
                                                                                        // This replaces the process-wide default
                                                                                        // CookieHandler with one accepting all cookies, each
                                                                                        // time the verify button is tapped.
                                                                                        CookieManager cookieManager = new CookieManager();
                                                                                        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
                                                                                        CookieHandler.setDefault(cookieManager);
                                                                                        // A new client with 15-second connect, read and
                                                                                        // write timeouts is built for every tap.
                                                                                        OkHttpClient client = new OkHttpClient.Builder()
                                                                                                .connectTimeout(15000, TimeUnit.MILLISECONDS)
                                                                                                .readTimeout(15000, TimeUnit.MILLISECONDS)
                                                                                                .writeTimeout(15000, TimeUnit.MILLISECONDS)
                                                                                                .build();
                                                                                        Call call = client.newCall(request.build());
                                                                                        // enqueue runs the request in the background, and
                                                                                        // OkHttp calls back off the UI thread, so every
                                                                                        // toast and dialog change below is posted through
                                                                                        // runOnUiThread.
                                                                                        call.enqueue(new Callback() {
                                                                                            @Override
                                                                                            public void onFailure(Call call, IOException e) {
                                                                                                getActivity().runOnUiThread(new Runnable() {
                                                                                                    @Override
                                                                                                    public void run() {
                                                                                                        Toast.makeText(getActivity(), "Failed,Please make sure ID is right...", Toast.LENGTH_SHORT).show();
                                                                                                    }
                                                                                                });
                                                                                            }

                                                                                            @Override
                                                                                            public void onResponse(Call call, Response response) throws IOException {
                                                                                                ResponseBody body = response.body();
                                                                                                // The whole body is read as one string. Malformed
                                                                                                // JSON is caught and leaves data null, which lands
                                                                                                // in the same "make sure ID is right" toast as an
                                                                                                // empty license list.
                                                                                                String result = body.string();
                                                                                                Gson gson = new Gson();
                                                                                                AuthenticationDataBean data = null;
                                                                                                try {
                                                                                                    data = gson.fromJson(result, AuthenticationDataBean.class);
                                                                                                } catch (JsonSyntaxException e) {
                                                                                                    e.printStackTrace();
                                                                                                }
                                                                                                // Verification counts as passed only when the parsed
                                                                                                // response has a non-null, non-empty license list.
                                                                                                if (data != null && data.getLicense_list() != null && data.getLicense_list().size() != 0) {
                                                                                                    List<NameValue> params = NameValue.list();
                                                                                                    Map<String, String> info = new HashMap<>();
                                                                                                    // Existing transfer-info tags are copied, and
                                                                                                    // weProVerified is added or overwritten with the
                                                                                                    // trimmed ID, so re-verifying replaces the earlier
                                                                                                    // value.
                                                                                                    info.putAll(mEvent.parseTransferInfo());
                                                                                                    info.put("weProVerified", setVerifyID.getText().toString().trim());
                                                                                                    // sb is shared by the fragment and reused, so it is
                                                                                                    // emptied before each rebuild.
                                                                                                    sb.setLength(0);
                                                                                                    // Each entry becomes "#key=value " or "#key " when
                                                                                                    // the value is empty. For example, {roleflag=110,
                                                                                                    // x=""} gives "#roleflag=110 #x ", with a trailing
                                                                                                    // space. HashMap iteration order is unspecified, so
                                                                                                    // tag order can differ from the original.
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
                                                                                                    // The update targets the profile fetched earlier
                                                                                                    // through mEvent, not the event passed to this
                                                                                                    // callback.
                                                                                                    EventProxy.getInstance().eventApi(mEvent.getId(), params, new EventCallback() {
                                                                                                        @Override
                                                                                                        public void callback(Event event) {
                                                                                                            if (ret == 1) {
                                                                                                                getActivity().runOnUiThread(new Runnable() {
                                                                                                                    @Override
                                                                                                                    public void run() {
                                                                                                                        // On success the ID dialog is closed, the same
                                                                                                                        // LoginSwitchEvent(39) is posted, and a success
                                                                                                                        // toast shows; on failure the dialog stays open for
                                                                                                                        // another try.
                                                                                                                        verifyDialog.dismiss();
                                                                                                                        EventBus.getBus().post(new LoginSwitchEvent(39));
                                                                                                                        Toast.makeText(getActivity(), "Verify success", Toast.LENGTH_SHORT).show();
                                                                                                                    }
                                                                                                                });
                                                                                                            } else {
                                                                                                                getActivity().runOnUiThread(new Runnable() {
                                                                                                                    @Override
                                                                                                                    public void run() {
                                                                                                                        Toast.makeText(getActivity(), "Failed,Please try again...", Toast.LENGTH_SHORT).show();
                                                                                                                    }
                                                                                                                });
                                                                                                            }
                                                                                                        }
                                                                                                    });
                                                                                                } else {
                                                                                                    getActivity().runOnUiThread(new Runnable() {
                                                                                                        @Override
                                                                                                        public void run() {
                                                                                                            Toast.makeText(getActivity(), "Failed,Please make sure ID is right...", Toast.LENGTH_SHORT).show();
                                                                                                        }
                                                                                                    });
                                                                                                }
                                                                                            }
                                                                                        });
                                                                                    }

                                                                                }
                                                                            });
                                                                            // The ID dialog is built after its buttons are
                                                                            // wired. It is stored in verifyDialog so the success
                                                                            // path above can dismiss it.
                                                                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                                                            builder.setView(view);
                                                                            builder.create();
                                                                            verifyDialog = builder.show();
                                                                            verifyDialog.setCanceledOnTouchOutside(false);
                                                                        }
                                                                    }).create();
                                                                    // Touching outside cannot close either dialog, so
                                                                    // the user must leave through one of the buttons.
                                                                    mDialog.setCanceledOnTouchOutside(false);
                                                                    mDialog.show();
                                                                }
                                                            });

                                                        }
                                                    }
                                                });
                                            }
                                        }
                                    });
                                } else {
                                    // Default path: after the profile is fetched, only the
                                    // description is updated, then the app moves to MainActivity.
                                    UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, new EventCallback() {
                                        @Override
                                        public void callback(Event event) {
                                            if (ret == 1) {
                                                List<NameValue> params = NameValue.list();
                                                params.add(new NameValue("description", descriptionBox.getText().toString()));
                                                EventProxy.getInstance().eventApi(event.getId(), params, new EventCallback() {
                                                    @Override
                                                    public void callback(Event event) {
                                                        if (ret == 1) {
                                                            getActivity().runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    startActivity(new Intent(getActivity(), MainActivity.class));
                                                                    getActivity().finish();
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


                        }
                    });
                }
            }
        });
    }

    /**
     * Reusable buffer for building the transfer-info string in the verification step; it is
     * cleared with setLength(0) before each use.
     */
    StringBuffer sb = new StringBuffer();

    /**
     * Called by the Otto bus because of the registration in onCreate. It marks the icon as
     * uploaded and reloads it from FaceLoader.bucket plus ACCOUNT_ID, resized to a square of the
     * view's layout width.
     */
    @Subscribe
    public void whenUserHeadChanged(ChangedHeadIconEvent ev) {
        hasUploadIcon = true;
        Picasso picasso = Picasso.with(getActivity());
        picasso.load(FaceLoader.bucket + AppConfiguration.get().ACCOUNT_ID).resize(userHeadView.getLayoutParams().width, userHeadView.getLayoutParams().width).centerCrop().into(userHeadView);
    }

    /**
     * Otto throws IllegalArgumentException when unregistering an object that is not registered; it
     * is caught so teardown still reaches super.onDestroy.
     */
    @Override
    public void onDestroy() {
        try {
            EventBus.getBus().unregister(this);
        } catch (IllegalArgumentException iae) {
            iae.printStackTrace();
        }

        super.onDestroy();
    }
}
