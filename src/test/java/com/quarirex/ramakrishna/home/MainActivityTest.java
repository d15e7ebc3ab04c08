/*
 * Checks that the home screen takes its title from App.PROJECT_NAME and that each button starts
 * the expected screen, the playlist one with its endpoint extra.
 */
package com.quarirex.ramakrishna.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.quarirex.ramakrishna.App;
import com.quarirex.ramakrishna.R;
import com.quarirex.ramakrishna.playlist.PlayListActivity;
import com.quarirex.ramakrishna.settings.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void opensThePlaylistAndTheSettings() {
        // Set before the activity is built because onCreate reads it.
        App.PROJECT_NAME = "Evening Readings";
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Evening Readings", home.getTitle());

        home.findViewById(R.id.btnPlaylist).performClick();
        Intent playlist = shadowOf(home).getNextStartedActivity();
        assertEquals(PlayListActivity.class.getName(), playlist.getComponent().getClassName());
        // The same end point string that NetRequestManager redirects in the other tests.
        assertEquals("https://audio.cdn.example/api/playlist", playlist.getStringExtra(PlayListActivity.EXTRA_ENDPOINT));

        // Each getNextStartedActivity call takes the intent off the list, so the next check sees
        // only the settings start.
        home.findViewById(R.id.btnSettings).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
