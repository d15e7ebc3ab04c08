/*
 * Track record read from the playlist answer; all fields are read-only except playing, which the
 * playlist screen sets as tracks start and stop.
 */
package com.quarirex.ramakrishna.playlist;

/**
 * One track of the playlist, filled by Gson.
 */
public class Audio {
    private String title;
    private String album;
    private String view;
    private String description;
    private String url;
    /**
     * The tests read this flag to find which track is marked as playing.
     */
    private boolean playing;

    public String getTitle() {
        return title;
    }

    public String getAlbum() {
        return album;
    }

    public String getView() {
        return view;
    }

    public String getDescription() {
        return description;
    }

    public String getUrl() {
        return url;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }
}
