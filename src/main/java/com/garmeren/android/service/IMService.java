/*
 * Runs a started Android service that keeps one IRC connection open for the configured account and
 * turns its traffic into events on the app's EventBus. Callers use the static helpers, which send
 * intents that onStartCommand routes to the handle* methods; network calls run on short-lived
 * threads. ServiceCallback receives connection events: it triggers reconnects, rejoins the stored
 * channel after registration, and passes incoming text to ParseTool, which reassembles chunked
 * messages. postHandler moves the results onto the main thread. The isActive, mChannel, mIRCConn
 * and mReconnThread fields are shared by the main thread, the worker threads and the callback, and
 * they decide whether a drop leads to a reconnect or a dispose.
 */
package com.garmeren.android.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.events.IMJoinPartEvent;
import com.garmeren.android.events.IMMessageEvent;
import com.garmeren.android.events.IMQuitEvent;
import com.garmeren.android.irc.IRCCallback;
import com.garmeren.android.irc.IRCConnection;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class IMService extends Service {
    public final static String TAG = "IMService";

    /**
     * Each action string marks one kind of start request; onStartCommand compares the intent
     * action against these and ignores any other action.
     */
    private static final String ACTION_CONNECT = "com.garmeren.android.im.action.connect";
    private static final String ACTION_DISCONNECT = "com.garmeren.android.im.action.disconnect";
    private static final String ACTION_JOIN = "com.garmeren.android.im.action.join";
    private static final String ACTION_PART = "com.garmeren.android.im.action.part";
    private static final String ACTION_SEND = "com.garmeren.android.im.action.send";

    private static final String EXTRA_TARGET = "com.garmeren.android.im.extra.target";
    private static final String EXTRA_MESSAGE = "com.garmeren.android.im.extra.message";
    private static final String EXTRA_CHANNEL = "com.garmeren.android.im.extra.channel";

    private ParseTool mParseTool;
    private NetworkBroadcastReceiver mNetReceiver;
    private IRCConnection mIRCConn;
    private ServiceCallback mCallback;
    private String mChannel;
    private String userName;
    private ReconnectionThread mReconnThread;
    /**
     * True between a connect request and a disconnect request; onDisonnect and ReconnectionThread
     * read it to choose between reconnecting and tearing down.
     */
    private boolean isActive = false;

    /**
     * Set in onCreate and cleared in onDestroy, so the static reconnect, getIMID and isConnected
     * can see the running service's state; it is null whenever the service is not created.
     */
    private static IMService instance;

    /**
     * Created without an explicit Looper, so it is bound to the thread that builds the service
     * (the main thread), and callback threads post through it. The what codes are 0 for a full
     * message, 1 for a join, 2 for a part and 3 for a quit. For joins, parts and quits, the
     * account id is parsed from the nick.
     */
    private Handler postHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                IMPacket pkg = (IMPacket) msg.obj;
                String message = Util.joinString(pkg.segments, "");
                EventBus.getBus().post(new IMMessageEvent(message));
            } else if (msg.what == 1) {
                EventBus.getBus().post(new IMJoinPartEvent(1, msg.obj.toString(), parseAccountId(msg.obj.toString())));
            } else if (msg.what == 2) {
                EventBus.getBus().post(new IMJoinPartEvent(-1, msg.obj.toString(), parseAccountId(msg.obj.toString())));
            } else if (msg.what == 3) {
                EventBus.getBus().post(new IMQuitEvent(msg.obj.toString(), parseAccountId(msg.obj.toString())));
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        // The nick is "A", the account id, "t", then the last five characters of UDID. For
        // example, account 42 with a UDID ending in "9c1ef" gives "A42t9c1ef". The UDID must have
        // at least five characters, or substring throws.
        userName = "A" + AppConfiguration.get().ACCOUNT_ID + "t"
                + AppConfiguration.get().UDID.substring(AppConfiguration.get().UDID.length() - 5);
        mCallback = new ServiceCallback();
        mParseTool = new ParseTool();
    }

    /**
     * The instance must already exist, or this throws. userName is rebuilt at once, while the
     * disconnect and connect intents run later, so the new nick only takes effect when
     * handleConnect creates a fresh connection.
     */
    public static void reconnect(Context ctx){
        disconnect(ctx);
        instance.userName = "A" + AppConfiguration.get().ACCOUNT_ID + "t"
                + AppConfiguration.get().UDID.substring(AppConfiguration.get().UDID.length() - 5);
        connect(ctx);
    }

    public static void connect(Context context) {
        Intent intent = new Intent(context, IMService.class);
        intent.setAction(ACTION_CONNECT);
        context.startService(intent);
    }

    public static void disconnect(Context context) {
        Intent intent = new Intent(context, IMService.class);
        intent.setAction(ACTION_DISCONNECT);
        context.startService(intent);
    }

    /**
     * A null context is silently ignored here and in partChannel, but the sendMessage helpers
     * would throw on one.
     */
    public static void joinChannel(Context context, String channel) {
        if (context != null) {
            Intent intent = new Intent(context, IMService.class);
            intent.setAction(ACTION_JOIN);
            intent.putExtra(EXTRA_CHANNEL, channel);
            context.startService(intent);
        }
    }

    public static void partChannel(Context context) {
        if (context != null) {
            Intent intent = new Intent(context, IMService.class);
            intent.setAction(ACTION_PART);
            context.startService(intent);
        }
    }

    public static void sendMessage(Context context, String message) {
        Intent intent = new Intent(context, IMService.class);
        intent.setAction(ACTION_SEND);
        intent.putExtra(EXTRA_MESSAGE, message);
        context.startService(intent);
    }

    /**
     * A null or empty target makes handleSend fall back to the joined channel.
     */
    public static void sendMessage(Context context, String target, String message) {
        Intent intent = new Intent(context, IMService.class);
        intent.setAction(ACTION_SEND);
        intent.putExtra(EXTRA_TARGET, target);
        intent.putExtra(EXTRA_MESSAGE, message);
        context.startService(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CONNECT.equals(action)) {
                handleConnect();
            } else if (ACTION_DISCONNECT.equals(action)) {
                handleDisconnect();
            } else if (ACTION_JOIN.equals(action)) {
                final String channel = intent.getStringExtra(EXTRA_CHANNEL);
                handleJoin(channel);
            } else if (ACTION_PART.equals(action)) {
                handlePart();
            } else if (ACTION_SEND.equals(action)) {
                final String target = intent.getStringExtra(EXTRA_TARGET);
                final String msg = intent.getStringExtra(EXTRA_MESSAGE);
                handleSend(target, msg);
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    private void handleConnect() {
        isActive = true;
        // An idle existing connection is dropped so that a new one can be built. While any
        // connection is connecting, the old object is kept, which then blocks the creation step
        // below.
        if (mIRCConn != null && !IRCConnection.isConnecting()) {
            mIRCConn.dispose();
            mIRCConn = null;
        }

        // Nothing connects without a positive account id, while a reconnect is pending, or while a
        // connection object still exists.
        if (AppConfiguration.get().ACCOUNT_ID != null && AppConfiguration.get().ACCOUNT_ID > 0 && mReconnThread == null && mIRCConn == null) {
            mIRCConn = createConnection();
            // connect does network work, so it runs off the main thread, and the connecting state
            // is checked again there in case another connect started in the meantime.
            new Thread() {
                public void run() {
                    if (!IRCConnection.isConnecting()) {
                        String host = SystemUtil.getApplicationMetaData(getApplicationContext(), "IRC_HOST");
                        // The host comes from the application's "IRC_HOST" meta-data, with a
                        // built-in default when it is missing or empty.
                        mIRCConn.connect(TextUtils.isEmpty(host) ? "irc.chat-relay.example" : host);
                    }
                }
            }.start();
        }
    }

    private void handleDisconnect() {
        // Cleared first, so that the disconnect callback after quitServer disposes the connection
        // instead of reconnecting.
        isActive = false;
        if (mIRCConn != null && mIRCConn.isConnected() && !IRCConnection.isConnecting()) {
            mIRCConn.quitServer();
        }
        if ( mNetReceiver != null ) {
            getApplicationContext().unregisterReceiver(mNetReceiver);
            mNetReceiver = null;
        }
        if ( mReconnThread != null ){
            mReconnThread.interrupt();
            mReconnThread = null;
        }
    }

    private void handleJoin(String channel) {
        // The channel is stored even when it cannot be joined now, because onRegister joins
        // mChannel after the next registration.
        mChannel = channel;
        if (mReconnThread == null) {
            if (mIRCConn != null && mIRCConn.isConnected() && !IRCConnection.isConnecting()) {
                new Thread() {
                    public void run() {
                        mIRCConn.joinChannel(mChannel);
                    }
                }.start();
            } else if (!isActive || mIRCConn == null) {
                handleConnect();
            }
        }
    }

    private void handlePart() {
        if (mIRCConn != null && mIRCConn.isConnected() && !IRCConnection.isConnecting()) {
            new Thread() {
                public void run() {
                    // mChannel is cleared only after a part is actually sent. When not connected,
                    // the channel stays and is rejoined on the next registration.
                    mIRCConn.partChannel(mChannel);
                    mChannel = null;
                }
            }.start();
        }
    }

    private void handleSend(final String target, final String message) {
        // Sending requires a joined channel, even when an explicit target is given. Otherwise the
        // request is dropped.
        if (mIRCConn != null && mIRCConn.isConnected() && !IRCConnection.isConnecting() && !TextUtils.isEmpty(mChannel)) {
            new Thread() {
                public void run() {
                    try {
                        // The message must be JSON. Text that fails to parse is logged and never
                        // sent.
                        JSONObject json = new JSONObject(message);
                        if (json.has("ID")) {
                            String id = json.getString("ID");
                            // An "ID" without "[" marks a message to be chunked with that id as
                            // its prefix; every other JSON message goes out whole.
                            if (!id.contains("[")) {
                                sendMessagePart(id, target, message);
                                return;
                            }
                        }
                        mIRCConn.sendMessage(TextUtils.isEmpty(target) ? mChannel : target, message);
                    } catch (JSONException jsone) {
                        jsone.printStackTrace();
                    }
                }
            }.start();
        }
    }

    // Splits the message into "id|total|index|segment" chunks of at most 300 characters
    private void sendMessagePart(String id, String target, String message) {
        int maxSize = 300;
        int length = message.length();
        // The count rounds up. For example, 650 characters gives 2 + 1 = 3 chunks: [0,300),
        // [300,600) and [600,650), sent as "id|3|0|…", "id|3|1|…" and "id|3|2|…".
        int total = length  / maxSize + (length % maxSize > 0 ? 1 : 0);

        for (int index = 0 ; index < total ; index++) {
            String segment;
            if (index < total - 1) {
                segment = message.substring(index * maxSize, (index + 1) * maxSize);
            } else {
                segment = message.substring(index * maxSize);
            }
            mIRCConn.sendMessage(TextUtils.isEmpty(target) ? mChannel : target
                    , id + "|" + total + "|" + index + "|" + segment);
        }
    }

    private IRCConnection createConnection() {
        // Nick, ident and real name are all the current userName, with no aliases, no SSL and
        // UTF-8 encoding. The local variable shadows the field and is only stored by the caller.
        IRCConnection mIRCConn = new IRCConnection( mCallback );
        mIRCConn.setNickname(userName);
        mIRCConn.setAliases(new ArrayList<String>());
        mIRCConn.setIdent(userName);
        mIRCConn.setRealName(userName);
        mIRCConn.setUseSSL(false);
        try {
            mIRCConn.setEncoding("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return mIRCConn;
    }

    /**
     * With internet, at most one delayed ReconnectionThread is started. Without it, a connectivity
     * receiver waits for the network to return and then calls handleConnect.
     */
    private void reconnect() {
        if (SystemUtil.hasInternet(getApplicationContext())) {
            if (mReconnThread == null) {
                mReconnThread = new ReconnectionThread();
                mReconnThread.start();
            }
        } else {
            mNetReceiver = new NetworkBroadcastReceiver();

            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            getApplicationContext().registerReceiver(mNetReceiver, filter);
            CLog.i(TAG, "Listen the network state");
        }
    }

    /**
     * The connection's event sink. These methods run on whatever thread IRCConnection calls them
     * from, so UI-facing events go through postHandler.
     */
    private class ServiceCallback implements IRCCallback {
        @Override
        public void onConnect(boolean ret) {
            if (ret) {
                // A successful connect makes any pending delayed retry unnecessary, so it is
                // interrupted and cleared.
                if (mReconnThread != null) {
                    mReconnThread.interrupt();
                    mReconnThread = null;
                }
            } else {
                reconnect();
            }
        }

        @Override
        public void onRegister() {
            // Registration is the point where joining is possible, so the remembered channel is
            // rejoined after every reconnect.
            if (isActive && mChannel != null) {
                new Thread() {
                    public void run() {
                        mIRCConn.joinChannel(mChannel);
                    }
                }.start();
            }
        }

        @Override
        public void onDisonnect() {
            // An unexpected drop while active schedules a reconnect. After a deliberate
            // disconnect, the connection is disposed so that the next handleConnect can create a
            // new one.
            if ( isActive ) {
                reconnect();
            }
            else if ( mIRCConn != null ) {
                mIRCConn.dispose();
                mIRCConn = null;
            }
        }

        @Override
        public void onQuit(String name) {
            // The quit, join and part callbacks only forward the nick to the main thread with
            // their what code.
            Message msg = postHandler.obtainMessage(3, name);
            postHandler.sendMessage(msg);
        }

        @Override
        public void onJoin( String name) {
            Message msg = postHandler.obtainMessage(1, name);
            postHandler.sendMessage(msg);
        }

        @Override
        public void onPart( String name) {
            Message msg = postHandler.obtainMessage(2, name);
            postHandler.sendMessage(msg);
        }

        @Override
        public void onMessage( String message) {
            mParseTool.put(message);
        }
    }

    /**
     * One incoming message or chunk group. id keys the group, total and index come from the
     * header, parts maps index to chunk text as chunks arrive, count is parts.size(), and segments
     * is the ordered text posted once complete.
     */
    private final class IMPacket {
        public long id;
        public int total;
        public int index;
        public int count;
        public String[] segments;
        public Map<Integer, String> parts;
    }

    private final class ParseTool {
        public final int PACKET_SINGLE = 0;
        public final int PACKET_MULTIPLE = 1;

        Map<Long, IMPacket> packetMap = new HashMap<Long, IMPacket>();

        /**
         * Synchronized because packetMap is shared across callback invocations. A single packet is
         * posted at once; a chunk is merged into the packet with the same id and posted when every
         * index from 0 to total-1 is present.
         */
        public synchronized void put(String message) {
            int type = check(message);
            CLog.e(IMService.TAG, type == PACKET_SINGLE ? "PACKET_SINGLE" : "PACKET_MULTIPLE");
            if( type == PACKET_SINGLE ){
                IMPacket newPkg = parseSingle(message);
                post(newPkg);
            }
            else{
                IMPacket newPkg = parseMultiple(message);
                if (newPkg == null) {
                    return;
                }
                IMPacket inPkg;
                if(packetMap.containsKey(newPkg.id)){
                    inPkg = packetMap.get(newPkg.id);
                    // A chunk whose total disagrees with the stored packet for that id is
                    // discarded.
                    if (inPkg.total != newPkg.total) {
                        return;
                    }
                    // Duplicate indexes keep the first text received.
                    if (!inPkg.parts.containsKey(newPkg.index)) {
                        inPkg.parts.put(newPkg.index, newPkg.parts.get(newPkg.index));
                    }
                }
                else {
                    packetMap.put(newPkg.id, newPkg);
                    inPkg = newPkg;
                }
                inPkg.count = inPkg.parts.size();

                // Because parseMultiple keeps every index within 0 to total-1, reaching total
                // parts means every slot in segments is filled.
                if (inPkg.count >= inPkg.total) {
                    inPkg.segments = new String[inPkg.total];
                    for (Map.Entry<Integer, String> entry : inPkg.parts.entrySet()) {
                        inPkg.segments[entry.getKey()] = entry.getValue();
                    }
                    post(inPkg);
                }
            }
        }

        private int check(String message) {
            // The whole message must match: optional letters, three "digits|" fields, then any
            // text. "." does not match line breaks, so chunk text containing a newline is treated
            // as a single message.
            Pattern p = Pattern.compile("[a-zA-Z]*[0-9]+(\\|)[0-9]+(\\|)[0-9]+(\\|)(.*?)");
            Matcher m = p.matcher(message);
            return m.matches() ? PACKET_MULTIPLE : PACKET_SINGLE;
        }

        private IMPacket parseSingle(String message) {
            IMPacket packet = new IMPacket();
            // Single messages all use id 0 and one segment holding the raw text.
            packet.id = 0;
            packet.total = 1;
            packet.index = 0;
            packet.segments = new String[]{message};
            return packet;
        }

        private IMPacket parseMultiple(String message) {
            IMPacket packet = new IMPacket();

            // Reads the first three "digits|" runs as id, total and index. Leading letters are
            // skipped by find. For example, "7|3|1|hello" gives id 7, total 3, index 1 and content
            // "hello". Numbers too large for long or int return null.
            Pattern p2 = Pattern.compile("[0-9]+(\\|)");
            Matcher m2 = p2.matcher(message);
            try {
                m2.find();
                String idString = m2.group();
                packet.id = Long.parseLong(idString.substring(0,idString.length() - 1));

                m2.find();
                String totalString = m2.group();
                packet.total = Integer.parseInt(totalString.substring(0,totalString.length() - 1));

                m2.find();
                String indexString = m2.group();
                packet.index = Integer.parseInt(indexString.substring(0,indexString.length() - 1));
            } catch (NumberFormatException e) {
                return null;
            }
            // Rejects headers whose index cannot fit the declared total, such as "7|2|2|x".
            if (packet.total <= 0 || packet.index < 0 || packet.index >= packet.total) {
                return null;
            }
            // The chunk text is everything after the third separator, including any further "|"
            // characters.
            String content = message.substring(m2.end());

            packet.parts = new HashMap<Integer, String>();
            packet.parts.put(packet.index, content);

            return packet;
        }

        private void post(IMPacket packet){
            // Removes the assembled group so that a later message reusing the id starts fresh,
            // then hands it to postHandler as what 0.
            packetMap.remove(packet.id);
            Message msg = postHandler.obtainMessage(0, packet);
            postHandler.sendMessage(msg);
        }
    }

    private class NetworkBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs on the main thread. When connectivity returns, the receiver unregisters itself
            // before calling handleConnect, so it fires only once per wait.
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                if (SystemUtil.hasInternet(getApplicationContext())) {
                    CLog.i(TAG, "Receive network state and reconnect");
                    if (mNetReceiver != null) {
                        getApplicationContext().unregisterReceiver(mNetReceiver);
                        mNetReceiver = null;
                    }
                    handleConnect();
                }
            }
        }
    }

    private class ReconnectionThread extends Thread {
        public void run() {
            if (isActive) {
                CLog.i(TAG, "Reconnection thread");
                try {
                    // The one-second delay spaces out retries. An interrupt during the sleep from
                    // a successful connect or a disconnect skips the retry.
                    sleep(1000);
                    // Cleared before calling handleConnect, because handleConnect refuses to
                    // connect while mReconnThread is non-null.
                    mReconnThread = null;
                    if (SystemUtil.hasInternet(getApplicationContext()) ) {
                        handleConnect();
                    }
                } catch (InterruptedException ire) {
                    ire.printStackTrace();
                }
            }
        }
    }

    public static Long parseAccountId(String name) {
        // Finds the first "A" followed by a non-zero digit and further digits and returns that
        // number. For example, "A42t9c1ef" gives 42. Nicks without such a run give 0, and runs too
        // long for a long throw NumberFormatException.
        Pattern p = Pattern.compile("A[1-9]\\d*");
        Matcher m = p.matcher(name);

        Long id = 0L;
        if (m.find()) {
            String aId = m.group();
            aId = aId.substring(1);
            id = Long.parseLong(aId);
        }

        return id;
    }

    /**
     * Returns the current nick, or null when the service is not created.
     */
    public static String getIMID(){
        return instance!=null ? instance.userName : null;
    }

    /**
     * False when the service or its connection does not exist. It does not look at channel
     * membership.
     */
    public static boolean isConnected() {
        return instance!=null && instance.mIRCConn!=null && instance.mIRCConn.isConnected();
    }
}
