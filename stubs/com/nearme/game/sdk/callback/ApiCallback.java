/* Stand-in for the game centre's callback (not rebuilt; see GameCenterSDK). */
package com.nearme.game.sdk.callback;

public interface ApiCallback {
    void onSuccess(String resultMsg);

    void onFailure(String resultMsg, int resultCode);
}
