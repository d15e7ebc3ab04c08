package com.quarirex.ramakrishna.interfaces;

import android.view.View;

/**
 * Callback for user click event on a View
 */
public interface ClickListener {
    /**
     * position identifies the clicked item within its adapter.
     */
    void onClick(View view, int position);
}
