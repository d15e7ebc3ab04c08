/*
 * Drives the app end to end: a local AudioServer answers the network, and activities the app
 * starts are built and pushed on a stack that mirrors the back stack. Each loop pass lets time
 * pass, prints the screen and any new toast, then handles one event, in this order: a started
 * activity, an intent for another package, a finishing top activity, the next tap; when none
 * applies the loop ends.
 */
package com.quarirex.ramakrishna.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

import example.cdn.AudioServer;

/**
 * The host's part (no *Test suffix, so surefire skips it; Start runs it): starts the server
 * stand-in, builds the launcher activity and each activity that the app starts, lets time pass on
 * the main looper, prints each screen, and makes the taps given in the system property "taps"
 * (";"-separated view id names or texts, or "back") once the app rests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h900dp")
public class StartScreen {

    @Test
    public void launch() throws Exception {
        // minVersion and showAd come from system properties, defaulting to 0 and true.
        AudioServer server = new AudioServer(Integer.getInteger("minVersion", 0),
                Boolean.parseBoolean(System.getProperty("showAd", "true")));
        // Makes NetRequestManager send every request for SERVER-prefixed end points to this
        // server.
        System.setProperty("server.url", server.url());
        // Every media source reports a 60000 ms duration and no preparation delay, so playback can
        // start without real files.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(60000, 0));

        Context ctx = RuntimeEnvironment.getApplication();
        // Looks up the launcher activity this package declares and names it in the intent so build
        // can load its class.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(ctx.getPackageName());
        ResolveInfo ri = ctx.getPackageManager().resolveActivity(main, 0);
        main.setClassName(ctx, ri.activityInfo.name);
        Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
        stack.push(build(main));
        Deque<String> taps = new ArrayDeque<>();
        // Blank pieces are dropped and the rest trimmed: for example "btnPlaylist; ;back" gives
        // the two taps btnPlaylist and back.
        for (String t : System.getProperty("taps", "").split(";")) if (!t.isBlank()) taps.add(t.trim());
        String shown = "";
        int toasts = 0;
        while (!stack.isEmpty()) {
            settle();
            Activity top = stack.peek().get();
            String screen = screen(top);
            // A screen is printed only when its text differs from the last one printed.
            if (!screen.equals(shown)) System.out.print(shown = screen);
            // Only the latest toast is printed, so two toasts shown in one settle report just the
            // second.
            if (toasts < ShadowToast.shownToastCount()) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
            // getNextStartedActivity removes the intent it returns, so each start is handled once.
            Intent next = shadowOf(top).getNextStartedActivity();
            if (next != null && next.getComponent() != null && next.getComponent().getPackageName().equals(ctx.getPackageName())) {
                // Order as on a device: the old activity pauses, the new one is set up, the old
                // one stops, and one that called finish is destroyed and dropped.
                ActivityController<? extends Activity> previous = stack.peek();
                previous.pause();
                stack.push(build(next));
                previous.stop();
                if (previous.get().isFinishing()) {
                    previous.destroy();
                    stack.remove(previous);
                }
            } else if (next != null) {
                System.out.println("-> opens outside the app: " + next.getAction() + " " + next.getData());
            } else if (top.isFinishing()) {
                // A finished top activity is torn down and the one beneath restarts and resumes;
                // an empty stack ends the loop.
                stack.pop().pause().stop().destroy();
                if (!stack.isEmpty()) stack.peek().restart().resume();
            } else if (!taps.isEmpty()) {
                tap(top, taps.poll());
            } else {
                break;
            }
        }
        server.stop();
    }

    @SuppressWarnings("unchecked")
    private static ActivityController<? extends Activity> build(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup takes the activity through create, start and resume and makes it visible.
        return Robolectric.buildActivity(cls, intent).setup();
    }

    /** Lets two seconds pass: the network answers, and the main looper runs what falls due. */
    private static void settle() throws InterruptedException {
        // 40 rounds of 50 ms give two seconds of looper time, while the 25 ms sleeps give
        // background threads about one second of real time to answer.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(25);
        }
    }

    private static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    private static String screen(Activity a) {
        StringBuilder sb = new StringBuilder("== " + a.getClass().getSimpleName() + " \"" + a.getTitle() + "\"\n");
        dump(a.getWindow().getDecorView(), sb);
        if (dialog() != null) {
            sb.append("== dialog\n");
            dump(dialog().getWindow().getDecorView(), sb);
        }
        return sb.toString();
    }

    private static void dump(View v, StringBuilder sb) {
        // A hidden view hides its whole subtree from the dump.
        if (v.getVisibility() != View.VISIBLE) return;
        String id = "";
        if (v.getId() != View.NO_ID) {
            try {
                // Ids made in code may have no entry name; such views are then treated as having
                // no id.
                id = " #" + v.getResources().getResourceEntryName(v.getId());
            } catch (Resources.NotFoundException ignored) {
            }
        }
        String text = v instanceof TextView ? ((TextView) v).getText().toString() : "";
        // Printed: views with text, checkable buttons, views with a content description, and named
        // leaves; a named layout is skipped but its children are still walked.
        if (!text.isEmpty() || v instanceof CompoundButton || v.getContentDescription() != null || (!id.isEmpty() && !(v instanceof ViewGroup))) {
            sb.append("  ").append(v.getClass().getSimpleName()).append(id);
            if (!text.isEmpty()) sb.append(" \"").append(text).append('"');
            if (v instanceof CompoundButton) sb.append(((CompoundButton) v).isChecked() ? " [on]" : " [off]");
            if (v.getContentDescription() != null && text.isEmpty()) sb.append(" [").append(v.getContentDescription()).append(']');
            sb.append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), sb);
        }
    }

    private static void tap(Activity top, String what) {
        System.out.println("> tap " + what);
        if (what.equals("back")) {
            top.onBackPressed();
            return;
        }
        // A showing dialog is searched first, since it covers the activity; the activity is
        // searched when the dialog has no match.
        View v = dialog() != null ? find(dialog().getWindow().getDecorView(), what) : null;
        if (v == null) v = find(top.getWindow().getDecorView(), what);
        while (v != null && !v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        // An unknown name fails the run, and Start then exits with 1.
        if (v == null) throw new IllegalArgumentException("nothing to tap named " + what);
        v.performClick();
    }

    private static View find(View v, String what) {
        if (v.getVisibility() != View.VISIBLE) return null;
        // Text is matched before the id, and children in order, so the first match in a
        // depth-first walk wins.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(what)) return v;
        try {
            if (v.getId() != View.NO_ID && v.getResources().getResourceEntryName(v.getId()).equals(what)) return v;
        } catch (Resources.NotFoundException ignored) {
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = find(g.getChildAt(i), what);
                if (found != null) return found;
            }
        }
        return null;
    }
}
