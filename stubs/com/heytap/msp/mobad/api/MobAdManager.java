/*
 * Stand-in for the ad service (not rebuilt). It serves a plain ad to every load while the device
 * has a connected network and fails the load through the listener when it has none; callbacks
 * arrive on the main thread, as the service's do.
 */
package com.heytap.msp.mobad.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class MobAdManager {
    public static final String TAG = "MobAd";
    private static final MobAdManager INSTANCE = new MobAdManager();

    public static MobAdManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context, String appId, InitParams params) {
        Log.i(TAG, "init " + appId);
    }

    public void exit(Context context) {
        Log.i(TAG, "exit");
    }

    /** Runs an ad load on the main thread: the success action when the device is online, else the failure. */
    public static void load(Context context, Runnable success, Runnable failure) {
        new Handler(Looper.getMainLooper()).post(() -> {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            (info != null && info.isConnected() ? success : failure).run();
        });
    }
}
