/*
 * Lets the user pick an age range, a distance and a gender for the card list, starting from the
 * values saved in AppConfiguration. The three view listeners copy each change into the fragment's
 * fields. The done menu item checks the ages, posts the fields as a FilterRefresh on the event
 * bus, writes them back to AppConfiguration and finishes the hosting activity.
 */
package com.garmeren.module.cupid.fragment;

import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.FilterRefresh;
import com.garmeren.android.view.RangeSeekBar;

public class CupidDataFilterFragment extends Fragment {

    /**
     * Age bounds to send. They are seeded in initView and then set by the age bar, whose float
     * values are cut toward zero, so 24.8 becomes 24.
     */
    private int minAge;
    private int maxAge;

    /**
     * Distance to send, taken only from the distance bar's lower value.
     */
    private int distance;

    /**
     * Gender code to send. It is seeded from the saved setting and then set by the radio group
     * listener.
     */
    private int gender;

    private RangeSeekBar ageChooseBar, distanceBar;
    private RadioGroup genderChooseBar;
    private TextView distanceTextChoose;
    private View contentView;

    /**
     * The argument bundle is empty, and the fragment reads no arguments.
     */
    public static CupidDataFilterFragment newInstance() {
        CupidDataFilterFragment fragment = new CupidDataFilterFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle saveBundle) {
        super.onCreate(saveBundle);
        // Registers for bus events when the fragment is created, before any view exists.
        EventBus.getBus().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_cupid_data_filter, container, false);
        // Without this call onCreateOptionsMenu is not invoked, and the done item never appears.
        setHasOptionsMenu(true);
        // Must come after inflation, because every view lookup in init goes through contentView.
        init();
        return contentView;
    }

    private void init(){
        // The views must be found before listeners can be attached to them.
        initView();
        initListener();
    }

    private void initListener() {
        ageChooseBar.setOnRangeChangedListener(new RangeSeekBar.OnRangeChangedListener() {
            @Override
            public void onRangeChanged(RangeSeekBar view, float min, float max, boolean isFromUser) {
                minAge = (int)min;
                maxAge = (int)max;
            }
        });
        distanceBar.setOnRangeChangedListener(new RangeSeekBar.OnRangeChangedListener() {
            @Override
            public void onRangeChanged(RangeSeekBar view, float min, float max, boolean isFromUser) {
                // A bar set to 5..50 gives distance 5, and the label shows 5 in the same text that
                // initView builds.
                distance = (int)min;
                distanceTextChoose.setText("Up to " + distance + " miles aways");
            }
        });
        genderChooseBar.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                // 1 = male, 2 = female, 0 = both
                if (checkedId == R.id.rbtn_male) {
                    gender = 1;
                } else if (checkedId == R.id.rbtn_female) {
                    gender = 2;
                } else {
                    gender = 0;
                }
            }
        });
    }

    /**
     * Shows the choices saved in AppConfiguration and starts the fields from them, so the done
     * action sends them unless the user changes them.
     */
    private void initView() {
        ageChooseBar = (RangeSeekBar) contentView.findViewById(R.id.age_choose_bar);
        distanceBar = (RangeSeekBar) contentView.findViewById(R.id.distance_choose_bar);
        genderChooseBar = (RadioGroup) contentView.findViewById(R.id.gender_choose_bar);
        distanceTextChoose = (TextView) contentView.findViewById(R.id.distance_text_choose);
        RadioButton rbtnBoth = (RadioButton)contentView.findViewById(R.id.rbtn_both);
        RadioButton rbtnMale = (RadioButton)contentView.findViewById(R.id.rbtn_male);
        RadioButton rbtnFemale = (RadioButton)contentView.findViewById(R.id.rbtn_female);
        ageChooseBar.setValue(AppConfiguration.get().cupid_minAge,AppConfiguration.get().cupid_maxAge);
        distanceBar.setValue(AppConfiguration.get().cupid_distance);
        distanceTextChoose.setText("Up to " + AppConfiguration.get().cupid_distance + " miles aways");
        // Any saved code other than 0 or 1 checks the female button.
        if(AppConfiguration.get().cupid_gender == 0){
            rbtnBoth.setChecked(true);
        }else if(AppConfiguration.get().cupid_gender == 1){
            rbtnMale.setChecked(true);
        }else{
            rbtnFemale.setChecked(true);
        }
        // The fields take the saved values directly, so pressing done without touching the
        // controls sends the saved filter back unchanged.
        gender = AppConfiguration.get().cupid_gender;
        minAge = AppConfiguration.get().cupid_minAge;
        maxAge = AppConfiguration.get().cupid_maxAge;
        distance = AppConfiguration.get().cupid_distance;
    }



    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_action_done, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_done) {
            // Both ages are 0 only when the saved ages are 0 and the age bar has not reported a
            // change since the screen opened. In that case nothing is posted or saved.
            if(minAge == 0 && maxAge == 0){
                Toast.makeText(getActivity(),"please choose age...",Toast.LENGTH_SHORT).show();
            }else{
                // The event is posted before the settings are saved, so subscribers get the values
                // from the event itself.
                EventBus.getBus().post(new FilterRefresh(gender,minAge,maxAge,distance));
                AppConfiguration.get().cupid_gender = gender;
                AppConfiguration.get().cupid_minAge = minAge;
                AppConfiguration.get().cupid_maxAge = maxAge;
                AppConfiguration.get().cupid_distance = distance;
                getActivity().finish();
            }
        }
        // Returns the superclass result even when the done item was handled here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
