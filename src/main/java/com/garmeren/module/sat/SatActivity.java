/*
 * Hosts one SAT question screen: a subject pane, a hint pane and a stats pane are stacked in one
 * container and driven by a single bottom button whose label serves as its state. The label
 * becomes Stats after a successful submit and Share once the stats are shown, while opening the
 * hint from the action-bar button sets it to Back. onStart searches by the title extra and hands
 * the first result to the stats pane. Extras are read in onCreate, and the static mChat must be
 * set through showData before then for the hint and stats panes to receive it.
 */
package com.garmeren.module.sat;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.httpproxy.CommonProxy;
import com.garmeren.android.model.Chat;
import com.garmeren.android.widget.FontTextView;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class SatActivity extends DefaultActivity {
    private FragmentManager fm;
    private Fragment currentFragment;
    private SatStatsFragment satStatsFragment;
    private QuestionHintFragment hintFragment;
    private SatSubjectFragment2 satfragment;
    private FontTextView tv_button;
    private SatSubject mSubject;
    private List<SatSubject> satSubjectList = new ArrayList<>();
    private static Chat mChat;
    FragmentTransaction ft;
    private String mTitle;
    private boolean isSubmited;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sat);
        // The "text" extra serves both as the action-bar title and as the search key used by
        // onStart.
        mTitle = getIntent().getStringExtra("text");
        setActionBarTitle(getIntent().getStringExtra("text"));
        actionRightBtn.setVisibility(View.VISIBLE);
        actionRightBtn.setImageDrawable(getResources().getDrawable(R.drawable.icon_hint));
        tv_button = (FontTextView)findViewById(R.id.fottv_button);
        tv_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in order on the current label, so a label of Stats or Share
                // always wins over the later branches.
                if(tv_button.getText().toString().equalsIgnoreCase("Stats")){
                    showFragment(satStatsFragment);
                    tv_button.setText("Share");
                    actionRightBtn.setVisibility(View.GONE);
                } else if(tv_button.getText().toString().equalsIgnoreCase("Share")){
                    satStatsFragment.shareAction();
                } else if(hintFragment.isVisible() && !isSubmited && tv_button.getText().toString().equalsIgnoreCase("Back")){
                    showFragment(satfragment);
                    tv_button.setText("Submit");
                    actionRightBtn.setVisibility(View.VISIBLE);
                    setActionBarTitle(mTitle);
                } else if(satfragment.getFragment() != null){
                    satfragment.getFragment().setButtonSubmit(new QuestionAnsewrsFragment2.onSubmitClick() {
                        @Override
                        public void onSubmitClick(int code) {
                            if(code == QuestionAnsewrsFragment2.CODE_NULL) {
                                new AlertDialog.Builder(SatActivity.this).setMessage("Please select an option").setPositiveButton("OK", null).setCancelable(false).show();
                            }else if(code == QuestionAnsewrsFragment2.CODE_OK){
                                tv_button.setText("Stats");
                                satfragment.setVisiableWebView(false);
                                actionRightBtn.setVisibility(View.GONE);
                                isSubmited = true;
                            }
                        }
                    });
                }
            }
        });
        fm = getSupportFragmentManager();
        // This transaction is filled and committed at the end of onCreate, after the fragments are
        // built.
        ft = fm.beginTransaction();
        actionRightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The hint opens over the subject pane, and the action-bar button stays hidden
                // until Back restores it.
                showFragment(hintFragment);
                actionRightBtn.setVisibility(View.GONE);
                tv_button.setText("Back");
                setActionBarTitle("Hint");
            }
        });
        hintFragment = QuestionHintFragment.newInstance(mTitle,mChat);
        // The "cnumber" extra defaults to 0 when absent, and the same value is passed to the
        // subject pane.
        satStatsFragment = SatStatsFragment.newInstance(getIntent().getLongExtra("cnumber",0),mChat);

            satfragment = SatSubjectFragment2.newInstance( getIntent().getLongExtra("number",0),getIntent().getLongExtra("cnumber",0),getIntent().getStringExtra("text"),0);

        // satfragment is added last and left visible, so it is recorded as current before any
        // showFragment call.
        currentFragment = satfragment;
        ft.add(R.id.fragment_container,hintFragment);
        ft.hide(hintFragment);
        ft.add(R.id.fragment_container,satStatsFragment);
        ft.hide(satStatsFragment);
        ft.add(R.id.fragment_container,satfragment);
        ft.commit();
    }

    /**
     * Hides the current pane and shows f in one transaction, and does nothing if f is already
     * current, so currentFragment must match the visible pane.
     */
    private void showFragment(Fragment f) {
        if (currentFragment != f) {
            fm.beginTransaction().hide(currentFragment).show(f).commit();
            currentFragment = f;
        }
    }

    /**
     * Runs on every start, so coming back to the activity searches again; the list is emptied
     * before each response is parsed and its first subject becomes mSubject.
     */
    @Override
    protected void onStart() {
        super.onStart();
        CommonProxy.getInstance().searchSat(mTitle, new CommonProxy.OKCallback() {
            @Override
            public void callback(int ret, String response) {
                // A ret of 1 is treated as success; any other value leaves the list and the stats
                // pane unchanged.
                if(ret == 1 && getApplication() != null){
                    try {
                        JSONArray array = new JSONArray(response);
                        Gson gson = new Gson();
                        satSubjectList.clear();
                        for(int i = 0; i < array.length(); i++){
                            String text = array.getString(i);
                            SatSubject subject = gson.fromJson(text,SatSubject.class);
                            satSubjectList.add(subject);
                        }
                        if(satSubjectList.size() > 0 ){
                            mSubject = satSubjectList.get(0);
                            // The button is made visible here, once at least one subject was
                            // parsed, and the stats pane is updated on the main thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    tv_button.setVisibility(View.VISIBLE);
                                    satStatsFragment.upData(mSubject);
                                }
                            });
                        }
                    } catch (JSONException jsone) {
                        jsone.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * mChat is static, so the chat outlives any single activity instance and is shared by all of
     * them; onCreate reads it.
     */
    public static void showData(Chat chat){
        mChat = chat;
    }

    /**
     * Starts the activity with the extras that onCreate reads: number and cnumber for the panes,
     * and text as the title and search key.
     */
    public static void go(Context context,int flag,Long number,Long cnumber,String text) {
        Intent intent = new Intent(context, SatActivity.class);
        intent.putExtra("flag",flag);
        intent.putExtra("number",number);
        intent.putExtra("cnumber",cnumber);
        intent.putExtra("text",text);
        context.startActivity(intent);
    }

}
