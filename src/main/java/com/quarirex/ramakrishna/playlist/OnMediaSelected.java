/*
 * Callback that receives a playlist and the index of the chosen audio.
 */
package com.quarirex.ramakrishna.playlist;

import java.util.ArrayList;

public interface OnMediaSelected {
    void onSelected(ArrayList<Audio> audios, int position);
}
