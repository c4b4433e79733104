/*
 * Builds one screen for editing the signed-in account in one of two modes chosen by type: a
 * profile mode (names, sex, description, map location, address, picture and user type) and a
 * password mode. In profile mode the view is filled asynchronously from UserProxy.getProfile,
 * which also stores the returned Event in host; the picture and user-type logic read that state.
 * Map picks and user-type choices return through onActivityResult or the option dialog and update
 * lat, lng, usertype and usertypeId. The done action sends two requests, counts their successes in
 * completeCount and closes the activity once both succeed. Password mode validates the fields
 * locally before sending one request.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.CropImageActivity;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.activities.PinMapActivity;
import com.garmeren.android.activities.WorkFixChooseActivity;
import com.garmeren.android.common.location.GeocoderProxy;
import com.garmeren.android.common.location.GpsLocation;
import com.garmeren.android.common.location.SearchAddressCallback;
import com.garmeren.android.events.DescriptionChangedEvent;
import com.garmeren.android.events.NicknameChangedEvent;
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
import com.garmeren.android.widget.CustomizedDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProfileUpdateFragment extends Fragment {
    /**
     * Values for type; onCreateView uses them to decide which fields are shown and wired.
     */
    public static final int UPDATE_USERINFO = 0;
    public static final int UPDATE_PASSWORD = 1;
    private EditText firstnameBox;
    private EditText lastnameBox;
    private EditText descriptionBox;
    private TextView changeprofilepic;
    private RadioGroup genderRadio;
    private ActionBar actionBar;
    /**
     * Profile event loaded by getProfile; stays null until that request succeeds, so the picture
     * handler and the transfer-info merge depend on it.
     */
    public Event host;
    public int type;
    private TextView locationEditView;
    private EditText addressEditView;
    /**
     * Coordinates shown in locationEditView, taken from the loaded profile or from a map pick.
     */
    public double lat;
    public double lng;
    /**
     * Counts successful save requests in the current profile save; finishEdit closes the activity
     * at 2.
     */
    public int completeCount = 0;
    private EditText oldPasswordBox;
    private EditText newPasswordBox;
    private EditText confirmPasswordBox;
    private EditText creditCardNumberBox;
    private EditText creditCardExpiredBox;
    private EditText creditCardCvcBox;
    private CustomizedDialog dialog;
    private LinearLayout userTypeLayout;
    private TextView tvUserType;
    private RelativeLayout userTypeItem;
    private Activity mActivity;
    /**
     * Raw "roleflag" transfer-info value from the profile; it only decides whether the loaded user
     * type label is shown.
     */
    private String flag;
    private OptionListDialog.OnOptionActionListener itemDialogListener;
    private String usertype;
    /**
     * Role id sent as "roleflag" on save: "101" when the machine-tech option is picked directly,
     * "110" when a label comes back from WorkFixChooseActivity. While it is empty, no transfer
     * info is sent.
     */
    private String usertypeId;
    /**
     * Sets type directly on the new instance, so the mode must be chosen here before the view is
     * created.
     */
    public static ProfileUpdateFragment newInstance(int t) {
        ProfileUpdateFragment instance = new ProfileUpdateFragment();
        instance.type = t;
        return instance;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Needed so onCreateOptionsMenu runs and the done action appears.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_update_profile, container, false);
        // A type other than the two constants leaves every view field unset and shows the inflated
        // layout unchanged.
        if (type == UPDATE_USERINFO) {
            initUserInfoView(contentView);
        } else if (type == UPDATE_PASSWORD) {
            initPassword(contentView);
        }
        return contentView;
    }

    private void initUserInfoView(final View contentView) {
        ((DefaultActivity) getActivity()).setActionBarTitle(getString(R.string.change_userinfo));
        contentView.findViewById(R.id.nickname_layout).setVisibility(View.VISIBLE);
        contentView.findViewById(R.id.description_layout).setVisibility(View.VISIBLE);
        contentView.findViewById(R.id.change_profile_pic_layout).setVisibility(View.VISIBLE);
        contentView.findViewById(R.id.password_layout).setVisibility(View.GONE);
        contentView.findViewById(R.id.credit_card_layout).setVisibility(View.GONE);
        genderRadio = (RadioGroup) contentView.findViewById(R.id.gender_radio);
        genderRadio.setVisibility(View.VISIBLE);

        firstnameBox = (EditText) contentView.findViewById(R.id.firstname_edit_box);
        lastnameBox = (EditText) contentView.findViewById(R.id.lastname_edit_box);
        descriptionBox = (EditText) contentView.findViewById(R.id.description_edit_box);
        changeprofilepic = (TextView) contentView.findViewById(R.id.change_profile_dp);
        userTypeLayout = (LinearLayout) contentView.findViewById(R.id.change_user_type_layout);
        userTypeItem = (RelativeLayout) contentView.findViewById(R.id.user_type_item);
        tvUserType = (TextView) contentView.findViewById(R.id.tv_user_type);
        // Must run after userTypeItem and tvUserType are looked up, because it attaches a listener
        // to one and writes to the other.
        initListener();
        RelativeLayout changeprofilelayout = (RelativeLayout) contentView.findViewById(R.id.chnge_profile_view);
        changeprofilelayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Before the profile has loaded, host is null and a click does nothing;
                // afterwards, the dialog is offered only when the loaded event's ID matches the
                // configured PROFILE_ID.
                if (host != null && host.ID.intValue() == AppConfiguration.get().PROFILE_ID.intValue()) {
                    dialog = new CustomizedDialog();
                    dialog.initView(getActivity(), getActivity().getString(R.string.tip_upload_perfect_profile));
                    dialog.getCancleBtn().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.cancleDialog();
                        }
                    });
                    dialog.getSureBtn().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.cancleDialog();
                            // The account id is passed through Math.abs, so a negative AccountID
                            // such as -42 reaches cropImage as 42.
                            CropImageActivity.cropImage(getActivity(),Math.abs(host.AccountID), FaceLoader.getHeadIconUrl(AppConfiguration.get().ACCOUNT_ID));
                            Toast.makeText(getActivity(), R.string.icon_changed, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
        locationEditView = (TextView) contentView.findViewById(R.id.location_edit_view);
        locationEditView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PinMapActivity.pinMap(getActivity());
            }
        });
        addressEditView = (EditText) contentView.findViewById(R.id.address_edit_view);
        // Runs on every profile-mode view creation, so the form is empty until this request
        // returns and fields typed before then are overwritten by the loaded values.
        UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, new EventCallback() {
            @Override
            public void callback(Event event) {
                // The inherited ret of 1 is taken as success; a detached fragment (getActivity()
                // null) skips the update, and the view changes are posted to the UI thread.
                if (ret == 1 && event != null && getActivity() != null) {
                    host = event;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            firstnameBox.setText(host.FirstName);
                            lastnameBox.setText(host.LastName);
                            descriptionBox.setText(host.Description);
                            // Sex 1 checks male and 2 checks female; any other value leaves the
                            // radio group as it was, so no sex is sent on save unless the user
                            // picks one.
                            if (host.m_Sex == 1) {
                                ((RadioButton) contentView.findViewById(R.id.male_radio)).setChecked(true);
                            } else if (host.m_Sex == 2) {
                                ((RadioButton) contentView.findViewById(R.id.female_radio)).setChecked(true);
                            }
                            lat = host.getLat();
                            lng = host.getLng();
                            flag = host.getTransferInfo("roleflag");
                            usertype = host.getTransferInfo("usertype");
                            // With config homeStyle 101 the user-type row is shown, labelled with
                            // the stored usertype only when roleflag is non-empty; otherwise the
                            // row is hidden, which also keeps transfer info out of the save.
                            if (!TextUtils.isEmpty(flag) && AppConfiguration.get().homeStyle == 101) {
                                userTypeLayout.setVisibility(View.VISIBLE);
                                tvUserType.setText(usertype);
                            } else if (AppConfiguration.get().homeStyle == 101) {
                                userTypeLayout.setVisibility(View.VISIBLE);
                            } else {
                                userTypeLayout.setVisibility(View.GONE);
                            }
                            // Written as "lat,lng", for example 1.5 and 2.25 give "1.5,2.25"; this
                            // same text is sent as "geocode" on save.
                            locationEditView.setText(host.getLat() + "," + host.getLng());
                            addressEditView.setText(host.Address);
                        }
                    });
                }

            }
        });
    }

    private void initPassword(View contentView) {
        ((DefaultActivity) getActivity()).setActionBarTitle(getString(R.string.change_password));
        // Password mode hides every profile section, so none of the profile view fields are
        // assigned and only the three password boxes are used.
        contentView.findViewById(R.id.gender_radio).setVisibility(View.GONE);
        contentView.findViewById(R.id.nickname_layout).setVisibility(View.GONE);
        contentView.findViewById(R.id.location_layout).setVisibility(View.GONE);
        contentView.findViewById(R.id.description_layout).setVisibility(View.GONE);
        contentView.findViewById(R.id.change_profile_pic_layout).setVisibility(View.GONE);
        contentView.findViewById(R.id.password_layout).setVisibility(View.VISIBLE);
        contentView.findViewById(R.id.credit_card_layout).setVisibility(View.GONE);

        oldPasswordBox = (EditText) contentView.findViewById(R.id.old_password_edit_box);
        newPasswordBox = (EditText) contentView.findViewById(R.id.new_password_edit_box);
        confirmPasswordBox = (EditText) contentView.findViewById(R.id.confirm_password_edit_box);
    }

    private void initListener() {
        // Each option's second value, 1 to 3, is what the dialog passes to onOptionSelected.
        final List<NameValue> options = new ArrayList<>();
        NameValue nameValueOne = new NameValue(getString(R.string.offer_service), 1);
        NameValue nameValueTwo = new NameValue(getString(R.string.machine_tech), 2);
        NameValue nameValueThree = new NameValue(getString(R.string.other), 3);
        options.add(nameValueOne);
        options.add(nameValueTwo);
        options.add(nameValueThree);
        userTypeItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // itemDialogListener is read when the row is clicked, not when this listener is
                // attached, so assigning it just below still takes effect.
                OptionListDialog.show(getActivity(), options, itemDialogListener);
            }
        });
        itemDialogListener = new OptionListDialog.OnOptionActionListener() {
            @Override
            public void onOptionSelected(int which) {
                // "which" is the picked option's value (1 to 3), not its index. Any value other
                // than 2 opens WorkFixChooseActivity with it as "value". The chosen text comes
                // back through onActivityResult.
                if (which != 2) {
                    Intent intent = new Intent(getActivity(), WorkFixChooseActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("value", which);
                    intent.putExtras(bundle);
                    // The request code is the code field, 101; the reply is handled by the
                    // request-code-independent check at the end of onActivityResult.
                    startActivityForResult(intent,code);
                } else {
                    // Value 2 (machine tech, options index 1) is handled here directly. It stores
                    // that label and the id "101".
                    tvUserType.setText(options.get(1).name);
                    usertype = options.get(1).name;
                    usertypeId = "101";
                }
            }
        };
    }

    private int code = 101;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_action_done, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        // The up arrow behaves like the back button.
        if (id == android.R.id.home) {
            getActivity().onBackPressed();
        } else if (id == R.id.action_done) {
            if (type == UPDATE_USERINFO) {
                // The user-info save makes two independent requests: names and sex here, then
                // description, location and transfer info below. The screen finishes once both
                // of this save's requests succeed.
                completeCount = 0;
                // Names and sex go in this first request; its success also publishes the new names
                // on the EventBus before counting.
                List<NameValue> paras = NameValue.list();
                paras.add(new NameValue("firstname", firstnameBox.getText().toString()));
                paras.add(new NameValue("lastname", lastnameBox.getText().toString()));
                // Male is sent as 1 and female as 2; with neither checked, no sex is sent.
                if (genderRadio.getCheckedRadioButtonId() != -1) {
                    paras.add(new NameValue("sex", genderRadio.getCheckedRadioButtonId() == R.id.male_radio ? 1 : 2));
                }
                UserProxy.getInstance().updateProfile(paras, new BaseCallback() {
                    @Override
                    public void callback() {
                        if (ret == 1 && getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    EventBus.getBus().post(new NicknameChangedEvent(firstnameBox.getText().toString(), lastnameBox.getText().toString()));
                                    completeCount++;
                                    finishEdit();
                                }
                            });
                        }
                    }
                });
                List<NameValue> params = NameValue.list();
                params.add(new NameValue("description", descriptionBox.getText().toString()));
                // Geocode and address are sent only when Util.validateLocation accepts the current
                // lat and lng; otherwise only description and any transfer info are sent.
                if (Util.validateLocation(lat, lng)) {
                    params.add(new NameValue("geocode", locationEditView.getText().toString()));
                    params.add(new NameValue("address", addressEditView.getText().toString()));
                }
                // Transfer info is rebuilt only when a user type has been picked in this session
                // and its row is visible.
                if (!TextUtils.isEmpty(usertypeId) && userTypeLayout.getVisibility() == View.VISIBLE) {
                    Map<String, String> info = new HashMap<>();
                    // Starts from the profile's existing transfer info, so other keys are kept and
                    // only roleflag and usertype are replaced.
                    info.putAll(host.parseTransferInfo());
                    info.put("roleflag", usertypeId);
                    info.put("usertype", usertype);
                    // Transfer info is sent as space-separated "#key=value" tokens
                    sb.setLength(0);
                    // HashMap order decides token order; for example roleflag 101 and usertype "X"
                    // could give "#roleflag=101 #usertype=X " with a trailing space, and a key
                    // whose value is empty is written as just "#key".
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
                }
                // Posted to the configured PROFILE_ID event; its success publishes the new
                // description before counting toward completeCount.
                EventProxy.getInstance().eventApi(AppConfiguration.get().PROFILE_ID, params, new EventCallback() {
                    @Override
                    public void callback(Event event) {
                        if (ret == 1 && getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    EventBus.getBus().post(new DescriptionChangedEvent(descriptionBox.getText().toString()));
                                    completeCount++;
                                    finishEdit();
                                }
                            });
                        }
                    }
                });
            } else if (type == UPDATE_PASSWORD) {
                // validatePassword returns null when all checks pass, otherwise the first failing
                // message.
                String error = validatePassword();
                if (error != null) {
                    Toast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();
                    // A failed check only shows a toast; nothing is sent and the screen stays
                    // open.
                    return super.onOptionsItemSelected(item);
                }
                // The password variant of updateProfile takes null for its first two arguments,
                // plus the old and new passwords; success closes the activity directly without
                // counting.
                UserProxy.getInstance().updateProfile(null, null, oldPasswordBox.getText().toString(), newPasswordBox.getText().toString(), new BaseCallback() {
                    @Override
                    public void callback() {
                        if (ret == 1 && getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    getActivity().finish();
                                }
                            });
                        }
                    }
                });
            }
        }
        // Reached by every path, so the menu item is always handed on to the superclass as well.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Location picked on the map
        if (resultCode == Activity.RESULT_OK && requestCode == 4) {
            // A missing extra defaults to 0.
            lat = intent.getDoubleExtra("lat", 0);
            lng = intent.getDoubleExtra("lng", 0);
            locationEditView.setText(lat + "," + lng);
            // The old address is cleared first, so it never sits beside new coordinates; if the
            // reverse lookup fails the field stays empty.
            addressEditView.setText("");
            GeocoderProxy proxy = new GeocoderProxy(getContext());
            proxy.searchAddressByGeo(lat, lng, new SearchAddressCallback() {
                @Override
                public void callback(boolean ret, final GpsLocation location) {
                    if (ret && getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                addressEditView.setText(location.address);
                            }
                        });
                    }
                }
            });
        }

        // Applies to any OK result carrying a non-empty "result" string, whatever its request
        // code, and sets the role id to "110" with that text as the label.
        if (resultCode == Activity.RESULT_OK) {
            String result = intent.getStringExtra("result");
            if (!TextUtils.isEmpty(result)) {
                usertypeId = "110";
                usertype = result;
                tvUserType.setText(result);
            }
        }
    }

    /**
     * The activity closes once both save requests have succeeded; while one has failed, the screen
     * stays open with the edits, to be saved again.
     */
    private void finishEdit() {
        // Uses >= so a count past 2 still closes the activity.
        if (completeCount >= 2) {
            getActivity().finish();
        }
    }

    private String validatePassword() {
        String errorMessage;
        // Current host user; whether an old password is required depends on its stored Password.
        User host = UserProxy.getInstance().getHostUser();
        String oldpwd = oldPasswordBox.getText().toString();
        String newpwd = newPasswordBox.getText().toString();
        String confirmpwd = confirmPasswordBox.getText().toString();

        // Checks run in order and stop at the first failure: new password present, its length,
        // then old-password rules, then the confirmation.
        if (TextUtils.isEmpty(newpwd)) {
            errorMessage = getString(R.string.error_enter_new_password);
        } else if (!(newpwd.length() >= 7 && newpwd.length() <= 12)) {
            errorMessage = getString(R.string.error_new_password_more_than_7);
        } else {

            // When the host has no stored password, the old password may be empty and may equal
            // the new one.
            if (!TextUtils.isEmpty(host.Password)) {
                if (TextUtils.isEmpty(oldpwd)) {
                    return getString(R.string.error_enter_old_password);
                }

                if (newpwd.equals(oldpwd)) {
                    return getString(R.string.error_old_new_should_different);
                }
            }

            // An empty confirmation gives its own message; a non-empty one must match the new
            // password exactly for the result to be null.
            if (!TextUtils.isEmpty(confirmpwd)) {
                if (newpwd.equals(confirmpwd)) {
                    errorMessage = null;
                } else {
                    errorMessage = getString(R.string.error_confirm_old_new_password);
                }
            } else {
                errorMessage = getString(R.string.error_confirm_new_password);
            }
        }

        return errorMessage;
    }
    /**
     * One buffer reused for every save; it is cleared with setLength(0) before each transfer-info
     * string is built, so earlier saves leave nothing in it.
     */
    StringBuffer sb = new StringBuffer();
}
