/*
 * Runs SplashActivity against a local AudioServer from TestServer and checks what a sign-in leaves
 * behind. That covers the stored preferences, App.PROJECT_NAME, the welcome toast, the default
 * topic choices and subscriptions, and the start of MainActivity. Other cases check that an
 * opt-out survives a second sign-in, and that a too-old version gets the server's update dialog.
 * They also cover an answer arriving after the activity was destroyed, and a server that can't be
 * reached. Each test stores its server in a field so that stopServer shuts it down afterwards.
 */
package com.quarirex.ramakrishna.splash;

import static com.quarirex.ramakrishna.TestServer.signIn;
import static com.quarirex.ramakrishna.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.messaging.FirebaseMessaging;
import com.quarirex.ramakrishna.App;
import com.quarirex.ramakrishna.R;
import com.quarirex.ramakrishna.TestServer;
import com.quarirex.ramakrishna.home.MainActivity;
import com.quarirex.ramakrishna.utils.FirePreference;
import com.quarirex.ramakrishna.utils.PrefUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Set;

import example.cdn.AudioServer;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Kept in a field so that stopServer can still stop it when an assertion fails partway through
     * a test.
     */
    private AudioServer server;

    @After
    public void stopServer() {
        // Null when a test never assigned it, as in the unreachable-server case, which stops its
        // own server straight away.
        if (server != null) server.stop();
    }

    @Test
    public void signInStoresTheAnswerSubscribesTopicsAndOpensHome() throws Exception {
        server = TestServer.start(0, true);
        // The asserts below rely on sign-in having finished by the time signIn returns.
        SplashActivity splash = signIn();

        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertFalse(FirePreference.getInstance(ctx).isEmpty());
        assertEquals("Evening Readings", PrefUtils.getString(ctx, PrefUtils.Keys.PROJECT_NAME));
        assertEquals("Evening Readings", App.PROJECT_NAME);
        assertEquals("bn", PrefUtils.getString(ctx, PrefUtils.Keys.LANGUAGE));
        assertTrue(PrefUtils.getString(ctx, PrefUtils.Keys.PLAY_STORE_URL).startsWith("https://"));
        assertTrue(PrefUtils.getBool(ctx, PrefUtils.Keys.VERSION_OK));
        assertTrue(PrefUtils.getBool(ctx, PrefUtils.Keys.SHOW_AD));
        assertTrue(PrefUtils.getBool(ctx, PrefUtils.Keys.SHOW_DONATION_BUTTON));
        // The server reports a first launch for any instance it has not seen before, and a freshly
        // started server has seen none.
        assertTrue(PrefUtils.getBool(ctx, PrefUtils.Keys.IS_FIRST_LAUNCH));
        // The server adds the Welcome! toast only when it reports a first launch.
        assertEquals("Welcome!", ShadowToast.getTextOfLatestToast());
        // Topics with no stored choice default to 1 and are subscribed.
        assertEquals(1, PrefUtils.getInt(ctx, "quotes"));
        assertEquals(1, PrefUtils.getInt(ctx, "shandhya"));
        // Besides the two switch topics, general must be subscribed as well.
        assertTrue(FirebaseMessaging.getInstance().getTopics().containsAll(Set.of("quotes", "shandhya", "general")));
    }

    @Test
    public void anOptOutIsKeptAndOnlyTheFirstLaunchIsFirst() throws Exception {
        server = TestServer.start(0, true);
        // An opt-out stored before the first sign-in, with its topic already dropped, must survive
        // both sign-ins.
        PrefUtils.store(ctx, "quotes", -1);
        FirebaseMessaging.getInstance().unsubscribeFromTopic("quotes");
        signIn();
        // Empties the stored token so that signIn signs in again; the server has already seen this
        // instance, so the second answer is not a first launch.
        FirePreference.storeToken(ctx, "");
        signIn();

        assertEquals(-1, PrefUtils.getInt(ctx, "quotes"));
        assertFalse(FirebaseMessaging.getInstance().getTopics().contains("quotes"));
        assertFalse(PrefUtils.getBool(ctx, PrefUtils.Keys.IS_FIRST_LAUNCH));
    }

    @Test
    public void anOldVersionGetsTheServersDialog() throws Exception {
        // With 25 the server finds the app's version too old and answers with an update dialog.
        server = TestServer.start(25, true);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The answer arrives asynchronously, so the test polls until the dialog appears.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(PrefUtils.getBool(ctx, PrefUtils.Keys.VERSION_OK));

        // Update must open the store URL that the sign-in stored, and must leave the token empty.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(splash.getMainLooper()).idle();
        Intent store = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(PrefUtils.getString(ctx, PrefUtils.Keys.PLAY_STORE_URL), store.getDataString());
        assertTrue(FirePreference.getToken(ctx).isEmpty());

        // Later must store the token and go on to MainActivity.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(splash.getMainLooper()).idle();
        assertFalse(FirePreference.getToken(ctx).isEmpty());
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anAnswerAfterTheUserLeftIsStoredButShowsAndOpensNothing() throws Exception {
        server = TestServer.start(0, true);
        // The activity goes through its whole lifecycle and is destroyed at once, before its
        // sign-in answer can be handled.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).create().start().resume().pause().stop().destroy().get();
        // PROJECT_NAME appearing shows that the late answer has been handled and stored.
        waitFor(() -> PrefUtils.getString(ctx, PrefUtils.Keys.PROJECT_NAME) != null);

        assertEquals(0, ShadowToast.shownToastCount());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void aServerThatCantBeReachedShowsTheNoInternetText() throws Exception {
        // Stopping the server as soon as it starts leaves an address where nothing listens, so the
        // sign-in request fails.
        TestServer.start(0, true).stop();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        View noInternet = splash.findViewById(R.id.tvNoInternet);
        // Polls because the failure is reported asynchronously.
        waitFor(() -> noInternet.getVisibility() == View.VISIBLE);

        assertEquals(View.GONE, splash.findViewById(R.id.progressBar).getVisibility());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
