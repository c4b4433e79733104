/*
 * Holds the panes of one question (answers, hint and info) in a single frame layout and switches
 * between them with a row of three tab labels. initFragment adds the panes in one transaction and
 * leaves only the answers pane visible. showFragment later hides the current pane and shows the
 * chosen one, so each pane stays added and keeps its state while hidden. transformColor resets
 * every tab to the inactive style and then marks the chosen one, and the chat given to newInstance
 * is handed to the answers and hint panes.
 */
package com.garmeren.module.sat;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.android.R;
import com.garmeren.android.fragments.BaseItemFragment;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Entry;
import com.garmeren.android.widget.FontTextView;

public class QuestionItemFragment extends BaseItemFragment implements View.OnClickListener {
    private FragmentManager fm;
    private Fragment currentFragment;
    private FontTextView questionTitle;
    public Chat chat;
    View view;

    private Fragment questionAnsewrsFragment;
    private Fragment questionHintFragment;
    private Fragment questionInfoFragment;
    private FontTextView tvInfo,tvHint,tvAnswers;
    FragmentTransaction ft;
    public static QuestionItemFragment newInstance(Entry entry) {
        QuestionItemFragment fragment = new QuestionItemFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.chat = (Chat)entry;
        return fragment;
    }



    public QuestionItemFragment() {
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is kept on a field because transformColor looks up the selected tab through it.
        view = inflater.inflate(R.layout.fragment_item_question, container, false);
        initView(view);
        initFragment();
        return view;
    }

    /**
     * This must run after initView and after chat is assigned; it uses the child fragment manager
     * so the panes belong to this fragment.
     */
    private void initFragment(){
        fm = getChildFragmentManager();
        ft = fm.beginTransaction();
        questionAnsewrsFragment = QuestionAnsewrsFragment2.newInstance(chat);
        questionHintFragment = QuestionHintFragment.newInstance(chat);
        ft.add(R.id.frame_layout,questionHintFragment);
        ft.add(R.id.frame_layout,questionInfoFragment);
        ft.hide(questionHintFragment);
        ft.hide(questionInfoFragment);
        // The answers pane is added last and not hidden, so it is the visible one and is recorded
        // as currentFragment.
        ft.add(R.id.frame_layout,questionAnsewrsFragment);
        ft.commit();
        currentFragment = questionAnsewrsFragment;
    }

    private void initView(View view){
        tvInfo = (FontTextView)view.findViewById(R.id.tv_info);
        tvHint = (FontTextView)view.findViewById(R.id.tv_hint);
        tvAnswers = (FontTextView)view.findViewById(R.id.tv_answers);
        tvAnswers.setTextColor(Color.WHITE);
        tvAnswers.setBackgroundResource(R.color.view_question_button);
        tvInfo.setOnClickListener(this);
        tvHint.setOnClickListener(this);
        tvAnswers.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Tabs are matched by reference against the views found in initView.
        if(view == tvInfo){
            showFragment(questionInfoFragment);
            transformColor(R.id.tv_info);
        }else if(view == tvHint){
            showFragment(questionHintFragment);
            transformColor(R.id.tv_hint);
        }else if(view == tvAnswers){
            showFragment(questionAnsewrsFragment);
            transformColor(R.id.tv_answers);
        }
    }

    /**
     * For example, tapping Hint sets Info and Answers to black on white_90 and Hint to white on
     * view_question_button.
     */
    private void transformColor(int viewId){
        tvInfo.setTextColor(Color.BLACK);
        tvInfo.setBackgroundResource(R.color.white_90);
        tvHint.setTextColor(Color.BLACK);
        tvHint.setBackgroundResource(R.color.white_90);
        tvAnswers.setTextColor(Color.BLACK);
        tvAnswers.setBackgroundResource(R.color.white_90);
        FontTextView tv = (FontTextView) view.findViewById(viewId);
        tv.setTextColor(Color.WHITE);
        tv.setBackgroundResource(R.color.view_question_button);
    }

    private void showFragment(Fragment f) {
        // No transaction is made when the chosen pane is already shown.
        if (currentFragment != f) {
            // currentFragment must always name the visible pane; if it drifted, hide would target
            // the wrong pane and two panes could show at once.
            fm.beginTransaction().hide(currentFragment).show(f).commit();
            currentFragment = f;
        }
    }
}
