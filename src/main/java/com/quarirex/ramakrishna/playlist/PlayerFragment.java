/*
 * Streams one track at a time from a list of Audio items through a single MediaPlayer and drives
 * the on-screen player controls. The host activity must be both a PlayListActivity and an
 * OnMediaSelected. It calls initMedia with the list and an index, which resets the player and
 * prepares the URL asynchronously; the prepared callback then starts playback and a 100 ms Handler
 * loop that refreshes the seek bar and time labels. Skip, previous and track completion all go
 * back through initMedia and then report the new index to the activity. A phone-state receiver
 * pauses and resumes playback around calls, and onDestroy unregisters it and releases the player.
 */
package com.quarirex.ramakrishna.playlist;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.quarirex.ramakrishna.R;
import com.quarirex.ramakrishna.utils.Logger;

import java.util.ArrayList;

public class PlayerFragment extends Fragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Set in onActivityCreated and nulled in onDestroy; the progress loop stops rescheduling once
     * it is null.
     */
    Context context;
    /**
     * Replaced on every initMedia call and used by next/previous to wrap around the list.
     */
    ArrayList<Audio> playList;

    private OnMediaSelected onMediaSelected;
    CallStateBroadcastReceiver callStateBroadcastReceiver;

    ImageView ivPrevious, ivPlay, ivSkip, ivFastForward, ivBackward, ivPlayerBg;
    private MediaPlayer mediaPlayer;
    SeekBar seekBar;
    TextView tvMediaTitle, tvPlayTime, tvDuration;
    ProgressBar pbBuffering, pbBufferBar;
    boolean reset = false;
    /**
     * Starts at -1 so that the first initMedia call, even for index 0, is not treated as the track
     * already playing.
     */
    int currentPlayingPosition = -1;
    /**
     * Recreated by handlePlayProgress for each prepared track; initMedia clears its pending
     * callbacks before switching.
     */
    Handler handler;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_player, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ivPrevious = view.findViewById(R.id.ivPrevious);
        ivBackward = view.findViewById(R.id.ivBackward);
        ivPlay = view.findViewById(R.id.ivPlay);
        ivFastForward = view.findViewById(R.id.ivForward);
        ivSkip = view.findViewById(R.id.ivSkip);
        seekBar = view.findViewById(R.id.seekbar);
        tvMediaTitle = view.findViewById(R.id.mediaTitle);
        tvPlayTime = view.findViewById(R.id.tvPlayTime);
        tvDuration = view.findViewById(R.id.tvDuration);
        ivPlayerBg = view.findViewById(R.id.playerBg);
        pbBuffering = view.findViewById(R.id.pbBuffering);
        pbBufferBar = view.findViewById(R.id.bufferBar);

        ivPlay.setOnClickListener(this);
        ivPrevious.setOnClickListener(this);
        ivBackward.setOnClickListener(this);
        ivFastForward.setOnClickListener(this);
        ivSkip.setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(this);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        context = getContext();
        // Throws ClassCastException if the host activity does not implement OnMediaSelected.
        onMediaSelected = (OnMediaSelected) getActivity();
        callStateBroadcastReceiver = new CallStateBroadcastReceiver();
        // Registered on the same context that onDestroy later uses to unregister it.
        context.registerReceiver(callStateBroadcastReceiver, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        // Set placeholder on image load

            Glide.with(context).load(R.drawable.candle).centerCrop().placeholder(R.drawable.playerbg).into(ivPlayerBg);


        // The player exists only from here on, so initMedia must not be called before
        // onActivityCreated.
        mediaPlayer = new MediaPlayer();
    }

    public void initMedia(ArrayList<Audio> audios, final int position) {
        if (audios == null) return;
        playList = audios;
        // Selecting the track that is already current keeps it playing instead of restarting it,
        // though the list reference is still replaced above.
        if (position == currentPlayingPosition) return;
        // Mark the new position as playing in the list
        ((PlayListActivity)context).adapter.setCurrentPlayingPosition(position);
        currentPlayingPosition = position;
        final Audio audio = audios.get(position);
        tvMediaTitle.setText(audio.getTitle());
        if (mediaPlayer != null) {
            // The previous track's progress loop stops here; onPrepared starts the next one.
            if (handler != null) handler.removeCallbacksAndMessages(null);
            // Resetting returns the player to the idle state, which setDataSource requires before
            // a new source can be set.
            mediaPlayer.reset();
        }
        seekBar.setProgress(0);
        try {
            // Show buffering state
            pbBuffering.setVisibility(View.VISIBLE);
            mediaPlayer.setDataSource(context, Uri.parse(audio.getUrl()));
            // Returns at once; playback starts only in onPrepared, once enough of the stream is
            // buffered.
            mediaPlayer.prepareAsync();

            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer player) {
                    // Hide buffering state
                    pbBuffering.setVisibility(View.GONE);
                    // Starts in play state
                    ivPlay.setImageResource(R.drawable.ic_pause);
                    mediaPlayer.start();
                    handlePlayProgress();
                }
            });
            mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    switch (what) {
                        case MediaPlayer.MEDIA_INFO_BUFFERING_START: {
                            pbBuffering.setVisibility(View.VISIBLE);
                            break;
                        }
                        case MediaPlayer.MEDIA_INFO_BUFFERING_END: {
                            pbBuffering.setVisibility(View.GONE);
                            break;
                        }
                    }
                    return false;
                }
            });
            mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(MediaPlayer mediaPlayer, int percentage) {
                    Logger.log("Updated to " + percentage + "%");
                    // The percentage is how much of the stream has been downloaded, shown as the
                    // secondary buffer bar.
                    pbBufferBar.setProgress(percentage);
                }
            });

            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                  // With a one-track list the next index equals the current one, so initMedia
                  // returns early and the track is not restarted.
                  tvDuration.setText(prepareTime(0));
                  playNextMusic();
                  Logger.log("Completed..");
                }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener and the player does not move to the next track.
                    return true;
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while setting the source or listeners closes the whole activity after
            // the toast.
            Toast.makeText(getContext(), "Cannot play audio right now!", Toast.LENGTH_SHORT).show();
            getActivity().finish();
        }
    }

    /**
     * Refreshes the seek bar and time labels every 100 ms. The loop ends once onDestroy nulls
     * mediaPlayer or context, or once initMedia switches to another track.
     */
    private void handlePlayProgress() {
        handler = new Handler();

        Runnable updateValue = new Runnable() {
            public void run() {

                if (mediaPlayer == null) {
                    return;
                }

                // The maximum is set on every tick because the duration is only known after
                // preparation, and this makes progress units milliseconds.
                seekBar.setMax(mediaPlayer.getDuration());
                seekBar.setProgress(mediaPlayer.getCurrentPosition());

                // A stream with no known length reports a duration of zero or less, so the
                // remaining time shows as 00:00:00.
                if (mediaPlayer.getDuration() <= 0) {
                    tvDuration.setText(prepareTime(0));
                } else {
                    int diffDuration = mediaPlayer.getDuration() - mediaPlayer.getCurrentPosition();
                    // Clamped so that a position reported slightly past the end never shows a
                    // negative remaining time.
                    if(diffDuration<0){
                        diffDuration = 0;
                    }
                    tvDuration.setText(prepareTime(diffDuration));
                }

                tvPlayTime.setText(prepareTime(mediaPlayer.getCurrentPosition()));
                if (context != null) {
                    handler.postDelayed(this, 100);
                }
            }
        };
        handler.postDelayed(updateValue, 100);
    }

    @Override
    public void onClick(View view) {
        if (view == ivPlay) {
            togglePlayState();
        } else if (view == ivPrevious) {
            if (playList.size() > 1) {
                playPreviousMusic();
            }
        } else if (view == ivBackward) {
            // Moves back 5000 ms from the current position; the fast-forward branch below moves
            // 5000 ms ahead.
            mediaPlayer.seekTo(mediaPlayer.getCurrentPosition() - (5 * 1000));
        } else if (view == ivFastForward) {
            mediaPlayer.seekTo(mediaPlayer.getCurrentPosition() + (5 * 1000));
        } else if (view == ivSkip) {
            if (playList.size() > 1) {
                playNextMusic();
            }
        }
    }

    private void playNextMusic() {
        int nextPosition;
        // Wraps to the start: with 3 tracks and index 2 playing, (2 + 1) % 3 gives 0.
        nextPosition = (currentPlayingPosition + 1) % playList.size();
        initMedia(playList, nextPosition);
        onMediaSelected.onSelected(playList, nextPosition);
    }

    private void playPreviousMusic() {

        int previousPosition;
        // Wraps to the end: at index 0 of 4 tracks this gives 4 - 1 = 3, otherwise it gives the
        // current index minus one.
        if (currentPlayingPosition - 1 < 0) {
            previousPosition = playList.size();
        } else {
            previousPosition = currentPlayingPosition;
        }
        previousPosition -= 1;
        initMedia(playList, previousPosition);
        onMediaSelected.onSelected(playList, previousPosition);
    }

    /**
     * Sets an explicit state rather than toggling, so repeated pause events from the call receiver
     * never resume playback by accident.
     */
    private void setPlayState(boolean isPlay) {
        if (!isPlay) {
            mediaPlayer.pause();
            ivPlay.setImageResource(R.drawable.ic_play);
        } else {
            mediaPlayer.start();
            ivPlay.setImageResource(R.drawable.ic_pause);
        }
    }

    /**
     * Manages play state of a song.
     */
    private void togglePlayState() {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            ivPlay.setImageResource(R.drawable.ic_play);
        } else {
            mediaPlayer.start();
            ivPlay.setImageResource(R.drawable.ic_pause);
        }
    }

    /**
     * Formats milliseconds as hh:mm:ss by flooring each unit. For example, 3,725,000 ms gives 1
     * hour, 62 - 60 = 2 minutes and 3725 - 120 - 3600 = 5 seconds, that is "01:02:05".
     */
    public String prepareTime(int time) {
        String min;
        String sec;
        String hour;

        double seconds = time / 1000.0;
        double minutes = seconds / 60.0;
        double hours = minutes / 60.0;

        int mHour = (int) Math.floor(hours);
        int mMinValue = (int) Math.floor(minutes) - mHour * 60;
        // Whole seconds minus those already counted in the minute and hour parts leave 0 to 59
        // seconds.
        int mSecValue = (int) Math.floor(seconds) - mMinValue * 60 - mHour * 60 * 60;

        if (mHour < 10) {
            hour = "0" + mHour;
        } else {
            hour = "" + mHour;
        }
        if (mMinValue < 10) {
            min = "0" + mMinValue;
        } else {
            min = "" + mMinValue;
        }
        if (mSecValue < 10) {
            sec = "0" + mSecValue;
        } else {
            sec = "" + mSecValue;
        }

        return hour + ":" + min + ":" + sec;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar1) {
        if (mediaPlayer != null) {
            try {
                // Seeks only when the user releases the thumb, so dragging does not fire a seek
                // for every step; the progress value is in milliseconds because the maximum is the
                // duration.
                mediaPlayer.seekTo(seekBar1.getProgress());
            } catch (IllegalStateException ism) {
                ism.printStackTrace();
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (callStateBroadcastReceiver != null) {
            // Uses the same context the receiver was registered with, so this must run before
            // context is cleared below.
            context.unregisterReceiver(callStateBroadcastReceiver);
        }
        mediaPlayer.stop(); // stop the MediaPlayer
        mediaPlayer.release(); // release the resources
        // Nulling the player and the context makes the progress runnable return or stop
        // rescheduling on its next tick.
        mediaPlayer = null;
        context = null; // clear the reference to the context

    }

    /**
     * Pauses on ringing or an answered or outgoing call, and resumes on idle only after a ringing
     * state has been seen.
     */
    public class CallStateBroadcastReceiver extends BroadcastReceiver {
        private static final String TAG = "PhoneStatReceiver";
        /**
         * Remembers that a ringing state was seen, so that only the idle state after that call
         * resumes playback.
         */
        private boolean incomingFlag = false;

        @Override
        public void onReceive(Context context, Intent intent) {
            // Phone state will change many times and it will have many actions
            // We are interested only with these two actions
            if (intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
                // outgoing call
                setPlayState(false);
            } else {
                // Reads the live call state from TelephonyManager instead of extras on the intent.
                switch (((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getCallState()) {
                    case TelephonyManager.CALL_STATE_RINGING:
                        // You are going to get a first call
                        incomingFlag = true;
                        // phone ringing
                        setPlayState(false);
                        break;
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        // An accepted incoming call, or an outgoing call: only PHONE_STATE is
                        // registered, so ACTION_NEW_OUTGOING_CALL never arrives and both pause here.
                        setPlayState(false);
                        break;
                    case TelephonyManager.CALL_STATE_IDLE: // call dropped
                        if (incomingFlag) {
                            // Only the call that rang resumes playback; later calls start unset.
                            incomingFlag = false;
                            setPlayState(true);
                        }
                        break;
                }
            }
        }
    }
}
