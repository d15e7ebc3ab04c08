/*
 * Builds the home screen, titles it with App.PROJECT_NAME as it stands when onCreate runs, and
 * wires two buttons that each start another screen of the app.
 */
package com.quarirex.ramakrishna.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.quarirex.ramakrishna.App;
import com.quarirex.ramakrishna.R;
import com.quarirex.ramakrishna.playlist.PlayListActivity;
import com.quarirex.ramakrishna.settings.SettingsActivity;

/**
 * Home screen: opens the playlist and the settings.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setTitle(App.PROJECT_NAME);

        findViewById(R.id.btnPlaylist).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The playlist screen gets its endpoint only through EXTRA_ENDPOINT;
                // NetRequestManager later swaps the server part of it when the server.url property
                // is set, which is how the tests and the start host reach their local server.
                startActivity(new Intent(MainActivity.this, PlayListActivity.class)
                        .putExtra(PlayListActivity.EXTRA_ENDPOINT, "https://audio.cdn.example/api/playlist"));
            }
        });

        findViewById(R.id.btnSettings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, SettingsActivity.class));
            }
        });
    }
}
