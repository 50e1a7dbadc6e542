/* Stand-in for the ad service's reward video (not rebuilt; see MobAdManager): a shown video plays to its end at once. */
package com.heytap.msp.mobad.api.ad;

import android.content.Context;

import com.heytap.msp.mobad.api.MobAdManager;
import com.heytap.msp.mobad.api.listener.IRewardVideoAdListener;
import com.heytap.msp.mobad.api.params.RewardVideoAdParams;

public class RewardVideoAd {
    private final Context context;
    private final IRewardVideoAdListener listener;

    public RewardVideoAd(Context context, String posId, IRewardVideoAdListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void loadAd(RewardVideoAdParams params) {
        MobAdManager.load(context, listener::onAdSuccess, () -> listener.onAdFailed("reward video: no network"));
    }

    public void showAd() {
        listener.onVideoPlayStart();
        listener.onVideoPlayComplete();
        listener.onReward();
        listener.onVideoPlayClose(0);
    }
}
