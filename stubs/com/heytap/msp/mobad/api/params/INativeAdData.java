/* Stand-in for the ad service's native ad data (not rebuilt; see MobAdManager). */
package com.heytap.msp.mobad.api.params;

import android.view.View;

import java.util.List;

public interface INativeAdData {
    boolean isAdValid();

    List<INativeAdFile> getImgFiles();

    INativeAdFile getLogoFile();

    String getTitle();

    String getDesc();

    String getClickBnText();

    void onAdShow(View view);

    void onAdClick(View view);
}
