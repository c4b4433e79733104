/*
 * Decodes a recorded audio file to raw PCM in a temporary cache file, then hands that file to a
 * SpeechRecognizer and waits for its answer on the calling thread. recognize drives the work:
 * decodeToPcm first fills the file and reports the sample rate and channel count, and these go
 * into the recognition intent. The recognizer is created, started and destroyed through posts to
 * the main looper, while the caller blocks on a latch. Listener writes the transcript into a
 * one-element array shared with recognize and releases the latch.
 */
package com.garmeren.android.utils.speech;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.garmeren.android.utils.CLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Turns a recorded voice message into text with the device's speech recognizer (Android's
 * SpeechRecognizer fed from an audio file, Android 13 and later). The recording is decoded to
 * 16-bit PCM first, because that is what the recognizer reads from a file.
 */
public class RecognizerProxy {
    private static final String TAG = "RecognizerProxy";
    private static final long TIMEOUT_SECONDS = 30;
    private static final long CODEC_TIMEOUT_US = 10000;

    /**
     * The best transcript of the audio file, or null when no recognizer is available, the file
     * cannot be decoded or nothing was recognized. language is a tag such as "en-US", or null for
     * the device language. Blocks until the answer is in, so it must not run on the main thread.
     */
    public static String recognize(final Context context, String audioPath, String language) {
        // Returning here happens before the try block, so no cache file is made and the finally
        // block does not run.
        if (Build.VERSION.SDK_INT < 33 || !SpeechRecognizer.isRecognitionAvailable(context)) {
            return null;
        }
        // The temporary PCM file is named with the current time and deleted in the finally block.
        File pcmFile = new File(context.getCacheDir(), "recognize-" + System.currentTimeMillis() + ".pcm");
        ParcelFileDescriptor pcm = null;
        try {
            int[] pcmFormat = decodeToPcm(audioPath, pcmFile);
            // The read-only descriptor is passed to the recognizer through the intent and stays
            // open until the finally block.
            pcm = ParcelFileDescriptor.open(pcmFile, ParcelFileDescriptor.MODE_READ_ONLY);

            final Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE, pcm);
            intent.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_ENCODING, AudioFormat.ENCODING_PCM_16BIT);
            // Rate and channel count come from decodeToPcm, so the recognizer reads the raw bytes
            // with the format the decoder actually produced; for example, a 44100 Hz stereo
            // recording is passed as 44100 and 2.
            intent.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_SAMPLING_RATE, pcmFormat[0]);
            intent.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_CHANNEL_COUNT, pcmFormat[1]);
            if (language != null) {
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);
            }

            // The latch starts at 1, and the first onResults or onError releases it. One-element
            // arrays let the anonymous Runnable and the Listener hand values back, because
            // captured locals must be final.
            final CountDownLatch done = new CountDownLatch(1);
            final String[] result = new String[1];
            final SpeechRecognizer[] recognizer = new SpeechRecognizer[1];
            final Handler main = new Handler(Looper.getMainLooper());
            // SpeechRecognizer may only be used on the main thread.
            main.post(new Runnable() {
                @Override
                public void run() {
                    recognizer[0] = SpeechRecognizer.createSpeechRecognizer(context);
                    recognizer[0].setRecognitionListener(new Listener(result, done));
                    recognizer[0].startListening(intent);
                }
            });
            // The await result is ignored: if no callback arrives within 30 seconds, result[0] is
            // still null and null is returned.
            done.await(TIMEOUT_SECONDS, TimeUnit.SECONDS);
            main.post(new Runnable() {
                @Override
                public void run() {
                    // The creating post may not have run yet when the wait ends, so the recognizer
                    // can still be null here.
                    if (recognizer[0] != null) {
                        recognizer[0].destroy();
                    }
                }
            });
            return result[0];
        } catch (IOException e) {
            CLog.e(TAG, "cannot read " + audioPath + ": " + e);
            return null;
        } catch (RuntimeException e) {
            CLog.e(TAG, "cannot decode " + audioPath + ": " + e);
            return null;
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see that it was interrupted.
            Thread.currentThread().interrupt();
            return null;
        } finally {
            // pcm is null when decoding failed before the descriptor was opened.
            if (pcm != null) {
                try {
                    pcm.close();
                } catch (IOException e) {
                    // nothing left to do
                }
            }
            // Runs on every path once the try block is entered, so the decoded file does not stay
            // in the cache.
            pcmFile.delete();
        }
    }

    /**
     * Decodes the first audio track of the file into raw 16-bit PCM in pcmFile and returns
     * {sample rate, channel count}.
     */
    private static int[] decodeToPcm(String audioPath, File pcmFile) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec codec = null;
        FileOutputStream out = new FileOutputStream(pcmFile);
        try {
            extractor.setDataSource(audioPath);
            MediaFormat format = null;
            // Takes the first track whose MIME type starts with "audio/" and skips any others,
            // such as video.
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat f = extractor.getTrackFormat(i);
                if (f.getString(MediaFormat.KEY_MIME).startsWith("audio/")) {
                    extractor.selectTrack(i);
                    format = f;
                    break;
                }
            }
            if (format == null) {
                throw new IOException("no audio track");
            }
            // These are the container's values. A format-change event from the decoder replaces
            // them.
            int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            codec.configure(format, null, null, 0);
            codec.start();

            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            // Each pass feeds at most one input buffer and drains at most one output buffer,
            // waiting up to 10 ms for each.
            while (true) {
                if (!inputDone) {
                    // A negative index means no input buffer freed up in time, so feeding is tried
                    // again on the next pass.
                    int in = codec.dequeueInputBuffer(CODEC_TIMEOUT_US);
                    if (in >= 0) {
                        int size = extractor.readSampleData(codec.getInputBuffer(in), 0);
                        // A negative size means the extractor has no samples left. An empty buffer
                        // flagged end-of-stream tells the decoder to flush what remains.
                        if (size < 0) {
                            codec.queueInputBuffer(in, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            codec.queueInputBuffer(in, 0, size, extractor.getSampleTime(), 0);
                            extractor.advance();
                        }
                    }
                }
                // Negative results other than a format change, such as "try again later", fall
                // through and the loop continues.
                int outIndex = codec.dequeueOutputBuffer(info, CODEC_TIMEOUT_US);
                if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat outFormat = codec.getOutputFormat();
                    sampleRate = outFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    channels = outFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                } else if (outIndex >= 0) {
                    ByteBuffer buffer = codec.getOutputBuffer(outIndex);
                    // Copies exactly info.size bytes starting at info.offset. The buffer must be
                    // released after the copy so the codec can reuse it.
                    byte[] chunk = new byte[info.size];
                    buffer.position(info.offset);
                    buffer.get(chunk);
                    out.write(chunk);
                    codec.releaseOutputBuffer(outIndex, false);
                    // The loop ends only when the decoder flags end-of-stream on its output, so
                    // all decoded audio has been written before returning.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                }
            }
            return new int[]{sampleRate, channels};
        } finally {
            // The codec is only stopped and released if it was created; it is still null when
            // setDataSource or the track search fails.
            out.close();
            if (codec != null) {
                codec.stop();
                codec.release();
            }
            extractor.release();
        }
    }

    /**
     * Keeps the first result of the best match and releases the waiting caller on a result or an
     * error.
     */
    private static class Listener implements RecognitionListener {
        /**
         * Both fields are the same objects recognize waits on and reads from.
         */
        private final String[] result;
        private final CountDownLatch done;

        Listener(String[] result, CountDownLatch done) {
            this.result = result;
            this.done = done;
        }

        @Override
        public void onResults(Bundle results) {
            ArrayList<String> texts = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            if (texts != null && !texts.isEmpty()) {
                result[0] = texts.get(0);
            }
            // Counts down even when the list is empty, so the caller returns null right away
            // instead of waiting for the timeout.
            done.countDown();
        }

        @Override
        public void onError(int error) {
            CLog.e(TAG, "recognizer error " + error);
            // result stays null, so recognize returns null after an error.
            done.countDown();
        }

        /**
         * The remaining callbacks report progress that this proxy does not use.
         */
        @Override
        public void onReadyForSpeech(Bundle params) {
        }

        @Override
        public void onBeginningOfSpeech() {
        }

        @Override
        public void onRmsChanged(float rmsdB) {
        }

        @Override
        public void onBufferReceived(byte[] buffer) {
        }

        @Override
        public void onEndOfSpeech() {
        }

        @Override
        public void onPartialResults(Bundle partialResults) {
        }

        @Override
        public void onEvent(int eventType, Bundle params) {
        }
    }
}
