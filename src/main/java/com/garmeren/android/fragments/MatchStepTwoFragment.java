/*
 * Collects the second step of a match form: a start date and time chosen through picker dialogs,
 * plus three text fields. Both pickers write into one shared Calendar, so the date and the time
 * combine into a single instant. Each picker also tags its text view with the formatted value to
 * mark that a choice was made. On the next action the fields are checked in a fixed order, and the
 * cash text must pass Util.validateFloat. The result is then posted on the bus as a
 * MatchFormStepTwoEvent carrying the Calendar's epoch milliseconds as a string.
 */
package com.garmeren.android.fragments;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.datetimepicker.date.DatePickerDialog;
import com.android.datetimepicker.time.RadialPickerLayout;
import com.android.datetimepicker.time.TimePickerDialog;
import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.MatchFormStepTwoEvent;
import com.garmeren.android.utils.Util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class MatchStepTwoFragment extends Fragment {

    /**
     * Uses 24-hour hours and minutes, so 9:05 PM formats as 21:05.
     */
    private static final String TIME_PATTERN = "HH:mm";

    private TextView startTimeEditBox;
    private TextView startDateEditBox;
    private TextView cashEditBox;
    private EditText matchContent;
    private EditText matchEarn;
    /**
     * Starts at the moment the view is created and is changed field by field by the pickers;
     * seconds and milliseconds keep their creation values because neither picker sets them.
     */
    private Calendar calendar;
    /**
     * Uses the locale's long date style for the date box, while timeFormat fills the time box.
     */
    private DateFormat dateFormat;
    private SimpleDateFormat timeFormat;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View contentView = inflater.inflate(R.layout.fragment_match_step_two, container, false);
        setHasOptionsMenu(true);
        // Created here, so recreating the view resets the date and time to now and drops the
        // earlier picks along with the old views' tags.
        calendar = Calendar.getInstance();
        dateFormat = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault());
        timeFormat = new SimpleDateFormat(TIME_PATTERN, Locale.getDefault());

        startTimeEditBox = (TextView) contentView.findViewById(R.id.start_time_edit_box);
        startDateEditBox = (TextView) contentView.findViewById(R.id.start_date_edit_box);
        cashEditBox = (TextView) contentView.findViewById(R.id.cash_edit_box);
        matchContent = (EditText) contentView.findViewById(R.id.match_content_edit_box);
        matchEarn = (EditText) contentView.findViewById(R.id.match_earn_edit_box);
        startTimeEditBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens in 24-hour mode with the Calendar's current hour and minute preset.
                TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
                        // Only the hour and minute change, so a date picked earlier is kept.
                        calendar.set(Calendar.HOUR_OF_DAY,hourOfDay);
                        calendar.set(Calendar.MINUTE,minute);
                        startTimeEditBox.setText(timeFormat.format(calendar.getTime()));
                        // A non-null tag is the flag that a time was picked; validation checks the
                        // tag, not the displayed text.
                        startTimeEditBox.setTag(timeFormat.format(calendar.getTime()));
                    }
                },calendar.get(Calendar.HOUR_OF_DAY),calendar.get(Calendar.MINUTE),true)
                        .show(getActivity().getFragmentManager(), "timePicker");
            }
        });

        startDateEditBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Preset to the Calendar's current year, month and day.
                DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {
                        // This set leaves the hour and minute alone, so picking 14:30 and then a
                        // date keeps 14:30 on that date.
                        calendar.set(year, monthOfYear, dayOfMonth);
                        startDateEditBox.setText(dateFormat.format(calendar.getTime()));
                        // A non-null tag marks that a date was picked, just as for the time box.
                        startDateEditBox.setTag(dateFormat.format(calendar.getTime()));
                    }
                },calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DATE)).show(getActivity().getFragmentManager(), "datePicker");
            }
        });
        return contentView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The step always leads onward, so only the next menu is used, with a poollive variant.
        if ("poollive".equals(AppConfiguration.get().APP)) {
            inflater.inflate(R.menu.menu_action_next_poollive, menu);
        } else {
            inflater.inflate(R.menu.menu_action_next, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only the next action is handled; other items go straight to the superclass.
        if (id == R.id.action_next) {
            // Any missing value lands here, and the nested checks pick one message in priority
            // order: date or time first, then match content, then cash, then reward.
            if (startDateEditBox.getTag() == null || startTimeEditBox.getTag() == null ||
                    TextUtils.isEmpty(cashEditBox.getText().toString().trim()) ||
                    TextUtils.isEmpty(matchContent.getText().toString().trim()) ||
                    TextUtils.isEmpty(matchEarn.getText().toString().trim())) {
                if (startDateEditBox.getTag() != null && startTimeEditBox.getTag() != null) {
                    if (TextUtils.isEmpty(matchContent.getText().toString().trim())){
                        Snackbar.make(matchContent, "必须填写比赛项目..", Snackbar.LENGTH_SHORT).show();
                    }else if(TextUtils.isEmpty(cashEditBox.getText().toString().trim())) {
                        Snackbar.make(matchEarn, "请设置本场赛事的金额..", Snackbar.LENGTH_SHORT).show();
                    }else {
                        // Reached only when the date, time, content and cash are all set, so
                        // matchEarn is the empty field.
                        Snackbar.make(matchEarn, "必须填写比赛奖励..", Snackbar.LENGTH_SHORT).show();
                    }
                }else {
                    Snackbar.make(startTimeEditBox, "必须填写比赛日期和时间..", Snackbar.LENGTH_SHORT).show();
                }

            } else if (!Util.validateFloat(cashEditBox.getText().toString().trim())) {
                // Cash is present but Util.validateFloat rejects it, so the same message as for
                // missing cash is shown.
                Snackbar.make(matchEarn, "请设置本场赛事的金额..", Snackbar.LENGTH_SHORT).show();
            } else {
                // Epoch milliseconds of the combined date and time in the device's time zone, sent
                // as a decimal string; the seconds left over from creation are included.
                long time = calendar.getTimeInMillis();
                // Argument order is start time, match content, reward, then cash.
                EventBus.getBus().post(new MatchFormStepTwoEvent(time + "", matchContent.getText().toString().trim(),
                        matchEarn.getText().toString().trim(), cashEditBox.getText().toString().trim()));
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Supplies an empty argument bundle; onCreateView reads no arguments.
     */
    public static MatchStepTwoFragment newInstance() {
        MatchStepTwoFragment fragment = new MatchStepTwoFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }
}
