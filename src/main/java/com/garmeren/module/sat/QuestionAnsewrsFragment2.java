/*
 * Shows one SAT multiple-choice question with its four choices, lets the user pick one, and on
 * submit reveals the picked and correct answers with each choice's rationale, then posts the
 * result as a comment. onCreateView restores the subject from the arguments when needed, builds
 * the views in initView and fills them in setData. onItemClick records the picked letter in
 * answerPerson. The host later calls setButtonSubmit, which reads that letter, swaps the options
 * panel for the result panel and reports a status through onSubmitClick. answerList and
 * analysisBeanList are the same list objects the two adapters hold, so they are filled in place
 * and then followed by notifyDataSetChanged.
 */
package com.garmeren.module.sat;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.baseadapter.BaseRcvAdapter;
import com.garmeren.android.fragments.helper.QuestionChoiceAdapter;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.widget.AdvancedWebView;
import com.garmeren.android.widget.FontTextView;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class QuestionAnsewrsFragment2 extends Fragment implements BaseRcvAdapter.OnItemClickListener {
    private static final String TAG = "QuestionAnsewrsFragment2";

    private RecyclerView recyclerView;
    /**
     * Same list object handed to QuestionChoiceAdapter; positions 0 to 3 hold choices a to d in
     * that order.
     */
    private List<SatChoiceItem> answerList = new ArrayList<>();
    private QuestionChoiceAdapter adapter;

    private Button buttonSubmit;
    private FontTextView rightORwrong;
    private FontTextView personAnswer;
    private FontTextView answerCorrectValue;
    private FontTextView answerAnalysis;
    private LinearLayout questionOption;
    private RelativeLayout questionOk;
    private AdvancedWebView promptWebView;
    private AdvancedWebView advancedWebView;
    private RecyclerView recycleAnalysis;
    private QuestionAnalysisAdapter analysisAdapter;
    /**
     * One bean per choice, built in setData and read by analysisAdapter to show each rationale and
     * mark the correct row.
     */
    private List<SatAnalysisBean> analysisBeanList = new ArrayList<>();
    /**
     * Status codes passed to onSubmitClick: CODE_NULL is sent at once when nothing was picked, and
     * CODE_OK is sent only after the comment request reports ret 1.
     */
    public static final int CODE_NULL = 0;
    public static final int CODE_OK = 1;
    public static final int CODE_COMMENT_ERROR = 2;


    /**
     * Lower-case letter "a" to "d" of the picked choice; it stays null until a choice is tapped,
     * and setButtonSubmit branches on that null.
     */
    private String answerPerson;
    private String one;
    private onSubmitClick submitClick;
    private Chat chat;
    private SatSubject mSubject;
    private String mTitle;
    private Long mEventID;
    private Long mChatID;
    /**
     * Section names are compared ignoring case with the subject's section and sub_section, both to
     * hide the prompt for Math and to pick the photoid index sent on submit.
     */
    private static final String SECTION_READING = "Reading";
    private static final String SECTION_WRITING_AND_LANGUAGE = "Writing and Language";
    private static final String SECTION_MATH = "Math";

    private static final String Math_with_Calculator = "Math with Calculator";
    private static final String Math_without_Calculator = "Math without Calculator";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle
            savedInstanceState) {
        // onCreateView calls setData with mSubject, so this fragment must be built through the
        // four-argument newInstance; the Chat-only factory leaves mSubject null and setData would
        // throw. A copy the system recreates reads the subject back from its arguments.
        if (mSubject == null && getArguments().containsKey("subject")) {
            // getSerializable returns null for a null stored value, so a null chatId given to
            // newInstance comes back as a null mChatID.
            mEventID = (Long) getArguments().getSerializable("eventId");
            mChatID = (Long) getArguments().getSerializable("chatId");
            mTitle = getArguments().getString("title");
            // The subject was stored as a Gson JSON string, so a fresh SatSubject object is parsed
            // here rather than the instance first passed in.
            mSubject = new Gson().fromJson(getArguments().getString("subject"), SatSubject.class);
        }
        View view = inflater.inflate(R.layout.fragment_question_answer, container, false);
        initView(view);
        // setData must run after initView, because it writes into the web views and adapters that
        // initView creates.
        setData(mSubject);
        return view;
    }

    private void initView(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.recy_answers);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setFocusable(false);
        // FullyLinearLayoutManager measures every item, so the list is as tall as all its rows
        // together and does not scroll on its own.
        recyclerView.setLayoutManager( new FullyLinearLayoutManager(getActivity()));

        recycleAnalysis = (RecyclerView) view.findViewById(R.id.recycle_analysis);
        recycleAnalysis.setNestedScrollingEnabled(false);
        recycleAnalysis.setFocusable(false);
        recycleAnalysis.setLayoutManager( new FullyLinearLayoutManager(getActivity()));



        // Each adapter keeps a reference to the fragment's list, so later filling those lists and
        // calling notifyDataSetChanged is how new rows reach the screen.
        adapter = new QuestionChoiceAdapter(getActivity(), answerList);
        analysisAdapter = new QuestionAnalysisAdapter(getActivity(), analysisBeanList);
        adapter.setOnItemClickListener(this);
        recyclerView.setAdapter(adapter);
        recycleAnalysis.setAdapter(analysisAdapter);

        buttonSubmit = (Button) view.findViewById(R.id.button_submit);
        // The layout's own submit button stays hidden; submission is driven by the host calling
        // setButtonSubmit.
        buttonSubmit.setVisibility(View.GONE);
        rightORwrong = (FontTextView) view.findViewById(R.id.tv_rightorwrong);
        personAnswer = (FontTextView) view.findViewById(R.id.tv_answer_value);
        answerCorrectValue = (FontTextView) view.findViewById(R.id.tv_correct_value);
        answerAnalysis = (FontTextView) view.findViewById(R.id.tv_answer_analysis);
        questionOption = (LinearLayout) view.findViewById(R.id.linear_option);
        questionOk = (RelativeLayout) view.findViewById(R.id.question_ok);
        promptWebView = (AdvancedWebView) view.findViewById(R.id.prompt_web_view);
        promptWebView.setGeolocationEnabled(false);
        promptWebView.setMixedContentAllowed(true);
        promptWebView.setCookiesEnabled(true);
        promptWebView.setThirdPartyCookiesEnabled(true);
        // Both web views get the same setup: geolocation off, mixed content and cookies
        // (third-party ones included) on, and an X-Requested-With header with an empty value.
        promptWebView.addHttpHeader("X-Requested-With", "");

        advancedWebView = (AdvancedWebView) view.findViewById(R.id.webview_analysis_rationale);
        advancedWebView.setGeolocationEnabled(false);
        advancedWebView.setMixedContentAllowed(true);
        advancedWebView.setCookiesEnabled(true);
        advancedWebView.setThirdPartyCookiesEnabled(true);
        advancedWebView.addHttpHeader("X-Requested-With", "");
        // Logs the URL of each resource the rationale page loads.
        advancedWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onLoadResource(WebView view, String url) {
                CLog.e(TAG, url);
            }
        });
        advancedWebView.setWebChromeClient(new WebChromeClient() {
        });
    }

    private void setImgviewtoText(TextView textView, int imgId) {
        // setCompoundDrawables draws with whatever bounds the drawable already has, so bounds are
        // set here to its minimum size, or the icon could be drawn with no size.
        Drawable drawable = getActivity().getResources().getDrawable(imgId);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        textView.setCompoundDrawables(drawable, null, null, null);
    }

    /**
     * The views and mSubject must already be set, so this must not run before onCreateView.
     * Without a pick it only reports CODE_NULL and changes no view; otherwise it grades the
     * answer, shows the result and posts a comment, and CODE_OK arrives later from the network
     * callback.
     */
    public void setButtonSubmit(onSubmitClick click) {
        submitClick = click;
        if (answerPerson == null) {
            click.onSubmitClick(CODE_NULL);
        } else {
            questionOk.setVisibility(View.VISIBLE);
            questionOption.setVisibility(View.GONE);
            answerCorrectValue.setText(mSubject.answer.correct_choice);
            personAnswer.setText(answerPerson);

            // The analysis adapter gets both letters so it can mark the user's row and the correct
            // row.
            analysisAdapter.setUserChoice(answerPerson);
            analysisAdapter.setCorrectChoice(mSubject.answer.correct_choice);
            analysisAdapter.notifyDataSetChanged();

            int mrightORwrong = 0;
            // Letters picked here are lower case, so ignoring case lets a correct_choice of "B"
            // match a pick of "b", giving "Correct" and mrightORwrong 1.
            if (answerPerson.equalsIgnoreCase(mSubject.answer.correct_choice)) {
                personAnswer.setTextColor(getResources().getColor(R.color.view_question_answer_right_value));
                rightORwrong.setText("Correct");
                rightORwrong.setTextColor(getResources().getColor(R.color.view_question_answer_right_value));
                setImgviewtoText(rightORwrong, R.mipmap.question_right);
                mrightORwrong = 1;
            } else {
                personAnswer.setTextColor(getResources().getColor(R.color.view_question_answer_wrong_value));
                rightORwrong.setText("Incorrect");
                rightORwrong.setTextColor(getResources().getColor(R.color.view_question_answer_wrong_value));
                setImgviewtoText(rightORwrong, R.mipmap.question_wrong);
                mrightORwrong = 0;
            }
            // Maps the section to an index: Writing and Language 0, Reading 1, Math with
            // Calculator 2, any other Math sub-section 3. An unmatched section keeps 0; for
            // example section "math" with sub_section "Math without Calculator" gives 3.
            int index = 0;
            if (SECTION_WRITING_AND_LANGUAGE.equalsIgnoreCase(mSubject.section)) {
                index = 0;
            } else if (SECTION_READING.equalsIgnoreCase(mSubject.section)) {
                index = 1;
            } else if (SECTION_MATH.equalsIgnoreCase(mSubject.section)) {
                if (Math_with_Calculator.equalsIgnoreCase(mSubject.sub_section)) {
                    index = 2;
                } else {
                    index = 3;
                }
            }

            // The result is packed into comment fields: referenceid holds 1 or 0 for right or
            // wrong, photoid the section index, message the title, pageurl the picked letter.
            List<NameValue> params = NameValue.list();
            params.add(new NameValue("referenceid", mrightORwrong));
            params.add(new NameValue("photoid", index));
            params.add(new NameValue("message", mTitle));
            params.add(new NameValue("pageurl", answerPerson));
            CommentProxy.getInstance().sendComment(mEventID, mChatID, Comment.TYPE_CHAT, Comment.COMMENTTYPE_SAT, params,
                    new CommentCallback() {
                        @Override
                        public void callback(Comment entry) {
                            // CODE_OK is posted to the UI thread, and only when ret is 1 and the
                            // fragment is still attached; otherwise the caller hears nothing
                            // further.
                            if (ret == 1 && getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.d("Tag", "CHAT_OK");
                                        click.onSubmitClick(CODE_OK);
                                    }
                                });
                            }
                        }
                    });
        }

    }



    /**
     * chat is kept only in a field, not in the arguments, so a fragment the system recreates no
     * longer has it.
     */
    public static QuestionAnsewrsFragment2 newInstance(Chat entry) {
        QuestionAnsewrsFragment2 fragment = new QuestionAnsewrsFragment2();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.chat = entry;
        return fragment;
    }

    /**
     * State is kept in fields and, for a copy the system recreates, in the arguments Bundle.
     * chatID null leaves mChatID null.
     */
    public static QuestionAnsewrsFragment2 newInstance(Long eventID, Long chatID, SatSubject satSubject, String
            title) {
        QuestionAnsewrsFragment2 fragment = new QuestionAnsewrsFragment2();
        Bundle args = new Bundle();
        args.putSerializable("eventId", eventID);
        args.putSerializable("chatId", chatID);
        args.putString("title", title);
        // The subject travels as a JSON string in the Bundle; onCreateView parses it back only
        // when mSubject is null.
        args.putString("subject", new Gson().toJson(satSubject));
        fragment.setArguments(args);
        fragment.mEventID = eventID;
        fragment.mTitle = title;
        if (chatID != null) {
            fragment.mChatID = chatID;
        }
        fragment.mSubject = satSubject;
        return fragment;
    }



    /**
     * The section and prompt come from the parameter, but the choices and the correct answer come
     * from the mSubject field; from onCreateView both are the same object. Rows are appended to
     * the existing lists, so each call adds four more.
     */
    public void setData(SatSubject satSubject) {
        if (SECTION_MATH.equalsIgnoreCase(satSubject.section)) {
            promptWebView.setVisibility(View.GONE);
        } else if (satSubject.prompt != null) {
            promptWebView.setVisibility(View.VISIBLE);
            promptWebView.loadHtml(satSubject.prompt);
        } else {
            promptWebView.setVisibility(View.GONE);
        }

        // With null choices both lists stay empty and no rationale page loads, but grading in
        // setButtonSubmit still works from correct_choice.
        if (mSubject.answer.choices != null) {
            answerList.add(mSubject.answer.choices.a);
            answerList.add(mSubject.answer.choices.b);
            answerList.add(mSubject.answer.choices.c);
            answerList.add(mSubject.answer.choices.d);

            // Each bean takes its letter from the loop index and is marked correct when that
            // letter equals correct_choice ignoring case; with correct_choice "c", the bean at i=2
            // ("C") is the only one marked.
            for(int i =0 ;i<answerList.size();i++){
                SatAnalysisBean analysisBean = new SatAnalysisBean();
                analysisBean.setAnalysis(answerList.get(i).rationale);
                if(i==0){
                    analysisBean.setChoice("A");
                }else if(i==1){
                    analysisBean.setChoice("B");
                }else if(i==2){
                    analysisBean.setChoice("C");
                }else if(i==3){
                    analysisBean.setChoice("D");
                }
                if(analysisBean.getChoice().equalsIgnoreCase(mSubject.answer.correct_choice)){
                    analysisBean.setCorrect(true);
                }else {
                    analysisBean.setCorrect(false);
                }
                analysisBeanList.add(analysisBean);
            }
            analysisAdapter.notifyDataSetChanged();

            // The four rationale HTML fragments are joined in a to d order and loaded into the web
            // view as a single page.
            String rationales = mSubject.answer.choices.a.rationale +
                    mSubject.answer.choices.b.rationale +
                    mSubject.answer.choices.c.rationale +
                    mSubject.answer.choices.d.rationale;

            advancedWebView.loadHtml(rationales);

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

    }

    @Override
    public void onItemClick(View view, int position) {
        // Keeps a single selection by clearing every flag before setting the tapped one.
        for (SatChoiceItem item : answerList) {
            item.setIsselected(false);
        }
        answerList.get(position).setIsselected(true);
        // Positions 0 to 3 become the letters "a" to "d", matching the order in which setData
        // filled answerList.
        if (position == 0) {
            answerPerson = "a";
        } else if (position == 1) {
            answerPerson = "b";
        } else if (position == 2) {
            answerPerson = "c";
        } else if (position == 3) {
            answerPerson = "d";
        }
        adapter.notifyDataSetChanged();
    }

    public interface onSubmitClick {
        void onSubmitClick(int status);
    }

    /**
     * Lifecycle events are passed on to the rationale web view only, so it can pause, resume and
     * clean up along with the fragment.
     */
    @Override
    public void onResume() {
        super.onResume();
        advancedWebView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        advancedWebView.onPause();
    }

    @Override
    public void onDestroy() {
        advancedWebView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        advancedWebView.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * An inner class, so it keeps a reference to the fragment; the lists use it to report the full
     * size of all their items instead of a scrolling window.
     */
    public class FullyLinearLayoutManager extends LinearLayoutManager {

        private final String TAG = FullyLinearLayoutManager.class.getSimpleName();

        /**
         * Scratch array that measureScrapChild fills with width at index 0 and height at index 1,
         * margins included; it is reused for every item, so a null view leaves the previous item's
         * values in it.
         */
        private int[] mMeasuredDimension = new int[2];

        public FullyLinearLayoutManager(Context context) {
            super(context);
        }

        public FullyLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
            super(context, orientation, reverseLayout);
        }

        @Override
        public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
            int widthMode = View.MeasureSpec.getMode(widthSpec);
            int heightMode = View.MeasureSpec.getMode(heightSpec);
            int widthSize = View.MeasureSpec.getSize(widthSpec);
            int heightSize = View.MeasureSpec.getSize(heightSpec);
            int width = 0;
            int height = 0;

            Log.i(TAG, "onMeasure called. \n" +
                    "widthMode " + widthMode + " \n" +
                    "heightMode " + heightMode + " \n" +
                    "widthSize " + widthSize + " \n" +
                    "heightSize " + heightSize + " \n" +
                    "getItemCount() " + getItemCount()
            );

            // Sizes are added along the orientation, and the cross size comes from the first item;
            // vertically, items 40, 60 and 50 tall with a first item 300 wide give a height of 150
            // and a width of 300.
            for (int i = 0; i < getItemCount(); i++) {

                measureScrapChild(recycler, i, View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED),
                        mMeasuredDimension);

                if (getOrientation() == HORIZONTAL) {
                    width = width + mMeasuredDimension[0];
                    if (i == 0) {
                        height = mMeasuredDimension[1];
                    }
                } else {
                    height = height + mMeasuredDimension[1];
                    if (i == 0) {
                        width = mMeasuredDimension[0];
                    }
                }
            }

            // EXACTLY replaces the computed size with the parent's size and then falls through to
            // the empty cases; AT_MOST and UNSPECIFIED keep the summed size, even when it is
            // larger than the size the parent offered.
            switch (widthMode) {
                case View.MeasureSpec.EXACTLY:
                    width = widthSize;
                case View.MeasureSpec.AT_MOST:
                case View.MeasureSpec.UNSPECIFIED:
            }

            switch (heightMode) {
                case View.MeasureSpec.EXACTLY:
                    height = heightSize;
                case View.MeasureSpec.AT_MOST:
                case View.MeasureSpec.UNSPECIFIED:
            }

            setMeasuredDimension(width, height);
        }

        /**
         * Gets the item's view from the recycler, measures it against the given specs less the
         * padding, stores its size plus margins, then gives the view back. An Exception is printed
         * and leaves the array unchanged.
         */
        private void measureScrapChild(RecyclerView.Recycler recycler, int position, int widthSpec,
                                       int heightSpec, int[] measuredDimension) {


            try {
                try {
                    // every item is measured from its own view
                    View view = recycler.getViewForPosition(position);

                    if (view != null) {
                        RecyclerView.LayoutParams p = (RecyclerView.LayoutParams) view.getLayoutParams();

                        int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec,
                                getPaddingLeft() + getPaddingRight(), p.width);
                        int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec,
                                getPaddingTop() + getPaddingBottom(), p.height);

                        view.measure(childWidthSpec, childHeightSpec);

                        measuredDimension[0] = view.getMeasuredWidth() + p.leftMargin + p.rightMargin;
                        measuredDimension[1] = view.getMeasuredHeight() + p.bottomMargin + p.topMargin;
                        // Gives the measured view back to the recycler so the later layout pass
                        // can reuse it.
                        recycler.recycleView(view);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } catch (Throwable e) {
                throw e;
            }
        }
    }
}
