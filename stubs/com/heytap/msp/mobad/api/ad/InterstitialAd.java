/* Stand-in for the ad service's interstitial (not rebuilt; see MobAdManager): a plain dialog. */
package com.heytap.msp.mobad.api.ad;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.heytap.msp.mobad.api.MobAdManager;
import com.heytap.msp.mobad.api.listener.IInterstitialAdListener;

public class InterstitialAd {
    private final Activity activity;
    private final String posId;
    private IInterstitialAdListener listener;

    public InterstitialAd(Activity activity, String posId) {
        this.activity = activity;
        this.posId = posId;
    }

    public void setAdListener(IInterstitialAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        MobAdManager.load(activity, () -> listener.onAdReady(),
                () -> listener.onAdFailed("interstitial: no network"));
    }

    public void showAd() {
        TextView text = new TextView(activity);
        text.setText("Interstitial ad " + posId);
        text.setPadding(48, 48, 48, 48);
        Dialog dialog = new Dialog(activity);
        dialog.setContentView(text);
        dialog.setOnDismissListener(d -> listener.onAdClose());
        dialog.show();
        listener.onAdShow();
    }
}
