package com.garmeren.android.utils;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.target.Target;

import java.io.File;

/**
 * A Glide target that forwards every call to the wrapped target (which may be null) and reports
 * load progress through onProgress. Glide's own loader gives no byte counts while it downloads,
 * so progress is reported when the load starts (0 of unknown, -1) and when it is done; for a
 * downloaded File that is its length of its length.
 *
 * @param <T> the model being loaded (for example the URL)
 * @param <Z> the resource the target receives
 */
public abstract class ProgressTarget<T, Z> implements Target<Z> {
    /** The model being loaded, kept with the target it belongs to. */
    private final T model;
    /**
     * May be null; every forwarding call below checks it.
     */
    private final Target<Z> target;
    private Request request;

    public ProgressTarget(T model, Target<Z> target) {
        this.model = model;
        this.target = target;
    }

    /**
     * bytesRead of expectedLength bytes are in; expectedLength is 0 or less while unknown.
     */
    public abstract void onProgress(long bytesRead, long expectedLength);

    @Override
    public void onLoadStarted(Drawable placeholder) {
        // Progress is reported before forwarding, so 0 is shown together with the placeholder.
        onProgress(0, -1);
        if (target != null)
            target.onLoadStarted(placeholder);
    }

    @Override
    public void onLoadFailed(Exception e, Drawable errorDrawable) {
        // No progress is reported on failure; the last report stays 0 of -1.
        if (target != null)
            target.onLoadFailed(e, errorDrawable);
    }

    @Override
    public void onResourceReady(Z resource, GlideAnimation<? super Z> glideAnimation) {
        // Only a File has a length to report; other resources get no finishing onProgress.
        if (resource instanceof File) {
            long length = ((File) resource).length();
            onProgress(length, length);
        }
        if (target != null)
            target.onResourceReady(resource, glideAnimation);
    }

    @Override
    public void onLoadCleared(Drawable placeholder) {
        if (target != null)
            target.onLoadCleared(placeholder);
    }

    @Override
    public void getSize(SizeReadyCallback cb) {
        if (target != null)
            target.getSize(cb);
        else
            cb.onSizeReady(SIZE_ORIGINAL, SIZE_ORIGINAL);
    }

    @Override
    public void setRequest(Request request) {
        // Kept here too, so getRequest works without a wrapped target.
        this.request = request;
        if (target != null)
            target.setRequest(request);
    }

    @Override
    public Request getRequest() {
        return request;
    }

    @Override
    public void onStart() {
        if (target != null)
            target.onStart();
    }

    @Override
    public void onStop() {
        if (target != null)
            target.onStop();
    }

    @Override
    public void onDestroy() {
        if (target != null)
            target.onDestroy();
    }
}
