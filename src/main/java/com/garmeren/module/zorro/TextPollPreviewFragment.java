/*
 * Shows a read-only preview of a text poll or quiz and publishes it to an event's chat when the
 * publish button is tapped. onCreateView reads the poll fields back from the arguments, finds the
 * views in initView, then fills them in initDate. initDate loads the user's name in the background
 * and shows only the non-empty options. It switches to a yes/no layout when exactly one option is
 * filled and marks any preset answer. The answerLocation field is shared by the radio listeners
 * and the publish handler, which encodes the options with formatString into one extrainfo string
 * and posts it with a subtype derived from the option count.
 */
package com.garmeren.module.zorro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.widget.FontEditText;
import com.garmeren.android.widget.FontTextView;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Previews a text poll before publishing it to an event as a chat post. The poll fields are set in
 * newInstance and also kept in the arguments Bundle, so they survive if the system recreates the fragment.
 */
public class TextPollPreviewFragment extends Fragment {
    private static final String TAG = TextPollPreviewFragment.class.getSimpleName();
    private RelativeLayout rl1,rl2,rl3,rl4;
    private RoundedImageView selectImage1, selectImage2, selectImage3, selectImage4, selectImage5, selectImage6;
    private FontTextView userNameTv, questionTv, descriptionTv, option1Tv, option2Tv, option3Tv, option4Tv;
    private FontTextView publishBtn;
    private FontEditText noEdit, yesEdit;
    /**
     * fragmentFlag is compared with the PollSelectFragment constants to choose text-poll or quiz
     * behaviour. answerLocation 0 means no answer; otherwise it is a 1-based position among the
     * filled-in options, or 2/3 from the yes/no buttons.
     */
    private int fragmentFlag = 0, answerLocation = 0;
    private long eventId;
    private RelativeLayout llYesOrNo;
    /**
     * Holds only the non-empty option texts in slot order, so an empty slot shifts later options
     * down one index.
     */
    private List<String> options = new ArrayList<String>();
    private String questionText, descriptionText, option1Text, option2Text, option3Text, option4Text, answer;
    /**
     * True only in yes/no mode, which is exactly when options holds one entry.
     */
    private boolean optionstyle = false;

