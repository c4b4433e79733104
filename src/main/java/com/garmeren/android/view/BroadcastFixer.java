/*
 * Repairs a chat's recorded broadcast by uploading the HLS segments and playlist in its cache
 * folder, then pointing the chat at the uploaded playlist. executeFix lists the files, adds an end
 * tag to a playlist that lacks one, and starts one upload per file with this object as listener.
 * onSuccess and onFailure count the results under the object's lock. When every file has reported,
 * the chat is either updated through ChatProxy or the failure is reported. Results go straight to
 * the caller's ChatCallback and reach the user as a toast through the handler.
 */
package com.garmeren.android.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.ChatChangedEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferUploadListener;
import com.garmeren.android.utils.FileUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.util.List;

public class BroadcastFixer implements TransferUploadListener {

    private TransferMgr transferMgr;
    private String keyPath;
    private Chat chat;
    private File cacheFolder;
    /**
     * Set by executeFix before any upload starts. Its length is the total that the two counters
     * must add up to.
     */
    private File[] files;
    private int successCount = 0;
    private int failCount = 0;
    private ChatCallback callback;
    private Handler handler;
    private Context mContext;

    public BroadcastFixer(Context context, Chat chat, ChatCallback callback) {
        this.mContext = context;
        this.chat = chat;
        this.callback = callback;
        cacheFolder = new File(FileUtil.getDirectory("cache"), chat.getId().toString());
        transferMgr = new TransferMgr(context);
        // For example, account 7 and chat 31 give the key prefix "flash/7/31-".
        keyPath = "flash/" + AppConfiguration.get().ACCOUNT_ID + "/" + chat.ID + "-";

        // A Handler built with no arguments uses the Looper of the thread that constructs it, so
        // the toasts and the bus post run on that thread. Message 0 carries the updated chat and
        // message 1 signals failure.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0) {
                    Toast.makeText(mContext, R.string.fixed, Toast.LENGTH_SHORT).show();
                    EventBus.getBus().post(new ChatChangedEvent(0, (Chat) msg.obj));
                } else if (msg.what == 1) {
                    Toast.makeText(mContext, R.string.fixed_failed, Toast.LENGTH_SHORT).show();
                }
            }
        };
    }

    public void executeFix() {
        files = cacheFolder.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.endsWith(".ts") || filename.endsWith("vod.m3u8");
            }
        });
        // listFiles returns null when the folder is missing or is not a directory. Then, as with
        // an empty folder, nothing is uploaded and failure is reported at once.
        if (files == null || files.length == 0) {
            reportFailure();
            return;
        }
        for (File file : files) {
            if (file.getName().endsWith("vod.m3u8")) {
                // A negative result means the playlist has no end tag. The tag is appended so that
                // the playlist reads as a finished recording.
                int vali = FileUtil.validateEndList(file);
                if (vali < 0) {
                    FileUtil.writeStringToFile("\n#EXT-X-ENDLIST", file, true);
                }
            }
            // The playlist keeps its whole name, and a segment loses its first five characters.
            // For example, "abcde001.ts" is uploaded as "flash/7/31-001.ts".
            String ext = file.getName().substring(file.getName().endsWith("vod.m3u8") ? 0 : 5);
            transferMgr.upload(keyPath + ext, file.getAbsolutePath(), this);
        }
    }

    @Override
    public synchronized void onSuccess(Long id, String path, String key) {
        successCount++;
        // Each uploaded segment is deleted, so a later fix uploads only the segments that failed,
        // plus the playlist.
        if (path.endsWith(".ts")) {
            File ts = new File(path);
            ts.delete();
        }
        // The chat update starts whenever the last result to arrive is a success, even if some
        // uploads failed. In that case the caller gets ret 0, but the handler still shows the
        // success toast.
        if (successCount + failCount == files.length) {
            // The page URL ends in keyPath plus "vod.m3u8". It matches the playlist's upload key
            // when the playlist file is named exactly vod.m3u8.
            String url = "http://" + TransferConfig.get().getS3Domain() + "/" + keyPath + "vod.m3u8";
            List<NameValue> paras = NameValue.list();
            paras.add(new NameValue("pageurl", url));
            ChatProxy.getInstance().chatApi(chat.getFollowingId(), chat.getId(), paras, new ChatCallback() {
                @Override
                public void callback(Chat c, List<Comment> comments) {
                    if (ret == 1) {
                        cacheFolder.delete();
                        BroadcastFixer.this.callback.ret = (failCount == 0) ? 1 : 0;
                        BroadcastFixer.this.callback.callback(c, comments);
                        Message msg = handler.obtainMessage(0, c);
                        handler.sendMessage(msg);
                    } else {
                        reportFailure();
                    }
                }
            });
        }
    }

    @Override
    public synchronized void onFailure(Long id) {
        failCount++;
        // When the last result is a failure, the chat is left unchanged and only the failure is
        // reported.
        if (successCount + failCount == files.length) {
            reportFailure();
        }
    }

    /** Tells the caller, with ret 0, and the user that the fix failed. */
    private void reportFailure() {
        // The callback runs on whichever thread found the failure. Only the toast is handed to the
        // handler's thread.
        callback.ret = 0;
        callback.callback(null, null);
        handler.sendEmptyMessage(1);
    }
}
