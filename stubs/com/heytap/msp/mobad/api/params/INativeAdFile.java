/* Stand-in for the ad service's native ad file (not rebuilt; see MobAdManager). */
package com.heytap.msp.mobad.api.params;

public interface INativeAdFile {
    String getUrl();
}
