/* Stand-in for the ad service's init parameters (not rebuilt; see MobAdManager). */
package com.heytap.msp.mobad.api;

public class InitParams {
    public static class Builder {
        public InitParams build() {
            return new InitParams();
        }
    }
}
