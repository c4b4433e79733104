/*
 * Lets the user view and edit a profile's name card as a set of key/value fields and send the
 * edited set back to the server. onCreate reads the account id from the launching intent, looks up
 * the form's boxes and calls loadData, which fetches the profile through UserProxy, parses its
 * transfer info into exMap and fills the boxes on the UI thread. The done action runs submit,
 * which writes the boxes back into exMap, serializes the map into one string and posts it through
 * EventProxy as the transferinfo parameter. mUser and exMap are shared state that stays null until
 * the fetch succeeds, and submit does nothing before then. A failed fetch closes the screen, while
 * a failed send shows a toast and leaves the screen open.
 */
package com.garmeren.android.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.R;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;

import java.util.List;
import java.util.Map;

public class EditNameCardActivity extends DefaultActivity {

    private ActionBar actionBar;

    /**
     * Account whose profile is fetched, read from the ACCOUNT_ID extra that goActivity writes; it
     * is 0 when the extra is absent.
     */
    private Long accountID;

    /**
     * Read-only line that shows the loaded profile's ID with a leading '#', so ID 42 appears as
     * "#42".
     */
    private TextView baseInfoBox;

    private EditText yearBox;
    private EditText cityBox;
    private EditText phoneBox;

    /**
     * Boxes whose names end in 1 or 2 match the map keys with the same suffix, such as company1
     * and company2, as paired in bindData and assembleTransferInfo.
     */
    private EditText skillBox1;
    private EditText skillBox2;
    private EditText skillBox3;
    private EditText skillBox4;

    private EditText courtBox1;
    private EditText courtBox2;
    private EditText courtBox3;

    private EditText companyBox1;
    private EditText positionBox1;
    private EditText workStartBox1;
    private EditText workEndBox1;

    private EditText companyBox2;
    private EditText positionBox2;
    private EditText workStartBox2;
    private EditText workEndBox2;

    private EditText schollBox1;
    private EditText degreeBox1;
    private EditText graduationBox1;

