/*
 * Uses the shared create-profile layout with its third radio button made visible, giving the user
 * three choices under a fixed title and labels. Any change of selection posts a LoginSwitchEvent
 * on the app's EventBus, which is how this screen reports back. The fragment registers with the
 * bus in onCreate and unregisters in onDestroy. Only the id argument of newInstance is kept, in a
 * field; the arguments bundle stays empty.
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
import com.garmeren.android.widget.FontTextView;

public class CreateCupidProfileStepThreeFragment extends Fragment {
    private String eventId;
    private RadioGroup rgpSex;

    public static CreateCupidProfileStepThreeFragment newInstance(String fname, String lname, String iconurl, String id) {
        CreateCupidProfileStepThreeFragment fragment = new CreateCupidProfileStepThreeFragment();
        Bundle args = new Bundle();
        // An empty bundle is attached; fname, lname and iconurl are not stored, and eventId lives
        // only in its field.
        fragment.setArguments(args);
        fragment.eventId = id;
        return fragment;
    }

    @Override
    public void onCreate(Bundle saveBundle) {
        super.onCreate(saveBundle);
        // Kept registered until onDestroy, which undoes this call.
        EventBus.getBus().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View contentView = inflater.inflate(R.layout.fragment_create_cupid_profile, container, false);

        rgpSex = (RadioGroup) contentView.findViewById(R.id.rgp_sex);
        FontTextView textTitle = (FontTextView) contentView.findViewById(R.id.text_title);
        RadioButton rbnCheckOne = (RadioButton) contentView.findViewById(R.id.rbn_check_one);
        RadioButton rbnCheckTwo = (RadioButton) contentView.findViewById(R.id.rbn_check_two);
        // The third button is assumed to exist in the layout; it is made visible here, so this
        // step offers three options where the layout's other users show two.
        RadioButton rbn_check_three = (RadioButton) contentView.findViewById(R.id.rbn_check_three);

        rbn_check_three.setVisibility(View.VISIBLE);

        textTitle .setText("您在找的约会对象是...");
        rbnCheckOne.setText("女性");
        rbnCheckTwo.setText("男性");
        rbn_check_three.setText("都可以");
        initListener();
        return contentView;
    }

    private void initListener() {
        // Runs only when the checked button changes; every branch, including the third option in
        // the final else, goes through submit to the same post.
        rgpSex.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                if (checkedId == R.id.rbn_check_one) {//女
                    submit(true);
                } else if (checkedId == R.id.rbn_check_two){//男
                    submit(false);
                }else {
                    submit(false);
                }
            }
        });

    }

    private void submit(boolean isBoy) {
        EventBus.getBus().post(new LoginSwitchEvent(-2));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        try {
            // An IllegalArgumentException from unregister is printed and swallowed, so teardown
            // continues to super.onDestroy().
            EventBus.getBus().unregister(this);
        } catch (IllegalArgumentException iae) {
            iae.printStackTrace();
        }
        super.onDestroy();
    }

}
