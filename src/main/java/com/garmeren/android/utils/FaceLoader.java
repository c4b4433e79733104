/*
 * Resolves a user's avatar into either an ImageView or a FaceHandler, caching each user's chosen
 * URL and fetch time in a Face row. execute reads that row: if it is missing or older than
 * Constant.TIME_ONE_DAY, it fetches bucket plus the user id through Picasso and saves the row on
 * success. If that fails, loadProfile asks UserProxy for the profile photo and saves an empty URL
 * when that also fails, so later calls draw the default face until the row goes stale. loadMulti
 * scales several faces down and AllHandler joins them into one picture file, which loadUpFace
 * reuses. sPendingTargets keeps Picasso targets reachable until their callbacks run.
 */
package com.garmeren.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.ImageView;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Face;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.widget.JoinBitmaps;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FaceLoader {
    /**
     * Prefix of the default profile image URL; the user id is appended directly, as in bucket +
     * mUserId.
     */
    public static String bucket = "http://" + TransferConfig.get().profileDomain + "/profile/";
    private Long mUserId;
    private Face mFace;
    private String mShortName;
    private int mColor;
    private Context mContext;
    private int mSize;
    private FaceHandler mFaceHandler;
    private ImageView mImageView;
    /**
     * Shared by every loader; each Target adds itself before its request starts and removes itself
     * in both its success and failure callbacks.
     */
    private static final List<Target> sPendingTargets = new ArrayList<>();

    /**
     * The two load overloads pass exactly one of image and faceHandler as non-null, and every
     * delivery path tests mImageView first and otherwise calls mFaceHandler.
     */
    private FaceLoader(Context context, Long upId, String shortName, int color, int size, ImageView image, FaceHandler faceHandler) {
        mContext = context;
        mUserId = upId;
        mShortName = shortName;
        mColor = color;
        mSize = size;
        mImageView = image;
        mFaceHandler = faceHandler;
    }

    public static void load(Context context, Long upId, String shortName, int color, int size, ImageView image) {
        FaceLoader f = new FaceLoader(context, upId, shortName, color, size, image, null);
        f.execute();
    }

    public static void load(Context context, Long upId, String shortName, int color, int size, FaceHandler faceHandler) {
        FaceLoader f = new FaceLoader(context, upId, shortName, color, size, null, faceHandler);
        f.execute();
    }

    /**
     * The Face row is queried synchronously on the calling thread before any network work starts.
     */
    private void execute() {
        mFace = new Select().from(Face.class).where("id=?", mUserId).executeSingle();
        // Because the test uses >=, a row whose age equals Constant.TIME_ONE_DAY already counts as
        // stale and is refetched.
        if (mFace == null || System.currentTimeMillis() - mFace.time >= Constant.TIME_ONE_DAY) {
            RequestCreator request = Picasso.with(mContext).load(bucket + mUserId).resize(mSize, mSize).centerCrop();
            if (mImageView!=null) {
                request.into(mImageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        // Records the bucket URL and the current time, so the next call within the
                        // window takes the cached-URL branch.
                        saveFace(bucket + mUserId);
                    }

                    @Override
                    public void onError() {
                        loadProfile();
                    }
                });
            }else{
                Target target = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        sPendingTargets.remove(this);
                        saveFace(bucket + mUserId);
                        mFaceHandler.handleBitmap(bitmap);
                    }

                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {
                        sPendingTargets.remove(this);
                        loadProfile();
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                    }

                };
                // Added before into so the target stays referenced for the whole request.
                sPendingTargets.add(target);
                request.into(target);
            }
        } else if (!TextUtils.isEmpty(mFace.url)) {
            RequestCreator request = Picasso.with(mContext).load(mFace.url).resize(mSize, mSize).centerCrop();
            if (mImageView!=null) {
                // No callback here, so a failed load leaves the view with whatever Picasso leaves
                // in it.
                request.into(mImageView);
            }else{
                Target target = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        sPendingTargets.remove(this);
                        mFaceHandler.handleBitmap(bitmap);
                    }

                    // A failure here returns the default face, and the cached entry is not
                    // refreshed.
                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {
                        sPendingTargets.remove(this);
                        returnDefault();
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                    }

                };
                sPendingTargets.add(target);
                request.into(target);
            }
        } else {
            // A fresh row with an empty URL is a recorded failure; the default face is drawn with
            // no network request until the row goes stale.
            returnDefault();
        }
    }
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the loader, so
     * profile results are posted back to that thread.
     */
    private Handler mUIThreadHandler = new Handler();
    /**
     * The profile callback may arrive on another thread; everything after it is posted to
     * mUIThreadHandler so Picasso and the view are touched on the loader's thread.
     */
    public void loadProfile() {
        UserProxy.getInstance().getProfile(mUserId, new EventCallback() {
            @Override
            public void callback(final Event event) {
                mUIThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (ret == 1 && event != null && !TextUtils.isEmpty(event.HostPhotoUrl)) {
                            RequestCreator request = Picasso.with(mContext).load(event.HostPhotoUrl).resize(mSize, mSize).centerCrop();
                            if (mImageView!=null) {
                                request.into(mImageView, new Callback() {
                                    @Override
                                    public void onSuccess() {
                                        saveFace(event.HostPhotoUrl);
                                    }

                                    @Override
                                    public void onError() {
                                        // Saving an empty URL makes execute take its default-face
                                        // branch for this user until Constant.TIME_ONE_DAY has
                                        // passed.
                                        saveFace("");
                                        returnDefault();
                                    }
                                });
                            }else{
                                Target target = new Target() {
                                    @Override
                                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                        sPendingTargets.remove(this);
                                        saveFace(event.HostPhotoUrl);
                                        mFaceHandler.handleBitmap(bitmap);
                                    }

                                    @Override
                                    public void onBitmapFailed(Drawable errorDrawable) {
                                        sPendingTargets.remove(this);
                                        saveFace("");
                                        returnDefault();
                                    }

                                    @Override
                                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                                    }

                                };
                                sPendingTargets.add(target);
                                request.into(target);
                            }
                        } else {
                            // The profile gave no usable photo, so the failure is recorded the
                            // same way as a failed photo download.
                            saveFace("");
                            returnDefault();
                        }
                    }
                });

            }
        });
    }

    /**
     * Inserts a row on first save and updates it afterwards; either way the time is reset to now,
     * which restarts the staleness window.
     */
    private void saveFace(String url) {
        if (mFace == null) {
            mFace = new Face(mUserId, url, System.currentTimeMillis());
            mFace.save();
        } else {
            mFace.id = mUserId;
            mFace.url = url;
            mFace.time = System.currentTimeMillis();
            mFace.save();
        }
    }

    /**
     * Draws the placeholder from the short name and color and hands it to whichever target this
     * loader has.
     */
    private void returnDefault() {
        Bitmap bmp = Util.drawDefaultFace(mShortName, mColor);
        if (mImageView!=null){
            mImageView.setImageBitmap(bmp);
        }else{
            mFaceHandler.handleBitmap(bmp);
        }
    }

    public interface FaceHandler {

        void handleBitmap(Bitmap bitmap);
    }

    /**
     * Returns the cached URL whatever its age; returns null both when no row exists and when the
     * row records a failure with an empty URL.
     */
    public static String getHeadIconUrl(Long upId) {
        Face f = new Select().from(Face.class).where("id=?", upId).executeSingle();
        if (f != null && !TextUtils.isEmpty(f.url)) {
            return f.url;
        }
        return null;
    }

    /**
     * Each face is requested at size / upIds.length with integer division, so size 100 with three
     * ids asks for 33-pixel faces. names must have at least as many entries as upIds. With no ids
     * the loop never runs and callbackHandler is never called.
     */
    public static void loadMulti(final Context context, final Long upId, Long[] upIds, String[] names, final int size, final FaceHandler callbackHandler) {
        final AllHandler handler = new AllHandler(upId, upIds.length, size, callbackHandler);
        for (int i = 0; i < upIds.length; i++) {
            Long id = upIds[i];
            String s = names[i];
            load(context, id, s, Util.getBackgroundColor(id), size / upIds.length, new FaceLoader.FaceHandler() {
                @Override
                public void handleBitmap(Bitmap bitmap) {
                    handler.trigger(bitmap);
                }
            });
        }
    }

    /**
     * Collects one bitmap per loaded face in arrival order, not upIds order, and fires once when
     * max bitmaps are in.
     */
    private static class AllHandler {
        int max = 0;
        int size;
        Long upId;
        FaceHandler handler;
        List<Bitmap> bmps = new ArrayList<>();
        Handler uiHandler = new Handler();

        public AllHandler(Long upId, int max, int size, FaceHandler faceHandler) {
            this.upId = upId;
            this.max = max;
            this.size = size;
            this.handler = faceHandler;
        }

        /**
         * Synchronized so concurrent handleBitmap calls can't lose an add or both pass the count
         * check. With max 3, only the third call joins the bitmaps, writes them and posts the
         * result.
         */
        public synchronized void trigger(Bitmap bmp) {
            bmps.add(bmp);
            if (max == bmps.size()) {
                final Bitmap bitmap = JoinBitmaps.createBitmap(size, size, bmps);
                File dir = FileUtil.getDirectory("picture");
                if (!dir.exists())
                    dir.mkdirs();
                FileOutputStream out = null;
                try {
                    // The file is named after the group's upId, which is where loadUpFace looks
                    // for it.
                    out = new FileOutputStream(new File(dir, upId + ".img"));
                    // PNG is lossless, so the quality argument 90 does not change the output.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                    out.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }

                // The joined bitmap is delivered on the thread that created this AllHandler, even
                // if the file write failed.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        handler.handleBitmap(bitmap);
                    }
                });
            }
        }
    }

    /**
     * With the row gone, the next execute for this user fetches from bucket again.
     */
    public static void removeFace(Long upId) {
        new Delete().from(Face.class).where("id=?", upId).execute();
    }

    /**
     * Reuses the composite AllHandler wrote if its modification time is less than six
     * Constant.TIME_ONE_DAY spans old; false means nothing was started and the caller must build
     * the image, for example through loadMulti.
     */
    public static boolean loadUpFace(Context context, Long upId, ImageView imageView) {
        boolean r = false;
        File picFile = FileUtil.getFile("picture", upId + ".img");
        if (picFile.exists() && System.currentTimeMillis() - picFile.lastModified() < Constant.TIME_ONE_DAY * 6) {
            Picasso.with(context).load(picFile).into(imageView);
            r = true;
        }
        return r;
    }

    /**
     * Same file and age test as the ImageView overload; a failed load or a null handler delivers
     * nothing.
     */
    public static boolean loadUpFace(Context context, Long upId, final FaceHandler handler) {
        boolean r = false;
        File picFile = FileUtil.getFile("picture", upId + ".img");
        if (picFile.exists() && System.currentTimeMillis() - picFile.lastModified() < Constant.TIME_ONE_DAY * 6) {
            // Picasso holds a Target weakly; the pending list keeps it until the bitmap arrives.
            Target target = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    sPendingTargets.remove(this);
                    if (handler != null) {
                        handler.handleBitmap(bitmap);
                    }
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                    sPendingTargets.remove(this);
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {

                }
            };
            sPendingTargets.add(target);
            Picasso.with(context).load(picFile).into(target);
            r = true;
        }
        return r;
    }

    /**
     * Clears the Face row, Picasso's memory entry and the disk files for the bucket URL only; a
     * profile photo URL saved by loadProfile is not invalidated here.
     */
    public static void removeFaceCache(Context context, Long upId) {
        removeFace(upId);
        Picasso.with(context).invalidate(FaceLoader.bucket + upId);

        File cacheDir = new File(context.getCacheDir().getPath(), "picasso-cache");
        if (cacheDir.exists()) {
            // The file names on disk are CodeUtil.enCodeUrl of the same bucket URL, with .0 and .1
            // suffixes.
            String fileName = CodeUtil.enCodeUrl(FaceLoader.bucket + upId);
            File f1 = new File(cacheDir, fileName + ".0");
            File f2 = new File(cacheDir, fileName + ".1");
            if (f1.exists()) {
                f1.delete();
            }
            if (f2.exists()) {
                f2.delete();
            }
        }
    }
}
