/*
 * Launches UnityPlayerActivity once and replays the steps of the play property against that one
 * instance. perform turns each step into a key event, a dialog click or a reflective call, then
 * drains the main looper. show then reports the screenshot, the view tree, any started activity, a
 * new toast, the open dialog and new log lines. The two counters carry over between reports, so
 * each report shows only what its step added.
 */
package com.mf.icescream;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Does the host's and the player's part for the README's start command: launches the game's
 * activity in Robolectric, then runs each step of -Dplay (comma-separated: a method of the
 * activity, with ":arg" for GameVideo1; "back"; "confirm" for the open dialog) and prints what a
 * player would see after it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameLauncher {
    /**
     * Index of the first ShadowLog entry not yet looked at; show moves it past every entry,
     * printed or not, so no line is reported twice.
     */
    private int logsSeen;
    /**
     * Toasts already reported. When one step shows two toasts, only the latest is printed, because
     * only its text is read.
     */
    private int toastsSeen;

    @Test
    public void play() throws Exception {
        // Set before the activity is built, so an exit during launch or during any step throws
        // ExitCalled here instead of ending the test JVM.
        UnityPlayerActivityTest.trapExit();
        try {
            Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
            show("launch", activity);
            // With no play property the split gives one empty step, which is skipped, so only the
            // launch is shown; "Version,,back" likewise skips its middle step.
            for (String step : System.getProperty("play", "").split(",")) {
                if (step.isEmpty()) continue;
                try {
                    perform(activity, step.trim());
                } catch (UnityPlayerActivityTest.ExitCalled exit) {
                    System.out.println("> " + step + "\n  activity finishing: " + activity.isFinishing() + "; process ended: " + exit.getMessage());
                    return;
                }
                show(step, activity);
            }
        } finally {
            System.setSecurityManager(null);
        }
    }

    private static void perform(Activity activity, String step) throws Exception {
        if (step.equals("back")) {
            KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
            // The up event follows only when dispatching the down event returned false, since
            // Activity's own back handling runs on key up.
            if (!activity.dispatchKeyEvent(down)) activity.dispatchKeyEvent(KeyEvent.changeAction(down, KeyEvent.ACTION_UP));
        } else if (step.equals("confirm")) {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        } else if (step.contains(":")) {
            // Splitting at the first colon only keeps later colons in the argument:
            // "GameVideo1:a:b" calls GameVideo1("a:b"), which must be public and take one String.
            String[] call = step.split(":", 2);
            activity.getClass().getMethod(call[0], String.class).invoke(activity, call[1]);
        } else {
            // getDeclaredMethod with setAccessible reaches private no-argument methods such as
            // init, but only those declared on the activity's own class, not inherited ones.
            Method method = activity.getClass().getDeclaredMethod(step);
            method.setAccessible(true);
            method.invoke(activity);
        }
        // Runs tasks posted to the main looper, such as ad loads; the pause and the second idle
        // then run anything other threads posted meanwhile.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void show(String step, Activity activity) throws ClassNotFoundException {
        System.out.println("> " + step);
        save(activity);
        print(activity.findViewById(android.R.id.content), "  ", false);
        // getNextStartedActivity removes the intent it returns, so each started activity is
        // reported once; it is built here only to print its screen, and later steps still act on
        // the launched activity.
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started != null) {
            Class<? extends Activity> type = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
            Activity next = Robolectric.buildActivity(type, started).setup().get();
            System.out.println("  activity started: " + next.getClass().getSimpleName() + " \"" + next.getTitle() + "\"");
            print(next.findViewById(android.R.id.content), "    ", false);
        }
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog stays the latest one, so isShowing keeps it from being reported again
        // after it closes.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  dialog:");
            print(dialog.getWindow().getDecorView(), "    ", true);
        }
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (; logsSeen < logs.size(); logsSeen++) {
            ShadowLog.LogItem item = logs.get(logsSeen);
            if (item.tag.equals("UnityPlayer") || item.tag.equals("MobAd") || item.tag.equals("GameCenter")) {
                System.out.println("  [" + item.tag + "] " + item.msg);
            }
        }
    }

    /** Prints the view tree; with onlyText, just the views that show text (a dialog's framework frame is left out). */
    private static void print(View view, String indent, boolean onlyText) {
        String text = view instanceof TextView && ((TextView) view).getText().length() > 0
                ? " \"" + ((TextView) view).getText() + "\"" : "";
        if (!onlyText || !text.isEmpty()) {
            // Only ids whose top byte is 0x7f, the app's own package, are named; for example
            // 0x7f0a0012 >>> 24 is 0x7f. Framework and generated ids print without a name.
            String id = view.getId() != View.NO_ID && view.getId() >>> 24 == 0x7f
                    ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
            String visibility = view.getVisibility() == View.VISIBLE ? "" : view.getVisibility() == View.GONE ? " (gone)" : " (invisible)";
            System.out.println(indent + view.getClass().getSimpleName() + id + text + visibility + (view.isFocused() ? " (focused)" : ""));
        }
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), onlyText ? indent : indent + "  ", onlyText);
            }
        }
    }

    private static void save(Activity activity) {
        View window = activity.getWindow().getDecorView();
        try {
            // createBitmap throws for a zero width or height, as when the window has not been laid
            // out; that is caught below and the step goes on.
            Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            File file = new File("target/game-screen.png");
            if (!file.exists()) System.out.println("  (the screen after each step is saved to " + file.getAbsolutePath() + ")");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } catch (Exception | LinkageError e) {
            System.out.println("screen not saved: " + e);
        }
    }
}
