/*
 * Uses the shared create-profile layout to show a title and two radio options, both labels set as
 * fixed text. Checking either option posts a LoginSwitchEvent on the app's EventBus, which is this
 * step's only output. The fragment registers with the bus in onCreate and unregisters in
 * onDestroy. newInstance copies its four arguments into fields rather than into the arguments
 * bundle.
 */
package com.garmeren.module.cupid.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.LoginSwitchEvent;
import com.garmeren.android.model.Event;
import com.garmeren.android.view.OptionListDialog;
import com.garmeren.android.widget.FontTextView;

public class CreateCupidProfileStepTwoFragment extends Fragment {
    private String firstName;
    private String lastName;
    private String eventId;
    private String iconUrl;
    private RadioGroup rgpSex;
    private OptionListDialog.OnOptionActionListener itemDialogListener;

    private int usertypeId;
    private boolean usertype = false;

    StringBuffer sb = new StringBuffer();
    private int code  = 101;
    private AlertDialog dialog;

    private Event mEvent;
    private TextView tvDescription;
    private double mLat;
    private double mLng;
    private String linkedDescriptions;

    public static CreateCupidProfileStepTwoFragment newInstance(String fname, String lname, String iconurl, String id) {
        CreateCupidProfileStepTwoFragment fragment = new CreateCupidProfileStepTwoFragment();
        Bundle args = new Bundle();
        // The attached bundle stays empty; the values passed in are held only in the instance
        // fields below.
        fragment.setArguments(args);
        fragment.firstName = fname;
        fragment.lastName = lname;
        fragment.iconUrl = iconurl;
        fragment.eventId = id;

        return fragment;
    }

    @Override
    public void onCreate(Bundle saveBundle) {
        super.onCreate(saveBundle);
        // Must be matched by the unregister in onDestroy; the fragment stays on the bus until
        // then.
        EventBus.getBus().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_create_cupid_profile, container, false);
        // The group is looked up before initListener, which attaches the change listener to it.
        rgpSex = (RadioGroup) contentView.findViewById(R.id.rgp_sex);
        FontTextView textTitle = (FontTextView) contentView.findViewById(R.id.text_title);
        RadioButton rbnCheckOne = (RadioButton) contentView.findViewById(R.id.rbn_check_one);
        RadioButton rbnCheckTwo = (RadioButton) contentView.findViewById(R.id.rbn_check_two);

        textTitle .setText("您想");
        rbnCheckOne.setText("交新朋友");
        rbnCheckTwo.setText("约会");

        initListener();
        return contentView;
    }

    private void initListener() {
        // Called only when the checked button changes, so re-tapping the current choice does not
        // post again.
        rgpSex.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                // Either branch calls submit, and submit posts the same LoginSwitchEvent in both
                // cases.
                if (checkedId == R.id.rbn_check_one) {//交新朋友
                    submit(true);
                } else {//约会
                    submit(false);
                }
            }
        });

    }

    private void submit(boolean isBoy) {
        EventBus.getBus().post(new LoginSwitchEvent(-5));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        try {
            // Catches the IllegalArgumentException unregister can throw and prints it, so
            // super.onDestroy() is always reached.
            EventBus.getBus().unregister(this);
        } catch (IllegalArgumentException iae) {
            iae.printStackTrace();
        }
        super.onDestroy();
    }
}
