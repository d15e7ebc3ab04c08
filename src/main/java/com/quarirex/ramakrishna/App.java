/*
 * Keeps process-wide statics: onCreate stores the Application as the context that getContext and
 * canShowAd read, so both depend on onCreate having run first.
 */
package com.quarirex.ramakrishna;

import android.app.Application;
import android.content.Context;

import com.quarirex.ramakrishna.utils.PrefUtils;

/**
 * Holds the project name that the sign-in answered and the application context for the classes
 * that are not handed one.
 */
public class App extends Application {

    public static String PROJECT_NAME;
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }

    public static Context getContext() {
        return context;
    }

    /**
     * Ads show only when the server allows them and the user has not bought them away.
     */
    public static boolean canShowAd() {
        // The SHOW_AD flag alone is not enough: a stored true under ad_removed turns ads off
        // whatever the server said.
        return PrefUtils.getBool(context, PrefUtils.Keys.SHOW_AD) && !PrefUtils.getBool(context, "ad_removed");
    }
}
