/*
 * Test helpers: start points NetRequestManager at a new AudioServer through server.url, waitFor
 * runs the main looper until a condition holds, and signIn launches the splash screen and waits
 * for its token.
 */
package com.quarirex.ramakrishna;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.quarirex.ramakrishna.splash.SplashActivity;
import com.quarirex.ramakrishna.utils.FirePreference;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import example.cdn.AudioServer;

/** Runs the server stand-in for a test and lets the main looper take the network's answers. */
public final class TestServer {

    public static AudioServer start(int minVersion, boolean showAd) throws Exception {
        AudioServer server = new AudioServer(minVersion, showAd);
        System.setProperty("server.url", server.url());
        return server;
    }

    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The limit is ten seconds of real time; each round runs due main-looper work, where
        // Volley delivers answers, then sleeps 10 ms.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Signs in as the app does on launch; returns the splash screen. */
    public static SplashActivity signIn() throws InterruptedException {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Returns once any non-empty token is stored; later splash steps may still be pending.
        waitFor(() -> !FirePreference.getToken(RuntimeEnvironment.getApplication()).isEmpty());
        return splash;
    }
}
