/*
 * Collects settings for a YouTube bot from a form and turns them into HTTP parameters.
 * onCreateView inflates the form, binds its four text boxes and the privacy checkbox, and turns on
 * the options menu, which onCreateOptionsMenu replaces with a next action. getHttpParams checks
 * the form and either returns the parameter list or shows a toast and returns null, so callers
 * must treat null as rejected input.
 */
package com.garmeren.android.fragments.bot;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.garmeren.android.R;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.utils.Util;

import java.util.List;

public class CreateYoutubeBotFragment extends Fragment implements GetHttpParams {
    private EditText titleBox, maxCountBox, channelBox, keywordBox;
    private CheckBox privateCheckBox;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fragment_create_youtube_bot, container, false);

        titleBox = (EditText) view.findViewById(R.id.title_box);
        maxCountBox = (EditText) view.findViewById(R.id.maxcount_box);
        channelBox = (EditText) view.findViewById(R.id.channel_box);
        keywordBox = (EditText) view.findViewById(R.id.keyword_box);
        privateCheckBox = (CheckBox) view.findViewById(R.id.private_check_box);


        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops whatever items the menu already held.
        menu.clear();
        inflater.inflate(R.menu.menu_action_next, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public List<NameValue> getHttpParams() {
        // Stays null unless every check passes; the checks run in a fixed order (empty title,
        // empty max count, non-integer, range), and only the first failure shows a toast.
        List<NameValue> paras = null;
        if (TextUtils.isEmpty(titleBox.getText().toString())) {
            Toast.makeText(getContext(), "Required Title", Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(maxCountBox.getText().toString())) {
            Toast.makeText(getContext(), "Required Max Count", Toast.LENGTH_SHORT).show();
        } else if (!Util.isInteger(maxCountBox.getText().toString())) {
            Toast.makeText(getContext(), "Max result should be int.", Toast.LENGTH_SHORT).show();
        } else {
            int maxcount = Integer.parseInt(maxCountBox.getText().toString());
            // The accepted range is 1 to 25 inclusive: "25" passes, while "0" and "26" show the
            // range toast and return null.
            if (maxcount <= 0 || maxcount >= 26) {
                Toast.makeText(getContext(), "Max result should less than 25 and more than 0.", Toast.LENGTH_SHORT).show();
            } else {
                paras = NameValue.list();
                paras.add(new NameValue("title", titleBox.getText().toString()));
                // The type value depends only on the private checkbox.
                paras.add(new NameValue("type", privateCheckBox.isChecked() ? 68 : 69));
                // extrainfo repeats, so each setting is a separate entry. The max count is sent as
                // typed, not as the parsed int: "07" gives "#Bot_yt_max_results=07".
                paras.add(new NameValue("extrainfo", "#Bot_yt_max_results=" + maxCountBox.getText().toString()));
                // These three settings are sent with the same fixed values every time.
                paras.add(new NameValue("extrainfo", "#Bot_yt_event_type=Live,Any"));
                paras.add(new NameValue("extrainfo", "#Bot_yt_order=Date,Rating"));
                paras.add(new NameValue("extrainfo", "#Bot_yt_video_duration=Short,Medium,Long,Any"));
                // Keyword and channel are optional and are added only when non-empty.
                if (!TextUtils.isEmpty(keywordBox.getText().toString())) {
                    paras.add(new NameValue("extrainfo", "#Bot_yt_q=" + keywordBox.getText().toString()));
                }
                if (!TextUtils.isEmpty(channelBox.getText().toString())) {
                    paras.add(new NameValue("extrainfo", "#Bot_yt_channel_id=" + channelBox.getText().toString()));
                }
            }
        }

        return paras;
    }
}
