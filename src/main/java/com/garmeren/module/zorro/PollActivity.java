/*
 * Runs a poll or quiz through one fragment container. onCreate reads the channel's eventId,
 * registers on the event bus and shows the select fragment for the launch flag. After that, only
 * events posted on the bus move the flow on: a change event swaps in the text or photo form, and a
 * preview event swaps in the matching preview, which gets the stored eventId. Every swap replaces
 * the container and goes on the back stack, so Back returns to the previous stage. Bus
 * registration in onCreate is undone in onDestroy.
 */
package com.garmeren.module.zorro;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;
import com.squareup.otto.Subscribe;

/**
 * Hosts the making of a poll or quiz for a channel: PollSelectFragment first, then the text or
 * photo form the pick asks for, then that form's preview, which publishes and finishes.
 */
public class PollActivity extends DefaultActivity {
    /**
     * Read once in onCreate; 0 when the launching intent has no "eventId" extra.
     */
    private long eventId;
    /**
     * The last fragment handed to show, re-read from the container before activity results are
     * forwarded.
     */
    private Fragment currentFragment;

    /** fragmentFlag: PollSelectFragment.FRAGMENT_POLL or FRAGMENT_QUZI. */
    public static void go(Context context, long eventId, int fragmentFlag) {
        Intent intent = new Intent(context, PollActivity.class);
        intent.putExtra("eventId", eventId);
        intent.putExtra("flag", fragmentFlag);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);
        eventId = getIntent().getLongExtra("eventId", 0);
        // Registered before the first fragment is shown, so events that fragment posts reach the
        // @Subscribe handlers below.
        EventBus.getBus().register(this);
        show(PollSelectFragment.newInstance(getIntent().getIntExtra("flag", PollSelectFragment.FRAGMENT_POLL)));
    }

    @Subscribe
    public void onChangeFragment(ZorroChangeFragmentEvent ev) {
        // Only the two text flags pick the text form; every other flag falls through to the photo
        // form.
        if (ev.flag == PollSelectFragment.FRAGMENT_TEXT_PULL || ev.flag == PollSelectFragment.FRAGMENT_TEXT_QUZI) {
            show(TextPollFragment.newInstance(ev.flag, 4));
        } else {
            show(PhotoPollFragment.newInstance(ev.flag, 4));
        }
    }

    @Subscribe
    public void onTextPreview(TextPreviewFragmentEvent ev) {
        show(TextPollPreviewFragment.newInstance(ev.flag, ev.question, ev.description, ev.option1, ev.option2, ev.option3, ev.option4, eventId, ev.answer));
    }

    @Subscribe
    public void onPhotoPreview(PhotoPreviewFragmentEvent ev) {
        show(PhotoPollPerviewFragment.newInstance(this, ev.pathString, ev.question, ev.description, ev.flag, ev.answerLocation, eventId));
    }

    private void show(Fragment fragment) {
        // Every stage, the first included, is added to the back stack, so each one can be returned
        // to with Back.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment)
                .addToBackStack(null).commit();
        currentFragment = fragment;
    }

    /** The photo form picks its photos through this activity: their paths go back to it. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Looked up again because Back may have popped to a fragment other than the last one
        // shown. Forwarding by hand is what delivers the result to the form that asked for the
        // photos.
        currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (currentFragment != null) {
            currentFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getBus().unregister(this);
    }
}
