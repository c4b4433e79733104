/*
 * Lets the user edit a price, either as two cash amounts or as a single diamond amount chosen by
 * the "type" extra, and hands the edited values back to the caller as an activity result. The
 * static launchers setCash and setDiamond start it with the current values. onCreate shows only
 * the matching input layout and fills it, and the finish action validates the text, converts it
 * and returns it in a result intent. Cash values travel as integer hundredths both ways, so the
 * screen divides by 100 to show them and multiplies by 100 to save.
 */
package com.garmeren.module.ama;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.utils.Util;

public class AmaSetPointActivity extends DefaultActivity {

    private ActionBar actionBar;
    private EditText diamondEditBox, cnyEditBox, usdEditBox;

    private int type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ama_set_point);
        actionBar = getSupportActionBar();
        setActionBarTitle(getString(R.string.set_price));

        diamondEditBox = (EditText) findViewById(R.id.diamond_edit_box);
        cnyEditBox = (EditText) findViewById(R.id.cny_edit_box);
        usdEditBox = (EditText) findViewById(R.id.usd_edit_box);

        int cny = getIntent().getIntExtra("cny", 0);
        int usd = getIntent().getIntExtra("usd", 0);
        int amount = getIntent().getIntExtra("amount", 0);
        // A missing "type" extra falls back to cash, so the cash layout is shown.
        type = getIntent().getIntExtra("type", GoSetPointEvent.TYPE_CASH);
        if (type == GoSetPointEvent.TYPE_CASH) {
            findViewById(R.id.cash_edit_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.diamond_edit_layout).setVisibility(View.GONE);
            // Stored hundredths are shown as decimals: a cny extra of 1250 displays as "12.5".
            cnyEditBox.setText("" + new Float(cny).floatValue() / 100.0f);
            usdEditBox.setText("" + new Float(usd).floatValue() / 100.0f);
        } else {
            findViewById(R.id.cash_edit_layout).setVisibility(View.GONE);
            findViewById(R.id.diamond_edit_layout).setVisibility(View.VISIBLE);
            diamondEditBox.setText("" + amount);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_action_finish, menu);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId())  {

            // Leaving through the home button sets no result, so the caller receives a cancelled
            // result without values.
            case android.R.id.home:
                finish();
                break;
            case R.id.action_finish:
                Intent i = new Intent();
                // The result always carries type, plus either cny and usd or amount, so the caller
                // can tell which fields to read.
                i.putExtra("type", type);
                if (type == GoSetPointEvent.TYPE_CASH) {
                    String cnyString = cnyEditBox.getText().toString();
                    // An empty box counts as zero rather than as an error.
                    if(TextUtils.isEmpty(cnyString)){
                        cnyString = "0";
                    }
                    if(Util.validateFloat(cnyString)) {
                        // Inputs longer than seven characters are refused with a toast, counted on
                        // the raw text including any decimal point; "12345.6" is accepted and
                        // becomes 1234560. Returning here keeps the screen open without setting a
                        // result.
                        if(cnyString.length() > 7){
                            Toast.makeText(this, R.string.tip_number_is_too_big_to_save, Toast.LENGTH_SHORT).show();
                            return super.onOptionsItemSelected(item);
                        }
                        // Converts to hundredths, rounded: "1.05" becomes 105.
                        int cny = Math.round(Float.parseFloat(cnyString) * 100);
                        i.putExtra("cny", cny);
                    }else{
                        // Text that fails float validation stops the whole save here, so usd is
                        // never read when cny is rejected.
                        Toast.makeText(this, R.string.tip_point_should_be_integer, Toast.LENGTH_SHORT).show();
                        return super.onOptionsItemSelected(item);
                    }

                    String usdString = usdEditBox.getText().toString();
                    if(TextUtils.isEmpty(usdString)){
                        usdString = "0";
                    }
                    if(Util.validateFloat(usdString)) {
                        if(usdString.length() > 7){
                            Toast.makeText(this, R.string.tip_number_is_too_big_to_save, Toast.LENGTH_SHORT).show();
                            return super.onOptionsItemSelected(item);
                        }
                        int usd = Math.round(Float.parseFloat(usdString) * 100);
                        i.putExtra("usd", usd);
                    }else{
                        Toast.makeText(this, R.string.tip_point_should_be_integer, Toast.LENGTH_SHORT).show();
                        return super.onOptionsItemSelected(item);
                    }
                } else {
                    String amountString = diamondEditBox.getText().toString();
                    if(TextUtils.isEmpty(amountString)){
                        amountString = "0";
                    }
                    // Diamond amounts must be whole numbers, with the same empty-as-zero rule and
                    // seven-character limit as the cash boxes.
                    if(Util.isInteger(amountString)) {
                        if(amountString.length() > 7){
                            Toast.makeText(this, R.string.tip_number_is_too_big_to_save, Toast.LENGTH_SHORT).show();
                            return super.onOptionsItemSelected(item);
                        }
                        int amount = Integer.parseInt(amountString);
                        i.putExtra("amount", amount);
                    }else{
                        Toast.makeText(this, R.string.tip_point_should_be_integer, Toast.LENGTH_SHORT).show();
                        return super.onOptionsItemSelected(item);
                    }
                }
                // Reached only when every field of the chosen mode passed validation.
                setResult(Activity.RESULT_OK, i);
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens the editor in cash mode with values in hundredths. setDiamond uses the same request
     * code 21, so the caller tells the two apart by the returned type extra.
     */
    public static void setCash(Activity activity, int cny, int usd) {
        Intent intent = new Intent(activity, AmaSetPointActivity.class);
        intent.putExtra("cny", cny);
        intent.putExtra("usd", usd);
        intent.putExtra("type", GoSetPointEvent.TYPE_CASH);
        activity.startActivityForResult(intent, 21);
    }

    public static void setDiamond(Activity activity, int amount) {
        Intent intent = new Intent(activity, AmaSetPointActivity.class);
        intent.putExtra("amount", amount);
        intent.putExtra("type", GoSetPointEvent.TYPE_DIAMOND);
        activity.startActivityForResult(intent, 21);
    }
}