    /**
     * Every value is copied under a fixed key that onCreateView reads back, so a key renamed here
     * must be renamed there too.
     */
    public static TextPollPreviewFragment newInstance(int fragmentFlag,String question,String description,String option1,String option2, String option3,String option4,long eventId,String answer) {
        Bundle args = new Bundle();
        TextPollPreviewFragment fragment = new TextPollPreviewFragment();
        fragment.setArguments(args);
        fragment.fragmentFlag = fragmentFlag;
        fragment.questionText = question;
        fragment.descriptionText = description;
        fragment.option1Text = option1;
        fragment.option2Text = option2;
        fragment.option3Text = option3;
        fragment.option4Text = option4;
        fragment.eventId = eventId;
        fragment.answer = answer;
        args.putInt("fragmentFlag", fragmentFlag);
        args.putString("question", question);
        args.putString("description", description);
        args.putString("option1", option1);
        args.putString("option2", option2);
        args.putString("option3", option3);
        args.putString("option4", option4);
        args.putLong("eventId", eventId);
        args.putString("answer", answer);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_text_poll_preview, container, false);
        Bundle args = getArguments();
        // The eventId key marks arguments written by newInstance; without it the fields keep
        // whatever values the instance already holds.
        if (args != null && args.containsKey("eventId")) {
            fragmentFlag = args.getInt("fragmentFlag");
            questionText = args.getString("question");
            descriptionText = args.getString("description");
            option1Text = args.getString("option1");
            option2Text = args.getString("option2");
            option3Text = args.getString("option3");
            option4Text = args.getString("option4");
            eventId = args.getLong("eventId");
            answer = args.getString("answer");
        }
        // Paired with the unregister in onDestroy.
        EventBus.getBus().register(this);
        // initView must run first, because initDate dereferences every view field it assigns.
        initView(contentView);
        initDate();
        return contentView;
    }

    private void initDate() {
        // onCreateView can run again on the same instance when its view is rebuilt; without
        // clearing, options would be appended twice, inflating subtype and extrainfo.
        options.clear();
        // The name request is asynchronous, and the rest of initDate does not wait for it, so the
        // name view fills in later.
        UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, true, new EventCallback() {
            @Override
            public void callback(final Event event) {
                Activity activity = getActivity();
                // The reply can arrive after the fragment has detached, when there is no activity
                // to post the UI update to.
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (event != null) {
                            userNameTv.setText(event.DeviceName);
                        }
                    }
                });
            }
        });
        questionTv.setText(questionText);
        // A text poll hides the first four radio images; any other flag shows all six.
        if (fragmentFlag == PollSelectFragment.FRAGMENT_TEXT_PULL) {
            selectImage1.setVisibility(View.GONE);
            selectImage2.setVisibility(View.GONE);
            selectImage3.setVisibility(View.GONE);
            selectImage4.setVisibility(View.GONE);
        } else {
            selectImage1.setVisibility(View.VISIBLE);
            selectImage2.setVisibility(View.VISIBLE);
            selectImage3.setVisibility(View.VISIBLE);
            selectImage4.setVisibility(View.VISIBLE);
            selectImage5.setVisibility(View.VISIBLE);
            selectImage6.setVisibility(View.VISIBLE);
        }
        if (!TextUtils.isEmpty(descriptionText)) {
            descriptionTv.setVisibility(View.VISIBLE);
            descriptionTv.setText(descriptionText);
        }
        // Each filled slot reveals its row and label; an empty slot leaves both as the layout
        // defines them.
        if (!TextUtils.isEmpty(option1Text)) {
            rl1.setVisibility(View.VISIBLE);
            option1Tv.setVisibility(View.VISIBLE);
            option1Tv.setText(option1Text);
            options.add(option1Text);
        }
        if (!TextUtils.isEmpty(option2Text)) {
            rl2.setVisibility(View.VISIBLE);
            option2Tv.setVisibility(View.VISIBLE);
            option2Tv.setText(option2Text);
            options.add(option2Text);
        }
        if (!TextUtils.isEmpty(option3Text)) {
            rl3.setVisibility(View.VISIBLE);
            option3Tv.setVisibility(View.VISIBLE);
            option3Tv.setText(option3Text);
            options.add(option3Text);
        }
        if (!TextUtils.isEmpty(option4Text)) {
            rl4.setVisibility(View.VISIBLE);
            option4Tv.setVisibility(View.VISIBLE);
            option4Tv.setText(option4Text);
            options.add(option4Text);
        }
        // Exactly one option filled in: show as a yes/no poll
        if ((!TextUtils.isEmpty(option1Text) && TextUtils.isEmpty(option2Text) && TextUtils.isEmpty(option3Text) && TextUtils.isEmpty(option4Text)) ||
                (TextUtils.isEmpty(option1Text) && !TextUtils.isEmpty(option2Text) && TextUtils.isEmpty(option3Text) && TextUtils.isEmpty(option4Text)) ||
                (TextUtils.isEmpty(option1Text) && TextUtils.isEmpty(option2Text) && !TextUtils.isEmpty(option3Text) && TextUtils.isEmpty(option4Text)) ||
                (TextUtils.isEmpty(option1Text) && TextUtils.isEmpty(option2Text) && TextUtils.isEmpty(option3Text) && !TextUtils.isEmpty(option4Text))) {
            llYesOrNo.setVisibility(View.VISIBLE);
            optionstyle = true;
        }

        // Trimmed, case-insensitive match against options, and the last match wins. Example:
        // options ["Red","Blue"] and answer " blue " match at i=1, giving answerLocation 2.
        if (!TextUtils.isEmpty(answer) && options != null && options.size() > 0) {
            for (int i = 0; i < options.size(); i++) {
                if (answer.trim().equalsIgnoreCase(options.get(i).trim())) {
                    this.answerLocation = i + 1;
                }
            }
        }
        // Only the matched image gets the selected icon; the others keep their layout image.
        if (answerLocation == 1) {
            selectImage1.setImageResource(R.mipmap.radiobutton1);
        } else if (answerLocation == 2) {
            selectImage2.setImageResource(R.mipmap.radiobutton1);
        } else if (answerLocation == 3) {
            selectImage3.setImageResource(R.mipmap.radiobutton1);
        } else if (answerLocation == 4) {
            selectImage4.setImageResource(R.mipmap.radiobutton1);
        }

        // The two yes/no images act as a radio pair. Yes sets 2 and No sets 3, the positions that
        // the single-option extrainfo gives to Yes and No.
        selectImage5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectImage5.setImageResource(R.mipmap.radiobutton1);
                selectImage6.setImageResource(R.mipmap.radiobutton2);
                answerLocation = 2;
            }
        });

        selectImage6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectImage5.setImageResource(R.mipmap.radiobutton2);
                selectImage6.setImageResource(R.mipmap.radiobutton1);
                answerLocation = 3;
            }
        });
        publishBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blocks publishing only for a yes/no quiz with no choice made. Text polls and
                // multi-option quizzes go through even when answerLocation is still 0.
                if (optionstyle && answerLocation == 0 && fragmentFlag == PollSelectFragment.FRAGMENT_TEXT_QUZI) {
                    Toast.makeText(getActivity(), "请选择一个答案", Toast.LENGTH_LONG).show();
                } else {
                    List<NameValue> params = NameValue.list();
                    params.add(new NameValue("title", questionText));
                    String extraInfo = "";
                    // A single option also goes through formatString, and Yes/No are added as
                    // choices 2 and 3. For example, option "Go out" gives "#1=Go%20out #2=Yes #3=No".
                    if (options.size() == 1) {
                        extraInfo = extraInfo + "#1=" + formatString(options.get(0)) + " #2=Yes #3=No";
                    } else {
                        // Each option gets a trailing space. Example: ["A b","C"] gives "#1=A%20b
                        // #2=C ", and no options gives an empty string.
                        for (int i = 0; i < options.size(); i++) {
                            extraInfo = extraInfo + "#" + (i + 1) + "=" + formatString(options.get(i)) + " ";
                        }
                    }
                    int subtype;
                    // Yes/no mode always sends 1. Otherwise the count is sent, so three options
                    // give subtype 3.
                    if (optionstyle) {
                        subtype = 1;
                    } else {
                        subtype = options.size();
                    }
                    if (!TextUtils.isEmpty(descriptionText)) {
                        params.add(new NameValue("message", descriptionText));
                    }
                    params.add(new NameValue("type", 50));
                    params.add(new NameValue("subtype", subtype));
                    params.add(new NameValue("extrainfo", extraInfo));
                    // The chosen answer position travels in the photoid parameter, with 0 when
                    // none was chosen.
                    params.add(new NameValue("photoid", answerLocation));
                    params.add(new NameValue("geocode", "0,0,0"));

                    ChatProxy.getInstance().chatApi(eventId, null, params, new ChatCallback() {
                        @Override
                        public void callback(Chat chat, List<Comment> comments) {
                            // The activity is re-read inside the callback because the fragment may
                            // have detached while the request was running; the finish and toast
                            // then run on the UI thread.
                            final Activity activity = getActivity();
                            if (ret == 1 && activity != null) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        activity.finish();
                                        Toast.makeText(activity, "上传成功", Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });
    }

    private void initView(View contentView) {
        rl1 = (RelativeLayout) contentView.findViewById(R.id.rl1);
        rl2 = (RelativeLayout) contentView.findViewById(R.id.rl2);
        rl3 = (RelativeLayout) contentView.findViewById(R.id.rl3);
        rl4 = (RelativeLayout) contentView.findViewById(R.id.rl4);
        selectImage1 = (RoundedImageView) contentView.findViewById(R.id.quiz_select1);
        selectImage2 = (RoundedImageView) contentView.findViewById(R.id.quiz_select2);
        selectImage3 = (RoundedImageView) contentView.findViewById(R.id.quiz_select3);
        selectImage4 = (RoundedImageView) contentView.findViewById(R.id.quiz_select4);
        selectImage5 = (RoundedImageView) contentView.findViewById(R.id.quiz_select5);
        selectImage6 = (RoundedImageView) contentView.findViewById(R.id.quiz_select6);
        userNameTv = (FontTextView) contentView.findViewById(R.id.username_text);
        questionTv = (FontTextView) contentView.findViewById(R.id.question_text);
        descriptionTv = (FontTextView) contentView.findViewById(R.id.description_text);
        option1Tv = (FontTextView) contentView.findViewById(R.id.option1_text);
        option2Tv = (FontTextView) contentView.findViewById(R.id.option2_text);
        option3Tv = (FontTextView) contentView.findViewById(R.id.option3_text);
        option4Tv = (FontTextView) contentView.findViewById(R.id.option4_text);
        llYesOrNo = (RelativeLayout) contentView.findViewById(R.id.ll_yes_or_no);
        yesEdit = (FontEditText) contentView.findViewById(R.id.yes_edit);
        noEdit = (FontEditText) contentView.findViewById(R.id.no_edit);
        publishBtn = (FontTextView) contentView.findViewById(R.id.publish_btn);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getBus().unregister(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Percent-escapes space, '#' and '=' so an option cannot break the "#n=value" entries
     * separated by spaces. Example: "a=b #c" becomes "a=b%20#c", then "a=b%20%23c", then
     * "a%3Db%20%23c". Null or empty input is returned unchanged.
     */
    private String formatString(String text) {
        String currentString = text;
        if (null != currentString && currentString.length() > 0) {
            if (currentString.contains(" ")) {
                currentString = currentString.replaceAll(" ", "%20");
            }
            if (currentString.contains("#")) {
                currentString = currentString.replaceAll("#", "%23");
            }
            if (currentString.contains("=")) {
                currentString = currentString.replaceAll("=", "%3D");
            }
        }
        return currentString;
    }

}
