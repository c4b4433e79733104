package com.garmeren.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.utils.Util;

/**
 * Pins a place (request 4 unless given): latitude, longitude, radius in metres and address, filled
 * in with the device's last known place, are returned as the double extras "lat", "lng", "radius"
 * and the String extra "address". No map is drawn.
 */
public class PinMapActivity extends DefaultActivity {
    private EditText latEditBox;
    private EditText lngEditBox;
    private EditText radiusEditBox;
    private EditText addressEditBox;

    public static void pinMap(Activity activity) {
        pinMap(activity, 4);
    }

    public static void pinMap(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, PinMapActivity.class), requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin_map);
        setActionBarTitle(getString(R.string.location));
        latEditBox = (EditText) findViewById(R.id.lat_edit_box);
        lngEditBox = (EditText) findViewById(R.id.lng_edit_box);
        radiusEditBox = (EditText) findViewById(R.id.radius_edit_box);
        addressEditBox = (EditText) findViewById(R.id.address_edit_box);
        if (Util.validateLocation(AppConfiguration.get().lat, AppConfiguration.get().lng)) {
            latEditBox.setText("" + AppConfiguration.get().lat);
            lngEditBox.setText("" + AppConfiguration.get().lng);
            addressEditBox.setText(AppConfiguration.get().address);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_action_done, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_done) {
            String lat = latEditBox.getText().toString();
            String lng = lngEditBox.getText().toString();
            String radius = radiusEditBox.getText().toString();
            if (!Util.validateFloat(lat) || !Util.validateFloat(lng)
                    || !Util.validateLocation(Double.parseDouble(lat), Double.parseDouble(lng))) {
                Toast.makeText(this, R.string.tip_pin_location, Toast.LENGTH_SHORT).show();
            } else {
                Intent intent = new Intent();
                intent.putExtra("lat", Double.parseDouble(lat));
                intent.putExtra("lng", Double.parseDouble(lng));
                intent.putExtra("radius", Util.validateFloat(radius) ? Double.parseDouble(radius) : 0d);
                intent.putExtra("address", addressEditBox.getText().toString());
                setResult(RESULT_OK, intent);
                finish();
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
