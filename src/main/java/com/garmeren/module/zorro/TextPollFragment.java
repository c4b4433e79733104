/*
 * Collects a text question: its wording, an optional description and up to four options, plus the
 * chosen answer option in quiz mode. newInstance stores the mode (fragmentFla) and the number of
 * option rows to show (selection) in the arguments, onCreateView reads them back, and initView
 * wires the views. Tapping a radio image copies that option's text into answer and marks it.
 * Tapping next validates the input and posts a TextPreviewFragmentEvent with every field on the
 * shared EventBus. The fragment is registered on the bus from onCreateView until onDestroy.
 */
package com.garmeren.module.zorro;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.widget.FontEditText;
import com.garmeren.android.widget.FontTextView;
import com.makeramen.roundedimageview.RoundedImageView;

/**
 * 文字类型的题目fragment, 填写问题、描述和选项，测验类型时需选择一个选项作为答案
 */
public class TextPollFragment extends Fragment {
    private static final String TAG = "TextPollFragment";
    private RelativeLayout rl1;
    private RelativeLayout rl2;
    private RelativeLayout rl3;
    private RelativeLayout rl4;
    private RoundedImageView selectImage1;
    private RoundedImageView selectImage2;
    private RoundedImageView selectImage3;
    private RoundedImageView selectImage4;
    private FontEditText questionEdit;
    private FontEditText descriptionEdit;
    private FontEditText option1Edit;
    private FontEditText option2Edit;
    private FontEditText option3Edit;
    private FontEditText option4Edit;
    private FontTextView nextBtn;
    private int flag = QUZI_TEXT;
    /**
     * Only POLL_TEXT (0) is compared in this class, to hide the answer radios; quiz handling tests
     * fragmentFla against PollSelectFragment.FRAGMENT_TEXT_QUZI (2).
     */
    private static final int POLL_TEXT = 0;
    private static final int QUZI_TEXT = 1;
    private int fragmentFla = POLL_TEXT;
    private String question;
    private String description;
    private String option1;
    private String option2;
    private String option3;
    private String option4;
    /**
     * Trimmed text of the option last tapped as the answer, captured at tap time; stays null until
     * a non-empty option is tapped, and a later edit of that option does not change it.
     */
    private String answer = null;
    /**
     * How many option rows to show; 1 to 3 hide the rows after that count, and any other value
     * shows all four.
     */
    private int selection;

    /**
     * fragmentFla and selection are also kept in the arguments Bundle, so they are restored
     * after the system recreates the fragment.
     */
    public static TextPollFragment newInstance(int fragmentFla, int selection) {

        Bundle args = new Bundle();
        args.putInt("fragmentFla", fragmentFla);
        args.putInt("selection", selection);

        TextPollFragment fragment = new TextPollFragment();
        fragment.setArguments(args);
        fragment.fragmentFla = fragmentFla;
        fragment.selection = selection;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_text_pull, container, false);
        EventBus.getBus().register(this);
        Bundle args = getArguments();
        if (args != null) {
            // The current fields are the defaults, so values set by newInstance stay if a key is
            // absent; after recreation the fields are back at their initial values and the Bundle
            // supplies them.
            fragmentFla = args.getInt("fragmentFla", fragmentFla);
            selection = args.getInt("selection", selection);
        }
        // initView sets visibility from fragmentFla and selection, so both must be read before
        // this call.
        initView(contentView);

