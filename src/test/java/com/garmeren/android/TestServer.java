package com.garmeren.android;

import android.content.pm.PackageInfo;

import com.garmeren.android.activities.MainActivity;

import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import webservice.ReplacementServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the replacement web server on a free loopback port (once per test JVM), points the app's
 * CONFIG_URL at it and loads the launch configuration the way the launcher does.
 */
public final class TestServer {

    private static ReplacementServer server;

    public static synchronized String start() {
        // One server per JVM. Port 0 lets the system pick a free port, and the hook stops the
        // server when the JVM exits.
        if (server == null) {
            server = ReplacementServer.start(0);
            Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        }
        // This runs on every call, not only the first, because each test gets a fresh application
        // whose metadata needs the URL again.
        String configUrl = "http://127.0.0.1:" + server.getPort() + "/config";
        android.app.Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.applicationInfo.metaData.putString("CONFIG_URL", configUrl);
        // The test fails here if the launch configuration cannot be loaded from the server.
        assertTrue(MainActivity.loadLaunchConfiguration(app));
        return "127.0.0.1:" + server.getPort();
    }

    /** Gives the account a balance (its profile's CashPoints), which only a test can. */
    public static void giveCashPoints(long account, int amount) {
        server.giveCashPoints(account, amount);
    }

    /** The contacts the account invited, as the app named them. */
    public static List<String> invitations(long account) {
        return server.invitations(account);
    }

    /** Waits for an asynchronous callback that counts down the latch. */
    public static void await(CountDownLatch latch) throws InterruptedException {
        // Fails with a message after 20 s instead of hanging on a callback that never comes.
        assertTrue("callback not called in time", latch.await(20, TimeUnit.SECONDS));
    }

    private TestServer() {
    }
}
