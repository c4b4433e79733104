/*
 * Lets the user pick a cover for a post as a photo, a video or a typed link, and keeps the chosen
 * cover and video paths for the screen that hosts it. Tapping the preview opens a three-choice
 * dialog that starts a picker or a text-entry screen, and each answer comes back through
 * onActivityResult, which updates coverPath, videoPath, the preview image and the play icon. The
 * host later reads the paths through the getters, or calls setApiParams to add a remote cover URL
 * to its request. Views are bound in onCreateView, so onActivityResult needs that to have run
 * first.
 */
package com.garmeren.module.fund.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.PickPhotoActivity;
import com.garmeren.android.activities.PickVideoActivity;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.utils.ImageUtil;
import com.garmeren.android.view.OptionListDialog;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class FundThirdFragment extends Fragment {

    /**
     * Holds a local file path (a picked photo or a saved video frame) or the raw text from the
     * link screen; null until a result arrives.
     */
    private String coverPath;
    /**
     * Set only by a video result, and not cleared when a later photo or link replaces the cover.
     */
    private String videoPath;
    private ImageView previewImageView;
    private View playIconView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Without this the fragment's onCreateOptionsMenu is never called and the done action does
        // not appear.
        setHasOptionsMenu(true);
        View contentView = inflater.inflate(R.layout.fragment_fund_third, container, false);
        playIconView = contentView.findViewById(R.id.play_icon_view);
        previewImageView = (ImageView) contentView.findViewById(R.id.preview_image_view);
        previewImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<NameValue> options = NameValue.list();
                options.add(new NameValue("Photo", 0));
                options.add(new NameValue("Video", 1));
                options.add(new NameValue("Link", 2));
                // The id passed back is the number paired with the chosen label, 0, 1 or 2; the
                // link screen is started with request code 18, which onActivityResult matches to
                // read the entered text.
                OptionListDialog.show(getActivity(), options, new OptionListDialog.OnOptionActionListener() {
                    @Override
                    public void onOptionSelected(int id) {
                        if (id == 0){
                            PickPhotoActivity.pickPhoto(getActivity(), 1);
                        }else if (id == 1){
                            PickVideoActivity.pickVideo(getActivity());
                        } else if (id == 2){
                            ContainerActivity.goForResult(getActivity(), ContainerActivity.TYPE_ENTER_TEXT, 18, "Enter Link", "Enter Video URL", "", "");
                        }
                    }
                });
            }
        });
        return contentView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results fall through, so the previous cover, video and preview stay as they
        // were.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 2) {
                String[] pathes = data.getStringArrayExtra("photos");
                // Only the first returned path is used; an empty array leaves the cover unchanged.
                if (pathes.length > 0) {
                    coverPath = pathes[0];
                    // The target size comes from the preview's layout params, so the decoded photo
                    // matches the size declared in the layout.
                    Picasso.with(getActivity()).load(new File(coverPath)).centerCrop().resize(previewImageView.getLayoutParams().width, previewImageView.getLayoutParams().height).into(previewImageView);
                    // A photo cover hides the play icon, while a video result shows it.
                    playIconView.setVisibility(View.GONE);
                }
            }else if (requestCode == 10){
                String[] videos = data.getStringArrayExtra("videos");
                if (videos.length > 0) {
                    videoPath = videos[0];
                    MediaMetadataRetriever media=new MediaMetadataRetriever();
                    try {
                        media.setDataSource(videoPath);
                        // The frame may be null, in which case the preview keeps its previous
                        // image.
                        Bitmap bitmap= media.getFrameAtTime();
                        if (bitmap != null){
                            previewImageView.setImageBitmap(bitmap);
                        }
                        playIconView.setVisibility(View.VISIBLE);
                        // The extracted first frame is saved next to the video with ".img"
                        // appended, so the cover path for a video is always derived from the video
                        // path once the frame has been written.
                        String framePath = videoPath + ".img";
                        // The frame is saved at its own width and height. When no frame was
                        // extracted, bitmap is null and this call throws a NullPointerException,
                        // which the RuntimeException handler catches, so coverPath keeps its
                        // earlier value.
                        ImageUtil.saveScaleImage(bitmap, bitmap.getWidth(), bitmap.getHeight(), new File(framePath));
                        coverPath = framePath;
                    } catch (IllegalArgumentException e) {
                        // Each failure is only logged; coverPath is updated only if every step
                        // above succeeded.
                        e.printStackTrace();
                    }catch (RuntimeException e){
                        e.printStackTrace();
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }finally {
                        try {
                            // Runs on success and failure alike, so the retriever's native
                            // resources are freed either way.
                            media.release();
                        }catch (Exception ex){
                            // a failed release is ignored
                        }
                    }
                }

            } else if (requestCode == 18){
                // The typed text is stored unchecked; setApiParams forwards it only if it starts
                // with "http".
                coverPath = data.getStringExtra("text");
                playIconView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears items added by the activity or other fragments, so only the done action shows.
        menu.clear();
        inflater.inflate(R.menu.menu_action_done, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    public void setApiParams(List<NameValue> params){
        // Local file paths, null and empty values are skipped; any value starting with "http",
        // including "https", is sent as coverurl.
        if(!TextUtils.isEmpty(coverPath) && coverPath.startsWith("http")){
            params.add(new NameValue("coverurl", coverPath));
        }
    }

    public String getCoverPath() {
        return coverPath;
    }

    public String getVideoPath() {
        return videoPath;
    }
}
