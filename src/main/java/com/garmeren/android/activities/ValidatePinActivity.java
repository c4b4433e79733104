package com.garmeren.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.R;

/**
 * Asks for a passcode (request 0) and returns it as the String extra "pin". With an expected pin
 * only that pin is returned; a wrong one is cleared for another try. Without one, any entry is
 * returned, which is how a post's passcode is set.
 */
public class ValidatePinActivity extends DefaultActivity {
    private EditText pinEditBox;
    private String expectedPin;

    public static void startValidate(Activity activity, String pin, String tip) {
        Intent intent = new Intent(activity, ValidatePinActivity.class);
        intent.putExtra("pin", pin);
        intent.putExtra("tip", tip);
        activity.startActivityForResult(intent, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_validate_pin);
        setActionBarTitle(getString(R.string.passcode));
        expectedPin = getIntent().getStringExtra("pin");
        ((TextView) findViewById(R.id.tip_view)).setText(getIntent().getStringExtra("tip"));
        pinEditBox = (EditText) findViewById(R.id.pin_edit_box);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_action_done, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_done) {
            String pin = pinEditBox.getText().toString();
            if (expectedPin != null && !expectedPin.equals(pin)) {
                pinEditBox.setText("");
                Toast.makeText(this, R.string.tip_wrong_passcode, Toast.LENGTH_SHORT).show();
            } else {
                setResult(RESULT_OK, new Intent().putExtra("pin", pin));
                finish();
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
