/*
 * Collects the first step of the match form: a title, a player and an optional cover photo.
 * Tapping the cover opens the photo picker, and a returned photo is decoded, written as a scaled
 * copy and previewed. The Next action checks that the title and player are filled in. It then
 * posts them, with the cover path, on the event bus as a MatchFormStepOneEvent.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.PickPhotoActivity;
import com.garmeren.android.events.MatchFormStepOneEvent;
import com.garmeren.android.utils.ImageUtil;

import java.io.File;
import java.io.IOException;

/**
 * Match form step one: title, player and an optional cover photo. The picked photo is saved as a
 * scaled copy beside it with ".img" appended, which is the cover the form uploads.
 */
public class MatchStepOneFragment extends Fragment {

    private EditText titleEditBox;
    private EditText playerEditBox;
    private ImageView coverView;
    /**
     * Holds the path of the scaled copy, not of the picked photo; it is null until a copy has been
     * saved.
     */
    private String cover;

    public static MatchStepOneFragment newInstance() {
        return new MatchStepOneFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set here so that the Next item from onCreateOptionsMenu appears while this page is
        // shown.
        setHasOptionsMenu(true);
        View contentView = inflater.inflate(R.layout.fragment_match_step_one, container, false);
        titleEditBox = (EditText) contentView.findViewById(R.id.title_edit_box);
        playerEditBox = (EditText) contentView.findViewById(R.id.player_edit_box);
        coverView = (ImageView) contentView.findViewById(R.id.cover_image_view);
        coverView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PickPhotoActivity.pickPhoto(getActivity(), 1);
            }
        });
        return contentView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops items added by the host or by other fragments, so only Next is
        // shown.
        menu.clear();
        inflater.inflate(R.menu.menu_action_next, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_next) {
            // Both values are trimmed, so a field holding only spaces counts as empty.
            String title = titleEditBox.getText().toString().trim();
            String player = playerEditBox.getText().toString().trim();
            // The title is checked before the player, so only one message shows at a time, and
            // both messages are anchored to the player box.
            if (TextUtils.isEmpty(title)) {
                Snackbar.make(playerEditBox, R.string.enter_title, Snackbar.LENGTH_SHORT).show();
            } else if (TextUtils.isEmpty(player)) {
                Snackbar.make(playerEditBox, R.string.enter_player, Snackbar.LENGTH_SHORT).show();
            } else {
                // cover is still null here when no photo was chosen or saved.
                EventBus.getBus().post(new MatchFormStepOneEvent(title, player, cover));
            }
        }
        // The super result is returned even after Next has been handled.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode == Activity.RESULT_OK && requestCode == 2) {
            String[] pathes = intent.getStringArrayExtra("photos");
            // Only the first returned path is used; a null or empty array leaves the cover as it
            // was.
            if (pathes != null && pathes.length > 0) {
                Bitmap bitmap = BitmapFactory.decodeFile(pathes[0]);
                if (bitmap != null) {
                    try {
                        // The copy keeps the bitmap's own width and height. cover and the preview
                        // change only after the write succeeds, so a failed decode or write keeps
                        // any earlier cover.
                        ImageUtil.saveScaleImage(bitmap, bitmap.getWidth(), bitmap.getHeight(), new File(pathes[0] + ".img"));
                        cover = pathes[0] + ".img";
                        coverView.setImageBitmap(bitmap);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
