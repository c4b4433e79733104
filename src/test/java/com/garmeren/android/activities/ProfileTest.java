/*
 * Robolectric tests for UserInfoActivity. They open it with an account id extra and poll until a
 * TextView shows the expected text. One test checks one's own page: the follow button is hidden,
 * and settings opens a ContainerActivity with a logout button. Another follows a second user
 * through the confirm dialog, then checks the follow on a fresh page and the server's follower
 * count. The last replaces the cover through PickPhotoActivity and waits for the upload and the
 * image load.
 */
package com.garmeren.android.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.fragments.UserInfoFragment;
import com.garmeren.android.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A profile page, one's own and another user's, and following from it. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * The activity reads the account from the "ACCOUNT_ID" extra, and setup takes it to the
     * resumed state before it is returned.
     */
    private static UserInfoActivity open(Long accountId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserInfoActivity.class).putExtra("ACCOUNT_ID", accountId);
        return Robolectric.buildActivity(UserInfoActivity.class, intent).setup().get();
    }

    /**
     * The null check keeps the poll going while the view is not there yet, instead of throwing.
     */
    private static void untilText(final UserInfoActivity page, final int id, final String text) throws Exception {
        Accounts.until(new Callable<Boolean>() {
            public Boolean call() {
                TextView view = (TextView) page.findViewById(id);
                return view != null && text.equals(view.getText().toString());
            }
        });
    }

    @Test
    public void ownProfileShowsTheAccountAndOpensSettings() throws Exception {
        User me = Accounts.signedIn("Cy", "Ho");
        UserInfoActivity page = open(me.ID);
        // The name shows first and last name joined by a space: "Cy" and "Ho" become "Cy Ho".
        untilText(page, R.id.user_name_view, "Cy Ho");
        assertEquals(View.GONE, page.findViewById(R.id.follow_button).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.setting_btn).getVisibility());

        page.findViewById(R.id.setting_btn).performClick();
        Intent settings = shadowOf(page).getNextStartedActivity();
        assertEquals(ContainerActivity.class.getName(), settings.getComponent().getClassName());
        // The default of -1 makes a missing "type" extra fail, rather than read as 0.
        assertEquals(0, settings.getIntExtra("type", -1));
        ContainerActivity screen = Robolectric.buildActivity(ContainerActivity.class, settings).setup().get();
        assertFalse(screen.isFinishing());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.logout_btn).getVisibility());
    }

    /** Confirms the dialog the follow button (or a tap on one's cover) opens. */
    private static void confirmDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(R.id.sure_btn).performClick();
    }

    @Test
    public void anotherUsersProfileIsFollowedAndUnfollowed() throws Exception {
        // The other account is made first and "Ed Li" signs in after it, so the page opened next
        // shows someone else's profile.
        User other = Accounts.newAccount("Di", "Wu", "secret12");
        Accounts.signedIn("Ed", "Li");
        UserInfoActivity page = open(other.ID);
        untilText(page, R.id.user_name_view, "Di Wu");
        String follow = page.getString(R.string.follow);
        // Once following, the button reads the cancel string, a space, then the follow string.
        String cancelFollow = page.getString(R.string.cancel) + " " + follow;
        assertEquals(follow, ((TextView) page.findViewById(R.id.follow_button)).getText().toString());
        assertEquals(View.GONE, page.findViewById(R.id.setting_btn).getVisibility());

        page.findViewById(R.id.follow_button).performClick();
        confirmDialog();
        // Waits on the label change, because the follow completes only after the server answers.
        untilText(page, R.id.follow_button, cancelFollow);

        // the server keeps it: a fresh page, pulled down (it opens on the cached profile), shows the user followed, one follower
        UserInfoActivity again = open(other.ID);
        ((UserInfoFragment) again.getSupportFragmentManager().findFragmentById(android.R.id.content)).refresh(true);
        // A count of "1" shows that the server recorded Ed's follow.
        untilText(again, R.id.follower_count_view, "1");
        assertEquals(cancelFollow, ((TextView) again.findViewById(R.id.follow_button)).getText().toString());

        again.findViewById(R.id.follow_button).performClick();
        confirmDialog();
        untilText(again, R.id.follow_button, follow);
        // Read fresh from the server, the follower total is back to 0 after the unfollow.
        assertEquals(0, (int) Accounts.profile(other.ID).TotalFollower);
    }

    @Test
    public void aNewCoverShowsOnOnesOwnProfile() throws Exception {
        User me = Accounts.signedIn("Gu", "Ko");
        final UserInfoActivity page = open(me.ID);
        untilText(page, R.id.user_name_view, "Gu Ko");
        page.findViewById(R.id.cover_image_view).performClick();
        confirmDialog();
        File photo = File.createTempFile("cover", ".png");
        // A real 64×48 PNG is written here, not Posting.photo's text, because the test waits for
        // the cover to decode into a BitmapDrawable.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", photo);
        // pick must come first: it answers the picker's chooser and waits for the picker to
        // finish, and only then can its result go back to the page.
        Posting.returnResult(page, Posting.pick(page, PickPhotoActivity.class, photo));
        // the upload runs, the cover URL is saved, and the picture comes back from it (the clock runs for Picasso)
        ImageView cover = (ImageView) page.findViewById(R.id.cover_image_view);
        for (int i = 0; i < 400 && !(cover.getDrawable() instanceof BitmapDrawable); i++) {
            // Unlike Posting.until, idleFor moves the looper clock 50 ms each round, so delayed
            // tasks run too. The wait is bounded at 400 rounds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Posting.runUploads();
            Thread.sleep(50);
        }
        assertTrue(cover.getDrawable() instanceof BitmapDrawable);
        // The saved cover URL must contain "/cover/c" followed by the profile's id, read back from
        // the server.
        assertTrue(Accounts.profile(me.ID).CoverUrl.contains("/cover/c" + Accounts.profile(me.ID).ID));
    }
}