    private EditText schollBox2;
    private EditText degreeBox2;
    private EditText graduationBox2;
    /**
     * Transfer info parsed from mUser. It holds the keys this form edits plus any other keys the
     * profile carries, and those others are sent back unchanged by assembleTransferInfo.
     */
    private Map<String,String> exMap;
    /**
     * Loaded profile; its ID, not accountID, is the target of the update in submit.
     */
    private Event mUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_namcard);
        actionBar = getSupportActionBar();
        setActionBarTitle("\u7f16\u8f91\u540d\u7247");
        // The key must stay in step with the one goActivity uses, or the id falls back to the
        // default 0.
        accountID = getIntent().getLongExtra("ACCOUNT_ID", 0L);

        baseInfoBox = (TextView) findViewById(R.id.base_info_view);

        yearBox = (EditText) findViewById(R.id.year_edit_box);
        cityBox = (EditText) findViewById(R.id.city_edit_box);
        phoneBox = (EditText) findViewById(R.id.phone_edit_box);

        skillBox1 = (EditText) findViewById(R.id.skill_edit_box1);
        skillBox2 = (EditText) findViewById(R.id.skill_edit_box2);
        skillBox3 = (EditText) findViewById(R.id.skill_edit_box3);
        skillBox4 = (EditText) findViewById(R.id.skill_edit_box4);

        courtBox1 = (EditText) findViewById(R.id.court_edit_box1);
        courtBox2 = (EditText) findViewById(R.id.court_edit_box2);
        courtBox3 = (EditText) findViewById(R.id.court_edit_box3);

        companyBox1 = (EditText) findViewById(R.id.company_edit_box1);
        positionBox1 = (EditText) findViewById(R.id.position_edit_box1);
        workStartBox1 = (EditText) findViewById(R.id.workstart_edit_box1);
        workEndBox1 = (EditText) findViewById(R.id.workend_edit_box1);

        companyBox2 = (EditText) findViewById(R.id.company_edit_box2);
        positionBox2 = (EditText) findViewById(R.id.position_edit_box2);
        workStartBox2 = (EditText) findViewById(R.id.workstart_edit_box2);
        workEndBox2 = (EditText) findViewById(R.id.workend_edit_box2);

        schollBox1 = (EditText) findViewById(R.id.school_edit_box1);
        degreeBox1 = (EditText) findViewById(R.id.degree_edit_box1);
        graduationBox1 = (EditText) findViewById(R.id.graduation_edit_box1);

        schollBox2 = (EditText) findViewById(R.id.school_edit_box2);
        degreeBox2 = (EditText) findViewById(R.id.degree_edit_box2);
        graduationBox2 = (EditText) findViewById(R.id.graduation_edit_box2);
        // Called last because bindData, run later by the fetch callback, writes into the boxes
        // looked up above.
        loadData();
    }

    private void parseData(){

    }

    private void loadData(){
        // Result arrives through the callback; ret is the callback's status and 1 is treated as
        // success.
        UserProxy.getInstance().getProfile(accountID, new EventCallback() {
            @Override
            public void callback(Event event) {
                if(ret==1 && event!=null){
                    mUser = event;
                    // exMap is assigned before bindData is posted, so bindData and setText always
                    // find a non-null map.
                    exMap =  mUser.parseTransferInfo();
                    // The box updates are posted with runOnUiThread so that they run on the UI
                    // thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            bindData();
                        }
                    });

                }else{
                    // A non-1 status or a null event closes the screen, since there is nothing to
                    // edit.
                    finish();
                }
            }
        });
    }

    private void bindData(){
        // Each setText call below copies one map entry into its box, leaving boxes without a
        // matching key as they are.
        baseInfoBox.setText("#"+ mUser.ID);
        setText(yearBox,"workStartYear");
        setText(cityBox,"city");
        setText(phoneBox,"phone");

        setText(skillBox1,"skill1");
        setText(skillBox2,"skill2");
        setText(skillBox3,"skill3");
        setText(skillBox4,"skill4");
        setText(courtBox1,"court1");
        setText(courtBox2,"court2");
        setText(courtBox3,"court3");

        setText(companyBox1,"company1");
        setText(positionBox1,"position1");
        setText(workStartBox1,"workStart1");
        setText(workEndBox1,"workEnd1");

        setText(companyBox2,"company2");
        setText(positionBox2,"position2");
        setText(workStartBox2,"workStart2");
        setText(workEndBox2,"workEnd2");

        setText(schollBox1,"school1");
        setText(degreeBox1,"degree1");
        setText(graduationBox1,"graduation1");

        setText(schollBox2,"school2");
        setText(degreeBox2,"degree2");
        setText(graduationBox2,"graduation2");
    }

    /**
     * A box whose key is absent keeps its layout text.
     */
    private void setText(EditText et, String field){
        if(exMap.containsKey(field)){
            et.setText(exMap.get(field));
        }
    }

    /**
     * Works in two steps: the map is first brought in line with the form, then every entry is
     * serialized. Changes are made in exMap itself, so they remain after a failed submit.
     */
    private String assembleTransferInfo(){
        StringBuffer sb = new StringBuffer();
        // A non-empty box stores its text; an empty box removes the key, so a cleared field is
        // dropped from the output instead of being sent empty.
        if(!TextUtils.isEmpty(yearBox.getText().toString())){
            exMap.put("workStartYear",yearBox.getText().toString());
        }else{
            exMap.remove("workStartYear");
        }
        if(!TextUtils.isEmpty(cityBox.getText().toString())){
            exMap.put("city",cityBox.getText().toString());
        }else{
            exMap.remove("city");
        }
        if(!TextUtils.isEmpty(phoneBox.getText().toString())){
            exMap.put("phone",phoneBox.getText().toString());
        }else{
            exMap.remove("phone");
        }
        if(!TextUtils.isEmpty(skillBox1.getText().toString())){
            exMap.put("skill1",skillBox1.getText().toString());
        }else{
            exMap.remove("skill1");
        }
        if(!TextUtils.isEmpty(skillBox2.getText().toString())){
            exMap.put("skill2",skillBox2.getText().toString());
        }else{
            exMap.remove("skill2");
        }
        if(!TextUtils.isEmpty(skillBox3.getText().toString())){
            exMap.put("skill3",skillBox3.getText().toString());
        }else{
            exMap.remove("skill3");
        }
        if(!TextUtils.isEmpty(skillBox4.getText().toString())){
            exMap.put("skill4",skillBox4.getText().toString());
        }else{
            exMap.remove("skill4");
        }
        if(!TextUtils.isEmpty(courtBox1.getText().toString())){
            exMap.put("court1",courtBox1.getText().toString());
        }else{
            exMap.remove("court1");
        }
        if(!TextUtils.isEmpty(courtBox2.getText().toString())){
            exMap.put("court2",courtBox2.getText().toString());
        }else{
            exMap.remove("court2");
        }
        if(!TextUtils.isEmpty(courtBox3.getText().toString())){
            exMap.put("court3",courtBox3.getText().toString());
        }else{
            exMap.remove("court3");
        }
        if(!TextUtils.isEmpty(companyBox1.getText().toString())){
            exMap.put("company1",companyBox1.getText().toString());
        }else{
            exMap.remove("company1");
        }
        if(!TextUtils.isEmpty(positionBox1.getText().toString())){
            exMap.put("position1",positionBox1.getText().toString());
        }else{
            exMap.remove("position1");
        }
        if(!TextUtils.isEmpty(workStartBox1.getText().toString())){
            exMap.put("workStart1",workStartBox1.getText().toString());
        }else{
            exMap.remove("workStart1");
        }
        if(!TextUtils.isEmpty(workEndBox1.getText().toString())){
            exMap.put("workEnd1",workEndBox1.getText().toString());
        }else{
            exMap.remove("workEnd1");
        }
        if(!TextUtils.isEmpty(companyBox2.getText().toString())){
            exMap.put("company2",companyBox2.getText().toString());
        }else{
            exMap.remove("company2");
        }
        if(!TextUtils.isEmpty(positionBox2.getText().toString())){
            exMap.put("position2",positionBox2.getText().toString());
        }else{
            exMap.remove("position2");
        }
        if(!TextUtils.isEmpty(workStartBox2.getText().toString())){
            exMap.put("workStart2",workStartBox2.getText().toString());
        }else{
            exMap.remove("workStart2");
        }
        if(!TextUtils.isEmpty(workEndBox2.getText().toString())){
            exMap.put("workEnd2",workEndBox2.getText().toString());
        }else{
            exMap.remove("workEnd2");
        }
        if(!TextUtils.isEmpty(schollBox1.getText().toString())){
            exMap.put("school1",schollBox1.getText().toString());
        }else{
            exMap.remove("school1");
        }
        if(!TextUtils.isEmpty(degreeBox1.getText().toString())){
            exMap.put("degree1",degreeBox1.getText().toString());
        }else{
            exMap.remove("degree1");
        }
        if(!TextUtils.isEmpty(graduationBox1.getText().toString())){
            exMap.put("graduation1",graduationBox1.getText().toString());
        }else{
            exMap.remove("graduation1");
        }
        if(!TextUtils.isEmpty(schollBox2.getText().toString())){
            exMap.put("school2",schollBox2.getText().toString());
        }else{
            exMap.remove("school2");
        }
        if(!TextUtils.isEmpty(degreeBox2.getText().toString())){
            exMap.put("degree2",degreeBox2.getText().toString());
        }else{
            exMap.remove("degree2");
        }
        if(!TextUtils.isEmpty(graduationBox2.getText().toString())){
            exMap.put("graduation2",graduationBox2.getText().toString());
        }else{
            exMap.remove("graduation2");
        }
        // Each entry becomes "#key=value" followed by a space, or "#key " when its value is null
        // or empty. A map holding city=Paris and phone=123 yields "#city=Paris #phone=123 " in the
        // map's iteration order, with a trailing space.
        for(String key: exMap.keySet()){
            String value = exMap.get(key);
            if(!TextUtils.isEmpty(value)){
                sb.append("#"+key+"="+value);
            }else{
                sb.append("#"+key);
            }
            sb.append(" ");
        }
        return sb.toString();
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_action_done, menu);
        // The done item inflated here is the one handled as R.id.action_done in
        // onOptionsItemSelected.
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuItemId = item.getItemId();
        // The up/home button closes the screen without saving.
        if (menuItemId == android.R.id.home) {
            finish();
        } else if (menuItemId == R.id.action_done) {
            submit();
        }

        // Both handled items still fall through to the superclass, and its return value is passed
        // on.
        return super.onOptionsItemSelected(item);
    }

    public void submit() {
        // Until loadData has succeeded there is no profile or map to send, so the done action is
        // ignored.
        if (mUser == null || exMap == null) {
            return;
        }
        // The dialog is not cancelable and is dismissed only in the callback below, so the user
        // cannot act again until the send returns.
        final ProgressDialog progress = ProgressDialog.show(this, null, getString(R.string.please_wait), false, false);
        List<NameValue> params = NameValue.list();
        // The whole serialized map goes in one transferinfo parameter, so keys this form does not
        // show are sent back as well.
        params.add(new NameValue("transferinfo",assembleTransferInfo()));

        EventProxy.getInstance().eventApi(mUser.ID,params,new EventCallback(){

            @Override
            public void callback(final Event event) {
                // Dismissing the dialog, finishing and showing the toast are done on the UI
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progress.dismiss();
                        // A status of 1 closes the screen; any other status keeps the edits on
                        // screen so the user can press done again.
                        if(ret==1){
                            finish();
                        }else{
                            Toast.makeText(EditNameCardActivity.this,R.string.tip_send_failed,Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }

        });
    }



    /**
     * Static entry point that starts this screen for the given account. It stores the id under the
     * same ACCOUNT_ID key that onCreate reads.
     */
    public static void goActivity(Context context,Long accountId){
        Intent intent = new Intent(context, EditNameCardActivity.class);
        intent.putExtra("ACCOUNT_ID",accountId);
        context.startActivity(intent);
    }

}
