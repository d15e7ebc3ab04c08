// Stand-in for the store's billing library (com.android.billingclient), which no registry serves
// with this API and whose store can't be had here. A small local store: its products come from
// billing-catalogue.json, and it answers unpaid (no purchases, every purchase flow cancelled)
// unless a test has called sell(true).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BillingClient {

    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public interface SkuType {
        String SUBS = "subs";
    }

    private static boolean selling;
    private static final List<Purchase> owned = new ArrayList<>();
    private static List<SkuDetails> catalogue;

    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** For tests only: lets the store sell, or makes it unpaid again and forgets its purchases. */
    public static synchronized void sell(boolean on) {
        selling = on;
        if (!on) owned.clear();
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        // isReady is true at once, before the posted setup callback runs; the library's isReady
        // stays false until the service connects.
        ready = true;
        main.post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public boolean isReady() {
        return ready;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> list = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (Purchase p : owned) if (find(p.getSku()).type.equals(skuType)) list.add(p);
        }
        return new Purchase.PurchasesResult(BillingResponseCode.OK, list);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener detailsListener) {
        final List<SkuDetails> list = new ArrayList<>();
        for (SkuDetails d : catalogue()) {
            if (d.type.equals(params.type) && params.skus.contains(d.getSku())) list.add(d);
        }
        main.post(() -> detailsListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), list));
    }

    /**
     * The activity is ignored and no purchase screen opens; the outcome is posted to the listener
     * with no user step, unlike the library.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        int code;
        List<Purchase> bought = null;
        synchronized (BillingClient.class) {
            String sku = params.skuDetails.getSku();
            if (!selling) {
                code = BillingResponseCode.USER_CANCELED;
            } else if (owns(sku)) {
                code = BillingResponseCode.ITEM_ALREADY_OWNED;
            } else {
                Purchase purchase = new Purchase(sku, UUID.randomUUID().toString());
                owned.add(purchase);
                bought = new ArrayList<>();
                bought.add(purchase);
                code = BillingResponseCode.OK;
            }
        }
        final BillingResult result = new BillingResult(code);
        final List<Purchase> purchases = bought;
        main.post(() -> listener.onPurchasesUpdated(result, purchases));
        return new BillingResult(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener ackListener) {
        boolean issued = false;
        synchronized (BillingClient.class) {
            for (Purchase p : owned) issued |= p.getPurchaseToken().equals(params.purchaseToken);
        }
        final BillingResult result = new BillingResult(issued ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED);
        main.post(() -> ackListener.onAcknowledgePurchaseResponse(result));
    }

    private static boolean owns(String sku) {
        for (Purchase p : owned) if (p.getSku().equals(sku)) return true;
        return false;
    }

    private static SkuDetails find(String sku) {
        for (SkuDetails d : catalogue()) if (d.getSku().equals(sku)) return d;
        throw new IllegalArgumentException("not in the catalogue: " + sku);
    }

    private static synchronized List<SkuDetails> catalogue() {
        if (catalogue == null) {
            catalogue = new Gson().fromJson(new InputStreamReader(BillingClient.class.getResourceAsStream("/billing-catalogue.json"),
                    StandardCharsets.UTF_8), new TypeToken<List<SkuDetails>>() { }.getType());
        }
        return catalogue;
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        /**
         * Does nothing, and build() checks neither this nor the listener, whereas the library's
         * build() throws without both.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
