/*
 * Shows a captured photo or video and lets the user lay stickers, a text box and freehand drawing
 * over it, then flattens that layer into a result file. onCreateView builds the views and their
 * handlers, onViewCreated picks video playback or image loading from the path suffix, and the
 * lifecycle callbacks start, pause and release the player. Saving runs generateResultFile on a
 * worker thread that snapshots editLayout's drawing cache: images are scaled and written directly,
 * while videos get the scaled snapshot composed in by ComposeWrapper plus a cover frame. Progress,
 * results, close and submit requests leave only as EventBus events, and the result carries the
 * private and location toggles' selected state.
 */
package com.garmeren.android.fragments.story;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.broadcast.CloseBtnActionEvent;
import com.garmeren.android.events.story.StoryEditResultEvent;
import com.garmeren.android.events.story.StoryProgressEvent;
import com.garmeren.android.events.story.StoryToSendEvent;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.ImageUtil;
import com.garmeren.android.utils.ResConstant;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.DrawControlView;
import com.garmeren.android.widget.DrawableView;
import com.garmeren.android.widget.NoResizeLayout;
import com.garmeren.android.widget.TextDraggerView;
import com.garmeren.android.widget.ViewDragLayout;
import com.garmeren.android.widget.tooltips.ToolTip;
import com.garmeren.android.widget.tooltips.ToolTipsManager;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;

import org.m4m.ComposeWrapper;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.widget.IjkVideoView;

public class StoryEditFragment extends Fragment {
    private IjkVideoView videoView;
    private ImageView photoView;
    private ImageView stickerBtn;
    private ViewDragLayout dragLayout;
    /**
     * Source media path; a suffix of "vod" selects the video branch and "img" the image branch
     * throughout the fragment.
     */
    private String path;
    private TextDraggerView textDraggerView;
    private View textBtn;
    private View closeBtn;
    private View submitBtn;
    private View saveBtn;
    private View privateBtn;
    private ImageView privateIconView;
    private View locationBtn;
    private ImageView locationIconView;
    private DrawableView drawableView;
    private DrawControlView drawControlView;
    private RelativeLayout editLayout;
    private View mContentView;

    public StoryEditFragment() {
    }

