/*
 * Loads an event's profile, shows two of its values in an edit box and a spinner, and sends the
 * edited values back to the server. onCreate reads the event id, then init builds the views before
 * loading data and attaching the listener, so the callbacks find their widgets in place. Server
 * callbacks switch to the UI thread before touching views. A successful save posts
 * CupidProfileRefreshEvent on the bus, then closes the screen.
 */
package com.garmeren.module.cupid.activity;

import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.events.CupidProfileRefreshEvent;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;

import java.util.List;

public class UpdateBasicProfileActivity extends DefaultActivity
{
    private CardView            updateInfo;
    private EditText edtAge;
    private Spinner spinnerChoose;
    private long eventId;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_update_basic_profile);
        EventBus.getBus().register(this);
        setActionBarTitle(getString(R.string.change_userinfo));
        // A missing EVENT_ID yields 0, which is still passed to the server calls.
        eventId = getIntent().getLongExtra("EVENT_ID",0);

        init();
    }
    /**
     * 初始化页面信息
     */
    private void init()
    {
        // initView must run first, because initData's callback and the listener both use the
        // widgets it looks up.
        initView();
        initData();
        initListener();
    }

    private void initData()
    {
        EventProxy.getInstance().getEvent(eventId,true, new EventCallback() {
            @Override
            public void callback(Event event) {
                // Only a ret of 1 updates the screen; any other result leaves the fields as laid
                // out.
                if (ret==1){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A Rank of 0 leaves the box blank rather than showing "0".
                            if (event.Rank!=0){
                                edtAge.setText(""+event.Rank);
                            }
                            // FromID is used directly as the spinner position, matching the save
                            // path, which sends the selected position as fromid.
                            spinnerChoose.setSelection(event.FromID.intValue());
                        }
                    });
                }
            }
        });
    }

    /**
     * 初始化控件
     */
    private void initView()
    {
        edtAge = (EditText) findViewById(R.id.edt_age);
        spinnerChoose = (Spinner) findViewById(R.id.spinner_choose);
        updateInfo = (CardView) findViewById(R.id.update_info);
    }
    /**
     * 初始化监听
     */
    private void initListener()
    {
        updateInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<NameValue> params = NameValue.list();
                params.add(new NameValue("fromid",spinnerChoose.getSelectedItemPosition()));
                // rank is sent as trimmed text, so an empty box sends an empty string.
                params.add(new NameValue("rank",edtAge.getText().toString().trim()));

                EventProxy.getInstance().eventApi(eventId,params, new EventCallback() {
                    @Override
                    public void callback(Event event) {
                        if (ret==1){
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    EventBus.getBus().post(new CupidProfileRefreshEvent());
                                    finish();
                                }
                            });
                        }else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(UpdateBasicProfileActivity.this,R.string.tip_update_failed, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                });
            }
        });
    }
}
