/*
 * Stand-in for the ad service's native ad (not rebuilt; see MobAdManager). It serves one plain ad
 * whose image and logo are solid-colour PNG files in the app's cache, and logs its exposure and
 * clicks.
 */
package com.heytap.msp.mobad.api.ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;

import com.heytap.msp.mobad.api.MobAdManager;
import com.heytap.msp.mobad.api.listener.INativeAdListener;
import com.heytap.msp.mobad.api.params.INativeAdData;
import com.heytap.msp.mobad.api.params.INativeAdFile;
import com.heytap.msp.mobad.api.params.NativeAdError;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class NativeAd {
    private final Context context;
    private final String posId;
    private final INativeAdListener listener;

    public NativeAd(Context context, String posId, INativeAdListener listener) {
        this.context = context;
        this.posId = posId;
        this.listener = listener;
    }

    public void loadAd() {
        MobAdManager.load(context, () -> listener.onAdSuccess(Collections.singletonList(new Data())),
                () -> listener.onAdFailed(new NativeAdError(-1, "no network")));
    }

    private INativeAdFile image(String name, int color, int width, int height) {
        File file = new File(context.getCacheDir(), name + ".png");
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.e(MobAdManager.TAG, "native ad image: " + e);
        }
        String url = "file://" + file.getAbsolutePath();
        return () -> url;
    }

    private class Data implements INativeAdData {
        private final List<INativeAdFile> images = Collections.singletonList(image("native_ad_image", 0xFF43A047, 64, 32));
        private final INativeAdFile logo = image("native_ad_logo", 0xFFE53935, 16, 16);

        public boolean isAdValid() {
            return true;
        }

        public List<INativeAdFile> getImgFiles() {
            return images;
        }

        public INativeAdFile getLogoFile() {
            return logo;
        }

        public String getTitle() {
            return "Native ad " + posId;
        }

        public String getDesc() {
            return "A plain ad from the ad stand-in";
        }

        public String getClickBnText() {
            return "Open";
        }

        public void onAdShow(View view) {
            Log.i(MobAdManager.TAG, "native ad shown");
        }

        public void onAdClick(View view) {
            Log.i(MobAdManager.TAG, "native ad clicked");
        }
    }
}
