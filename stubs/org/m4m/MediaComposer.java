// Plain stand-in for the MediaComposer class of the Media for Mobile composer library (org.m4m),
// which the package registry does not serve: only the part of it this app uses. There is no codec
// pipeline behind it: the target file is written as a byte copy of the source file.
package org.m4m;

import org.m4m.android.AndroidMediaObjectFactory;
import org.m4m.android.AudioFormatAndroid;
import org.m4m.android.VideoFormatAndroid;
import org.m4m.android.graphics.VideoEffect;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Takes one source file, a target file, target formats and video effects, and on start() writes
 * the target on its own thread, reporting start, progress (0 to 1), done or error to the listener.
 *
 * <p>The formats and effects are kept but not applied: the target gets the source's bytes.
 */
public class MediaComposer {
    private static final int BUFFER_SIZE = 64 * 1024;

    private final AndroidMediaObjectFactory mFactory;
    private final IProgressListener mListener;
    private File mSource;
    private File mTarget;
    private VideoFormatAndroid mVideoFormat;
    private AudioFormatAndroid mAudioFormat;
    private final List<VideoEffect> mVideoEffects = new ArrayList<VideoEffect>();

    public MediaComposer(AndroidMediaObjectFactory factory, IProgressListener progressListener) {
        mFactory = factory;
        mListener = progressListener;
    }

    /**
     * @throws IOException when the source is not a readable file
     */
    public void addSourceFile(Uri fileUri) throws IOException {
        String path = fileUri.getString();
        if (path != null && path.startsWith("file://")) {
            path = path.substring("file://".length());
        }
        File file = path == null ? null : new File(path);
        if (file == null || !file.isFile() || !file.canRead()) {
            throw new FileNotFoundException("cannot read source " + path);
        }
        mSource = file;
    }

    public void setTargetFile(String fileName) {
        mTarget = new File(fileName);
    }

    public void setTargetVideoFormat(VideoFormatAndroid format) {
        mVideoFormat = format;
    }

    public void setTargetAudioFormat(AudioFormatAndroid format) {
        mAudioFormat = format;
    }

    public void addVideoEffect(VideoEffect effect) {
        mVideoEffects.add(effect);
    }

    public void start() {
        final File source = mSource;
        final File target = mTarget;
        new Thread("MediaComposer") {
            @Override
            public void run() {
                mListener.onMediaStart();
                try {
                    if (source == null || target == null) {
                        throw new IllegalStateException("source and target must be set before start");
                    }
                    copy(source, target);
                } catch (Exception e) {
                    mListener.onError(e);
                    return;
                }
                mListener.onMediaDone();
            }
        }.start();
    }

    private void copy(File source, File target) throws IOException {
        long total = source.length();
        long done = 0;
        InputStream in = new FileInputStream(source);
        try {
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[BUFFER_SIZE];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    mListener.onMediaProgress(total > 0 ? (float) done / total : 1f);
                }
                if (total == 0) {
                    mListener.onMediaProgress(1f);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
