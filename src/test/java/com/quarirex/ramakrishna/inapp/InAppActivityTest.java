/*
 * Tests the subscription screen against a billing client whose sell switch decides whether
 * purchases go through, and checks the ad_removed and per-product flags it stores, including the
 * recheck that sign-in runs on launch.
 */
package com.quarirex.ramakrishna.inapp;

import static com.quarirex.ramakrishna.TestServer.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.quarirex.ramakrishna.R;
import com.quarirex.ramakrishna.TestServer;
import com.quarirex.ramakrishna.utils.PrefUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import example.cdn.AudioServer;

@RunWith(RobolectricTestRunner.class)
public class InAppActivityTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Resets the store to unpaid so the next test does not inherit a sale.
     */
    @After
    public void closeStore() {
        BillingClient.sell(false);
    }

    private static InAppActivity open() {
        InAppActivity activity = Robolectric.buildActivity(InAppActivity.class).setup().get();
        // Runs posted work so the product list is loaded before rows are read.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static View row(InAppActivity activity, int position) {
        // Layout must run first, since findViewHolderForAdapterPosition finds only holders that
        // were laid out.
        shadowOf(Looper.getMainLooper()).idle();
        return ((RecyclerView) activity.findViewById(R.id.rv_list)).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheSubscriptionsAndAnUnpaidStoreCancels() {
        InAppActivity activity = open();
        assertEquals(2, activity.adapter.getItemCount());
        assertEquals("1 Month", text(row(activity, 0), R.id.tvPeriod));
        assertEquals("Ad free for a year", text(row(activity, 1), R.id.tvTitle));
        assertEquals("1 Year", text(row(activity, 1), R.id.tvPeriod));

        // With the store unpaid, a tap ends in the cancel toast and stores nothing.
        row(activity, 0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("It's OK, may be next time.", ShadowToast.getTextOfLatestToast());
        assertFalse(PrefUtils.getBool(ctx, "ad_removed"));
    }

    @Test
    public void aPurchaseIsAcknowledgedStoredAndRecheckedOnLaunch() throws Exception {
        BillingClient.sell(true);
        InAppActivity activity = open();
        row(activity, 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A purchase sets both the shared ad_removed flag and the flag named by the product, and
        // marks only that product's row.
        assertTrue(PrefUtils.getBool(ctx, "ad_removed"));
        assertTrue(PrefUtils.getBool(ctx, Sku.REMOVE_AD_YEAR));
        assertEquals(View.VISIBLE, row(activity, 1).findViewById(R.id.tv_purchased).getVisibility());
        assertEquals(View.GONE, row(activity, 0).findViewById(R.id.tv_purchased).getVisibility());

        // Tapping an owned product again only shows a toast.
        row(activity, 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("This product is already purchased.", ShadowToast.getTextOfLatestToast());

        // signIn needs a server to answer; the finally block stops it even when a check fails.
        AudioServer server = TestServer.start(0, true);
        try {
            // Stale stored flags: launch rechecks the store and rewrites them, so ad_removed comes
            // back, the still-owned year flag stays and the month flag is cleared.
            PrefUtils.store(ctx, "ad_removed", false);
            PrefUtils.store(ctx, Sku.REMOVE_AD_MONTH, true);
            signIn();
            assertTrue(PrefUtils.getBool(ctx, "ad_removed"));
            assertTrue(PrefUtils.getBool(ctx, Sku.REMOVE_AD_YEAR));
            assertFalse(PrefUtils.getBool(ctx, Sku.REMOVE_AD_MONTH));

            // With the store unpaid again, the next launch finds no purchase and clears both
            // flags.
            BillingClient.sell(false);
            signIn();
            assertFalse(PrefUtils.getBool(ctx, "ad_removed"));
            assertFalse(PrefUtils.getBool(ctx, Sku.REMOVE_AD_YEAR));
        } finally {
            server.stop();
        }
    }
}
