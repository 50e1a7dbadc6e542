/*
 * Checks how UnityPlayerActivity answers calls from the game and lifecycle events by watching what
 * they leave behind: log lines under the UnityPlayer, MobAd and GameCenter tags, toasts, dialogs,
 * started intents and the views under the content frame. Each test gets a freshly launched
 * activity with System.exit trapped and the main looper drained. Work the activity posts later,
 * such as ad loads, runs only when a test calls idle, so assertions on its results must come after
 * that call. Going offline makes those loads fail.
 */
package com.mf.icescream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.heytap.msp.mobad.api.ad.NativeAd;
import com.heytap.msp.mobad.api.listener.INativeAdListener;
import com.mf.icescream.privacyview.PrivacyPolicyActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.security.Permission;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerActivityTest {
    /**
     * Kept so the lifecycle test can drive pause, stop, start and resume on the same activity.
     */
    private ActivityController<UnityPlayerActivity> controller;
    private UnityPlayerActivity activity;

    /** Thrown in place of ending the process, so that a test sees System.exit. */
    static class ExitCalled extends SecurityException {
        ExitCalled(int status) {
            super("System.exit(" + status + ")");
        }
    }

    /** Makes System.exit throw ExitCalled instead of ending the process. */
    static void trapExit() {
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                // Thrown from checkExit, which is declared to throw SecurityException, so it
                // surfaces from the System.exit call in whatever code made that call.
                throw new ExitCalled(status);
            }
        });
    }

    @Before
    public void launch() {
        // Trapped before the build, so an exit during launch is caught as well.
        trapExit();
        controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        activity = controller.get();
        // Runs what launch posted, such as the banner load, so every test starts from a settled
        // screen.
        idle();
    }

    @After
    public void restore() {
        System.setSecurityManager(null);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    private static void offline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    private ViewGroup content() {
        return activity.findViewById(android.R.id.content);
    }

    /**
     * Searches each direct child of the content frame, so a hidden ad layout still counts;
     * findViewById also matches the child itself.
     */
    private List<View> nativeContainers() {
        List<View> found = new ArrayList<>();
        for (int i = 0; i < content().getChildCount(); i++) {
            View container = content().getChildAt(i).findViewById(R.id.native_ad_container);
            if (container != null) found.add(container);
        }
        return found;
    }

    @Test
    public void launchShowsFocusedEngineLogsInAndAttachesBannerAtTop() {
        // Child order is part of the check: the engine view comes first and the banner layout
        // second.
        View engine = content().getChildAt(0);
        assertTrue(engine instanceof UnityPlayer);
        assertTrue(engine.isFocused());
        assertTrue(logs("GameCenter").contains("doLogin"));
        LinearLayout banner = (LinearLayout) content().getChildAt(1);
        assertEquals(android.view.Gravity.CENTER_HORIZONTAL | android.view.Gravity.TOP,
                ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity);
        // The banner's view becomes visible only after an online load, which the idle at launch
        // ran.
        assertEquals(View.VISIBLE, banner.getChildAt(0).getVisibility());
    }

    @Test
    public void versionTellsTheGameItsChannel() {
        activity.Version();
        // Matched as one exact log line, so the target object, the method and the argument quoting
        // must all agree.
        assertTrue(logs("UnityPlayer").contains("UnitySendMessage Canvas.Qudao_Call(\"\")"));
    }

    @Test
    public void yinSiOpensThePrivacyPolicy() {
        activity.YinSi();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PrivacyPolicyActivity.class.getName(), started.getComponent().getClassName());
        // Robolectric only records the start, so the policy screen is built from the intent to
        // read its text.
        Activity policy = Robolectric.buildActivity(PrivacyPolicyActivity.class, started).setup().get();
        ViewGroup scroll = (ViewGroup) ((ViewGroup) policy.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(policy.getString(R.string.privacy_policy), ((TextView) scroll.getChildAt(0)).getText().toString());
    }

    @Test
    public void keFuAndMoreGame() {
        activity.KeFu();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("10000000"));
        activity.MoreGame();
        assertTrue(logs("GameCenter").contains("jumpLeisureSubject: more games"));
    }

    @Test
    public void quitAsksToConfirmAndConfirmingEndsTheProcess() {
        activity.Quit();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(activity.isFinishing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        try {
            // The exit runs inside a task posted by the click, so this idle is what throws
            // ExitCalled; the activity must already be finishing by then.
            idle();
            fail("the process was not ended");
        } catch (ExitCalled expected) {
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void backAsksToConfirmAndExitsTheAdManagerAtOnce() {
        // onKeyDown returns false for back, yet the ad manager's exit is logged and the dialog
        // opens before the player answers.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(logs("MobAd").contains("exit"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void gameVideoRewardsTheGameOrToastsWhenOffline() {
        activity.GameVideo1("1");
        // The reward message is logged only after idle, because the ad load is posted.
        idle();
        assertTrue(logs("UnityPlayer").contains("UnitySendMessage AndroidObj.AdSuccessCallBack(\"\")"));

        ShadowLog.clear();
        offline();
        activity.GameVideo1("2");
        idle();
        // The toast text is compared exactly, so any change in wording breaks this test.
        assertEquals("视频加载失败，请稍后再试", ShadowToast.getTextOfLatestToast());
        assertFalse(logs("UnityPlayer").contains("UnitySendMessage AndroidObj.AdSuccessCallBack(\"\")"));
    }

    @Test
    public void chaPingLaysTheNativeAdOverTheGameUntilClosed() {
        activity.ChaPing();
        // A second call while the first load is still pending must not add a second ad layout.
        activity.ChaPing();
        idle();
        assertEquals(1, nativeContainers().size());
        View container = nativeContainers().get(0);
        assertEquals(View.VISIBLE, container.getVisibility());
        // The title and the button text come from the native ad data built for the position id.
        assertEquals("Native ad " + Constant.oppoNativeID, ((TextView) container.findViewById(R.id.title_tv)).getText().toString());
        assertEquals("Open", ((Button) container.findViewById(R.id.click_bn)).getText().toString());
        assertTrue(logs("MobAd").contains("native ad shown"));
        // A click on the container must reach the ad data's onAdClick, which logs it.
        container.performClick();
        assertTrue(logs("MobAd").contains("native ad clicked"));

        container.findViewById(R.id.close_iv).performClick();
        // Closing hides the layout but leaves it in the tree, so the next ChaPing adds a new one
        // and the count becomes two.
        assertEquals(View.GONE, container.getVisibility());
        activity.ChaPing();
        idle();
        assertEquals(2, nativeContainers().size());
    }

    @Test
    public void chaPingTriesAgainAfterAFailedOrEmptyLoad() {
        offline();
        activity.ChaPing();
        // Reads private fields by name, so renaming mNativeAd or listener breaks this test.
        NativeAd empty = ReflectionHelpers.getField(activity, "mNativeAd");
        // Delivers an empty ad list straight to the listener, as if a load had succeeded with
        // nothing in it.
        ReflectionHelpers.<INativeAdListener>getField(empty, "listener").onAdSuccess(Collections.emptyList());
        activity.ChaPing();
        // After an empty result, the next call builds a new NativeAd instead of keeping the old
        // one.
        assertNotSame(empty, ReflectionHelpers.getField(activity, "mNativeAd"));
        idle();
        assertTrue(nativeContainers().isEmpty());
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                android.net.NetworkInfo.State.CONNECTED));
        activity.ChaPing();
        idle();
        // Once online, the call yields exactly one layout, so the earlier failed attempts left
        // none behind.
        assertEquals(1, nativeContainers().size());
    }

    @Test
    public void initShowsTheInterstitialWhenReady() throws Exception {
        // No dialog exists at launch, so a dialog below can only come from init.
        assertNull(ShadowDialog.getLatestDialog());
        java.lang.reflect.Method init = UnityPlayerActivity.class.getDeclaredMethod("init");
        init.setAccessible(true);
        init.invoke(activity);
        idle();
        // The interstitial opens its dialog in showAd, so a showing dialog after idle means init's
        // load led to showAd.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
    }

    @Test
    public void lifecycleAndInputReachTheEngine() {
        controller.pause().stop().start().resume();
        activity.onLowMemory();
        activity.onTrimMemory(Activity.TRIM_MEMORY_RUNNING_LOW);
        // Three memory calls yield only two lowMemory lines below, so one of them leaves no line.
        activity.onTrimMemory(Activity.TRIM_MEMORY_RUNNING_CRITICAL);
        Configuration config = new Configuration(activity.getResources().getConfiguration());
        config.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The value 2 in the expected "orientation=2" line is ORIENTATION_LANDSCAPE.
        activity.onConfigurationChanged(config);
        activity.onWindowFocusChanged(false);
        List<String> expected = List.of("pause", "stop", "start", "resume", "lowMemory", "lowMemory",
                "configurationChanged orientation=2", "windowFocusChanged false");
        List<String> seen = logs("UnityPlayer");
        // Only the tail is compared, because launch logged earlier lines under the same tag.
        assertEquals(expected, seen.subList(seen.size() - expected.size(), seen.size()));

        ShadowLog.clear();
        assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertTrue(logs("UnityPlayer").isEmpty());
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));
        // This constructor makes an ACTION_MULTIPLE event that carries the characters "ab".
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), "ab", 0, 0)));
        long now = SystemClock.uptimeMillis();
        assertTrue(activity.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0)));
        assertTrue(activity.onGenericMotionEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_HOVER_MOVE, 1, 1, 0)));
        // Four lines: the key up, the multiple-character event, the touch and the hover; the key
        // down gave none.
        assertEquals(4, logs("UnityPlayer").size());
    }
}
