/*
 * Shows the playlist as a RecyclerView list in which ad rows are mixed among track rows, at row 1
 * and then at every multiple of 6. The adapter maps each row to a list index in onBindViewHolder,
 * and maps an index back to a row in setCurrentPlayingPosition; the two formulas are inverses and
 * must change together with AD_INTERVAL and getItemCount. Tapping a track reports its list index
 * to the activity. The playing flag on each Audio item decides which row shows the animated
 * playing icon.
 */
package com.quarirex.ramakrishna.playlist;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.quarirex.ramakrishna.App;
import com.quarirex.ramakrishna.R;
import com.quarirex.ramakrishna.utils.Glide;

import java.util.ArrayList;

public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.PlaylistViewHolder> {

    private OnMediaSelected onMediaSelected;
    private ArrayList<Audio> playlist;
    /**
     * Index in the list, not the row, of the track last marked as playing; -1 until the first
     * track is selected.
     */
    private int lastPlayingPosition = -1;
    private PlayListActivity context;
    private final int VIEW_TYPE_AD = 1;
    private final int VIEW_TYPE_MEDIA = 2;
    /**
     * Adapter position of the most recently bound row, used to choose the row animation.
     */
    private int lastCreatedItemViewPosition = -1;
    /**
     * Together with the extra ad at row 1, this puts five tracks between later ads.
     */
    private final int AD_INTERVAL = 6;

    /**
     * The activity is cast twice, so it must be both a PlayListActivity and an OnMediaSelected.
     */
    PlaylistAdapter(Activity context) {
        this.context = (PlayListActivity) context;
        this.onMediaSelected = (OnMediaSelected) context;
        playlist = new ArrayList<>();
    }

    @NonNull
    @Override
    public PlaylistViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_AD) {
            return new PlaylistViewHolder(LayoutInflater.from(context).inflate(R.layout.item_audio_list_ad, parent, false));
        } else {
            return new PlaylistViewHolder(LayoutInflater.from(context).inflate(R.layout.item_audio_list, parent, false));
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Rows 1, 6, 12 and 18 are ads; row 0 is always a track.
        if ((position % AD_INTERVAL == 0 && position != 0) || position == 1) {
            return VIEW_TYPE_AD;
        } else {
            return VIEW_TYPE_MEDIA;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull PlaylistViewHolder holder, int position) {
        // For pop-up-each item view position and their order of creation
        if (lastCreatedItemViewPosition > position) {
            // A row bound above the last bound one gets the "in" animation, any other row gets the
            // "out" animation.
            holder.itemView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.playlist_item_in));
        } else {
            holder.itemView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.playlist_item_out));
        }
        // Keep record of previous created items view position
        lastCreatedItemViewPosition = holder.getAdapterPosition();

        if (getItemViewType(position) == VIEW_TYPE_MEDIA) {
            // Manage ad offset
            int positionWithoutOffset;
            if (position == 0) {
                positionWithoutOffset = 0;
            } else {
                // Subtracts the ads above the row: row 2 gives 2 - (0 + 1) = 1, and row 7 gives 7
                // - (1 + 1) = 5.
                positionWithoutOffset = position - ((int) Math.floor(position / (float)AD_INTERVAL) + 1);
            }
            holder.tvTitle.setText(playlist.get(positionWithoutOffset).getTitle());
            holder.tvAlbum.setText(playlist.get(positionWithoutOffset).getAlbum());
            holder.tvPlayCount.setText(playlist.get(positionWithoutOffset).getView());
            // Captured as a final copy so the click listener reports the list index, not the row
            // position.
            final int clickedIndex = positionWithoutOffset;
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onMediaSelected.onSelected(playlist, clickedIndex);
                }
            });
            // The flag is set by setCurrentPlayingPosition, which then refreshes this row.
            if (playlist.get(positionWithoutOffset).isPlaying()) {
                Glide.loadImage(context, holder.ivPlayStatus, R.drawable.playing);
            } else {
                holder.ivPlayStatus.setImageResource(R.drawable.ic_play_dark);
            }
        } else {
            // If application do not have ad free setting then load ad
            if (App.canShowAd()) {
                AdRequest adRequest = new AdRequest.Builder().build();
                // A new ad request is made each time an ad row is bound.
                holder.adView.loadAd(adRequest);
                holder.adLayout.setVisibility(View.VISIBLE);
                holder.adView.setVisibility(View.VISIBLE);
            } else {
                holder.adLayout.setVisibility(View.GONE);
                holder.adView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getItemCount() {
        // Adds one ad row per 5 tracks after the first, plus the ad at position 1. Six tracks give
        // 6 + 1 + 1 = 8 rows: track, ad, 4 tracks, ad, track. Integer division gives an empty
        // list no rows.
        int size = playlist.size() + (playlist.size() - 1) / (AD_INTERVAL - 1);
        if(playlist.size() > 1) {
            size = size + 1;
        }
        return size;
    }

    public void addAudioItem(Audio audio) {
        // Rebinds every row, since one more track can also add an ad row and shift later rows.
        playlist.add(audio);
        notifyDataSetChanged();
    }

    /**
     * List item view holder
     */
    class PlaylistViewHolder extends RecyclerView.ViewHolder {
        ImageView ivPlayStatus;
        TextView tvTitle, tvAlbum, tvPlayCount;
        LinearLayout adLayout;
        AdView adView;

        PlaylistViewHolder(@NonNull View itemView) {
            super(itemView);
            adLayout = itemView.findViewById(R.id.adLayout);
            adView = itemView.findViewById(R.id.adView);
            ivPlayStatus = itemView.findViewById(R.id.ivPlayStatus);
            tvTitle = itemView.findViewById(R.id.tvTitle);
            tvAlbum = itemView.findViewById(R.id.tvAlbum);
            tvPlayCount = itemView.findViewById(R.id.tvPlayCount);
        }
    }

    void setPlaylist(ArrayList<Audio> audios) {
        // Keeps the list reference the caller passes in, so later changes to the playing flags are
        // made on that same list.
        playlist = audios;
        notifyDataSetChanged();
    }

    void setCurrentPlayingPosition(int currentPlayingPosition) {
        // Turns an index into its row: index 1 maps to row 2, index 5 to 5 + 1 + 1 = 7, and index
        // 10 to 10 + 2 + 1 = 13.
        playlist.get(currentPlayingPosition).setPlaying(true);
        if (lastPlayingPosition != -1) {
            playlist.get(lastPlayingPosition).setPlaying(false);
            // The old row is refreshed so that its icon goes back to the static play image.
            int previousPosition = lastPlayingPosition == 0 ? 0 : lastPlayingPosition +  (int) Math.floor(lastPlayingPosition / (float)(AD_INTERVAL - 1)) + 1;
            notifyItemChanged(previousPosition);
        }
        lastPlayingPosition = currentPlayingPosition;

        int currentPosition;
        if(lastPlayingPosition == 0){
            currentPosition = 0;
        } else {
            currentPosition = lastPlayingPosition + (int) Math.floor(lastPlayingPosition / (float)(AD_INTERVAL - 1)) + 1;
        }
        notifyItemChanged(currentPosition);
    }
}
