/*
 * Drives the answer-price screen through Robolectric. A host activity calls setCash, the intent it
 * starts is captured and used to build the price screen, and each test edits the USD box and
 * presses the finish menu item. One test checks the result returned for a valid price, the other
 * checks that text which is not a number is refused.
 */
package com.garmeren.module.ama;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.garmeren.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Setting the answer price of an AMA board (owner's set tile). */
@RunWith(RobolectricTestRunner.class)
public class AmaSetPointTest {

    /**
     * setCash only starts the screen from host, so the started intent is taken off host's shadow
     * and the screen is built with exactly the extras setCash put in.
     */
    private AmaSetPointActivity open(Activity host) {
        AmaSetPointActivity.setCash(host, 150, 200);
        Intent intent = shadowOf(host).getNextStartedActivity();
        return Robolectric.buildActivity(AmaSetPointActivity.class, intent).setup().get();
    }

    @Test
    public void setAnAnswerPrice() {
        Activity host = Robolectric.setupActivity(Activity.class);
        AmaSetPointActivity activity = open(host);
        EditText usd = (EditText) activity.findViewById(R.id.usd_edit_box);
        // The boxes show the amounts divided by 100: 150 shows as "1.5" and 200 as "2.0".
        assertEquals("1.5", ((EditText) activity.findViewById(R.id.cny_edit_box)).getText().toString());
        assertEquals("2.0", usd.getText().toString());

        // On finish the typed price is returned in hundredths, so "1.05" comes back as 105, while
        // the untouched CNY box still returns 150.
        usd.setText("1.05");
        shadowOf(activity).clickMenuItem(R.id.action_finish);
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(150, shadow.getResultIntent().getIntExtra("cny", -1));
        assertEquals(105, shadow.getResultIntent().getIntExtra("usd", -1));
    }

    @Test
    public void aPriceThatIsNoNumberIsRefused() {
        AmaSetPointActivity activity = open(Robolectric.setupActivity(Activity.class));
        ((EditText) activity.findViewById(R.id.usd_edit_box)).setText("two");
        shadowOf(activity).clickMenuItem(R.id.action_finish);
        assertEquals("Please enter a number", ShadowToast.getTextOfLatestToast());
        // After the toast the screen stays open rather than finishing.
        assertFalse(activity.isFinishing());
    }
}
