/* Stand-in for the ad service's banner (not rebuilt; see MobAdManager): a plain strip of text. */
package com.heytap.msp.mobad.api.ad;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.heytap.msp.mobad.api.MobAdManager;
import com.heytap.msp.mobad.api.listener.IBannerAdListener;

public class BannerAd {
    private final Activity activity;
    private final TextView view;
    private IBannerAdListener listener;

    public BannerAd(Activity activity, String posId) {
        this.activity = activity;
        view = new TextView(activity);
        view.setBackgroundColor(0xFFFFD54F);
        view.setTextColor(0xFF000000);
        view.setPadding(24, 8, 24, 8);
        view.setText("Banner ad " + posId);
        view.setVisibility(View.GONE);
    }

    public void setAdListener(IBannerAdListener listener) {
        this.listener = listener;
    }

    public View getAdView() {
        return view;
    }

    public void loadAd() {
        MobAdManager.load(activity, () -> {
            view.setVisibility(View.VISIBLE);
            listener.onAdReady();
            listener.onAdShow();
        }, () -> listener.onAdFailed("banner: no network"));
    }
}
