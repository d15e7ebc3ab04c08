/*
 * Stores and reads string, boolean and int values under caller-given keys in a private preferences
 * file named USER_PREF, and lists the app's key names in the nested Keys interface. Writes use
 * apply, so they return before reaching disk, while a read made right after already sees the new
 * value.
 */
package com.quarirex.ramakrishna.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefUtils
{

    private static final String PREF = "USER_PREF";

    public static void store(Context context, String key, String value)
    {
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static void store(Context context, String key, boolean value)
    {
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply();
    }

    public static void store(Context context, String key, int value)
    {
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putInt(key, value).apply();
    }

    public static String getString(Context context, String key)
    {
        SharedPreferences pref = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        // A missing key gives null here, unlike FirePreference's empty string, so callers must
        // check for null.
        return pref.getString(key, null);
    }

    /**
     * A missing key reads as false, so an unset flag cannot be told from a stored false; getInt
     * likewise gives 0.
     */
    public static boolean getBool(Context context, String key)
    {
        SharedPreferences pref = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        return pref.getBoolean(key, false);
    }

    public static int getInt(Context context, String key)
    {
        SharedPreferences pref = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        return pref.getInt(key, 0);
    }

    public interface Keys
    {
        public interface Topics
        {
            String QUOTES = "quotes";
            String SHANDHYA = "shandhya";
        }

        String PROJECT_NAME = "projectName";
        String PLAY_STORE_URL = "playstoreUrl";
        String SHOW_AD = "showAd";
        String SHOW_DONATION_BUTTON = "showDonationButton";
        String VERSION_OK = "isVersionOk";
        String IS_FIRST_LAUNCH = "isFirstLaunch";
        String LANGUAGE = "language";
    }

}
