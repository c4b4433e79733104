/*
 * Builds option lists for pickers: getData(int) returns fixed English strings and
 * getData(Activity, int) returns strings read from resources. Each call builds a new list, and any
 * index without a case returns an empty list, never null.
 */
package com.garmeren.android.utils;

import android.app.Activity;

import com.garmeren.android.R;

import java.util.ArrayList;
import java.util.List;

public class LocalDataHelper {

    /**
     * Index 2 yields nine goal options and index 3 nine meeting options, in the order they are
     * added; any other index yields an empty list.
     */
    public static List<String> getData(int index) {

        List<String> options = new ArrayList<>();

        switch (index) {
            case 2:
                options.add("A co-founder");
                options.add("Collaborators&talent to hire");
                options.add("Funding");
                options.add("Freelance projects");
                options.add("Ideas & inspiration");
                options.add("Job opportunities");
                options.add("Mentorship");
                options.add("New Friends in town");
                options.add("Potential investments");

                break;

            case 3:
                options.add("After Work");
                options.add("Breakfast");
                options.add("Coffee");
                options.add("Dinner");
                options.add("Lunch");
                options.add("On A Walk");
                options.add("Video Call");
                options.add("Voice Call");
                options.add("Weekends");

                break;

        }

        return options;
    }

    /**
     * Uses different numbering from the other overload: position 1 gives seven service entries and
     * position 2 eight topic entries. The Activity is used only to resolve string resources.
     */
    public static List<String> getData(Activity context, int position) {

        List<String> options = new ArrayList<>();

        switch (position) {
            case 1:

                options.add(context.getString(R.string.metal_working));
                options.add(context.getString(R.string.wood_working));
                options.add(context.getString(R.string.electrical_working));
                options.add(context.getString(R.string.motors));
                options.add(context.getString(R.string.pneumatics));
                options.add(context.getString(R.string.hydraulics));
                options.add(context.getString(R.string.other_service));

                break;

            case 2:
                options.add(context.getString(R.string.expertise));
                options.add(context.getString(R.string.machine_question));

                options.add(context.getString(R.string.buy_sell_machine));
                options.add(context.getString(R.string.advertise));
                options.add(context.getString(R.string.post_job));
                options.add(context.getString(R.string.industry_news));
                options.add(context.getString(R.string.manufacturing_service));
                // other_service ends both this list and the position 1 list.
                options.add(context.getString(R.string.other_service));

                break;

        }

        return options;
    }

}
