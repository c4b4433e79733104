/*
 * Builds a preview of a photo poll being created and publishes it. The preview shows the question,
 * an optional description and one to four photos in a matching layout, with answer markers unless
 * the flag equals PollSelectFragment.FRAGMENT_PHOTO_PULL. newInstance hands over the arguments.
 * onCreateView restores them if needed, registers on the event bus, binds the views and fills them
 * through initView and then initData. The publish button calls submitPhoto, which creates the chat
 * through submit and then runs a NextStepTask. That task uploads the first photo, attaches its URL
 * to the chat, and then uploads the remaining ".img" photos, adding each one to the chat's
 * extrainfo. The callbacks share imagePathLiat, str, progress and answerLocation.
 */
package com.garmeren.module.zorro;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.ChatChangedEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferUploadListener;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.FontTextView;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 图片投票创建预览Fragment
 */

public class PhotoPollPerviewFragment extends Fragment {
    private static final String TAG = "PhotoPollPerviewFragment";
    /**
     * Used for UI-thread posts, Picasso loads, toasts and finish(). It is set in newInstance, and
     * onCreateView falls back to getActivity() when it is null.
     */
    private Activity mActivity;
    private String question;
    private String description;
    /**
     * The caller's list, which may hold null entries. It is null only when the system re-created
     * the fragment without newInstance, and that null is the signal to restore from the arguments.
     */
    private List<String> pathList;
    /**
     * Compared with PollSelectFragment.FRAGMENT_PHOTO_PULL. When equal, every answer marker is
     * hidden and photoid is sent as 0.
     */
    private int fragmentFlag;
    /**
     * 1-based position of the marked photo, sent as photoid. In the single-photo layout the marker
     * clicks overwrite it with 2 or 3.
     */
    private int answerLocation;
    private long eventId;
    private FontTextView userNameTv;
    private FontTextView questionTv;
    private FontTextView descriptionTv;
    private RelativeLayout photoStyle1;
    private RelativeLayout photoStyle2;
    private RelativeLayout photoStyle3;
    private RelativeLayout photoStyle4;
    private RoundedImageView imageView1Style1;
    private RoundedImageView imageView1Style2;
    private RoundedImageView imageView2Style2;
    private RoundedImageView imageView1Style3;
    private RoundedImageView imageView2Style3;
    private RoundedImageView imageView3Style3;
    private RoundedImageView imageView1Style4;
    private RoundedImageView imageView2Style4;
    private RoundedImageView imageView3Style4;
    private RoundedImageView imageView4Style4;
    private RoundedImageView image1Select1;
    private RoundedImageView image2Select1;
    private RoundedImageView image3Select1;
    private RoundedImageView image1Select2;
    private RoundedImageView image2Select2;
    private RoundedImageView image1Select3;
    private RoundedImageView image2Select3;
    private RoundedImageView image3Select3;
    private RoundedImageView image1Select4;
    private RoundedImageView image2Select4;
    private RoundedImageView image3Select4;
    private RoundedImageView image4Select4;
    private FontTextView publishBtn;
    private ProgressDialog progress;
    /**
     * The non-null entries of pathList, in order. Its size chooses the layout and is sent as
     * subtype, and entry 0 is always the first photo uploaded.
     */
    private List<String> imagePathLiat = new ArrayList<>();
    /**
     * Accumulates "#n=url " fragments, each with a trailing space, as the extra uploads complete.
     * For example, after photos 2 and 3 it reads "#2=u1 #3=u2 ".
     */
    private String str = "";

