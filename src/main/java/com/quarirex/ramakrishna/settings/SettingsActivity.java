/*
 * Shows and edits the app's notification and permission settings. init binds the views, sets each
 * switch from stored state (a topic preference of 1, or a granted READ_PHONE_STATE permission) and
 * attaches the click handlers. Each topic switch stores its new value at once, then subscribes to
 * or unsubscribes from the matching Firebase Messaging topic, and rolls back both the switch and
 * the stored value if that task fails. The phone-state switch is never set by the click itself:
 * onRequestPermissionsResult sets it, or onActivityResult does with request code 2 after the
 * system app-details screen. onPause and onResume write backToResume, which a delayed check after
 * a permission request reads.
 */
package com.quarirex.ramakrishna.settings;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.quarirex.ramakrishna.R;
import com.quarirex.ramakrishna.inapp.InAppActivity;
import com.quarirex.ramakrishna.utils.Logger;
import com.quarirex.ramakrishna.utils.PrefUtils;

public class SettingsActivity extends AppCompatActivity {

    View appSettings, rateStar, removeAd;
    Switch swPrayer, swQuote, swPhoneStatePermission;
    TextView tvVersion;
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult treats any other code
     * as a refusal and unchecks the switch.
     */
    private static final int REQUEST_READ_PHONE_STATE = 1;
    /**
     * Set to 0 when a permission request starts and reset to -1 by the delayed check; only the
     * value 2 at that check can open the settings screen.
     */
    int backToResume = -1;//0 = wait, 1 = pause, 2 = resume
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setSupportActionBar(findViewById(R.id.toolbar));
        // setSupportActionBar has just installed the toolbar, so the title and up arrow set here
        // apply to it.
        getSupportActionBar().setTitle("Settings");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        init();
    }


    private void init(){
        appSettings = findViewById(R.id.appSettings);
        rateStar = findViewById(R.id.rateStar);
        removeAd = findViewById(R.id.removeAd);
        swPrayer = findViewById(R.id.swPrayer);
        swQuote = findViewById(R.id.swQuote);
        tvVersion = findViewById(R.id.tv_version);
        swPhoneStatePermission = findViewById(R.id.swPhoneStatePermission);

        tvVersion.setText("Version: 2.3");

        // Stored topic values are 1 for subscribed and -1 for unsubscribed; any other value,
        // including the 0 that SplashActivity checks for, leaves the switch as the layout sets it.
        if(PrefUtils.getInt(this, PrefUtils.Keys.Topics.SHANDHYA) == 1){
            swPrayer.setChecked(true);
        }

        if(PrefUtils.getInt(this, PrefUtils.Keys.Topics.QUOTES) == 1){
            swQuote.setChecked(true);
        }

        // The switch follows the real grant, not a stored preference, because the user can revoke
        // the permission in system settings at any time.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED) {
            swPhoneStatePermission.setChecked(true);
        }


        appSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                // Request code 2 makes onActivityResult read the permission again when the user
                // comes back from the app-details screen.
                startActivityForResult(intent, 2);
            }
        });

        rateStar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.quarirex.ramakrishna"));
                startActivity(intent);
            }
        });

        removeAd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingsActivity.this, InAppActivity.class));
            }
        });


        swPrayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(swPrayer.isChecked()){
                    // The preference is written before the network call, so the stored value
                    // matches the switch at once; the completion listener restores -1 and unchecks
                    // the switch if the subscription fails.
                    PrefUtils.store(SettingsActivity.this, PrefUtils.Keys.Topics.SHANDHYA, 1);
                    FirebaseMessaging.getInstance().subscribeToTopic(PrefUtils.Keys.Topics.SHANDHYA).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (!task.isSuccessful()) {
                                swPrayer.setChecked(false);
                                PrefUtils.store(SettingsActivity.this, PrefUtils.Keys.Topics.SHANDHYA, -1);
                                Toast.makeText(SettingsActivity.this, "Could not subscribe right now!", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }else{

                    // Unsubscribing follows the same order: -1 is stored first, and 1 is restored
                    // along with the switch if the task fails.
                    PrefUtils.store(SettingsActivity.this, PrefUtils.Keys.Topics.SHANDHYA, -1);
                    FirebaseMessaging.getInstance().unsubscribeFromTopic(PrefUtils.Keys.Topics.SHANDHYA).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (!task.isSuccessful()) {
                                swPrayer.setChecked(true);
                                PrefUtils.store(SettingsActivity.this, PrefUtils.Keys.Topics.SHANDHYA, 1);
                                Toast.makeText(SettingsActivity.this, "Could not unsubscribe right now!", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        });

        swQuote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(swQuote.isChecked()){
                    // The quotes topic uses the same store-then-rollback order as the prayer
                    // switch above.
                    PrefUtils.store(SettingsActivity.this, PrefUtils.Keys.Topics.QUOTES, 1);
                    FirebaseMessaging.getInstance().subscribeToTopic(PrefUtils.Keys.Topics.QUOTES).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (!task.isSuccessful()) {
                                swQuote.setChecked(false);
                                PrefUtils.store(SettingsActivity.this, PrefUtils.Keys.Topics.QUOTES, -1);
                                Toast.makeText(SettingsActivity.this, "Could not subscribe right now!", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }else{

                    PrefUtils.store(SettingsActivity.this, PrefUtils.Keys.Topics.QUOTES, -1);
                    FirebaseMessaging.getInstance().unsubscribeFromTopic(PrefUtils.Keys.Topics.QUOTES).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (!task.isSuccessful()) {
                                swQuote.setChecked(true);
                                PrefUtils.store(SettingsActivity.this, PrefUtils.Keys.Topics.QUOTES, 1);
                                Toast.makeText(SettingsActivity.this, "Could not unsubscribe right now!", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        });


        swPhoneStatePermission.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking a Switch has already flipped it. Flipping it back keeps it showing the
                // real permission state until a result callback sets it.
                swPhoneStatePermission.setChecked(!swPhoneStatePermission.isChecked());
                // An app cannot revoke a granted permission itself, so the click opens the
                // app-details screen, where the user can turn it off; onActivityResult updates the
                // switch afterwards.
                if (ContextCompat.checkSelfPermission(SettingsActivity.this,
                        Manifest.permission.READ_PHONE_STATE)
                        == PackageManager.PERMISSION_GRANTED) {

                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                    intent.setData(uri);
                    startActivityForResult(intent, 2);


                } else {
                    // The answer arrives in onRequestPermissionsResult under
                    // REQUEST_READ_PHONE_STATE. Setting backToResume to 0 lets the timer below
                    // tell whether a pause and a resume happened during the next second.
                    ActivityCompat.requestPermissions(SettingsActivity.this,
                            new String[]{Manifest.permission.READ_PHONE_STATE},
                            REQUEST_READ_PHONE_STATE);
                    backToResume = 0;
                    // A pause and resume within a second, with the permission still denied and no
                    // rationale to show, means no dialog was shown; open app settings instead. A
                    // dialog answered that fast leaves a grant or, after a denial, a rationale.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Example: when the request returns without showing a dialog, onPause
                            // sets 1 and onResume sets 2 well inside 1000 ms; the switch is still
                            // unchecked and no rationale is due, so settings open. If no pause
                            // happened at all, backToResume stays 0 and nothing opens.
                            if (backToResume == 2 && !swPhoneStatePermission.isChecked()
                                    && !ActivityCompat.shouldShowRequestPermissionRationale(SettingsActivity.this, Manifest.permission.READ_PHONE_STATE)) {
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                intent.setData(uri);
                                startActivityForResult(intent, 2);
                            }
                            // Reset to -1 whatever the outcome, marking that no request is being
                            // timed.
                            backToResume = -1;

                        }
                    },1000);
                }
            }
        });


    }

    @Override
    protected void onPause() {
        super.onPause();
        // The one-second permission check reads this; 1 means the activity is still out of the
        // foreground, for example behind the permission dialog.
        backToResume = 1;
        Logger.log("OnPause");
    }

    @Override
    protected void onResume() {
        super.onResume();

        backToResume = 2;
        Logger.log("OnResume");

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode,permissions,grantResults);
        // An empty grantResults, which Android returns when the request is cancelled, counts as a
        // denial.
        if(requestCode == REQUEST_READ_PHONE_STATE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            swPhoneStatePermission.setChecked(true);
        }else{
            swPhoneStatePermission.setChecked(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the return from app details (code 2) is handled here. The permission is read again
        // because the user may have granted or revoked it on that screen.
        if(requestCode == 2){

            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_PHONE_STATE)
                    == PackageManager.PERMISSION_GRANTED) {
                swPhoneStatePermission.setChecked(true);
            }else{
                swPhoneStatePermission.setChecked(false);

            }
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow closes the screen, and the call still goes on to the superclass,
        // which also receives every other menu item.
        if(item.getItemId() == android.R.id.home){
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
