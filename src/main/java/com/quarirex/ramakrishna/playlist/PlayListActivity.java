/*
 * Fetches an audio playlist from the endpoint passed in the intent and plays selected items in an
 * embedded player fragment, which stays hidden until the first pick. onCreate calls init, initList
 * and callApi in that order: init reads the endpoint and binds views, initList attaches an empty
 * PlaylistAdapter, and callApi fills it from parsed JSON. Each selection reaches onSelected, which
 * reveals the player, fills a description bottom sheet and starts the media. When ads are allowed,
 * one interstitial is reloaded after each use and shown, if loaded, on start, on leaving and after
 * repeated selections.
 */
package com.quarirex.ramakrishna.playlist;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.quarirex.ramakrishna.App;
import com.quarirex.ramakrishna.R;
import com.quarirex.ramakrishna.utils.FirePreference;
import com.quarirex.ramakrishna.utils.NetRequestManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PlayListActivity extends AppCompatActivity implements OnMediaSelected {

    /**
     * Intent extra key for the endpoint that callApi requests; without it the screen finishes.
     */
    public static final String EXTRA_ENDPOINT = "endpoint";

    RecyclerView rvPlaylist;
    public PlaylistAdapter adapter;
    String endpoint;
    /**
     * Found in the layout by init, which hides its view; the first onSelected shows it.
     */
    public PlayerFragment fragment;
    FragmentManager fragmentManager;
    boolean showAdImmediatelyOnLoaded;
    Context context;

    AppBarLayout appBarLayout;
    FrameLayout bottomSheet;
    BottomSheetBehavior bottomSheetBehavior;
    TextView bottomTvTitle, bottomTvDescription;
    NestedScrollView nsvDescription;
    View viewBottomGap;

    /**
     * Null unless App.canShowAd() was true in onCreate; each place that shows it checks for null
     * first.
     */
    private InterstitialAd interstitialAdRepeated;

    /**
     * Counts selections since the last interstitial; it starts at 1, so an ad is first due on the
     * third selection.
     */
    private int selectionCount = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playlist);
        context = this;
        showAdImmediatelyOnLoaded = getIntent().getBooleanExtra("showAdImmediatelyOnLoaded", false);

        init();
        // init finishes the screen when the endpoint is missing; then nothing is fetched.
        if (isFinishing()) return;
        // initList must run before callApi, because the success callback writes into the adapter.
        initList();
        callApi();

        // When this is false, interstitialAdRepeated stays null and every ad step is skipped.
        if (App.canShowAd()) {
            initAds();
        }
    }

    /**
     * Initialize all required components for AdMob in Screen
     */
    private void initAds() {

        /*---------------------- Repeated Interstitial Ad -----------------------*/
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        // Loads one interstitial at a time; the listener starts a new load after each failure or
        // closing.
        interstitialAdRepeated = new InterstitialAd(this);
        interstitialAdRepeated.setAdUnitId(getResources().getString(R.string.interstitial_repeated));
        interstitialAdRepeated.loadAd(new AdRequest.Builder().build());
        interstitialAdRepeated.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                interstitialAdRepeated.loadAd(new AdRequest.Builder().build());
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdClicked() {
            }

            @Override
            public void onAdLeftApplication() {
            }

            @Override
            public void onAdClosed() {
                interstitialAdRepeated.loadAd(new AdRequest.Builder().build());
            }
        });
    }

    /**
     * Shows the interstitial each time the screen starts with an ad already loaded, for example
     * when returning from another screen.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Show full screen immediately
        if (interstitialAdRepeated != null)
            if (interstitialAdRepeated.isLoaded())
                interstitialAdRepeated.show();
    }

    /**
     * Reads the endpoint and binds views; with no endpoint it returns before touching the
     * fragment.
     */
    private void init() {

        appBarLayout = findViewById(R.id.appbarLayout);
        bottomSheet = findViewById(R.id.bottom_sheet);
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
        bottomTvTitle = findViewById(R.id.bottom_tv_title);
        bottomTvDescription = findViewById(R.id.bottom_tv_description);
        nsvDescription = findViewById(R.id.nsv_description);
        viewBottomGap = findViewById(R.id.view_bottom_gap);

        endpoint = getIntent().getStringExtra(EXTRA_ENDPOINT);

        if (endpoint == null) {
            Toast.makeText(this, "Something went wrong!", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        fragmentManager = getSupportFragmentManager();
        // The cast requires the layout's fragment slot to hold a PlayerFragment.
        fragment = (PlayerFragment) fragmentManager.findFragmentById(R.id.fragment);
        fragment.getView().setVisibility(View.GONE);
    }

    private void initList() {
        adapter = new PlaylistAdapter(this);
        rvPlaylist = findViewById(R.id.rvPlaylist);
        rvPlaylist.setLayoutManager(new LinearLayoutManager(this));
        rvPlaylist.setAdapter(adapter);
    }

    private void callApi() {

        // The stored token is sent in the "token" header.
        HashMap<String, String> header = new HashMap<>();
        header.put("token", FirePreference.getToken(this));

        NetRequestManager manager = new NetRequestManager.Builder()
                .setEndPoint(endpoint)
                .setHeader(header)
                .setOnResponse(new NetRequestManager.OnResponse() {
                    @Override
                    public void onSuccess(String response) {

                        // Gson builds an ArrayList for a List type, which lets the result be
                        // assigned to an ArrayList here.
                        ArrayList<Audio> playlist = new Gson().fromJson(response, new TypeToken<List<Audio>>() {
                        }.getType());
                        adapter.setPlaylist(playlist);
                    }

                    @Override
                    public void onError(VolleyError error) {
                        // Any network error closes the screen, since there is no list to show.
                        Toast.makeText(PlayListActivity.this, "Sorry cannot fetch playlist!", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                })
                .build();
        manager.get();
    }

    @Override
    public void onBackPressed() {

        // Back first closes an open description sheet and is consumed there; it leaves the screen
        // only when the sheet is collapsed or hidden.
        if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED
                || bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_HALF_EXPANDED) {
            try{
                // Scrolls the description back to its top so it reopens at the start.
                nsvDescription.smoothScrollTo(0,0);
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }catch (Exception e){
                e.printStackTrace();
            }
        } else if (interstitialAdRepeated != null) {
            // A loaded ad is shown, and the activity still goes back right after.
            if (interstitialAdRepeated.isLoaded()) {
                interstitialAdRepeated.show();
                super.onBackPressed();
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the stored self-reference once the activity is destroyed.
        context = null;
    }

    /**
     * audios.get(position) feeds the bottom sheet, while the whole list and index go to the
     * player.
     */
    @Override
    public void onSelected(ArrayList<Audio> audios, int position) {

        // Animate Player View
        if (fragment.getView().getVisibility() == View.GONE) {
            fragment.getView().setVisibility(View.VISIBLE);
            fragment.getView().startAnimation(AnimationUtils.loadAnimation(this, R.anim.player_in));
        }

        manageBottomSheet(audios.get(position));

        // Initialize the media
        fragment.initMedia(audios, position);

        // Show fullscreen ad
        if (selectionCount >= 3) {
            // Trace from 1: the first pick makes 2, the second makes 3, and the third shows a
            // loaded ad and resets to 1. With no ad loaded the count stays at 3, so each later
            // pick tries again.
            if (interstitialAdRepeated != null) {
                if (interstitialAdRepeated.isLoaded()) {
                    interstitialAdRepeated.show();
                    selectionCount = 1;
                }
            }
        } else {
            selectionCount++;
        }

    }

    /**
     * Audio with no description hides the sheet and its spacer and keeps the earlier listeners;
     * otherwise the sheet opens half-expanded with an up arrow.
     */
    private void manageBottomSheet(Audio audio) {
        if (audio.getDescription() == null) {
            bottomSheet.setVisibility(View.GONE);
            viewBottomGap.setVisibility(View.GONE);
            return;
        }
        viewBottomGap.setVisibility(View.VISIBLE);
        bottomSheet.setVisibility(View.VISIBLE);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HALF_EXPANDED);
        bottomTvTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_up_arrow, 0);
        bottomTvTitle.setText(audio.getTitle());
        bottomTvDescription.setText(audio.getDescription());

        // Replaces the title listener on each call: tapping an expanded sheet collapses it, while
        // tapping it in any other state, half-expanded included, expands it, with the arrow
        // swapped to match.
        bottomTvTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    bottomTvTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_up_arrow, 0);
                } else {
                    bottomTvTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_down_arrow, 0);
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }
        });

        // Replaces the earlier callback. It reads the behavior's current state rather than
        // newState, collapsing the app bar when fully expanded and expanding it again when
        // collapsed; other states change nothing.
        bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                    appBarLayout.setExpanded(false);
                    bottomTvTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_down_arrow, 0);
                } else if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
                    appBarLayout.setExpanded(true);
                    bottomTvTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_up_arrow, 0);
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            }
        });
    }
}
