/*
 * Loads an image into an ImageView, from either a URL string or a drawable resource id,
 * center-cropped, with the playerbg drawable shown while loading.
 */
package com.quarirex.ramakrishna.utils;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

import com.quarirex.ramakrishna.R;

public class Glide {

    public static void loadImage(Context context, ImageView view, String imageUrl) {
        // The library call is fully qualified because this class shares the name Glide.
        com.bumptech.glide.Glide.with(context)
                .load(Uri.parse(imageUrl)).centerCrop()
                .placeholder(R.drawable.playerbg).into(view);
    }

    public static void loadImage(Context context, ImageView view, int id) {
        com.bumptech.glide.Glide.with(context)
                .load(id).centerCrop()
                .placeholder(R.drawable.playerbg).into(view);
    }

}
