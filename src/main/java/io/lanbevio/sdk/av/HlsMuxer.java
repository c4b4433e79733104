package io.lanbevio.sdk.av;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Cuts the broadcast into segments of about SEGMENT_SECONDS each: every segment is an MPEG-4 file
 * written into the output folder as "index<N>.tmp" and renamed "index<N>.ts" into the session
 * folder once closed, then handed to the segment listener. The cut is made at the first sample
 * of the first track (the video track when there is one) past the segment's length.
 */
class HlsMuxer extends Muxer {
    static final int SEGMENT_SECONDS = 4;
    private static final long SEGMENT_US = SEGMENT_SECONDS * 1000000L;

    private final File mWorkFolder;
    private final File mSessionFolder;
    private final List<MediaFormat> mFormats = new ArrayList<MediaFormat>();
    private int mLeadTrack = 0;
    private int mSequence;
    private MediaMuxer mSegmentMuxer;
    private File mSegmentFile;
    private long mSegmentStartUs = -1;
    private long mLastUs;

    /**
     * @param firstSequence the number of the first segment (segments already in the session
     *                      folder keep theirs)
     */
    HlsMuxer(File workFolder, File sessionFolder, int firstSequence) {
        mWorkFolder = workFolder;
        mSessionFolder = sessionFolder;
        mSequence = firstSequence;
    }

    @Override
    protected synchronized int addTrack(MediaFormat format) {
        String mime = format.getString(MediaFormat.KEY_MIME);
        if (mime != null && mime.startsWith("video/"))
            mLeadTrack = mFormats.size();
        mFormats.add(format);
        return mFormats.size() - 1;
    }

    @Override
    protected void startOutput() {
        openSegment();
    }

    @Override
    protected synchronized void writeSampleData(int trackIndex, ByteBuffer byteBuf, MediaCodec.BufferInfo bufferInfo) {
        if (mSegmentMuxer == null)
            return;
        long pts = bufferInfo.presentationTimeUs;
        if (trackIndex == mLeadTrack) {
            if (mSegmentStartUs < 0)
                mSegmentStartUs = pts;
            else if (pts - mSegmentStartUs >= SEGMENT_US) {
                closeSegment(pts);
                openSegment();
                mSegmentStartUs = pts;
            }
            mLastUs = pts;
        }
        if (mSegmentMuxer != null)
            mSegmentMuxer.writeSampleData(trackIndex, byteBuf, bufferInfo);
    }

    @Override
    protected synchronized void stopOutput() {
        closeSegment(mLastUs);
    }

    private void openSegment() {
        mSegmentFile = new File(mWorkFolder, "index" + mSequence + ".tmp");
        try {
            mSegmentMuxer = new MediaMuxer(mSegmentFile.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            for (MediaFormat format : mFormats)
                mSegmentMuxer.addTrack(format);
            mSegmentMuxer.start();
        } catch (IOException e) {
            e.printStackTrace();
            mSegmentMuxer = null;
            if (mSegmentListener != null)
                mSegmentListener.onSegmentError(e);
        }
    }

    private void closeSegment(long endUs) {
        if (mSegmentMuxer == null)
            return;
        mSegmentMuxer.stop();
        mSegmentMuxer.release();
        mSegmentMuxer = null;
        File segment = new File(mSessionFolder, "index" + mSequence + ".ts");
        mSequence++;
        double duration = mSegmentStartUs < 0 ? 0 : (endUs - mSegmentStartUs) / 1000000.0;
        if (mSegmentFile.renameTo(segment) && mSegmentListener != null)
            mSegmentListener.onSegment(segment, duration);
    }
}
