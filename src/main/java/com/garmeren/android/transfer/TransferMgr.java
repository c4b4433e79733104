/*
 * Uploads local files to S3 and rewrites stored file URLs into presigned or CDN URLs the app can
 * read. Each instance builds one S3 client, either from the TransferConfig defaults or from the
 * bucket named in a domain. That client backs the TransferUtility used by upload, resume, pause
 * and cancel, and also the QueueThread worker, which drains a blocking queue of StreamEntry rows
 * with putObject. Queue entries are saved to the database before they are queued and deleted only
 * after their upload succeeds, so reloadQueue can queue them again later. The static signUrl
 * caches presigned URLs as SignedURL rows for as long as the URLs stay valid.
 */
package com.garmeren.android.transfer;

import android.content.Context;
import android.text.TextUtils;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.amazonaws.AmazonClientException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.event.ProgressEvent;
import com.amazonaws.event.ProgressListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferType;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.garmeren.android.AppConfiguration;
import com.garmeren.android.model.SignedURL;
import com.garmeren.android.utils.Constant;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TransferMgr {
    public static final String S3FOLDER_FLASH = "flash";
    public static final String S3FOLDER_COVER = "cover";
    public static final String S3FOLDER_FILE  = "file";

    /**
     * Built by either constructor over sS3Client; every transfer method below uses it, so a
     * constructor must have finished first.
     */
    private TransferUtility sTransferUtility;
    private AmazonS3Client  sS3Client;
    private AWSCredentials credentials;

    /**
     * Bucket that enqueue and upload write to, read from TransferConfig or parsed out of a domain.
     */
    private String s3Bucket;

    /**
     * Incremented by enqueue only; it is never decreased or reset, and reloadQueue does not add to
     * it, so onProgress reports it as the total against the remaining queue size.
     */
    private int totalQueue = 0;

    /**
     * Created lazily by enqueue or reloadQueue and polled by QueueThread; the blocking queue hands
     * entries from the caller thread to the worker without extra locking.
     */
    private LinkedBlockingQueue<StreamEntry> uploadQueue;
    private TransferQueueListener queueListener;
    /**
     * enqueue and reloadQueue start a worker only while this is null; finishQueue and clearQueue
     * clear its running flag and null this field.
     */
    private QueueThread queueThread;

    /**
     * Uses the bucket, keys and region id from TransferConfig: region id 10 selects CN_NORTH_1 and
     * any other value selects US_WEST_2. The client retries a failed request up to 3 times.
     */
    public TransferMgr(Context context) {
        TransferConfig transferConfig = TransferConfig.get();
        s3Bucket = transferConfig.getS3Bucket();
        if ( sS3Client == null ) {
            credentials = new BasicAWSCredentials(transferConfig.getAccessKey(), transferConfig.getSecretKey());
            ClientConfiguration clientConfiguration = new ClientConfiguration();
            clientConfiguration.withMaxErrorRetry(3);
            sS3Client = new AmazonS3Client(credentials, clientConfiguration);
            if ( transferConfig.getS3Region() == 10 ) {
                sS3Client.setRegion(Region.getRegion(Regions.CN_NORTH_1));
            } else {
                sS3Client.setRegion(Region.getRegion(Regions.US_WEST_2));
            }
            // Runs after setRegion so that a configured endpoint replaces the regional one.
            useEndpoint(transferConfig);
        }
        if ( sTransferUtility == null ) {
            sTransferUtility = new TransferUtility(sS3Client, context);
        }
    }

    /**
     * Takes the bucket from a host of the form bucket.s3...: the text before "s3" minus the one
     * separator character. For example, "pics.s3-us-west-2.amazonaws.com" gives "pics". The domain
     * must contain "s3" after at least one character, or substring throws. A "cn" anywhere in the
     * domain picks the China keys and CN_NORTH_1.
     */
    public TransferMgr(Context context, String domain) {
        TransferConfig transferConfig = TransferConfig.get();
        s3Bucket = domain.substring(0, domain.indexOf("s3") -1);
        final  boolean isInChina = domain.contains("cn");
        if ( sS3Client == null ) {
            credentials = new BasicAWSCredentials(transferConfig.getAccessKey(isInChina), transferConfig.getSecretKey(isInChina));
            ClientConfiguration clientConfiguration = new ClientConfiguration();
            clientConfiguration.withMaxErrorRetry(3);
            sS3Client = new AmazonS3Client(credentials, clientConfiguration);
            sS3Client.setRegion(Region.getRegion(isInChina ? Regions.CN_NORTH_1 : Regions.US_WEST_2));
            useEndpoint(transferConfig);
        }
        if ( sTransferUtility == null ) {
            sTransferUtility = new TransferUtility(sS3Client, context);
        }
    }

    /**
     * A null or empty s3Endpoint keeps the regional endpoint; a custom one also turns on
     * path-style addressing, which puts the bucket in the path instead of the host name.
     */
    private void useEndpoint(TransferConfig transferConfig) {
        if ( !TextUtils.isEmpty(transferConfig.s3Endpoint) ) {
            sS3Client.setEndpoint(transferConfig.s3Endpoint);
            sS3Client.setS3ClientOptions(new S3ClientOptions().withPathStyleAccess(true));
        }
    }

    /**
     * An RTMP URL gets its domain swapped for the vhost. A marked URL with a /file/ path gets a
     * presigned S3 GET URL, and other marked URLs not on the file host go through convertCDN. Any
     * exception is printed and the input comes back unchanged.
     */
    public static String signUrl(String oriUrl) {
        try {
            if (oriUrl != null && null != AppConfiguration.get().rtmpDomain && oriUrl.contains(AppConfiguration.get().rtmpDomain) && !TextUtils.isEmpty(AppConfiguration.get().rtmpVhost)) {
                // replaceAll reads rtmpDomain as a regular expression, so a dot in it matches any
                // character.
                oriUrl = oriUrl.replaceAll(AppConfiguration.get().rtmpDomain, AppConfiguration.get().rtmpVhost);
            } else {
                String signedUrl;

                String url = oriUrl;
                // Drops the query string so the object key and the cache lookup ignore any earlier
                // signature; a "?" at index 0 is kept, since indexOf must be above 0.
                if ( url.indexOf("?") > 0 ) {
                    url = url.substring(0,url.indexOf("?"));
                }
                // Only URLs containing this marker are signed or sent to the CDN; all others
                // return unchanged.
                if(oriUrl.contains("garmeren")){
                    // Matches from the first "/file/" to the end of the query-free URL;
                    // substring(1) removes the leading slash, so ".../file/a/b.jpg" gives the key
                    // "file/a/b.jpg".
                    Pattern bucket = Pattern.compile("(/file/)(.*?)($)");
                    Matcher bucketMatcher = bucket.matcher(url);
                    if ( bucketMatcher.find() ) {
                        url = bucketMatcher.group();
                        url = url.substring(1);

                        //判断是china还是US bucket
                        String ak;
                        String sk;
                        String bucketName;
                        Region regionName;

                        Pattern domain = Pattern.compile("(//)(.*?)(/)");
                        Matcher domainMatcher = domain.matcher(oriUrl);
                        if (domainMatcher.find()) {
                            String downUrl = domainMatcher.group();
                            // Only a host equal to the China bucket name selects the China keys
                            // and region; any other host uses the US ones.
                            String inChina = "//" + TransferConfig.get().getS3Bucket(true) + "/";
                            if (downUrl.contains(inChina)) {
                                ak = TransferConfig.get().cnS3Access;
                                sk = TransferConfig.get().getSecretKey(true);
                                bucketName = TransferConfig.get().getS3Bucket(true);
                                regionName = Region.getRegion(Regions.CN_NORTH_1);
                            } else {
                                ak = TransferConfig.get().usS3Access;
                                sk = TransferConfig.get().getSecretKey(false);
                                bucketName = TransferConfig.get().getS3Bucket(false);
                                regionName = Region.getRegion(Regions.US_WEST_2);
                            }
                        } else {
                            // With no host in the URL, the default keys and bucket apply, and
                            // region id 10 again means CN_NORTH_1.
                            ak = TransferConfig.get().getAccessKey();
                            sk = TransferConfig.get().getSecretKey();
                            bucketName = TransferConfig.get().getS3Bucket();
                            if (TransferConfig.get().getS3Region() == 10) {
                                regionName = Region.getRegion(Regions.CN_NORTH_1);
                            } else {
                                regionName = Region.getRegion(Regions.US_WEST_2);
                            }
                        }
                        // 本地缓存签名
                        String sign = getSignedUrl(url);
                        String downloadUrl;
                        if (sign == null) {
                            // The link expires TIME_ONE_DAY * 6 after signing, the same age at
                            // which getSignedUrl drops a cached row, so the cache does not return
                            // a link past its expiry.
                            Date expiration = new Date(System.currentTimeMillis() + Constant.TIME_ONE_DAY * 6);
                            AWSCredentials credentials = new BasicAWSCredentials(ak, sk);
                            // A fresh client is built for each signing because the keys and region
                            // depend on the URL, and the instance client is not reachable from
                            // this static method.
                            AmazonS3Client s3Client = new AmazonS3Client(credentials);
                            s3Client.setRegion(regionName);
                            URL surl = s3Client.generatePresignedUrl(bucketName, url, expiration);
                            downloadUrl = surl.toString();
                            saveSignedUrl(url, downloadUrl);
                        } else {
                            downloadUrl = sign;
                        }
                        signedUrl = downloadUrl;
                        oriUrl = signedUrl;
                    } else if(!oriUrl.contains("file.garmeren.com")){
                        oriUrl = convertCDN(oriUrl);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return oriUrl;
    }

    /**
     * Inserts a new row on every call; it is reached only after getSignedUrl found no fresh row
     * for this key.
     */
    private static void saveSignedUrl(String url, String signUrl){
        SignedURL signedURL=new SignedURL(url,signUrl,System.currentTimeMillis());
        signedURL.save();
    }
    /**
     * Returns the cached link while the row is younger than TIME_ONE_DAY * 6, otherwise null. An
     * expired row is deleted so the caller signs a new link and stores it.
     */
    private static String getSignedUrl(String url){
        String sign= null;
        SignedURL signedURL = new Select().from(SignedURL.class).where("url=?",url).executeSingle();
        if(signedURL!=null){
            if(System.currentTimeMillis()-signedURL.time< Constant.TIME_ONE_DAY*6){
                sign=signedURL.sign;
            }else{
                signedURL.delete();
            }
        }
        return sign;
    }

    public static String convertCDN(String oldString) {
        String newString = oldString;
        if ( oldString.contains("/flash/") && ( oldString.contains(TransferConfig.get().usS3Domain)|| oldString.contains(TransferConfig.get().cnS3Domain)) ) {
            // If a URL contains both domains, the China CDN wins.
            final  boolean isInChina = oldString.contains(TransferConfig.get().cnS3Domain);
            String cdnDomain = TransferConfig.get().getCdn(isInChina);

            if ( !TextUtils.isEmpty(cdnDomain) ) {
                newString = oldString.replaceFirst("(http://)(.*?)(/)", "http://" + cdnDomain+"/");
            }
        }

        return newString;
    }

    public void setQueueListener(TransferQueueListener listener) {
        queueListener = listener;
    }

    /**
     * Saves the entry first, so reloadQueue can find it again by the same queueId, then queues it
     * and starts a worker if none is running. Returns the database id. An interrupted put leaves
     * the row saved but not queued, and totalQueue is still incremented.
     */
    public long enqueue(Long queueId, String key, String filepath, Integer maxAge) {
        StreamEntry entry = new StreamEntry(queueId,key,s3Bucket, filepath, maxAge, System.currentTimeMillis());
        entry.save();

        if (uploadQueue == null) {
            uploadQueue = new LinkedBlockingQueue<>();
        }
        try {
            uploadQueue.put(entry);

            if ( queueThread == null ) {
                queueThread = new QueueThread();
                queueThread.start();
            }
        } catch (InterruptedException ie) {
            ie.printStackTrace();
        }

        totalQueue++;

        return entry.getDbId();
    }

    /**
     * Adds every saved row for queueId to the in-memory queue and starts a worker if needed. The
     * result is true when the queue is non-empty afterwards, and that count includes entries
     * queued before this call.
     */
    public boolean reloadQueue(Long queueId) {

        List<StreamEntry> lstEntry = new Select().from(StreamEntry.class).where("queueid=?", queueId).execute();

        if (uploadQueue == null) {
            uploadQueue = new LinkedBlockingQueue<>();
        }
        uploadQueue.addAll(lstEntry);

        boolean bExist = uploadQueue.size() > 0;

        if ( uploadQueue.size() > 0 ) {
            if ( queueThread == null ) {
                queueThread = new QueueThread();
                queueThread.start();
            }
        }

        return bExist;
    }

    /**
     * Stops the worker after its current step and empties the queue but keeps the database rows,
     * so reloadQueue can pick them up later. Does nothing when no worker was started.
     */
    public void finishQueue() {
        if ( queueThread != null ) {
            queueThread.running = false;
            queueThread = null;
            uploadQueue.clear();
        }
    }

    /**
     * Unlike finishQueue, also deletes the saved rows for queueId, and does so even when no worker
     * is running.
     */
    public void clearQueue(Long queueId) {
        if ( queueThread != null ) {
            queueThread.running = false;
            queueThread = null;
            uploadQueue.clear();
        }
        new Delete().from(StreamEntry.class).where("queueid=?", queueId).execute();
    }

    /**
     * Sends one file through TransferUtility instead of the worker queue, with cache max-age
     * TIME_ONE_DAY * 7 / 1000. Returns the database id of the row that tracks it.
     */
    public long upload(final String key, final String path, final TransferUploadListener listener) {
        final StreamEntry entry = new StreamEntry(0L, key, s3Bucket, path, 0, System.currentTimeMillis());
        ObjectMetadata mS3ManifestMeta = new ObjectMetadata();
        mS3ManifestMeta.setCacheControl("max-age=" + Constant.TIME_ONE_DAY * 7 / 1000);

        TransferObserver s3Observer = sTransferUtility.upload(s3Bucket, key, new File(path), mS3ManifestMeta);
        // The transfer id is stored negated; resume turns it back with Math.abs. The row is saved
        // only once that id is known.
        entry.queueId = -Long.valueOf(s3Observer.getId());
        entry.save();

        s3Observer.setTransferListener(new TransferListener() {

            @Override
            public void onError(int id, Exception e) {
                if ( listener != null ) {
                    listener.onFailure(entry.getDbId());
                }
                e.printStackTrace();
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {

            }

            @Override
            public void onStateChanged(int id, TransferState newState) {
                // The row is deleted only on COMPLETED with a listener present; after an error it
                // stays, so resume can load it.
                if ( TransferState.COMPLETED.equals(newState ) && listener != null ) {
                    listener.onSuccess(entry.getDbId(), path, key);
                    entry.delete();
                }
            }

        });


        return entry.getDbId();

    }

    /**
     * Loads the row by its database id and resumes the transfer whose id is stored in it. An
     * unknown streamId gives a null entry and a NullPointerException. Completion here does not
     * delete the row.
     */
    public void resume(Long streamId, final TransferUploadListener listener) {
        final StreamEntry entry = StreamEntry.load(StreamEntry.class, streamId);

        TransferObserver s3Observer = sTransferUtility.resume((int) Math.abs(entry.queueId));

        if ( listener != null ) {
            s3Observer.setTransferListener(new TransferListener() {
                @Override
                public void onError(int id, Exception e) {
                    if ( listener != null ) {
                        listener.onFailure(entry.getDbId());
                    }
                }

                @Override
                public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {

                }

                @Override
                public void onStateChanged(int id, TransferState newState) {
                    if (TransferState.COMPLETED.equals(newState) && listener != null) {
                        listener.onSuccess(entry.getDbId(), entry.path, entry.key);
                    }
                }
            });
        }
    }

    public void download(String url, String path, TransferDownloadListener downloadListener) {

    }

    /**
     * Takes the TransferUtility transfer id, not the database id that upload returns.
     */
    public void pause(int uploadId) {
        sTransferUtility.pause(uploadId);
    }

    public void pauseAll(TransferType type) {
        sTransferUtility.pauseAllWithType(type);
    }

    public void cancelAll(TransferType type) {
        sTransferUtility.cancelAllWithType(type);
    }

    public TransferObserver getTransferInfo(int uploadId) {
        TransferObserver obj = sTransferUtility.getTransferById(uploadId);

        return obj;
    }

    /**
     * Worker that uploads queued entries one at a time with a blocking putObject on the shared
     * client; a failed entry is kept and retried until it succeeds or running is cleared.
     */
    public class QueueThread extends Thread {
        /**
         * Checked once per loop pass, so a stop takes effect only after the current upload, poll
         * or retry sleep ends.
         */
        public boolean running = true;

        @Override
        public void run() {
            StreamEntry entry = null;
            int retry = 0;
            while (running) {
                try {
                    // A failed entry stays in entry, so a new one is polled only after a success
                    // or a missing file; the one-second timeout lets the loop notice when running
                    // goes false.
                    if (entry == null) {
                        entry = uploadQueue.poll(1, TimeUnit.SECONDS);
                    }
                    if (entry != null) {
                        entry.time = System.currentTimeMillis();
                        File mainfest = new File(entry.path);
                        // A missing file drops the entry from memory without retrying, but its
                        // database row stays.
                        if (!mainfest.exists()) {
                            new FileNotFoundException(entry.path).printStackTrace();
                            entry = null;
                            continue;
                        }

                        PutObjectRequest por = new PutObjectRequest(entry.bucket, entry.key, new File(entry.path));
                        por.setGeneralProgressListener(new ProgressListener() {
                            public void progressChanged(ProgressEvent progressEvent) {
                            }
                        });

                        ObjectMetadata mS3ManifestMeta = new ObjectMetadata();
                        // maxAge 1 gives a two-second cache; any other value gives TIME_ONE_DAY *
                        // 7 / 1000.
                        if (entry.maxAge == 1) {
                            mS3ManifestMeta.setCacheControl("max-age=2");
                        } else {
                            mS3ManifestMeta.setCacheControl("max-age=" + Constant.TIME_ONE_DAY * 7 / 1000);
                        }

                        por.setMetadata(mS3ManifestMeta);
                        boolean isSuccess = false;
                        try {
                            // Both S3 service errors and client errors leave isSuccess false,
                            // which leads to a retry of the same entry.
                            sS3Client.putObject(por);
                            isSuccess = true;
                        } catch (AmazonS3Exception sse) {
                            sse.printStackTrace();
                        } catch (AmazonClientException sce) {
                            // Amazon S3 couldn't be contacted for a response, or the client
                            // couldn't parse the response from Amazon S3.
                            sce.printStackTrace();
                        }

                        if (isSuccess) {
                            // Deletes the database row, then marks the local file for deletion
                            // when the JVM exits, not now.
                            entry.delete();
                            File file = new File(entry.path);
                            file.deleteOnExit();

                            retry = 0;
                            if (queueListener != null) {
                                queueListener.onSuccess(entry.bucket, entry.path, entry.key, entry.time);
                                // Reports the remaining count against the total; after three
                                // enqueues and the first success this is (2, 3).
                                queueListener.onProgress(uploadQueue.size(), totalQueue);
                            }
                            entry = null;
                        } else {
                            retry++;
                            // The same entry is tried again, one second later for each failure
                            // in a row, at most 30 seconds apart.
                            Thread.sleep(Math.min(retry, 30) * 1000L);
                        }
                    }
                } catch (InterruptedException ie) {
                    // An interrupt is only printed, and the loop goes on while running is still
                    // true.
                    ie.printStackTrace();
                }
            }
        }
    }
}