    /**
     * The path is stored both in the field and in the arguments Bundle, because a fragment
     * recreated by the system through the empty constructor keeps only its arguments;
     * onViewCreated restores the field from them.
     */
    public static StoryEditFragment newInstance(String path) {
        StoryEditFragment storyEditFragment = new StoryEditFragment();
        storyEditFragment.path = path;
        Bundle args = new Bundle();
        args.putString("path", path);
        storyEditFragment.setArguments(args);
        return storyEditFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContentView = inflater.inflate(R.layout.fragment_story_edit, container, false);
        videoView = (IjkVideoView) mContentView.findViewById(R.id.video_view);
        videoView.setAndroidPlayer();
        // Restarting on completion makes the preview loop continuously.
        videoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer mp) {
                videoView.start();
            }
        });
        editLayout = (RelativeLayout) mContentView.findViewById(R.id.edit_layout);
        stickerBtn = (ImageView) mContentView.findViewById(R.id.sticker_btn);
        stickerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sticker picker is rebuilt on every tap, as a three-column grid shown in a
                // popup.
                GridLayout gridLayout = new GridLayout(getContext());
                gridLayout.setColumnCount(3);
                gridLayout.setBackgroundResource(R.drawable.rounder_corners_rectangle_black);
                int padding = Util.dip2px(getContext(), 8);
                gridLayout.setPadding(padding, padding, padding, padding);

                final PopupWindow popupWindow = new PopupWindow(gridLayout, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ImageView imageView = new ImageView(getContext());
                        // Each sticker's drawable resource id doubles as its view id (set in the
                        // loop below), so the shared click handler recovers the chosen image from
                        // the tapped view without a lookup table.
                        int resId = v.getId();
                        imageView.setImageResource(resId);
                        dragLayout.addView(imageView);
                        // One pick adds one sticker to the drag layer and closes the picker.
                        popupWindow.dismiss();
                    }
                };

                for (int resId : ResConstant.EMOJI_RES) {
                    ImageView emotionView = new ImageView(getContext());
                    emotionView.setId(resId);
                    emotionView.setImageResource(resId);
                    // A weight of 1 on both specs lets the grid share free space evenly among rows
                    // and columns.
                    GridLayout.Spec rowSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
                    GridLayout.Spec columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
                    GridLayout.LayoutParams param = new GridLayout.LayoutParams(rowSpec, columnSpec);
                    param.setGravity(Gravity.FILL_HORIZONTAL);
                    int margin = Util.dip2px(getContext(), 4);
                    param.setMargins(margin, margin, margin, margin);
                    gridLayout.addView(emotionView, param);

                    emotionView.setOnClickListener(onClickListener);
                }

                popupWindow.setFocusable(true);
                popupWindow.setOutsideTouchable(true);
                // A non-null background together with focusable and outside-touchable lets touches
                // outside the popup dismiss it on older platform versions.
                popupWindow.setBackgroundDrawable(new BitmapDrawable());
                // Anchored to the window's decor view, centered horizontally and 80 dp below the
                // top.
                popupWindow.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, Util.dip2px(getContext(), 80));
            }
        });
        dragLayout = (ViewDragLayout) mContentView.findViewById(R.id.drag_layout);
        dragLayout.setOnDragListener(new ViewDragLayout.OnDragListener() {
            @Override
            public void onPress(View view, int x, int y) {
                // While a sticker is held, the sticker button turns into a delete target.
                stickerBtn.setImageResource(R.mipmap.delete_white);
            }

            @Override
            public void onDrop(View view, int x, int y) {
                // The icon is restored on every drop, whether or not the sticker is removed.
                stickerBtn.setImageResource(R.mipmap.room_emotion);
                Rect rect = new Rect();
                stickerBtn.getHitRect(rect);
                // The drop point is tested against the button's hit rectangle, which is expressed
                // in its parent's coordinates; dropping inside it removes the dragged view,
                // otherwise the sticker stays where it was released.
                if (rect.contains(x, y)) {
                    dragLayout.removeView(view);
                }
            }
        });
        // The photo view is created in code and placed in a NoResizeLayout container rather than
        // being declared in the layout.
        photoView = new ImageView(getContext());
        ((NoResizeLayout)mContentView.findViewById(R.id.photo_container)).addView(photoView);
        textBtn = mContentView.findViewById(R.id.text_btn);
        textBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a hidden text box is shown, so repeated taps do not reset one that is
                // already open.
                if (textDraggerView.getVisibility() == View.GONE) {
                    textDraggerView.show();
                }
            }
        });
        TextDraggerView.onTextFocusListener textFocusListener = new TextDraggerView.onTextFocusListener() {
            @Override
            public void onTextFocus(boolean focus) {
                // The keyboard watcher is attached only while the text has focus and detached when
                // focus is lost, so layout passes are not inspected otherwise.
                if (focus) {
                    mContentView.getViewTreeObserver()
                            .addOnGlobalLayoutListener(globalLayoutListener);
                } else {
                    mContentView.getViewTreeObserver()
                            .removeOnGlobalLayoutListener(globalLayoutListener);
                }
            }
        };
        textDraggerView = TextDraggerView.createView(getContext(), editLayout, textFocusListener);

        drawableView = new DrawableView(getContext());
        ((NoResizeLayout)mContentView.findViewById(R.id.draw_container)).addView(drawableView);
        // The drawing surface starts with touch turned off and is handed to drawControlView after
        // that view is initialised.
        drawableView.setTouchable(false);
        drawControlView = (DrawControlView) mContentView.findViewById(R.id.draw_control_view);
        drawControlView.init();
        drawControlView.setDrawableView(drawableView);

        closeBtn = mContentView.findViewById(R.id.close_btn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The event carries the activity's hash code so subscribers can tell which screen
                // asked to close.
                CloseBtnActionEvent closeBtnActionEvent = new CloseBtnActionEvent(getActivity().hashCode());
                EventBus.getBus().post(closeBtnActionEvent);
            }
        });
        saveBtn = mContentView.findViewById(R.id.save_btn);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Action 0 is passed through unchanged into the StoryEditResultEvent.
                generateResultFile(0);
            }
        });
        privateBtn = mContentView.findViewById(R.id.private_switch_btn);
        privateIconView = (ImageView) mContentView.findViewById(R.id.private_icon_view);
        // Private starts off and location starts on; no color filter is applied until the first
        // toggle.
        privateIconView.setSelected(false);
        privateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                privateIconView.setSelected(!privateIconView.isSelected());
                if (privateIconView.isSelected()) {
                    privateIconView.setColorFilter(Color.WHITE);
                } else {
                    privateIconView.setColorFilter(getResources().getColor(R.color.black_black_small));
                }
                // The tip joins the label with the new state, e.g. the private label followed by
                // the "on" string after switching on.
                popTip(getString(R.string.tag_private) + " " + getString(privateIconView.isSelected() ? R.string.on : R.string.off), privateBtn);
            }
        });
        locationBtn = mContentView.findViewById(R.id.location_switch_btn);
        locationIconView = (ImageView) mContentView.findViewById(R.id.location_icon_view);
        locationIconView.setSelected(true);
        locationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                locationIconView.setSelected(!locationIconView.isSelected());
                if (locationIconView.isSelected()) {
                    locationIconView.setColorFilter(Color.WHITE);
                } else {
                    locationIconView.setColorFilter(getResources().getColor(R.color.black_black_small));
                }
                popTip(getString(R.string.location) + " " + getString(locationIconView.isSelected() ? R.string.on : R.string.off), locationBtn);
            }
        });
        submitBtn = mContentView.findViewById(R.id.submit_btn);
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Submit only posts an empty request; it does not build the result file itself.
                StoryToSendEvent event = new StoryToSendEvent();
                EventBus.getBus().post(event);

            }
        });
        return mContentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Restores the path when the fragment was recreated and the field was not set by
        // newInstance.
        if (path == null && getArguments() != null) {
            path = getArguments().getString("path");
        }
        if (path != null) {
            // A path ending in neither suffix leaves both the video and photo views empty.
            if (path.endsWith("vod")) {
                File file = new File(path);
                videoView.setVideoPath(path);
                videoView.start();
            } else if (path.endsWith("img")) {
                Picasso.with(getContext()).load(new File(path)).into(photoView);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (videoView != null) {
            videoView.start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses only when playing, so an idle or image-only screen is left untouched.
        if (videoView != null && videoView.isPlaying()) {
            videoView.pause();
        }
    }

    @Override
    public void onDestroy() {
        // Playback is stopped and released whether it is playing or paused.
        if (videoView != null) {
            videoView.stopPlayback();
            videoView.release(true);
        }
        super.onDestroy();
    }

    public void generateResultFile(final int action) {
        // The progress event is posted on the calling thread before the worker starts.
        StoryProgressEvent event = new StoryProgressEvent();
        EventBus.getBus().post(event);
        new Thread() {
            @Override
            public void run() {
                File file = new File(path);
                // The result sits beside the source with a "result-" prefix, e.g. /dir/a.img
                // becomes /dir/result-a.img.
                final File resultFile = new File(path.replaceAll(file.getName(), "result-"+file.getName()));

                // Enabling the drawing cache makes getDrawingCache return a bitmap of editLayout;
                // Bitmap.createBitmap copies it so later cache changes do not affect the saved
                // image.
                editLayout.setDrawingCacheEnabled(true);
                if (path.endsWith("img")) {
                    try {
                        // Writing continues whether or not the file already existed; an
                        // IOException ends the branch without posting a result.
                        resultFile.createNewFile();
                        Bitmap bitmap = Bitmap.createBitmap(editLayout.getDrawingCache());
                        // The snapshot is scaled to 640 px high keeping its aspect ratio, e.g.
                        // 1080x1920 gives rate 0.5625, width 360, height 640.
                        float rate = (float)bitmap.getWidth() / (float)bitmap.getHeight();
                        int width = (int)(640 * rate);
                        int height = 640;
                        ImageUtil.saveScaleImage(bitmap, width, height, resultFile);
                        // The result event touches views and subscribers, so it is posted back on
                        // the UI thread. Posting is skipped if the fragment has detached.
                        Activity activity = getActivity();
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    EventBus.getBus().post(new StoryEditResultEvent(action, textDraggerView.getText(), resultFile.getAbsolutePath(), locationIconView.isSelected(), privateIconView.isSelected()));
                                }
                            });
                        }
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                } else {
                    // For video the snapshot is captured first and later scaled to the composer's
                    // output size.
                    Bitmap bitmap = Bitmap.createBitmap(editLayout.getDrawingCache());
                    ComposeWrapper.onProgressListener listener = new ComposeWrapper.onProgressListener() {
                        // coverPath stays null when no frame can be extracted, and the result
                        // event then carries null as the cover.
                        private String coverPath = null;
                        @Override
                        public void onProgress(int i) {

                        }

                        @Override
                        public void onCompleted(boolean isSuccessed, int error) {
                            // On a failed composition nothing is posted.
                            if (!isSuccessed) {
                                return;
                            }
                            MediaMetadataRetriever media = new MediaMetadataRetriever();
                            try {
                                media.setDataSource(resultFile.getAbsolutePath());
                                // getFrameAtTime with no argument returns a representative frame
                                // of the composed video, used as its cover.
                                Bitmap bitmap = media.getFrameAtTime();
                                if (bitmap != null) {
                                    // The cover path swaps every "vod" in the result path for
                                    // "img", e.g. /dir/result-a.vod becomes /dir/result-a.img.
                                    File tmpFile = new File(resultFile.getAbsolutePath().replaceAll("vod", "img"));
                                    FileUtil.saveBitmap(bitmap, tmpFile);
                                    coverPath = tmpFile.getAbsolutePath();
                                }
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                            } catch (RuntimeException e) {
                                e.printStackTrace();
                            } finally {
                                try {
                                    // Errors while releasing the retriever are ignored so the
                                    // result event is still posted.
                                    media.release();
                                } catch (Exception ex) {
                                }
                            }
                            // The listener may run after the fragment has detached, so the event
                            // is posted on the UI thread only while an activity is still attached.
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        EventBus.getBus().post(new StoryEditResultEvent(action, textDraggerView.getText(), coverPath, resultFile.getAbsolutePath(), locationIconView.isSelected(), privateIconView.isSelected()));
                                    }
                                });
                            }
                        }
                    };
                    ComposeWrapper mWrapper = new ComposeWrapper(getContext());
                    mWrapper.setOnProgressListener(listener);
                    mWrapper.setBitrate(-1);
                    // Output width and height are read only after setPath, since they come from
                    // the composer once it knows the input.
                    mWrapper.setPath(file.getAbsolutePath(), resultFile.getAbsolutePath());
                    int width = mWrapper.getOutWidth();
                    int height = mWrapper.getOutHeight();
                    // The overlay is scaled to exactly the output frame size before it is handed
                    // to the composer.
                    Bitmap bitmap1 = ImageUtil.scaleImage(bitmap, width, height);
                    mWrapper.setBitmap(bitmap1);
                    mWrapper.startCompress();
                }
            }
        }.start();
    }

    /**
     * Shows a short tooltip anchored to the given view inside the content view; its id, read from
     * the tooltip view's tag, is sent as a delayed message so the tooltip is dismissed after 1000
     * ms.
     */
    private void popTip(String text, View view) {
        final ToolTipsManager mToolTipsManager = new ToolTipsManager(new ToolTipsManager.TipListener() {
            @Override
            public void onTipDismissed(View view, int anchorViewId, boolean byUser) {

            }
        });
        mToolTipsManager.findAndDismiss(view);
        ToolTip.Builder builder = new ToolTip.Builder(getContext(), view, (ViewGroup) mContentView, text, 0);
        builder.setAlign(0);
        View toolView = mToolTipsManager.show(builder.build());
        Integer mToolTipId = (Integer) toolView.getTag();

        // The no-argument Handler binds to the calling thread's looper, the UI thread here since
        // popTip runs from click handlers, so the dismissal also runs there.
        Handler uiHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                mToolTipsManager.dismiss(msg.what);
            }
        };
        uiHandler.sendEmptyMessageDelayed(mToolTipId, 1* 1000);
    }

    /**
     * Detects the soft keyboard from layout changes: a gap of more than 300 px between the root
     * view and the content view counts as open, e.g. root 1920 and content 1200 give 720, so it is
     * open.
     */
    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        boolean isOpened = false;
        @Override
        public void onGlobalLayout() {
            int heightDiff = mContentView.getRootView().getHeight() - mContentView.getHeight();
            boolean isOpening = heightDiff > 300;
            // Only transitions matter; repeated layout passes in the same state return early.
            if (isOpening == isOpened) {
                return;
            }
            isOpened = isOpening;
            if (!isOpened) {
                if (textDraggerView.getVisibility() == View.VISIBLE) {
                    // When the keyboard closes while the text box is visible, textDraggerView is
                    // asked to handle it first, and the box is hidden only if that call returns
                    // false.
                    if (!textDraggerView.whenSoftKeyboardHide()) {
                        textDraggerView.setVisibility(View.GONE);
                    }
                }
            }
        }
    };
}
