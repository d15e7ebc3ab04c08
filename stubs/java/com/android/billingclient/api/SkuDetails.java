// Stand-in for the billing library's SkuDetails (see BillingClient): one product of
// billing-catalogue.json, filled by Gson.
package com.android.billingclient.api;

public class SkuDetails {
    /**
     * Missing catalogue fields read as null, where the library gives empty strings.
     */
    private String sku;
    String type;
    private String title;
    private String description;
    private String price;
    private String subscriptionPeriod;

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getPrice() {
        return price;
    }

    public String getSubscriptionPeriod() {
        return subscriptionPeriod;
    }
}
