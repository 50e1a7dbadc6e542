/* Stand-in for the ad service's native ad listener (not rebuilt; see MobAdManager). */
package com.heytap.msp.mobad.api.listener;

import com.heytap.msp.mobad.api.params.INativeAdData;
import com.heytap.msp.mobad.api.params.NativeAdError;

import java.util.List;

public interface INativeAdListener {
    void onAdFailed(NativeAdError error);

    void onAdSuccess(List<INativeAdData> adList);

    void onAdError(NativeAdError error, INativeAdData data);
}
