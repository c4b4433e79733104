/*
 * Screen for building a photo poll: a question, an optional description and up to four photo
 * slots, with an optional answer among the filled slots. newInstance stores the mode
 * (fragmentFlag) and how many slots to show (selection), and initView hides the extra slots and
 * resets imagePathList to four nulls. Tapping a slot raises exactly one of four flags and launches
 * PickPhotoActivity; onActivityResult then writes the returned path into that slot's list entry
 * and view tag. The next button checks the inputs and posts a PhotoPreviewFragmentEvent on the
 * bus. The fragment registers with that bus in onCreateView and unregisters in onDestroy.
 */
package com.garmeren.module.zorro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.PickPhotoActivity;
import com.garmeren.android.widget.FontEditText;
import com.garmeren.android.widget.FontTextView;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoPollFragment extends Fragment {
    private static final String TAG = "PhotoPollFragment";
    private static final int POLL_PHOTHO = 1;

    private FontEditText questionEdit;
    private FontEditText descriptionEdit;
    private ImageView imageView1;
    private ImageView imageView2;
    private ImageView imageView3;
    private ImageView imageView4;
    private FontTextView nextBtn;
    private FragmentActivity mActivity;
    private String question;
    private String description;
    //一个标志位，当从相册选择照片时，分别标识选择的四张照片中的某一张
    private boolean imageFlag1 = false;
    private boolean imageFlag2 = false;
    private boolean imageFlag3 = false;
    private boolean imageFlag4 = false;
    /**
     * Number of photo slots shown: 1, 2 or 3 hide the later slots, and any other value shows all
     * four.
     */
    private int selection;
    //用来存放增加图片的路径
    private List<String> imagePathList = new ArrayList<>();
    /**
     * Compared with PollSelectFragment constants; it decides whether the answer radio images show
     * and whether an answer is required before posting.
     */
    private int fragmentFlag = 0;
    /**
     * 1-based slot of the chosen answer, or 0 when none is chosen.
     */
    private int answerLocation = 0;
    private String answer = null;
    private RoundedImageView selectImage1;
    private RoundedImageView selectImage2;
    private RoundedImageView selectImage3;
    private RoundedImageView selectImage4;
    private String path;

    /**
     * fragmentFlag and selection are kept in fields and in the arguments bundle, so they
     * survive if the fragment is recreated.
     */
    public static PhotoPollFragment newInstance(int fragmentFlag, int selection) {

        Bundle args = new Bundle();

        PhotoPollFragment fragment = new PhotoPollFragment();
        args.putInt("fragmentFlag", fragmentFlag);
        args.putInt("selection", selection);
        fragment.setArguments(args);
        fragment.fragmentFlag = fragmentFlag;
        fragment.selection = selection;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getArguments() != null) {
            // If a key is missing from the arguments, the value already in the field is kept as
            // the default.
            fragmentFlag = getArguments().getInt("fragmentFlag", fragmentFlag);
            selection = getArguments().getInt("selection", selection);
        }
        View contentView = inflater.inflate(R.layout.fragment_photo_pull, container, false);

        // Paired with the unregister in onDestroy.
        EventBus.getBus().register(this);
        // Must run before any listener is attached, because it looks up the views the listeners
        // are set on; it also reads selection, so the arguments are read first.
        initView(contentView);
        imageView1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Exactly one flag is true while the picker is open, so onActivityResult fills
                // only the slot that was tapped.
                imageFlag1 = true;
                imageFlag2 = false;
                imageFlag3 = false;
                imageFlag4 = false;
                PickPhotoActivity.pickPhoto(getActivity(), 1);
            }
        });

        imageView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageFlag1 = false;
                imageFlag2 = true;
                imageFlag3 = false;
                imageFlag4 = false;
                PickPhotoActivity.pickPhoto(getActivity(), 1);
            }
        });

        imageView3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageFlag1 = false;
                imageFlag2 = false;
                imageFlag3 = true;
                imageFlag4 = false;
                PickPhotoActivity.pickPhoto(getActivity(), 1);
            }
        });

        imageView4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageFlag1 = false;
                imageFlag2 = false;
                imageFlag3 = false;
                imageFlag4 = true;
                PickPhotoActivity.pickPhoto(getActivity(), 1);
            }
        });

        //控制隐藏和显示单选按钮
        if (fragmentFlag == PollSelectFragment.FRAGMENT_PHOTO_PULL) {
            // In this mode no answer is chosen, so the radio images are hidden.
            selectImage1.setVisibility(View.GONE);
            selectImage2.setVisibility(View.GONE);
            selectImage3.setVisibility(View.GONE);
            selectImage4.setVisibility(View.GONE);
        } else {
            selectImage1.setVisibility(View.VISIBLE);
            selectImage2.setVisibility(View.VISIBLE);
            selectImage3.setVisibility(View.VISIBLE);
            selectImage4.setVisibility(View.VISIBLE);
        }

        selectImage1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A slot counts as filled only when its tag holds a non-blank path, which
                // onActivityResult sets when a photo is picked; otherwise a toast is shown and the
                // earlier answer is kept.
                if (imageView1.getTag() != null && !TextUtils.isEmpty(imageView1.getTag().toString().trim())) {
                    // radiobutton1 marks the chosen slot and radiobutton2 the others, so exactly
                    // one slot looks selected.
                    selectImage1.setImageResource(R.mipmap.radiobutton1);
                    selectImage2.setImageResource(R.mipmap.radiobutton2);
                    selectImage3.setImageResource(R.mipmap.radiobutton2);
                    selectImage4.setImageResource(R.mipmap.radiobutton2);
                    // The answer is stored as a path and as its slot position.
                    answer = imageView1.getTag().toString().trim();
                    answerLocation = 1;
                } else {
                    Toast.makeText(getActivity(), "请选择一个已有选项作为答案", Toast.LENGTH_LONG).show();
                }
            }
        });

        selectImage2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (imageView2.getTag() != null && !TextUtils.isEmpty(imageView2.getTag().toString().trim())) {

                    selectImage1.setImageResource(R.mipmap.radiobutton2);
                    selectImage2.setImageResource(R.mipmap.radiobutton1);
                    selectImage3.setImageResource(R.mipmap.radiobutton2);
                    selectImage4.setImageResource(R.mipmap.radiobutton2);
                    answer = imageView2.getTag().toString().trim();
                    answerLocation = 2;
                } else {
                    Toast.makeText(getActivity(), "请选择一个已有选项作为答案", Toast.LENGTH_LONG).show();
                }
            }
        });

        selectImage3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (imageView3.getTag() != null && !TextUtils.isEmpty(imageView3.getTag().toString().trim())) {
                    selectImage1.setImageResource(R.mipmap.radiobutton2);
                    selectImage2.setImageResource(R.mipmap.radiobutton2);
                    selectImage3.setImageResource(R.mipmap.radiobutton1);
                    selectImage4.setImageResource(R.mipmap.radiobutton2);
                    answer = imageView3.getTag().toString().trim();
                    answerLocation = 3;
                } else {
                    Toast.makeText(getActivity(), "请选择一个已有选项作为答案", Toast.LENGTH_LONG).show();
                }
            }
        });

        selectImage4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (imageView4.getTag() != null && !TextUtils.isEmpty(imageView4.getTag().toString().trim())) {
                    selectImage1.setImageResource(R.mipmap.radiobutton2);
                    selectImage2.setImageResource(R.mipmap.radiobutton2);
                    selectImage3.setImageResource(R.mipmap.radiobutton2);
                    selectImage4.setImageResource(R.mipmap.radiobutton1);
                    answer = imageView4.getTag().toString().trim();
                    answerLocation = 4;
                } else {
                    Toast.makeText(getActivity(), "请选择一个已有选项作为答案", Toast.LENGTH_LONG).show();
                }
            }
        });

        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // answerLocation is the answer's slot, 1-based. The preview and the card number
                // only the filled slots, so the place sent skips the empty slots before it.
                int place = answerLocation;
                // Example: answer in slot 3 with list [a, null, c, null]; indexes 0 and 1 are
                // checked, one is null, so place becomes 2. With no answer, answerLocation is 0,
                // the loop does not run and place stays 0.
                for (int i = 0; i < answerLocation - 1; i++) {
                    if (imagePathList.get(i) == null) {
                        place--;
                    }
                }
                question = questionEdit.getText().toString().trim();
                description = descriptionEdit.getText().toString().trim();
                // Posting needs a non-empty question and a photo in the first slot; the
                // description and the other slots may be empty.
                if (!TextUtils.isEmpty(question) && !TextUtils.isEmpty(imagePathList.get(0))) {
                    // Only FRAGMENT_PHOTO_QUZI requires an answer; other modes post with whatever
                    // place was computed.
                    if (fragmentFlag == PollSelectFragment.FRAGMENT_PHOTO_QUZI) {
                        if (!TextUtils.isEmpty(answer)) {  //如果选定了一个图片为答案
                            // The event carries imagePathList as it stands, with null entries for
                            // empty slots.
                            EventBus.getBus().post(new PhotoPreviewFragmentEvent(fragmentFlag, place, question, description, imagePathList));
                        } else {
                            Toast.makeText(getActivity(), "请选择一个选项作为答案", Toast.LENGTH_LONG).show();
                        }
                    } else {

                        EventBus.getBus().post(new PhotoPreviewFragmentEvent(fragmentFlag, place, question, description, imagePathList));
                    }

                } else {
                    Toast.makeText(getActivity(), "请填写问题以及至少一项答案", Toast.LENGTH_LONG).show();
                }
            }
        });

        return contentView;
    }

    private void initView(View contentView) {
        // Kept for the Picasso loads in onActivityResult.
        mActivity = getActivity();
        questionEdit = (FontEditText) contentView.findViewById(R.id.question_poll_photo_et);
        descriptionEdit = (FontEditText) contentView.findViewById(R.id.description_poll_photo_et);
        imageView1 = (ImageView) contentView.findViewById(R.id.picture1_poll);
        imageView2 = (ImageView) contentView.findViewById(R.id.picture2_poll);
        imageView3 = (ImageView) contentView.findViewById(R.id.picture3_poll);
        imageView4 = (ImageView) contentView.findViewById(R.id.picture4_poll);
        nextBtn = (FontTextView) contentView.findViewById(R.id.next_photo_poll);
        selectImage1 = (RoundedImageView) contentView.findViewById(R.id.select1_image);
        selectImage2 = (RoundedImageView) contentView.findViewById(R.id.select2_image);
        selectImage3 = (RoundedImageView) contentView.findViewById(R.id.select3_image);
        selectImage4 = (RoundedImageView) contentView.findViewById(R.id.select4_image);

        // A hidden slot cannot be tapped, so its list entry stays null.
        if (selection == 1) {
            imageView2.setVisibility(View.GONE);
            imageView3.setVisibility(View.GONE);
            imageView4.setVisibility(View.GONE);
        } else if (selection == 2) {
            imageView3.setVisibility(View.GONE);
            imageView4.setVisibility(View.GONE);
        } else if (selection == 3) {
            imageView4.setVisibility(View.GONE);
        }
        //初始化总共四张图片的地址都为空
        imagePathList.clear();
        // A new view shows no photo and no answer, so the answer chosen before is dropped too.
        answer = null;
        answerLocation = 0;
        // Four entries keep the index-based replace in onActivityResult and the get(i) calls in
        // the next button within range.
        for (int i = 0; i < 4; i++) {
            imagePathList.add(null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the bus registration made in onCreateView.
        EventBus.getBus().unregister(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        getActivity();
        // Only an OK result with request code 2 is handled; any other result leaves every slot
        // unchanged.
        if (resultCode == Activity.RESULT_OK && requestCode == 2) {
            String[] pathes = data.getStringArrayExtra("photos");
            // Only the first returned path is used, and an empty array changes nothing.
            if (pathes.length > 0) {
                path = pathes[0];
                // Separate checks rather than else-if, but the click handlers raise one flag at a
                // time, so at most one slot is filled per result.
                if (imageFlag1) {
                    imageView1.setTag(path);
                    // The image is resized to the view's layout width and height and
                    // center-cropped into it.
                    Picasso.with(mActivity).load(new File(path))
                            .resize(imageView1.getLayoutParams().width, imageView1.getLayoutParams().height)
                            .centerCrop().into(imageView1);
                    // Clearing the flag stops a later result from overwriting this slot without a
                    // new tap.
                    imageFlag1 = false;
                    // Removing and re-adding at the same index replaces the entry, so the list
                    // keeps four entries aligned with the slots.
                    imagePathList.remove(0);
                    imagePathList.add(0, path);
                }

                if (imageFlag2) {
                    imageView2.setTag(path);
                    Picasso.with(mActivity).load(new File(path))
                            .resize(imageView2.getLayoutParams().width, imageView2.getLayoutParams().height)
                            .centerCrop().into(imageView2);
                    imageFlag2 = false;
                    // Same in-place replacement for slot 2, at index 1.
                    imagePathList.remove(1);
                    imagePathList.add(1, path);
                }

                if (imageFlag3) {
                    imageView3.setTag(path);
                    Picasso.with(mActivity).load(new File(path))
                            .resize(imageView3.getLayoutParams().width, imageView3.getLayoutParams().height)
                            .centerCrop().into(imageView3);
                    imageFlag3 = false;
                    // Same in-place replacement for slot 3, at index 2.
                    imagePathList.remove(2);
                    imagePathList.add(2, path);
                }

                if (imageFlag4) {
                    imageView4.setTag(path);
                    Picasso.with(mActivity).load(new File(path))
                            .resize(imageView4.getLayoutParams().width, imageView4.getLayoutParams().height)
                            .centerCrop().into(imageView4);
                    imageFlag4 = false;
                    // Same in-place replacement for slot 4, at index 3.
                    imagePathList.remove(3);
                    imagePathList.add(3, path);
                }
            }
        }
    }
}
