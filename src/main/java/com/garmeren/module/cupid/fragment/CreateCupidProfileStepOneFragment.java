/*
 * Asks the user to pick one of two options on a radio group, using the shared create-profile
 * layout with a fixed title and labels taken from string resources. Checking an option posts a
 * LoginSwitchEvent on the app's EventBus, which is this screen's only output. The fragment
 * registers with the bus in onCreate and unregisters in onDestroy. The values given to newInstance
 * are kept in fields, not in the arguments bundle.
 */
package com.garmeren.module.cupid.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.LoginSwitchEvent;
import com.garmeren.android.view.OptionListDialog;
import com.garmeren.android.widget.FontTextView;

public class CreateCupidProfileStepOneFragment extends Fragment {
    private String firstName;
    private String lastName;
    private String eventId;
    private String iconUrl;
    private RadioGroup rgpSex;
    private OptionListDialog.OnOptionActionListener itemDialogListener;

    public static CreateCupidProfileStepOneFragment newInstance(String fname, String lname, String iconurl, String id) {
        CreateCupidProfileStepOneFragment fragment = new CreateCupidProfileStepOneFragment();
        Bundle args = new Bundle();
        // The arguments bundle is attached but left empty; the four values live only in the fields
        // set below.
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
        // Registration is paired with the unregister in onDestroy, so the fragment stays on the
        // bus for its whole life.
        EventBus.getBus().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_create_cupid_profile, container, false);
        // rgpSex must be set before initListener runs, since the listener is attached to it.
        rgpSex = (RadioGroup) contentView.findViewById(R.id.rgp_sex);
        FontTextView textTitle = (FontTextView) contentView.findViewById(R.id.text_title);
        RadioButton rbnCheckOne = (RadioButton) contentView.findViewById(R.id.rbn_check_one);
        RadioButton rbnCheckTwo = (RadioButton) contentView.findViewById(R.id.rbn_check_two);

        textTitle .setText("嗨,您的性别为...");
        rbnCheckOne.setText(getString(R.string.male));
        rbnCheckTwo.setText(getString(R.string.female));
        initListener();
        return contentView;
    }

    private void initListener() {
        // The listener fires only when the checked button changes, so tapping the option that is
        // already checked posts nothing.
        rgpSex.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                // Both branches end in the same LoginSwitchEvent post made by submit.
                if (checkedId == R.id.rbn_check_one) {//男
                    submit(true);
                } else {//女
                    submit(false);
                }
            }
        });

    }

    private void submit(boolean isBoy) {
        EventBus.getBus().post(new LoginSwitchEvent(-4));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        try {
            // If unregister throws IllegalArgumentException, it is caught and printed so
            // super.onDestroy() still runs.
            EventBus.getBus().unregister(this);
        } catch (IllegalArgumentException iae) {
            iae.printStackTrace();
        }
        super.onDestroy();
    }
}
