/*
 * Tests the playlist screen against a local AudioServer after a real sign-in: ad rows mixed into
 * the list and their visibility rules, playing a track with its description sheet, the player
 * controls and automatic advance, time formatting, pausing for phone calls, and closing on a
 * failed fetch or a missing endpoint. Rows are bound by hand and the looper is run explicitly, so
 * every check sees settled state.
 */
package com.quarirex.ramakrishna.playlist;

import static com.quarirex.ramakrishna.TestServer.signIn;
import static com.quarirex.ramakrishna.TestServer.waitFor;
import static com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_COLLAPSED;
import static com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_EXPANDED;
import static com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_HALF_EXPANDED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.quarirex.ramakrishna.R;
import com.quarirex.ramakrishna.TestServer;
import com.quarirex.ramakrishna.utils.FirePreference;
import com.quarirex.ramakrishna.utils.PrefUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

import example.cdn.AudioServer;

@RunWith(RobolectricTestRunner.class)
public class PlayListActivityTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * The same end point the home button sends; NetRequestManager redirects it to the server
     * started in each test.
     */
    private final Intent intent = new Intent(ctx, PlayListActivity.class)
            .putExtra(PlayListActivity.EXTRA_ENDPOINT, "https://audio.cdn.example/api/playlist");
    /**
     * Kept in a field so stopServer can stop it even when a check fails.
     */
    private AudioServer server;

    @Before
    public void giveMediaInfo() {
        // Every data source reports a 60000 ms length and no preparation delay, which the timing
        // checks below rely on.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    private PlayListActivity open(boolean showAd) throws Exception {
        server = TestServer.start(0, showAd);
        signIn();
        PlayListActivity activity = Robolectric.buildActivity(PlayListActivity.class, intent).setup().get();
        // signIn stores a token first; the fetch is then awaited until the adapter has rows.
        waitFor(() -> activity.adapter.getItemCount() > 0);
        return activity;
    }

    private static View row(PlayListActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.rvPlaylist);
        // Creates and binds a fresh holder instead of reading a laid-out one, so any position can
        // be checked or clicked whatever the list shows on screen.
        PlaylistAdapter.PlaylistViewHolder holder = activity.adapter.createViewHolder(list, activity.adapter.getItemViewType(position));
        activity.adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    private static void tap(PlayListActivity activity, int id) {
        click(activity.findViewById(id));
    }

    private static void click(View view) {
        view.performClick();
        // 500 ms of looper time after each click lets posted work and sheet changes finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static String text(PlayListActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static MediaPlayer player(PlayListActivity activity) {
        // Reads the fragment's private mediaPlayer field by reflection.
        return ReflectionHelpers.getField(activity.fragment, "mediaPlayer");
    }

    @Test
    public void listsTheTracksWithAdRowsAtOneAndEverySixth() throws Exception {
        PlayListActivity activity = open(true);
        // Nine rows: seven tracks, with ad rows (marked null) at positions 1 and 6, so position 0
        // is track 0, positions 2 to 5 are tracks 1 to 4, and positions 7 and 8 are tracks 5 and
        // 6.
        String[] titles = {"Opening prayer", null, "First reading", "Second reading", "Song", "Third reading", null, "Fourth reading", "Closing prayer"};
        assertEquals(titles.length, activity.adapter.getItemCount());
        for (int p = 0; p < titles.length; p++) {
            View row = row(activity, p);
            if (titles[p] == null) {
                assertEquals(View.VISIBLE, row.findViewById(R.id.adView).getVisibility());
            } else {
                assertEquals(titles[p], ((TextView) row.findViewById(R.id.tvTitle)).getText().toString());
            }
        }
    }

    @Test
    public void adsShowOnlyWhenTheServerAllowsThemAndTheyWereNotBought() throws Exception {
        PlayListActivity activity = open(false);
        // With ads refused, no interstitial is created and the ad row stays in place but GONE, so
        // positions do not shift.
        assertNull(ReflectionHelpers.getField(activity, "interstitialAdRepeated"));
        assertEquals(View.GONE, row(activity, 1).getVisibility());

        // Ad visibility is read at bind time, so storing the flag changes the next bind; the
        // interstitial is decided when an activity is created, so a new one is built to see it.
        PrefUtils.store(ctx, PrefUtils.Keys.SHOW_AD, true);
        assertEquals(View.VISIBLE, row(activity, 1).getVisibility());
        assertNotNull(ReflectionHelpers.getField(Robolectric.buildActivity(PlayListActivity.class, intent).setup().get(), "interstitialAdRepeated"));

        // ad_removed wins over SHOW_AD, as in App.canShowAd.
        PrefUtils.store(ctx, "ad_removed", true);
        assertEquals(View.GONE, row(activity, 6).getVisibility());
    }

    @Test
    public void aTrackPlaysMarksItsRowAndOpensItsDescriptionHalfWay() throws Exception {
        PlayListActivity activity = open(true);
        List<Audio> playlist = ReflectionHelpers.getField(activity.adapter, "playlist");
        BottomSheetBehavior<View> sheet = BottomSheetBehavior.from(activity.findViewById(R.id.bottom_sheet));
        // Row 0 is the first track; the click starts it and opens the sheet half way with its
        // description.
        click(row(activity, 0));

        assertEquals(View.VISIBLE, activity.fragment.getView().getVisibility());
        assertEquals("Opening prayer", text(activity, R.id.mediaTitle));
        assertTrue(player(activity).isPlaying());
        assertTrue(playlist.get(0).isPlaying());
        assertEquals(STATE_HALF_EXPANDED, sheet.getState());
        assertEquals("A short prayer that opens the readings.", text(activity, R.id.bottom_tv_description));

        // Tapping the sheet title expands it; back then collapses the sheet instead of finishing.
        tap(activity, R.id.bottom_tv_title);
        assertEquals(STATE_EXPANDED, sheet.getState());
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(STATE_COLLAPSED, sheet.getState());
        assertFalse(activity.isFinishing());

        // Row 4 is track index 3 because of the ad row at 1; the old track's mark is cleared, and
        // with the sheet hidden for this track, back finishes the activity.
        click(row(activity, 4));
        assertEquals("Song", text(activity, R.id.mediaTitle));
        assertFalse(playlist.get(0).isPlaying());
        assertTrue(playlist.get(3).isPlaying());
        assertEquals(View.GONE, activity.findViewById(R.id.bottom_sheet).getVisibility());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void controlsWrapAroundSeekShowTheTimesAndGoOnAtTheEnd() throws Exception {
        PlayListActivity activity = open(true);
        click(row(activity, 0));
        // Previous from the first track wraps to the last, and skip from the last wraps to the
        // first.
        tap(activity, R.id.ivPrevious);
        assertEquals("Closing prayer", text(activity, R.id.mediaTitle));
        tap(activity, R.id.ivSkip);
        assertEquals("Opening prayer", text(activity, R.id.mediaTitle));

        MediaPlayer player = player(activity);
        // ivPlay toggles between pause and play; forward and backward move the position by 5000 ms
        // while paused.
        tap(activity, R.id.ivPlay);
        assertFalse(player.isPlaying());
        int at = player.getCurrentPosition();
        tap(activity, R.id.ivForward);
        assertEquals(at + 5000, player.getCurrentPosition());
        tap(activity, R.id.ivBackward);
        assertEquals(at, player.getCurrentPosition());
        tap(activity, R.id.ivPlay);
        assertTrue(player.isPlaying());

        // Idling 20000 - at ms brings the position from at to 20000 ms, shown as 00:00:20.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20000 - at));
        assertEquals("00:00:20", text(activity, R.id.tvPlayTime));
        assertEquals("00:00:39", text(activity, R.id.tvDuration));
        // 41 more seconds pass the 60000 ms end, and completion starts the next track, skipping
        // the ad row at position 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(41));
        assertEquals("First reading", text(activity, R.id.mediaTitle));

        // The last track's progress loop must not query the next one while it prepares.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(60000, 300));
        // EMULATE makes calls in a wrong state behave as on a device, and the 300 ms preparation
        // delay keeps the skipped-to track preparing while the loop runs.
        shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        tap(activity, R.id.ivSkip);
        assertTrue(player.isPlaying());
    }

    @Test
    public void prepareTimeWritesHoursMinutesAndSeconds() {
        PlayerFragment fragment = new PlayerFragment();
        // 3725000 ms is 1 h, 2 min and 5 s; 59999 ms shows 59 seconds, so part seconds are
        // dropped, not rounded.
        assertEquals("01:02:05", fragment.prepareTime(3725000));
        assertEquals("00:00:59", fragment.prepareTime(59999));
    }

    @Test
    public void aCallPausesAndIdleResumesOnlyAfterRinging() throws Exception {
        PlayListActivity activity = open(true);
        click(row(activity, 0));
        MediaPlayer player = player(activity);

        // Order checked: a user pause is not undone by an idle call; ringing or off-hook pauses,
        // idle after ringing resumes, and idle after off-hook alone leaves it paused.
        tap(activity, R.id.ivPlay);
        call(TelephonyManager.CALL_STATE_IDLE);
        assertFalse(player.isPlaying());
        tap(activity, R.id.ivPlay);
        call(TelephonyManager.CALL_STATE_RINGING);
        assertFalse(player.isPlaying());
        call(TelephonyManager.CALL_STATE_OFFHOOK);
        assertFalse(player.isPlaying());
        call(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(player.isPlaying());

        call(TelephonyManager.CALL_STATE_OFFHOOK);
        assertFalse(player.isPlaying());
        call(TelephonyManager.CALL_STATE_IDLE);
        assertFalse(player.isPlaying());
    }

    private void call(int state) {
        // The shadow TelephonyManager holds the state the app reads when the PHONE_STATE broadcast
        // arrives; idling delivers the broadcast.
        shadowOf(ctx.getSystemService(TelephonyManager.class)).setCallState(state);
        ctx.sendBroadcast(new Intent("android.intent.action.PHONE_STATE"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aRefusedFetchOrAMissingEndpointToastsAndCloses() throws Exception {
        server = TestServer.start(0, true);
        // A token the sign-in never returned makes the fetch fail, so the activity toasts and
        // finishes on its own.
        FirePreference.storeToken(ctx, "not-issued");
        PlayListActivity refused = Robolectric.buildActivity(PlayListActivity.class, intent).setup().get();
        waitFor(refused::isFinishing);
        assertEquals("Sorry cannot fetch playlist!", ShadowToast.getTextOfLatestToast());

        // Without the endpoint extra the activity finishes during setup; showedToast looks at
        // every toast shown, not only the latest.
        PlayListActivity missing = Robolectric.buildActivity(PlayListActivity.class).setup().get();
        assertTrue(missing.isFinishing());
        assertTrue(ShadowToast.showedToast("Something went wrong!"));
    }
}
