// Stand-in for the ads SDK (com.google.android.gms.ads): no ad server is reached; see InterstitialAd and AdView.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    /**
     * Both arguments are ignored.
     */
    public static void initialize(Context context, String appId) {
    }
}