    /**
     * Arguments are handed over as plain fields and are also kept in the Bundle, so they are
     * restored if the system re-creates this fragment from saved state.
     */
    public static PhotoPollPerviewFragment newInstance(Activity activity, List<String> photoPathList, String question, String description, int flag, int answerLocation, long eventId) {
        Bundle args = new Bundle();
        // Bundle.putStringArrayList needs an ArrayList, so the incoming List is copied into one.
        args.putStringArrayList("pathList", new ArrayList<>(photoPathList));
        args.putString("question", question);
        args.putString("description", description);
        args.putInt("fragmentFlag", flag);
        args.putInt("answerLocation", answerLocation);
        args.putLong("eventId", eventId);
        PhotoPollPerviewFragment fragment = new PhotoPollPerviewFragment();
        fragment.setArguments(args);
        // mActivity cannot go into the Bundle, so after re-creation it stays null until
        // onCreateView assigns getActivity().
        fragment.mActivity = activity;
        fragment.pathList = photoPathList;
        fragment.question = question;
        fragment.description = description;
        fragment.fragmentFlag = flag;
        fragment.answerLocation = answerLocation;
        fragment.eventId = eventId;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_photo_poll_perview, container, false);
        // A null pathList means newInstance did not run on this instance, so every field is read
        // back from the arguments under the same keys newInstance wrote.
        if (pathList == null) {
            Bundle args = getArguments();
            pathList = args.getStringArrayList("pathList");
            question = args.getString("question");
            description = args.getString("description");
            fragmentFlag = args.getInt("fragmentFlag");
            answerLocation = args.getInt("answerLocation");
            eventId = args.getLong("eventId");
        }
        if (mActivity == null) {
            mActivity = getActivity();
        }
        // Paired with the unregister in onDestroy.
        EventBus.getBus().register(this);
        // initView must run first because initData writes into the bound views and attaches
        // listeners to them.
        initView(rootView);
        initData();
        return rootView;
    }

    private void initData() {
        // The profile callback can arrive after the view is gone; it posts through mActivity,
        // which is set by newInstance or restored in onCreateView.
        UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, true, new EventCallback() {
            @Override
            public void callback(final Event event) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (event != null) {
                            userNameTv.setText(event.DeviceName);
                        }
                    }
                });
            }
        });
        if (!TextUtils.isEmpty(question)) {
            questionTv.setText(question);
        }
        if (!TextUtils.isEmpty(description)) {
            descriptionTv.setVisibility(View.VISIBLE);
            descriptionTv.setText(description);
        }
        // Null paths are dropped and the order is kept. For example, [a, null, b] becomes [a, b]
        // and gets the two-photo layout.
        for (int i = 0; i < pathList.size(); i++) {
            if (pathList.get(i) != null) {
                imagePathLiat.add(pathList.get(i));
            }
        }
        if (imagePathLiat != null) {
            // Only sizes 1 to 4 reveal a layout, and any other size leaves all four layouts
            // hidden.
            if (imagePathLiat.size() == 1) {
                photoStyle1.setVisibility(View.VISIBLE);
                // Here W is the screen width. The single photo is W wide and W - 40dp tall. For
                // example, on a 1080px screen where 40dp is 120px, it loads at 1080x960,
                // centre-cropped.
                Picasso.with(mActivity).load(new File(imagePathLiat.get(0)))
                        .resize(SystemUtil.getScreenWidth(getActivity()), SystemUtil.getScreenWidth(getActivity()) - Util.dip2px(getContext(), 40)).centerCrop()
                        .into(imageView1Style1);
                // Without the FRAGMENT_PHOTO_PULL flag, the first marker stays hidden and markers
                // two and three form a two-way toggle. The tapped marker gets radiobutton1, the
                // other gets radiobutton2, and answerLocation becomes 2 or 3.
                if (fragmentFlag == PollSelectFragment.FRAGMENT_PHOTO_PULL) {
                    image1Select1.setVisibility(View.GONE);
                    image2Select1.setVisibility(View.GONE);
                    image3Select1.setVisibility(View.GONE);
                } else {
                    image1Select1.setVisibility(View.GONE);
                    image2Select1.setVisibility(View.VISIBLE);
                    image3Select1.setVisibility(View.VISIBLE);
                    image2Select1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            image2Select1.setImageResource(R.mipmap.radiobutton1);
                            image3Select1.setImageResource(R.mipmap.radiobutton2);
                            answerLocation = 2;
                        }
                    });
                    image3Select1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            image2Select1.setImageResource(R.mipmap.radiobutton2);
                            image3Select1.setImageResource(R.mipmap.radiobutton1);
                            answerLocation = 3;
                        }
                    });
                }
            } else if (imagePathLiat.size() == 2) {
                photoStyle2.setVisibility(View.VISIBLE);
                // Each of the two photos is (W - 42dp)/2 wide and W - 40dp tall. For example, with
                // W = 1080px, 42dp = 126px and 40dp = 120px, each loads at 477x960.
                Picasso.with(mActivity).load(new File(imagePathLiat.get(0)))
                        .resize((SystemUtil.getScreenWidth(getActivity()) - Util.dip2px(getContext(), 42)) / 2, SystemUtil.getScreenWidth(getActivity()) - Util.dip2px(getContext(), 40)).centerCrop()
                        .into(imageView1Style2);
                Picasso.with(mActivity).load(new File(imagePathLiat.get(1)))
                        .resize((SystemUtil.getScreenWidth(getActivity()) - Util.dip2px(getContext(), 42)) / 2, SystemUtil.getScreenWidth(getActivity()) - Util.dip2px(getContext(), 40)).centerCrop()
                        .into(imageView2Style2);
                if (fragmentFlag == PollSelectFragment.FRAGMENT_PHOTO_PULL) {
                    image1Select2.setVisibility(View.GONE);
                    image2Select2.setVisibility(View.GONE);
                } else {
                    image1Select2.setVisibility(View.VISIBLE);
                    image2Select2.setVisibility(View.VISIBLE);
                    // With two or more photos no click listeners are attached, so the answer stays
                    // as the caller passed it. Only a matching answerLocation gets radiobutton1,
                    // and any other value leaves every marker at its layout default.
                    if (answerLocation == 1) {
                        image1Select2.setImageResource(R.mipmap.radiobutton1);
                    } else if (answerLocation == 2) {
                        image2Select2.setImageResource(R.mipmap.radiobutton1);
                    }
                }
            } else if (imagePathLiat.size() == 3) {
                photoStyle3.setVisibility(View.VISIBLE);
                // The first two photos are half tiles of (W - 42dp)/2 by (W - 40dp)/2, and the
                // third spans W - 40dp at the same height. For example, with W = 1080 these are
                // 477x480 twice and 960x480.
                Picasso.with(mActivity).load(new File(imagePathLiat.get(0)))
                        .resize((SystemUtil.getScreenWidth(getActivity()) - Util.dip2px(getContext(), 42)) / 2, (SystemUtil.getScreenWidth(getActivity()) - Util.dip2px(getContext(), 40)) / 2).centerCrop()
                        .into(imageView1Style3);
                Picasso.with(mActivity).load(new File(imagePathLiat.get(1)))
                        .resize((SystemUtil.getScreenWidth(getActivity()) - Util.dip2px(getContext(), 42)) / 2, (SystemUtil.getScreenWidth(getActivity()) - Util.dip2px(getContext(), 40)) / 2).centerCrop()
                        .into(imageView2Style3);
                Picasso.with(mActivity).load(new File(imagePathLiat.get(2)))
                        .resize(SystemUtil.getScreenWidth(getActivity()) - Util.dip2px(getContext(), 40), (SystemUtil.getScreenWidth(getActivity()) - Util.dip2px(getContext(), 40)) / 2).centerCrop()
                        .into(imageView3Style3);
                if (fragmentFlag == PollSelectFragment.FRAGMENT_PHOTO_PULL) {
                    image1Select3.setVisibility(View.GONE);
                    image2Select3.setVisibility(View.GONE);
                    image3Select3.setVisibility(View.GONE);
                } else {
                    image1Select3.setVisibility(View.VISIBLE);
                    image2Select3.setVisibility(View.VISIBLE);
                    image3Select3.setVisibility(View.VISIBLE);
                    if (answerLocation == 1) {
                        image1Select3.setImageResource(R.mipmap.radiobutton1);
                    } else if (answerLocation == 2) {
                        image2Select3.setImageResource(R.mipmap.radiobutton1);
                    } else if (answerLocation == 3) {
                        image3Select3.setImageResource(R.mipmap.radiobutton1);
                    }
                }
            } else if (imagePathLiat.size() == 4) {
                photoStyle4.setVisibility(View.VISIBLE);
                // All four photos are equal squares of (W - 42dp)/2. For example, with W = 1080
                // and 42dp = 126px, each is 477x477.
                Picasso.with(mActivity).load(new File(imagePathLiat.get(0)))
                        .resize((SystemUtil.getScreenWidth(getActivity()) - Util.dip2px(getContext(), 42)) / 2, (SystemUtil.getScreenWidth(getActivity()) - Util.dip2px(getContext(), 42)) / 2).centerCrop()
                        .into(imageView1Style4);
                Picasso.with(mActivity).load(new File(imagePathLiat.get(1)))
                        .resize((SystemUtil.getScreenWidth(getActivity()) - Util.dip2px(getContext(), 42)) / 2, (SystemUtil.getScreenWidth(getActivity()) - Util.dip2px(getContext(), 42)) / 2).centerCrop()
                        .into(imageView2Style4);
                Picasso.with(mActivity).load(new File(imagePathLiat.get(2)))
                        .resize((SystemUtil.getScreenWidth(getActivity()) - Util.dip2px(getContext(), 42)) / 2, (SystemUtil.getScreenWidth(getActivity()) - Util.dip2px(getContext(), 42)) / 2).centerCrop()
                        .into(imageView3Style4);
                Picasso.with(mActivity).load(new File(imagePathLiat.get(3)))
                        .resize((SystemUtil.getScreenWidth(getActivity()) - Util.dip2px(getContext(), 42)) / 2, (SystemUtil.getScreenWidth(getActivity()) - Util.dip2px(getContext(), 42)) / 2).centerCrop()
                        .into(imageView4Style4);
                if (fragmentFlag == PollSelectFragment.FRAGMENT_PHOTO_PULL) {
                    image1Select4.setVisibility(View.GONE);
                    image2Select4.setVisibility(View.GONE);
                    image3Select4.setVisibility(View.GONE);
                    image4Select4.setVisibility(View.GONE);
                } else {
                    image1Select4.setVisibility(View.VISIBLE);
                    image2Select4.setVisibility(View.VISIBLE);
                    image3Select4.setVisibility(View.VISIBLE);
                    image4Select4.setVisibility(View.VISIBLE);
                    if (answerLocation == 1) {
                        image1Select4.setImageResource(R.mipmap.radiobutton1);
                    } else if (answerLocation == 2) {
                        image2Select4.setImageResource(R.mipmap.radiobutton1);
                    } else if (answerLocation == 3) {
                        image3Select4.setImageResource(R.mipmap.radiobutton1);
                    } else if (answerLocation == 4) {
                        image4Select4.setImageResource(R.mipmap.radiobutton1);
                    }
                }
            }
        }
        // Publishing starts the whole submit, upload and update chain. Nothing here disables the
        // button while it runs.
        publishBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitPhoto();
            }
        });

    }

    private void submitPhoto() {
        // The dialog cannot be cancelled. It is dismissed when extra photos were uploaded and
        // updated, or when a step fails.
        progress = ProgressDialog.show(mActivity, null, null, false, false);
        // Parameters for creating the chat are title, a fixed type and geocode, an optional
        // message, photoid, and subtype, which is the number of photos kept.
        List<NameValue> paramList = NameValue.list();
        paramList.add(new NameValue("title", question));
        paramList.add(new NameValue("type", 50));
        paramList.add(new NameValue("geocode", "0,0,1"));
        if (!TextUtils.isEmpty(description)) {
            paramList.add(new NameValue("message", description));
        }
        int photoId;
        // photoid is 0 when the flag matches FRAGMENT_PHOTO_PULL, and otherwise the 1-based
        // answerLocation, for example 3 for the third photo.
        if (fragmentFlag == PollSelectFragment.FRAGMENT_PHOTO_PULL) {
            photoId = 0;
        } else {
            photoId = answerLocation;
        }
        paramList.add(new NameValue("photoid", photoId));
        paramList.add(new NameValue("subtype", imagePathLiat.size()));
        // submit stores the created chat in nChat before calling nextStep, so nChat is non-null
        // inside it.
        submit(paramList, new NextStepTask() {
            @Override
            void nextStep() {
                // The object name is built from the account id, the new chat's ID and the current
                // milliseconds, giving something like "flash/<account>/sc<id>-<millis>.jpg".
                String fileName = "flash/" + AppConfiguration.get().ACCOUNT_ID + "/sc" + nChat.ID + "-" + System.currentTimeMillis() + ".jpg";
                TransferMgr transferMgr = new TransferMgr(mActivity);
                // The first photo is uploaded unconditionally. Later photos are uploaded only if
                // their path contains ".img".
                transferMgr.upload(fileName, imagePathLiat.get(0), new TransferUploadListener() {
                    @Override
                    public void onSuccess(Long newtime, String filePath, final String key) {
                        // The file at the path reported by the upload listener is removed from
                        // disk once the upload succeeds.
                        File tmp = new File(filePath);
                        if (tmp.exists()) {
                            tmp.delete();
                        }
                        // The public URL is the transfer config's domain followed by the key the
                        // upload returned.
                        String url = "http://" + TransferConfig.get().getS3Domain() + "/" + key;
                        final List<NameValue> nameValueList = NameValue.list();
                        // extrainfo tags the first photo as "#1=<url>". The later updates resend
                        // this prefix followed by the accumulated str.
                        final String extrainof = "#1=" + url;
                        nameValueList.add(new NameValue("extrainfo", extrainof));
                        nameValueList.add(new NameValue("fileurl", url));
                        // Passing a null first argument and the new chat's id updates that
                        // existing chat with the first photo's extrainfo and fileurl.
                        ChatProxy.getInstance().chatApi(null, nChat.getId(), nameValueList,
                                new ChatCallback() {
                                    @Override
                                    public void callback(final Chat c, final List<Comment> comments) {
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // ret is not declared in this class, so its meaning
                                                // comes from elsewhere in scope. Any other value dismisses
                                                // the dialog and shows the failure toast.
                                                if (ret == 1) {
                                                    mActivity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // Observers are told about the updated chat before
                                                            // any extra photo is uploaded.
                                                            EventBus.getBus().post(new ChatChangedEvent(2, c));
                                                            // With a single photo the host activity finishes at
                                                            // once. Otherwise each extra photo goes through its
                                                            // own upload and update.
                                                            if (imagePathLiat.size() > 1) {
                                                                // The loop starts at 1 because photo 0 is already
                                                                // attached. Every matching upload starts
                                                                // immediately, so their callbacks can complete in
                                                                // any order.
                                                                for (int i = 1; i < imagePathLiat.size(); i++) {
                                                                    if (imagePathLiat.get(i).contains(".img")) {
                                                                        // The index i keeps names distinct when several
                                                                        // uploads start in the same millisecond. The id part
                                                                        // here comes from getFollowingId rather than ID.
                                                                        String fileName = "flash/" + AppConfiguration.get().ACCOUNT_ID + "/sc" + nChat.getFollowingId() + "-" + i + "-" + System.currentTimeMillis() + ".jpg";
                                                                        TransferMgr transferMgr = new TransferMgr(mActivity);
                                                                        // The anonymous listeners can only capture
                                                                        // effectively final locals, so the index is copied
                                                                        // and the text is held in a one-element array.
                                                                        final int finalI = i;
                                                                        final String[] extraInfo = {""};
                                                                        transferMgr.upload(fileName, imagePathLiat.get(i), new TransferUploadListener() {
                                                                            @Override
                                                                            public void onSuccess(Long aLong, String s, final String key) {
                                                                                mActivity.runOnUiThread(new Runnable() {
                                                                                    @Override
                                                                                    public void run() {
                                                                                        String url = "http://" + TransferConfig.get().getS3Domain() + "/" + key;
                                                                                        final List<NameValue> nameValueList = NameValue.list();
                                                                                        // Fragments are appended in completion order, and
                                                                                        // each update resends the full text. For example,
                                                                                        // with u0 for photo 1, if photo 2 finishes first the
                                                                                        // update carries "#1=u0 #2=u1 ", and after photo 3
                                                                                        // it carries "#1=u0 #2=u1 #3=u2 ".
                                                                                        str = str + ("#" + (finalI + 1) + "=" + url) + " ";
                                                                                        if (str != null) {
                                                                                            extraInfo[0] = extrainof + " " + str;
                                                                                        } else {
                                                                                            extraInfo[0] = extrainof;
                                                                                        }
                                                                                        nameValueList.add(new NameValue("extrainfo", extraInfo[0]));
                                                                                        // Unlike the first-photo update, this call passes
                                                                                        // eventId and sends only extrainfo.
                                                                                        ChatProxy.getInstance().chatApi(eventId, nChat.ID, nameValueList,
                                                                                                new ChatCallback() {
                                                                                                    @Override
                                                                                                    public void callback(Chat chat, List<Comment> comments) {
                                                                                                        mActivity.runOnUiThread(new Runnable() {
                                                                                                            @Override
                                                                                                            public void run() {
                                                                                                                // Each update callback dismisses the dialog and
                                                                                                                // finishes the host activity without inspecting the
                                                                                                                // returned chat.
                                                                                                                progress.dismiss();
                                                                                                                mActivity.finish();
                                                                                                            }
                                                                                                        });
                                                                                                    }
                                                                                                });
                                                                                    }
                                                                                });

                                                                            }

                                                                            // A failed upload dismisses the dialog, shows the
                                                                            // failure toast and closes the screen.
                                                                            @Override
                                                                            public void onFailure(Long aLong) {
                                                                                mActivity.runOnUiThread(new Runnable() {
                                                                                    @Override
                                                                                    public void run() {
                                                                                        progress.dismiss();
                                                                                        Toast.makeText(mActivity, R.string.tip_submit_failed, Toast.LENGTH_SHORT).show();
                                                                                        mActivity.finish();
                                                                                    }
                                                                                });
                                                                            }
                                                                        });
                                                                    }
                                                                }
                                                            } else {
                                                                mActivity.finish();
                                                            }
                                                        }
                                                    });
                                                } else {
                                                    progress.dismiss();
                                                    Toast.makeText(mActivity, R.string.tip_submit_failed, Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                                    }
                                });
                    }

                    @Override
                    public void onFailure(Long aLong) {
                        // A failed first-photo upload dismisses the dialog and shows the toast,
                        // but leaves the screen open. The chat created by submit is kept.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progress.dismiss();
                                Toast.makeText(mActivity, R.string.tip_submit_failed, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Binds every view used by initData. Style n is the layout for n photos, and the Select views
     * are that layout's answer markers.
     */
    private void initView(View rootView) {
        userNameTv = rootView.findViewById(R.id.username_text_photo_poll);
        questionTv = rootView.findViewById(R.id.question_text_photo_poll);
        descriptionTv = rootView.findViewById(R.id.description_text_photo_poll);
        photoStyle1 = rootView.findViewById(R.id.photo_style1);
        photoStyle2 = rootView.findViewById(R.id.photo_style2);
        photoStyle3 = rootView.findViewById(R.id.photo_style3);
        photoStyle4 = rootView.findViewById(R.id.photo_style4);
        imageView1Style1 = rootView.findViewById(R.id.imageView1_photo_style1);
        imageView1Style2 = rootView.findViewById(R.id.image1_photo_style2);
        imageView2Style2 = rootView.findViewById(R.id.image2_photo_style2);
        imageView1Style3 = rootView.findViewById(R.id.image1_photo_style3);
        imageView2Style3 = rootView.findViewById(R.id.image2_photo_style3);
        imageView3Style3 = rootView.findViewById(R.id.image3_photo_style3);
        imageView1Style4 = rootView.findViewById(R.id.image1_photo_style4);
        imageView2Style4 = rootView.findViewById(R.id.image2_photo_style4);
        imageView3Style4 = rootView.findViewById(R.id.image3_photo_style4);
        imageView4Style4 = rootView.findViewById(R.id.image4_photo_style4);
        image1Select1 = rootView.findViewById(R.id.image1_select_photo_style1);
        image2Select1 = rootView.findViewById(R.id.image2_select_photo_style1);
        image3Select1 = rootView.findViewById(R.id.image3_select_photo_style1);
        image1Select2 = rootView.findViewById(R.id.image1_select_photo_style2);
        image2Select2 = rootView.findViewById(R.id.image2_select_photo_style2);
        image1Select3 = rootView.findViewById(R.id.image1_select_photo_style3);
        image2Select3 = rootView.findViewById(R.id.image2_select_photo_style3);
        image3Select3 = rootView.findViewById(R.id.image3_select_photo_style3);
        image1Select4 = rootView.findViewById(R.id.image1_select_photo_style4);
        image2Select4 = rootView.findViewById(R.id.image2_select_photo_style4);
        image3Select4 = rootView.findViewById(R.id.image3_select_photo_style4);
        image4Select4 = rootView.findViewById(R.id.image4_select_photo_style4);
        publishBtn = rootView.findViewById(R.id.publish_photo_poll);
    }

    /**
     * Undoes the registration made in onCreateView.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getBus().unregister(this);
    }

    /**
     * Creates the chat under eventId, passing null where the update calls pass the chat id. On
     * success it hands the chat to task, and on failure it dismisses progress, which submitPhoto
     * must have shown first.
     */
    private void submit(List<NameValue> paramList, final NextStepTask task) {
        ChatProxy.getInstance().chatApi(eventId, null, paramList,
                new ChatCallback() {
                    @Override
                    public void callback(final Chat chat, final List<Comment> comments) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Both a ret of 1 and a non-null chat are required. Anything else
                                // shows the failure toast and dismisses the progress dialog.
                                if (ret == 1 && chat != null) {
                                    // submitPhoto always passes a task, so from the code shown
                                    // only this branch runs.
                                    if (task != null) {
                                        task.nChat = chat;
                                        task.nextStep();
                                    } else {
                                        EventBus.getBus().post(new ChatChangedEvent(2, chat));
                                        if (imagePathLiat.size() > 1) {
                                            for (int i = 1; i < imagePathLiat.size(); i++) {
                                                if (imagePathLiat.get(i).contains(".img")) {
                                                    // These names differ only by the current
                                                    // milliseconds. Each photo becomes a host-post
                                                    // comment rather than an extrainfo entry.
                                                    String fileName = "flash/" + AppConfiguration.get().ACCOUNT_ID + "/sc" + chat.getFollowingId() + "-" + System.currentTimeMillis() + ".jpg";
                                                    TransferMgr transferMgr = new TransferMgr(mActivity);
                                                    transferMgr.upload(fileName, imagePathLiat.get(i), new TransferUploadListener() {
                                                        @Override
                                                        public void onSuccess(Long newtime, String filePath, String key) {
                                                            String url = "http://" + TransferConfig.get().getS3Domain() + "/" + key;
                                                            List<NameValue> nameValueList = NameValue.list();
                                                            // The comment carries the photo URL as pageurl and
                                                            // the fixed message "host post", and is sent to the
                                                            // chat's following id and id as
                                                            // COMMENTTYPE_HOST_POST.
                                                            nameValueList.add(new NameValue("pageurl", url));
                                                            nameValueList.add(new NameValue("message", "host post"));
                                                            CommentProxy.getInstance().sendComment(chat.getFollowingId(), chat.getId(), Comment.TYPE_CHAT, Comment.COMMENTTYPE_HOST_POST, nameValueList,
                                                                    new CommentCallback() {
                                                                        @Override
                                                                        public void callback(final Comment comment) {
                                                                            mActivity.runOnUiThread(new Runnable() {
                                                                                @Override
                                                                                public void run() {
                                                                                    if (ret == 1) {

                                                                                    }
                                                                                }
                                                                            });
                                                                        }
                                                                    });
                                                        }

                                                        @Override
                                                        public void onFailure(Long newtime) {

                                                        }
                                                    });
                                                }
                                            }
                                        } else {
                                            mActivity.finish();
                                        }
                                    }
                                } else {
                                    progress.dismiss();
                                    Toast.makeText(mActivity, R.string.tip_submit_failed, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                });
    }

    /**
     * Continuation run after submit succeeds. As an inner class it reaches the fragment's fields,
     * and nChat holds the chat that submit just created.
     */
    private abstract class NextStepTask {
        Chat nChat;

        abstract void nextStep();
    }
}
