/*
 * Holds the two subscription product IDs sold to remove ads.
 */
package com.quarirex.ramakrishna.inapp;

public interface Sku {
    String REMOVE_AD_YEAR = "ad_free_offline_annual";
    String REMOVE_AD_MONTH = "remove_ad";
}
