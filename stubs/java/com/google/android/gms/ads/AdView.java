// Stand-in for the ads SDK's AdView (see MobileAds): a plain view that shows a solid placeholder
// once an ad is loaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        // Paints a fixed colour instead of fetching an ad.
        setBackgroundColor(Color.rgb(0xFF, 0xE0, 0x82));
    }
}
