package com.garmeren.android.activities;

import android.content.Context;
import android.os.Bundle;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.SystemUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The launcher: loads the launch configuration, then shows the home screen.
 */
public class MainActivity extends DefaultActivity {

    private static final String TAG = "MainActivity";

    /**
     * Fetches the launch configuration document from the manifest's CONFIG_URL and feeds it to
     * AppConfiguration and TransferConfig; blocking, so call it off the main thread.
     */
    public static boolean loadLaunchConfiguration(Context context) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(SystemUtil.getApplicationMetaData(context, "CONFIG_URL")).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
            String document = out.toString("UTF-8");
            AppConfiguration.get().parseInitData(document);
            AppConfiguration.save();
            TransferConfig.get().parseInitData(document);
            return true;
        } catch (Exception e) {
            CLog.e(TAG, "launch configuration: " + e);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
