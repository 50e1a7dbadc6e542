/* Stand-in for the ad service's interstitial listener (not rebuilt; see MobAdManager). */
package com.heytap.msp.mobad.api.listener;

public interface IInterstitialAdListener {
    void onAdReady();

    void onAdFailed(String msg);

    void onAdFailed(int code, String msg);

    void onAdShow();

    void onAdClick();

    void onAdClose();
}
