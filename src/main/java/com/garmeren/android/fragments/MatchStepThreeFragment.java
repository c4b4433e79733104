/*
 * Collects the third step of a match form: a required text entry plus a media source that is
 * either a typed link or a picked local video. A radio group swaps between the link panel and the
 * video panel. The picker's result comes back through onActivityResult, which stores the chosen
 * path as the image view's tag and shows a thumbnail. When a menu item is selected, the text and
 * the source are checked; if both are present they are posted as a MatchFormStepThreeEvent,
 * otherwise a snackbar names what is missing. The isShowList argument decides whether the menu
 * offers next or done.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.IdRes;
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
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.PickVideoActivity;
import com.garmeren.android.events.MatchFormStepThreeEvent;

public class MatchStepThreeFragment extends Fragment {

    private EditText eggsEditBox;
    private EditText rtmpLink;
    private ImageView videoSelect;
    private String path;
    /**
     * True gives the menu a next action and false a done action; it is read from the arguments in
     * onCreateView.
     */
    private boolean next;
    private LinearLayout llLink;
    private LinearLayout llVideo;
    private RadioButton rbnLinkRtmp;
    private RadioButton rbnLocalVideo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_match_step_three, container, false);
        setHasOptionsMenu(true);
        // newInstance always stores this flag, so a fragment built through it has the key present.
        next = this.getArguments().getBoolean("isShowList");
        eggsEditBox = (EditText) contentView.findViewById(R.id.eggs_content_edit_box);
        RadioGroup rgChooseData = (RadioGroup) contentView.findViewById(R.id.rg_choose_data);
        rtmpLink = (EditText) contentView.findViewById(R.id.link_content_edit_box);
        videoSelect = (ImageView) contentView.findViewById(R.id.video_select_btn);
        llLink = (LinearLayout) contentView.findViewById(R.id.ll_link);
        llVideo = (LinearLayout) contentView.findViewById(R.id.ll_video);
        rbnLinkRtmp = (RadioButton) contentView.findViewById(R.id.rbn_link_rtmp);
        // Keeps exactly one of the two input panels visible, matching the checked option.
        rgChooseData.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                // The link choice shows the link panel, the local video option the video picker.
                if (checkedId == rbnLinkRtmp.getId()) {
                    llLink.setVisibility(View.VISIBLE);
                    llVideo.setVisibility(View.GONE);
                } else {
                    llLink.setVisibility(View.GONE);
                    llVideo.setVisibility(View.VISIBLE);
                }
            }
        });
        videoSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the host activity, not this fragment, to the picker.
                PickVideoActivity.pickVideo(MatchStepThreeFragment.this.getActivity());
            }
        });
        // Set after the listener is registered, so a resulting check change runs it and the panels
        // match the link option from the start.
        rbnLinkRtmp.setChecked(true);
        return contentView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Picks one of four menus: next or done, each with a poollive variant chosen by
        // AppConfiguration's APP value.
        if(next){
            if("poollive".equals(AppConfiguration.get().APP)){
                inflater.inflate(R.menu.menu_action_next_poollive, menu);
            }else{
                inflater.inflate(R.menu.menu_action_next, menu);
            }
        }else{
            if("poollive".equals(AppConfiguration.get().APP)){
                inflater.inflate(R.menu.menu_action_done_poollive, menu);
            }else{
                inflater.inflate(R.menu.menu_action_done, menu);
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shadows the field. The source comes from whichever option is checked: the trimmed link
        // text, or the tag set in onActivityResult, with an untagged picker giving an empty
        // string.
        String path;
        if (rbnLinkRtmp.isChecked()) {
         path = rtmpLink.getText().toString().trim();
        }else{
            path = videoSelect.getTag() == null? "" : videoSelect.getTag().toString().trim();
        }
        // Both values must be non-empty after trimming. For example, with the text filled but no
        // video picked, nothing is posted and the R.string.info snackbar appears; an empty text
        // entry always shows R.string.egg first.
        if (!TextUtils.isEmpty(eggsEditBox.getText().toString().trim())
                && !TextUtils.isEmpty(path)) {
            // The third argument tells receivers whether path is a link (true) or a local file
            // path (false).
            EventBus.getBus().post(new MatchFormStepThreeEvent(eggsEditBox.getText().toString().trim(),
                    path, rbnLinkRtmp.isChecked()));
        } else {
            if (TextUtils.isEmpty(eggsEditBox.getText().toString().trim())) {
                Snackbar.make(eggsEditBox, R.string.egg, Snackbar.LENGTH_SHORT).show();
            } else {
                Snackbar.make(eggsEditBox, R.string.info, Snackbar.LENGTH_SHORT).show();
            }
        }

        // The item id is not examined, so validation runs for whichever item is selected.
        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only a successful result with request code 10 is handled; any other result leaves the
        // picker unchanged.
        if (resultCode == Activity.RESULT_OK && requestCode == 10) {
            String[] videos = intent.getStringArrayExtra("videos");
            if(videos.length > 0) {
                // Only the first returned video is used, and the tag is what onOptionsItemSelected
                // reads as the source.
                path = videos[0];
                videoSelect.setTag(path);
                // Builds a small thumbnail from the file so the picker button previews the chosen
                // video.
                Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MICRO_KIND);
                videoSelect.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * Stores isShowList in the arguments, where onCreateView reads it into next.
     */
    public static MatchStepThreeFragment newInstance(boolean isShowList) {
        MatchStepThreeFragment fragment = new MatchStepThreeFragment();
        Bundle args = new Bundle();
        args.putBoolean("isShowList", isShowList);
        fragment.setArguments(args);
        return fragment;
    }
}
