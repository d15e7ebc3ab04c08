/*
 * Sells the ad-removal subscriptions through the Play Billing client and lists them for purchase.
 * onCreate fills the SKU list and starts the connection. A successful setup queries subscription
 * details asynchronously, and the response builds the SkuAdapter, whose row taps launch the
 * billing flow. Purchase results come back to onPurchasesUpdated, which acknowledges each
 * completed purchase and, on success, writes the "ad_removed" flag and a per-SKU flag that the
 * adapter reads to mark owned rows. The activity is the purchase, connection and SKU-details
 * listener at once, so all three callbacks share client, skuList and adapter.
 */
package com.quarirex.ramakrishna.inapp;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.quarirex.ramakrishna.R;
import com.quarirex.ramakrishna.utils.PrefUtils;

import java.util.ArrayList;
import java.util.List;

public class InAppActivity extends AppCompatActivity implements PurchasesUpdatedListener, BillingClientStateListener, SkuDetailsResponseListener {

    /**
     * Created in onCreate; SkuAdapter reads this package-visible field through its activity to
     * launch purchases.
     */
    BillingClient client;
    /**
     * Subscription IDs used both for the details query and for matching owned purchases in
     * hasOwnedPurchase.
     */
    List<String> skuList = new ArrayList<>();
    RecyclerView rvList;
    TextView tvError;
    /**
     * Null until the first successful, non-empty SKU-details response; acknowledgePurchase uses it
     * to rebind rows.
     */
    SkuAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_app);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("Subscription");
            actionBar.setDisplayHomeAsUpEnabled(true);
        }


        tvError = findViewById(R.id.tv_error);

        // The loading text stays until onSkuDetailsResponse hides it, or is replaced by an error
        // if setup fails or the service disconnects.
        tvError.setVisibility(View.VISIBLE);
        tvError.setText("Loading...");

        rvList = findViewById(R.id.rv_list);
        rvList.setLayoutManager(new LinearLayoutManager(this));

        // Filled before startConnection, because the setup callback queries details for exactly
        // these IDs.
        skuList.add(Sku.REMOVE_AD_YEAR);
        skuList.add(Sku.REMOVE_AD_MONTH);

        // Pending purchases are enabled, and every purchase update is delivered to this activity.
        client = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener(this)
                .build();

        // Asynchronous; the result arrives in onBillingSetupFinished.
        client.startConnection(this);
    }

    /**
     * OK acknowledges completed purchases, a user cancel shows a toast, and an already-owned item
     * checks owned subscriptions to restore the ad-removal flag; any other response code is
     * ignored.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // Acknowledge every purchase that was made.
            if (purchases != null) {
                for (Purchase purchase : purchases) {
                    // Only PURCHASED entries are acknowledged; a PENDING purchase is skipped and
                    // gets no flag written.
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        acknowledgePurchase(purchase);
                    }
                }
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            // Handle an error caused by a user cancelling the purchase flow.
            Toast.makeText(this, "It's OK, may be next time.", Toast.LENGTH_SHORT).show();
        } else if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED){
            Toast.makeText(this, "This product is already purchased.", Toast.LENGTH_SHORT).show();
            // The flag is written only when the store reports a purchased subscription whose SKU
            // is in skuList.
            if (hasOwnedPurchase()) {
                PrefUtils.store(this, "ad_removed", true);
            }
        }
    }

    /**
     * Synchronously queries subscription purchases and returns true at the first PURCHASED one
     * whose SKU is in skuList; a null result or list counts as not owned. Example: an owned
     * "remove_ad" purchase returns true, but the same SKU still pending returns false.
     */
    private boolean hasOwnedPurchase() {
        Purchase.PurchasesResult result = client.queryPurchases(BillingClient.SkuType.SUBS);
        if (result == null || result.getPurchasesList() == null) {
            return false;
        }
        for (Purchase purchase : result.getPurchasesList()) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                    && skuList.contains(purchase.getSku())) {
                return true;
            }
        }
        return false;
    }


    /**
     * Acknowledges by purchase token. On OK it stores the global "ad_removed" flag and a flag
     * keyed by the SKU ID, then rebinds the list so that row shows its purchased label. A failed
     * acknowledgement writes nothing and shows nothing.
     */
    private void acknowledgePurchase(final Purchase purchase) {
        AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();

        client.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    PrefUtils.store(InAppActivity.this, "ad_removed", true);
                    PrefUtils.store(InAppActivity.this, purchase.getSku(), true);
                    adapter.notifyDataSetChanged();
                    Toast.makeText(InAppActivity.this, "Enjoy. Product purchased successfully.", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * SKUs are queried only after a successful connection; otherwise the loading text becomes an
     * error and the list is hidden.
     */
    @Override
    public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            loadAllSku();
        } else {
            tvError.setText("Something went wrong!");
            tvError.setVisibility(View.VISIBLE);
            rvList.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a SUBS-type details query for skuList; when the client is not ready it does nothing,
     * leaving the loading text shown.
     */
    private void loadAllSku() {
        if (client.isReady()) {
            SkuDetailsParams params = SkuDetailsParams.newBuilder()
                    .setSkusList(skuList)
                    .setType(BillingClient.SkuType.SUBS)
                    .build();
            client.querySkuDetailsAsync(params, this);
        }
    }

    /**
     * Shows the same error state as a failed setup.
     */
    @Override
    public void onBillingServiceDisconnected() {
        tvError.setText("Something went wrong!");
        tvError.setVisibility(View.VISIBLE);
        rvList.setVisibility(View.GONE);
    }

    /**
     * Each successful, non-empty response creates a new adapter and hides the status text; an
     * error or empty list leaves the current text visible.
     */
    @Override
    public void onSkuDetailsResponse(@NonNull BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && !skuDetailsList.isEmpty()) {
            adapter = new SkuAdapter(InAppActivity.this, skuDetailsList);
            rvList.setAdapter(adapter);
            tvError.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen; the item is still passed to the superclass.
        if(item.getItemId()==android.R.id.home){
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
