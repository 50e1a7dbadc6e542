/* Stand-in for the game centre's exit callback (not rebuilt; see GameCenterSDK). */
package com.nearme.game.sdk.callback;

public interface GameExitCallback {
    void exitGame();
}
