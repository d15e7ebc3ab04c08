/*
 * Persists two strings, an instance and a token, in a private shared-preferences file and reads
 * them back, with empty strings returned until each is stored.
 */
package com.quarirex.ramakrishna.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class FirePreference {

    /**
     * This file name differs from the USER_PREF file in PrefUtils, so keys here never clash with
     * those.
     */
    private static final String PREF = "PREF";
    private static final String INSTANCE = "instance";
    private static final String TOKEN = "token";

    public static void storeInstance(Context context, String instance) {
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString(INSTANCE, instance).apply();
    }

    public static String getInstance(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        // A missing value comes back as an empty string, never null.
        return pref.getString(INSTANCE, "");
    }

    public static void storeToken(Context context, String token) {
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString(TOKEN, token).apply();
    }

    public static String getToken(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        return pref.getString(TOKEN, "");
    }

}
