/* Stand-in for the ad service's reward video listener (not rebuilt; see MobAdManager). */
package com.heytap.msp.mobad.api.listener;

public interface IRewardVideoAdListener {
    void onAdSuccess();

    void onAdFailed(String msg);

    void onAdFailed(int code, String msg);

    void onAdClick(long playTime);

    void onVideoPlayStart();

    void onVideoPlayComplete();

    void onVideoPlayError(String errorMsg);

    void onVideoPlayClose(long playTime);

    void onLandingPageOpen();

    void onLandingPageClose();

    void onReward(Object... args);
}
