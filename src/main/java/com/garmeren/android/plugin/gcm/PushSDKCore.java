/*
 * Registers the device for GCM pushes and keeps the server token in step. register asks GCM for an
 * id when none is stored and leaves the server update to the service's onRegistered callback. When
 * an id is already stored, it sends that id to the server unless the server has already confirmed
 * it.
 */
package com.garmeren.android.plugin.gcm;

import android.content.Context;
import android.text.TextUtils;

import com.garmeren.android.common.push.PushCore;
import com.garmeren.android.httpproxy.CommonProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.utils.SystemUtil;

public class PushSDKCore implements PushCore {

    @Override
    public void register(final Context context) {
        GCMRegistrar.checkDevice(context);
        GCMRegistrar.checkManifest(context);
        final String regId = GCMRegistrar.getRegistrationId(context);
        if (TextUtils.isEmpty(regId)) {
            GCMRegistrar.register(context, SystemUtil.getApplicationMetaData(context, "GCM_SENDER_ID"));
        } else {
            if (!GCMRegistrar.isRegisteredOnServer(context)) {
                // Any ret other than 1 unregisters the device from GCM instead of keeping an id
                // the server has not accepted.
                CommonProxy.getInstance().setToken(regId, new BaseCallback() {
                    @Override
                    public void callback() {
                        if (ret == 1) {
                            GCMRegistrar.setRegisteredOnServer(context, true);
                        } else {
                            GCMRegistrar.unregister(context);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void unregister(Context context) {
        GCMRegistrar.unregister(context);
    }

    @Override
    public String getPushId(Context context) {
        return GCMRegistrar.getRegistrationId(context);
    }
}
