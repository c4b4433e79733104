/*
 * Second step of creating a forum topic: the user attaches up to three photo or video paths, ticks
 * a location box and types a link. Any menu action posts these as a ForumStepTwoEvent on the event
 * bus. Picked files come back through onActivityResult, which appends one path per result to
 * mPath. mPath is shared by the horizontal thumbnail list, the delete button on each thumbnail and
 * the posted event, which holds the same list object. The NEXT argument chooses whether the menu
 * shows a next or a done action.
 */
package com.garmeren.module.forum;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.view.DividerDecoration;
import com.garmeren.android.view.OptionListDialog;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ForumStepTwoFragment extends Fragment {

    private View contentView;
    private ImageView pictureVideoSelect;
    private CheckBox locationCheckBox;
    private RecyclerView rcyImagList;
    private FragmentActivity mActivity;
    private ImageViewChooseAdapter mAdapter;
    /**
     * Holds the attachment paths in pick order; the adapter reads it by position and the holders
     * remove from it by value.
     */
    private List<String> mPath = new ArrayList<>();
    private EditText linkEditBox;
    private String currentChoose;
    /**
     * Read from the NEXT argument; true shows the next action, false the done action.
     */
    private boolean next;

    public ForumStepTwoFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.forum_accessories_step, container, false);
        setHasOptionsMenu(true);
        next = getArguments().getBoolean("NEXT");
        mActivity = getActivity();
        contentView = LayoutInflater.from(mActivity).inflate(R.layout.forum_accessories_step, null, false);
        pictureVideoSelect = (ImageView) contentView.findViewById(R.id.picture_video_select_btn);
        locationCheckBox = (CheckBox) contentView.findViewById(R.id.location_check_box);
        rcyImagList = (RecyclerView) contentView.findViewById(R.id.rcy_img_list);
        linkEditBox = (EditText) contentView.findViewById(R.id.link_edit_box);
        initListener();
        initView();
        return contentView;
    }

    private void initView() {
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(mActivity, LinearLayoutManager.HORIZONTAL, false);
        rcyImagList.setLayoutManager(mLayoutManager);
        rcyImagList.addItemDecoration(new DividerDecoration(mActivity));
        // The adapter is created once and reused when the view is rebuilt, so the rows for mPath
        // carry over to the new view.
        if (mAdapter == null) {
            mAdapter = new ImageViewChooseAdapter();
        }
        rcyImagList.setAdapter(mAdapter);
    }

    private void initListener() {
        pictureVideoSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The limit is checked before the picker opens: with two paths a third may still
                // be picked, and with three a message is shown instead.
                if (mPath.size() < 3){
                    List<NameValue> options = new ArrayList<>();
                    NameValue nameValueOne = new NameValue(getString(R.string.picture), 1);
                    NameValue nameValueTwo = new NameValue(getString(R.string.video), 2);
                    options.add(nameValueOne);
                    options.add(nameValueTwo);

                    // Option 1 opens the photo picker and option 2 the video picker; the chosen
                    // file arrives in onActivityResult.
                    OptionListDialog.show(mActivity, options, new OptionListDialog.OnOptionActionListener() {
                        @Override
                        public void onOptionSelected(final int id) {
                            if(id == 1) {
                                currentChoose = "photo";
                                PickPhotoActivity.pickPhoto(mActivity, 1);
                            }else if(id == 2){
                                currentChoose = "video";
                                PickVideoActivity.pickVideo(mActivity);
                            }
                        }
                    });
                }else {
                    Snackbar.make(pictureVideoSelect,"picture or video can not more than three！",
                            Snackbar.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (next){
            inflater.inflate(R.menu.menu_action_next, menu);
        }else {
            inflater.inflate(R.menu.menu_action_done, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Posted for any selected menu item; the event carries mPath itself, so later deletions
        // here also change the list the event holds.
        ForumStepTwoEvent forumStepTwoEvent = new ForumStepTwoEvent(mPath,locationCheckBox.isChecked(),linkEditBox.getText().toString().trim());
        EventBus.getBus().post(forumStepTwoEvent);
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Canceled picks are ignored; for request code 2 the path comes from the "photos" extra,
        // for 10 from "videos".
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 2) {
                String[] pathes = data.getStringArrayExtra("photos");
                // Only the first returned path is kept, and an empty array adds nothing.
                if (pathes.length > 0) {
                    mPath.add(pathes[0]);
                    mAdapter.notifyDataSetChanged();
                }
            } else if (requestCode == 10) {
                String[] videos = data.getStringArrayExtra("videos");
                if (videos.length > 0) {
                    mPath.add(videos[0]);
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Shows one thumbnail row per path in mPath, in list order.
     */
    class ImageViewChooseAdapter extends RecyclerView.Adapter<ImageItemHolder> {

        private static final int ITEMVIEWTYPE_OFFER = 10;

        @Override
        public ImageItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.image_item_choose, parent, false);
            return new ImageItemHolder(inflate);
        }

        @Override
        public void onBindViewHolder(ImageItemHolder holder, int position) {
            String path = mPath.get(position);
            holder.bindData(path);
        }

        @Override
        public int getItemCount() {
            return mPath.size();
        }

    }

    private class ImageItemHolder extends RecyclerView.ViewHolder {

        private final ImageView imageItem;
        private final ImageView delImageItem;
        /**
         * Holds the path bound last, so the delete button removes the path this row currently
         * shows even after recycling.
         */
        private String itemPath;

        private ImageItemHolder(View itemView) {
            super(itemView);
            imageItem = (ImageView) itemView.findViewById(R.id.image_item);
            delImageItem = (ImageView) itemView.findViewById(R.id.del_image_item);
            delImageItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes the first equal path, so if the same file was picked twice, each tap
                    // removes one copy.
                    mPath.remove(itemPath);
                    mAdapter.notifyDataSetChanged();
                }
            });
        }

        public void bindData(String path) {
            itemPath = path;
            // Paths containing ".mp4" get a small video thumbnail made on the calling thread;
            // every other path is loaded as an image file.
            if (path.contains(".mp4")) {
                Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MICRO_KIND);
                imageItem.setImageBitmap(bitmap);
            } else {
                // Resizes to the image view's layout width and height and center-crops to fill it.
                Picasso.with(mActivity).load(new File(path)).resize(imageItem.getLayoutParams().width,
                        imageItem.getLayoutParams().height).centerCrop().into(imageItem);
            }
        }
    }

    /**
     * @return A new instance of fragment ForumStepTwoFragment.
     */

    public static Fragment newInstance(boolean isShowList) {
        // isShowList is stored as the NEXT argument that onCreateView reads.
        ForumStepTwoFragment fragment = new ForumStepTwoFragment();
        Bundle args = new Bundle();
        args.putBoolean("NEXT", isShowList);
        fragment.setArguments(args);
        return fragment;
    }

}