        return contentView;
    }

    private void initView(View contentView) {
        rl1 = (RelativeLayout) contentView.findViewById(R.id.rl1);
        rl2 = (RelativeLayout) contentView.findViewById(R.id.rl2);
        rl3 = (RelativeLayout) contentView.findViewById(R.id.rl3);
        rl4 = (RelativeLayout) contentView.findViewById(R.id.rl4);
        selectImage1 = (RoundedImageView) contentView.findViewById(R.id.select_image1);
        selectImage2 = (RoundedImageView) contentView.findViewById(R.id.select_image2);
        selectImage3 = (RoundedImageView) contentView.findViewById(R.id.select_image3);
        selectImage4 = (RoundedImageView) contentView.findViewById(R.id.select_image4);
        questionEdit = (FontEditText) contentView.findViewById(R.id.question_text_pull_et);
        descriptionEdit = (FontEditText) contentView.findViewById(R.id.description_text_pull_et);
        option1Edit = (FontEditText) contentView.findViewById(R.id.option1_text_pull_et);
        option2Edit = (FontEditText) contentView.findViewById(R.id.option2_text_pull_et);
        option3Edit = (FontEditText) contentView.findViewById(R.id.option3_text_pull_et);
        option4Edit = (FontEditText) contentView.findViewById(R.id.option4_text_pull_et);
        nextBtn = (FontTextView) contentView.findViewById(R.id.next_btn);

        // Example: selection 2 hides rl3 and rl4, leaving options 1 and 2; selection 4 or 0
        // matches no branch, so all four rows stay visible.
        if (selection == 1) {
            rl2.setVisibility(View.GONE);
            rl3.setVisibility(View.GONE);
            rl4.setVisibility(View.GONE);
        } else if (selection == 2) {
            rl3.setVisibility(View.GONE);
            rl4.setVisibility(View.GONE);
        } else if (selection == 3) {
            rl4.setVisibility(View.GONE);
        }

        // Radios are hidden only in mode 0; any other fragmentFla, such as 2, shows them so an
        // answer can be picked.
        if (fragmentFla == POLL_TEXT) {
            selectImage1.setVisibility(View.GONE);
            selectImage2.setVisibility(View.GONE);
            selectImage3.setVisibility(View.GONE);
            selectImage4.setVisibility(View.GONE);
        } else {
            selectImage1.setVisibility(View.VISIBLE);
            selectImage2.setVisibility(View.VISIBLE);
            selectImage3.setVisibility(View.VISIBLE);
            selectImage4.setVisibility(View.VISIBLE);
        }
        selectImage1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty or whitespace-only option can't become the answer; the tap only shows a
                // toast and leaves answer and the radio images unchanged.
                if (!TextUtils.isEmpty(option1Edit.getText().toString().trim())) {
                    answer = option1Edit.getText().toString().trim();
                    // radiobutton1 marks the chosen option and radiobutton2 clears the other
                    // three, so after a tap exactly one image shows as chosen; the other three
                    // handlers repeat this for their own option.
                    selectImage1.setImageResource(R.mipmap.radiobutton1);
                    selectImage2.setImageResource(R.mipmap.radiobutton2);
                    selectImage3.setImageResource(R.mipmap.radiobutton2);
                    selectImage4.setImageResource(R.mipmap.radiobutton2);
                } else {
                    Toast.makeText(getActivity(), "请选择不为空的选项作为您的答案", Toast.LENGTH_LONG).show();
                }
            }
        });
        selectImage2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(option2Edit.getText().toString().trim())) {
                    answer = option2Edit.getText().toString().trim();
                    selectImage1.setImageResource(R.mipmap.radiobutton2);
                    selectImage2.setImageResource(R.mipmap.radiobutton1);
                    selectImage3.setImageResource(R.mipmap.radiobutton2);
                    selectImage4.setImageResource(R.mipmap.radiobutton2);
                } else {
                    Toast.makeText(getActivity(), "请选择不为空的选项作为您的答案", Toast.LENGTH_LONG).show();
                }
            }
        });
        selectImage3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(option3Edit.getText().toString().trim())) {
                    answer = option3Edit.getText().toString().trim();
                    selectImage1.setImageResource(R.mipmap.radiobutton2);
                    selectImage2.setImageResource(R.mipmap.radiobutton2);
                    selectImage3.setImageResource(R.mipmap.radiobutton1);
                    selectImage4.setImageResource(R.mipmap.radiobutton2);
                } else {
                    Toast.makeText(getActivity(), "请选择不为空的选项作为您的答案", Toast.LENGTH_LONG).show();
                }
            }
        });
        selectImage4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(option4Edit.getText().toString().trim())) {
                    answer = option4Edit.getText().toString().trim();
                    selectImage1.setImageResource(R.mipmap.radiobutton2);
                    selectImage2.setImageResource(R.mipmap.radiobutton2);
                    selectImage3.setImageResource(R.mipmap.radiobutton2);
                    selectImage4.setImageResource(R.mipmap.radiobutton1);
                } else {
                    Toast.makeText(getActivity(), "请选择不为空的选项作为您的答案", Toast.LENGTH_LONG).show();
                }
            }
        });
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the question is required here; description and options may be empty and are
                // still posted.
                if (!TextUtils.isEmpty(questionEdit.getText().toString().trim())) {
                    // Values are read at tap time, so the event reflects the boxes' current text.
                    question = questionEdit.getText().toString().trim();
                    description = descriptionEdit.getText().toString().trim();
                    // Options are lowercased but not trimmed, while question, description and
                    // answer are trimmed and keep their case; the preview matches the answer to
                    // its option ignoring case and surrounding spaces.
                    option1 = option1Edit.getText().toString().toLowerCase();
                    option2 = option2Edit.getText().toString().toLowerCase();
                    option3 = option3Edit.getText().toString().toLowerCase();
                    option4 = option4Edit.getText().toString().toLowerCase();

                    // 2: 文字测验，必须先选出答案
                    if (fragmentFla == PollSelectFragment.FRAGMENT_TEXT_QUZI) {
                        if (!TextUtils.isEmpty(answer)) {
                            EventBus.getBus().post(new TextPreviewFragmentEvent(fragmentFla, question, description, option1, option2, option3, option4, answer));
                        } else {
                            Toast.makeText(getActivity(), "请选择一个选项作为答案", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // Every mode other than 2 posts without checking answer, which stays null
                        // in mode 0 because the radios are hidden there.
                        EventBus.getBus().post(new TextPreviewFragmentEvent(fragmentFla, question, description, option1, option2, option3, option4, answer));
                    }
                } else {
                    Toast.makeText(getActivity(), "请填写问题和至少一个选项", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the registration made in onCreateView; this runs in onDestroy, later than the view
        // teardown.
        EventBus.getBus().unregister(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
