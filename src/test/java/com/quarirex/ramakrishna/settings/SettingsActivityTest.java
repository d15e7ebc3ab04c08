/*
 * Drives SettingsActivity under Robolectric to check its switches and rows. The prayer and quote
 * switches must mirror the stored int preferences. A click must flip the stored value between 1
 * and -1 and the matching FirebaseMessaging topic. The phone-state switch either requests
 * READ_PHONE_STATE or, once that is granted, sends the user to the app's details screen and
 * re-reads the grant when the user comes back. The answer helper plays out a permission dialog: it
 * pauses, grants or not, delivers the result and resumes.
 */
package com.quarirex.ramakrishna.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Switch;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.quarirex.ramakrishna.R;
import com.quarirex.ramakrishna.inapp.InAppActivity;
import com.quarirex.ramakrishna.utils.PrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * The application whose preferences and permission grants the activity reads; shadowOf(app) is
     * what changes those grants.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void topicSwitchesShowAndStoreTheChoiceAndFollowIt() {
        // 1 reads as on and -1 as off, so the prayer switch must start checked and the quote
        // switch unchecked.
        PrefUtils.store(app, "shandhya", 1);
        PrefUtils.store(app, "quotes", -1);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Switch prayer = settings.findViewById(R.id.swPrayer);
        Switch quote = settings.findViewById(R.id.swQuote);
        assertTrue(prayer.isChecked());
        assertFalse(quote.isChecked());
        // The literal must match the version the activity shows, so this assert changes whenever
        // that version does.
        assertEquals("Version: 2.3", ((TextView) settings.findViewById(R.id.tv_version)).getText().toString());

        // Each click flips one choice: prayer from 1 to -1, and quote from -1 to 1.
        prayer.performClick();
        quote.performClick();
        // Runs any work the clicks posted to the main looper before the stored values and topics
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-1, PrefUtils.getInt(app, "shandhya"));
        assertEquals(1, PrefUtils.getInt(app, "quotes"));
        // The messaging stub keeps topics in a local set, so the unsubscribe is visible here at
        // once.
        assertFalse(FirebaseMessaging.getInstance().getTopics().contains("shandhya"));
        assertTrue(FirebaseMessaging.getInstance().getTopics().contains("quotes"));
        assertFalse(prayer.isChecked());
        assertTrue(quote.isChecked());
    }

    @Test
    public void phoneStateSwitchRequestsThePermissionOrOpensAppDetails() {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = controller.get();
        Switch phone = settings.findViewById(R.id.swPhoneStatePermission);
        // The permission is not granted yet, so the click asks for it and leaves the switch off
        // until the answer comes.
        phone.performClick();
        assertFalse(phone.isChecked());
        ShadowActivity.PermissionsRequest request = shadowOf(settings).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE}, request.requestedPermissions);
        // A grant turns the switch on without opening any other screen.
        answer(controller, PackageManager.PERMISSION_GRANTED);
        assertTrue(phone.isChecked());
        // answer() already took the dialog intent from the queue, so null here means nothing else
        // was started for a result.
        assertNull(shadowOf(settings).getNextStartedActivityForResult());

        // Once the permission is granted, a click can't revoke it in the app: the switch stays on
        // and the app-details settings screen opens for a result.
        phone.performClick();
        assertTrue(phone.isChecked());
        Intent details = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        // Revoking the permission in the details screen and then returning must make the activity
        // re-check the grant and turn the switch off.
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(settings).receiveResult(details, Activity.RESULT_OK, null);
        assertFalse(phone.isChecked());

        // With the switch off again the click asks anew, and this time a denial sends the user to
        // app details instead.
        phone.performClick();
        answer(controller, PackageManager.PERMISSION_DENIED);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(settings).getNextStartedActivityForResult().intent.getAction());
    }

    /** The request's screen opens, pauses the settings and is answered at once. */
    private void answer(ActivityController<SettingsActivity> controller, int result) {
        // Takes the dialog intent off the queue, so the caller's next
        // getNextStartedActivityForResult sees only later starts.
        Intent dialog = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, dialog.getAction());
        // Pausing before the answer and resuming after it reproduces the lifecycle that a real
        // permission dialog puts the activity through.
        controller.pause();
        // Only a grant changes the shadow's permissions; a denial leaves READ_PHONE_STATE as it
        // was, not granted.
        if (result == PackageManager.PERMISSION_GRANTED) shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The result carries the names and results extras of a permission answer, with one int per
        // name.
        shadowOf(controller.get()).receiveResult(dialog, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.READ_PHONE_STATE})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
        controller.resume();
        // Runs main-looper work delayed by up to one second, so the switch reflects the answer
        // when the caller checks it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void rowsOpenAppDetailsTheStoreAndTheSubscriptions() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.appSettings).performClick();
        // The app-details row must target this app's own package through a package: URI.
        assertEquals("package:com.quarirex.ramakrishna", shadowOf(settings).getNextStartedActivity().getDataString());
        settings.findViewById(R.id.rateStar).performClick();
        // The rate row must open a VIEW intent; its target is not checked here.
        assertEquals(Intent.ACTION_VIEW, shadowOf(settings).getNextStartedActivity().getAction());
        settings.findViewById(R.id.removeAd).performClick();
        // The remove-ad row must open InAppActivity by explicit component.
        assertEquals(InAppActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }
}
