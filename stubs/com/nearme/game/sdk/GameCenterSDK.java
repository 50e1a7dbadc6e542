/*
 * Stand-in for the game centre service (sign-in, more games, exit; not rebuilt). Sign-in answers
 * at once as a guest, more games is logged, and exit asks the player to confirm in a dialog.
 */
package com.nearme.game.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;

import com.nearme.game.sdk.callback.ApiCallback;
import com.nearme.game.sdk.callback.GameExitCallback;

public class GameCenterSDK {
    private static final String TAG = "GameCenter";
    private static final GameCenterSDK INSTANCE = new GameCenterSDK();

    public static GameCenterSDK getInstance() {
        return INSTANCE;
    }

    public void doLogin(Context context, ApiCallback callback) {
        Log.i(TAG, "doLogin");
        // Always succeeds at once with "guest"; the real service signs the player in.
        callback.onSuccess("guest");
    }

    public void jumpLeisureSubject() {
        Log.i(TAG, "jumpLeisureSubject: more games");
    }

    public void onExit(Activity activity, GameExitCallback callback) {
        new AlertDialog.Builder(activity)
                .setMessage("Exit the game?")
                .setPositiveButton("Exit", (dialog, which) -> callback.exitGame())
                .setNegativeButton("Cancel", null)
                .show();
    }
}
