package com.garmeren.android.activities;

import android.Manifest;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.User;
import com.garmeren.android.utils.Constant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The post button's create-content sheet: each entry opens its form. */
@RunWith(RobolectricTestRunner.class)
public class AddContentTest {

    @Test
    public void eachEntryOfTheSheetOpensItsForm() throws Exception {
        User user = Posting.signUp();
        // the upload entries show to accounts older than two days, the link forms before EXPIRED_TIME
        user.CreateTime = System.currentTimeMillis() - Constant.TIME_ONE_DAY * 3;
        // The older CreateTime is saved so the sheet reads an account three days old.
        user.save();
        // EXPIRED_TIME is set one day ahead, so now is still before it.
        AppConfiguration.get().EXPIRED_TIME = System.currentTimeMillis() + Constant.TIME_ONE_DAY;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        ShadowSettings.setCanDrawOverlays(true);
        final FragmentActivity home = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Event posts = Posting.event(AppConfiguration.get().postId);

        // LinkedHashMap keeps the entries in this order. Two titles map to the same activity, so
        // only the title tells their checks apart.
        Map<String, Class<?>> forms = new LinkedHashMap<>();
        forms.put(home.getString(R.string.live_video), HLSRecorderActivity.class);
        forms.put(home.getString(R.string.live_audio), HLSRecorderActivity.class);
        forms.put(home.getString(R.string.record_screen), ScreenRecordActivity.class);
        forms.put(home.getString(R.string.short_video), PickVideoActivity.class);
        forms.put(home.getString(R.string.picture), PickPhotoActivity.class);
        forms.put(home.getString(R.string.link), ChatFormActivity.class);
        forms.put(home.getString(R.string.remux), ChatFormActivity.class);
        for (Map.Entry<String, Class<?>> form : forms.entrySet()) {
            // The sheet is gone after each tap, so it is opened again for every entry.
            ActivityHelper.executeActionCommand(home, posts, "post://" + posts.ID);
            final RecyclerView[] sheet = new RecyclerView[1];
            Posting.until(new Callable<Boolean>() {
                public Boolean call() {
                    // The sheet is the fragment tagged "addchataction". It counts as ready only
                    // once its list has laid out all 7 children.
                    sheet[0] = home.getSupportFragmentManager().findFragmentByTag("addchataction") == null ? null
                            : (RecyclerView) home.getSupportFragmentManager().findFragmentByTag("addchataction")
                            .getView().findViewById(R.id.add_action_list_view);
                    return sheet[0] != null && sheet[0].getChildCount() == 7;
                }
            });
            for (int i = 0; i < sheet[0].getChildCount(); i++) {
                // Entries are matched by the text of their label, not by their position in the
                // list.
                if (form.getKey().equals(((TextView) sheet[0].getChildAt(i).findViewById(R.id.text)).getText().toString())) {
                    sheet[0].getChildAt(i).performClick();
                }
            }
            final Intent[] opened = new Intent[1];
            Posting.until(new Callable<Boolean>() {
                public Boolean call() {
                    opened[0] = shadowOf(home).getNextStartedActivity();
                    // Waiting for the fragment to be gone as well lets the next turn of the loop
                    // open a new sheet.
                    return opened[0] != null && home.getSupportFragmentManager().findFragmentByTag("addchataction") == null;
                }
            });
            // The entry's title is the assertion message, so a failure names the entry that opened
            // the wrong form.
            assertEquals(form.getKey(), form.getValue().getName(), opened[0].getComponent().getClassName());
        }
    }

    @Test
    public void theSheetComesBackWholeAfterARotation() throws Exception {
        // This test skips the aging and expiry steps of the first test, and here the sheet is
        // awaited at 3 entries.
        Posting.signUp();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        final ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        Event posts = Posting.event(AppConfiguration.get().postId);
        ActivityHelper.executeActionCommand(controller.get(), posts, "post://" + posts.ID);
        final RecyclerView[] sheet = new RecyclerView[1];
        // The same check runs before and after recreate. It also returns false while the dialog's
        // view has not been created yet.
        Callable<Boolean> shown = new Callable<Boolean>() {
            public Boolean call() {
                DialogFragment dialog = (DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("addchataction");
                sheet[0] = dialog == null || dialog.getView() == null ? null : (RecyclerView) dialog.getView().findViewById(R.id.add_action_list_view);
                return sheet[0] != null && sheet[0].getChildCount() == 3;
            }
        };
        Posting.until(shown);
        // recreate destroys and rebuilds the activity as a rotation does, so the sheet found
        // afterward is the restored fragment.
        controller.recreate();
        Posting.until(shown);
        // The first entry is expected to start HLSRecorderActivity.
        sheet[0].getChildAt(0).performClick();
        Posting.until(new Callable<Boolean>() {
            public Boolean call() {
                Intent opened = shadowOf(controller.get()).getNextStartedActivity();
                return opened != null && opened.getComponent().getClassName().equals(HLSRecorderActivity.class.getName());
            }
        });
    }
}
