/*
 * Lets the user pick between a photo and a text form of a question, in either quiz or poll mode.
 * The mode comes from newInstance through the arguments Bundle. Read in onCreateView, it sets the
 * two button labels and decides which code each click sends. A click posts a
 * ZorroChangeFragmentEvent on the shared EventBus carrying one of the four photo/text codes, and
 * the switch itself is left to whoever handles that event. The fragment is registered on the bus
 * while its view exists.
 */
package com.garmeren.module.zorro;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.widget.FontTextView;

/**
 * 选择题目类型fragment, 有文字，图片类型，用户可以进行切换
 */
public class PollSelectFragment extends Fragment {
    private FontTextView photoBtn;
    private FontTextView textBtn;
    /**
     * Last code posted by a button click, one of the four codes 0 to 3 declared below.
     */
    private int flag;
    /**
     * Mode code, FRAGMENT_QUZI (10) or FRAGMENT_POLL (20); any other value keeps the layout's own
     * button labels and acts as poll mode on click.
     */
    private int fragmentFlag;
    public static int FRAGMENT_QUZI = 10;
    public static int FRAGMENT_POLL = 20;
    /**
     * Codes carried by ZorroChangeFragmentEvent; TextPollFragment tests its fragmentFla against
     * FRAGMENT_TEXT_QUZI (2).
     */
    public static int FRAGMENT_TEXT_PULL = 0;
    public static int FRAGMENT_PHOTO_PULL = 1;
    public static int FRAGMENT_TEXT_QUZI = 2;
    public static int FRAGMENT_PHOTO_QUZI = 3;

    /**
     * The flag is kept in the arguments Bundle as well as in a field, so a fragment the system
     * recreates comes back with the same fragmentFlag.
     */
    public static PollSelectFragment newInstance(int fragmentFlag) {

        Bundle args = new Bundle();

        PollSelectFragment fragment = new PollSelectFragment();
        fragment.fragmentFlag = fragmentFlag;
        args.putInt("fragmentFlag", fragmentFlag);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_pull_select, container, false);
        if (getArguments() != null) {
            // Reading the argument back restores the mode after the system recreates the fragment,
            // when the field has reset to 0.
            fragmentFlag = getArguments().getInt("fragmentFlag", fragmentFlag);
        }
        EventBus.getBus().register(this);
        photoBtn = (FontTextView) contentView.findViewById(R.id.photo_poll_btn);
        textBtn = (FontTextView) contentView.findViewById(R.id.text_poll_btn);
        if (fragmentFlag == FRAGMENT_QUZI) {
            photoBtn.setText("Photo Quzi");
            textBtn.setText("Text Quzi");
        } else if (fragmentFlag == FRAGMENT_POLL) {
            photoBtn.setText("Photo Poll");
            textBtn.setText("Text Poll");
        }
        photoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Quiz mode maps to FRAGMENT_PHOTO_QUZI (3); every other mode, an unknown one
                // included, maps to FRAGMENT_PHOTO_PULL (1).
                if (fragmentFlag == FRAGMENT_QUZI) {
                    flag = FRAGMENT_PHOTO_QUZI;
                } else {
                    flag = FRAGMENT_PHOTO_PULL;
                }
                EventBus.getBus().post(new ZorroChangeFragmentEvent(flag));
            }
        });
        textBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fragmentFlag == FRAGMENT_QUZI) {
                    flag = FRAGMENT_TEXT_QUZI;
                } else {
                    flag = FRAGMENT_TEXT_PULL;
                }
                EventBus.getBus().post(new ZorroChangeFragmentEvent(flag));
            }
        });

        return contentView;

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Undoes the register call made in onCreateView.
        EventBus.getBus().unregister(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
