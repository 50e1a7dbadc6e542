/*
 * Stand-in for the Unity engine's player (the engine is not rebuilt): a plain view in place of the
 * game's screen. It logs each lifecycle and input call that the activity forwards to it, and each
 * message sent to the game, so that a run shows what the engine was told.
 */
package com.unity3d.player;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;
import android.view.InputEvent;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    private static final String TAG = "UnityPlayer";

    public UnityPlayer(Context context) {
        super(context);
        setBackgroundColor(0xFF1565C0);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    /**
     * Only logs, unlike Unity, which calls the named method on that GameObject with arg.
     */
    public static void UnitySendMessage(String gameObject, String method, String arg) {
        Log.i(TAG, "UnitySendMessage " + gameObject + "." + method + "(\"" + arg + "\")");
    }

    public void pause() {
        Log.i(TAG, "pause");
    }

    public void resume() {
        Log.i(TAG, "resume");
    }

    public void start() {
        Log.i(TAG, "start");
    }

    public void stop() {
        Log.i(TAG, "stop");
    }

    public void lowMemory() {
        Log.i(TAG, "lowMemory");
    }

    public void configurationChanged(Configuration newConfig) {
        Log.i(TAG, "configurationChanged orientation=" + newConfig.orientation);
    }

    public void windowFocusChanged(boolean hasFocus) {
        Log.i(TAG, "windowFocusChanged " + hasFocus);
    }

    public boolean injectEvent(InputEvent event) {
        Log.i(TAG, "injectEvent " + event);
        return true;
    }
}
