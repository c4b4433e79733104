/*
 * Shows one remote image full screen with the status and navigation bars hidden, and closes its
 * activity on any tap. A url starting with http is signed and downloaded by Glide to a file.
 * LargeImageView then decodes that file through a file decoder factory. An empty or non-http url
 * leaves the view blank.
 */
package com.garmeren.android.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.garmeren.android.R;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.ProgressTarget;
import com.garmeren.android.utils.SystemUtil;
import com.shizhefei.view.largeimage.LargeImageView;
import com.shizhefei.view.largeimage.factory.FileBitmapDecoderFactory;

import java.io.File;

public class LargeImageFragment extends Fragment {
    /**
     * Set only by newInstance and read in onCreateView.
     */
    public String url;
    public String PATH_PHOTOGRAPH = "/LXT/";
    private LargeImageView imageView;
    private ProgressBar ringProgressBar;

    public static LargeImageFragment newInstance(String url) {
        LargeImageFragment f = new LargeImageFragment();
        f.url = url;
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The bars are hidden as soon as the fragment is created, before its view exists.
        SystemUtil.hideSystemStatusBar(getActivity());
        SystemUtil.hideSystemNavBar(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_large_image, container, false);
        imageView = (LargeImageView) rootView.findViewById(R.id.networkDemo_photoView);
        if (!TextUtils.isEmpty(url)) {
            if (url.startsWith("http")) {
                // Glide fetches the signed URL, while the progress target is handed the plain url.
                Glide.with(getActivity()).load(TransferMgr.signUrl(url))
                        .downloadOnly(new ProgressTarget<String, File>(url, null) {
                            @Override
                            public void onLoadStarted(Drawable placeholder) {
                                super.onLoadStarted(placeholder);
                            }

                            @Override
                            public void onProgress(long bytesRead, long expectedLength) {
                                // Skips the percentage when the length is unknown or zero, which
                                // also avoids dividing by zero; otherwise 512 of 2048 bytes gives
                                // 25.
                                if (expectedLength > 0L) {
                                    // download progress in percent
                                    int percent = (int) (100L * bytesRead / expectedLength);
                                }
                            }

                            @Override
                            public void onResourceReady(File resource, GlideAnimation<? super File> glideAnimation) {
                                super.onResourceReady(resource, glideAnimation);
                                imageView.setImage(new FileBitmapDecoderFactory(resource));
                            }

                            @Override
                            public void getSize(SizeReadyCallback cb) {
                                // Integer.MIN_VALUE in both dimensions is Glide's original-size
                                // value, so the download starts at once without waiting for a view
                                // measurement.
                                cb.onSizeReady(Integer.MIN_VALUE, Integer.MIN_VALUE);
                            }
                        });
            }
        }
        // A tap anywhere on the image closes the hosting activity.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        return rootView;
    }
}
