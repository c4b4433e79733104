/*
 * Lets the user attach one picture or one video, tick a location box and enter a link, then posts
 * these as a FormStepThreeEvent. Tapping the image opens a two-option dialog, which records
 * currentChoose and starts a photo or video picker. onActivityResult takes the first returned path
 * and stores it in path; when it matches currentChoose, it also becomes the image view's tag and
 * is shown as a preview, and onResume redraws that preview. The menu action posts only when the
 * tag is set, and the IS_SHOW_LIST argument decides whether the menu shows next or done.
 */
package com.garmeren.module.market;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.PickPhotoActivity;
import com.garmeren.android.activities.PickVideoActivity;
import com.garmeren.android.events.FormStepThreeEvent;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.view.OptionListDialog;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FormStepThreeFragment extends Fragment {

    /**
     * Bundle key for the flag passed to newInstance and read back in onCreateView.
     */
    private static final String IS_SHOW_LIST = "IS_SHOW_LIST";
    /**
     * True when another step follows; it chooses the menu in onCreateOptionsMenu.
     */
    private boolean next;
    private ImageView pictureVideoSelectionBtn;
    private CheckBox locationCheckBox;
    private EditText linkEditBox;
    private FragmentActivity mActivity;
    /**
     * Path of the last file returned by a picker, kept so onResume can redraw the preview.
     */
    private String path;
    /**
     * Holds "photo" or "video", set when a dialog option is picked; a returned file of the other
     * kind is not shown.
     */
    private String currentChoose;

    public FormStepThreeFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_form_step_three, container, false);
        setHasOptionsMenu(true);
        // getBoolean returns false when the key is absent, which gives the done menu.
        next = getArguments().getBoolean(IS_SHOW_LIST);
        mActivity = getActivity();
        pictureVideoSelectionBtn = (ImageView) contentView.findViewById(R.id.picture_video_select_btn);
        locationCheckBox = (CheckBox) contentView.findViewById(R.id.location_check_box);
        linkEditBox = (EditText) contentView.findViewById(R.id.link_edit_box);
        /*
        * init view's listener
        * */
        initListener();
        return contentView;
    }

    private void initListener() {
        pictureVideoSelectionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<NameValue> options = new ArrayList<>();
                // The numeric ids 1 and 2 are what onOptionSelected receives back to tell the two
                // options apart.
                NameValue nameValueOne = new NameValue(getString(R.string.picture), 1);
                NameValue nameValueTwo = new NameValue(getString(R.string.video), 2);
                options.add(nameValueOne);
                options.add(nameValueTwo);
                OptionListDialog.show(mActivity, options, new OptionListDialog.OnOptionActionListener() {
                    @Override
                    public void onOptionSelected(int id) {
                        if (id == 1) {
                            currentChoose = "photo";
                            PickPhotoActivity.pickPhoto(mActivity, 1);
                        } else if (id == 2) {
                            currentChoose = "video";
                            PickVideoActivity.pickVideo(mActivity);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // a "next" action when another step follows, otherwise "done"
        if (next) {
            inflater.inflate(R.menu.menu_action_next, menu);
        } else {
            inflater.inflate(R.menu.menu_action_done, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The tag is set only after a picked path has been applied, so a null tag means nothing
        // has been chosen yet. Any menu item reaches this check, because the item id is not
        // tested.
        if (pictureVideoSelectionBtn.getTag() != null) {
            // Sends the file path held in the tag, the checkbox state and the trimmed link, which
            // may be empty.
            EventBus.getBus().post(new FormStepThreeEvent(pictureVideoSelectionBtn.getTag(),
                    locationCheckBox.isChecked(), linkEditBox.getText().toString().trim()));
        } else {
            Snackbar.make(linkEditBox, R.string.choose_image_video, Snackbar.LENGTH_SHORT).show();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode == Activity.RESULT_OK) {
            // Request code 2 carries photos under the "photos" extra and 10 carries videos under
            // "videos"; results with other codes are ignored.
            if (requestCode == 2) {
                String[] pathes = intent.getStringArrayExtra("photos");
                if (pathes.length > 0) {
                    // Only the first path is used, so with two photos returned pathes[1] is
                    // dropped. path is saved even when currentChoose is not "photo".
                    path = pathes[0];
                    if (currentChoose != null && currentChoose.equals("photo")) {
                        pictureVideoSelectionBtn.setTag(path);
                        // Loads the file scaled to the view's layout width and height and
                        // centre-cropped, so the preview fills the button.
                        Picasso.with(mActivity).load(new File(path))
                                .resize(pictureVideoSelectionBtn.getLayoutParams().width
                                        , pictureVideoSelectionBtn.getLayoutParams().height)
                                .centerCrop()
                                .into(pictureVideoSelectionBtn);
                    }
                }
            } else if (requestCode == 10) {
                String[] videos = intent.getStringArrayExtra("videos");
                if (videos.length > 0) {
                    path = videos[0];
                    if ("video".equals(currentChoose)) {
                        pictureVideoSelectionBtn.setTag(path);
                        // MICRO_KIND asks for the smallest thumbnail, and createVideoThumbnail
                        // returns null when it cannot read a frame.
                        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(path,
                                MediaStore.Video.Thumbnails.MICRO_KIND);   //<---API 8 class
                        pictureVideoSelectionBtn.setImageBitmap(bitmap);
                    }
                }
            }
        }
    }

    /**
     * @param isShowList intent to next step
     */
    public static FormStepThreeFragment newInstance(boolean isShowList) {
        FormStepThreeFragment fragment = new FormStepThreeFragment();
        Bundle args = new Bundle();
        args.putBoolean(IS_SHOW_LIST, isShowList);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the preview each time the fragment resumes, for example after returning from a
        // picker, because the view may have been recreated since the result arrived. The else
        // branch treats any choice other than "photo" as a video.
        if (path != null && !TextUtils.isEmpty(currentChoose)) {
            if (currentChoose.equals("photo")) {
                pictureVideoSelectionBtn.setTag(path);
                Picasso.with(mActivity).load(new File(path))
                        .resize(pictureVideoSelectionBtn.getLayoutParams().width
                                , pictureVideoSelectionBtn.getLayoutParams().height)
                        .centerCrop()
                        .into(pictureVideoSelectionBtn);
            } else {
                pictureVideoSelectionBtn.setTag(path);
                Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(path,
                        MediaStore.Video.Thumbnails.MICRO_KIND);   //<---API 8 class
                pictureVideoSelectionBtn.setImageBitmap(bitmap);
            }

        }
    }
}
