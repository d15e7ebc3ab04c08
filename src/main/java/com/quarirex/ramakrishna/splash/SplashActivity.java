/*
 * Runs at launch: it fetches the Firebase instance token, stores it, then posts a sign-in request
 * to the server and acts on the reply. init starts the token task, and every branch of its
 * callback calls sign; when the token step fails, sign gets an error message, which is then sent
 * inside userInfo. sign subscribes to the default notification topics, builds the request map and,
 * on success, passes the parsed Auth to processAuthInfo. That method saves the server settings,
 * then shows a dialog defined by the server or, if a token came back, opens MainActivity. In
 * parallel, onCreate connects a BillingClient whose setup callback rewrites the stored
 * subscription flags.
 */
package com.quarirex.ramakrishna.splash;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.volley.VolleyError;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.quarirex.ramakrishna.App;
import com.quarirex.ramakrishna.R;
import com.quarirex.ramakrishna.home.MainActivity;
import com.quarirex.ramakrishna.inapp.Sku;
import com.quarirex.ramakrishna.models.Dialog;
import com.quarirex.ramakrishna.utils.FirePreference;
import com.quarirex.ramakrishna.utils.NetRequestManager;
import com.quarirex.ramakrishna.utils.PrefUtils;

import java.util.HashMap;
import java.util.List;

public class SplashActivity extends AppCompatActivity implements PurchasesUpdatedListener, BillingClientStateListener {
    TextView tvNoInternet, tvProgress;
    ProgressBar progressBar;
    BillingClient billingClient;
    /**
     * Set in init and cleared in onDestroy; the network and dialog callbacks check it for null to
     * skip UI work once the activity is gone.
     */
    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        init();


        recheckInAppPurchases();

    }

    private void recheckInAppPurchases() {
        // The Billing library requires enablePendingPurchases before build. This activity is both
        // the purchase listener and the connection listener, so setup results arrive in
        // onBillingSetupFinished.
        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener(this)
                .build();
        billingClient.startConnection(this);
    }



    private void init(){
        context = SplashActivity.this;
        tvNoInternet = findViewById(R.id.tvNoInternet);
        tvProgress = findViewById(R.id.tvProgress);
        progressBar = findViewById(R.id.progressBar);

        tvProgress.setText("Connecting to the server...");

        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        if (task.isSuccessful()) {
                            try {
                                // The token must be saved before sign runs, because sign reads it
                                // back through FirePreference.getInstance for the instance
                                // parameter.
                                FirePreference.storeInstance(SplashActivity.this, task.getResult().getToken());
                                tvProgress.setText("Waiting for response from server...");
                                sign(null);

                            } catch (Exception e) {
                                e.printStackTrace();
                                tvProgress.setVisibility(View.GONE);
                                progressBar.setVisibility(View.GONE);
                                tvNoInternet.setVisibility(View.VISIBLE);
                                sign(e.getMessage());
                            }

                        } else {
                            // Without a token the request is still sent, carrying the task's
                            // exception message or a fixed fallback text.
                            sign(task.getException() != null ? task.getException().getMessage() : "Firebase Instance task failed.");

                            tvProgress.setVisibility(View.GONE);
                            progressBar.setVisibility(View.GONE);
                            tvNoInternet.setVisibility(View.VISIBLE);
                            tvNoInternet.setText("Cannot run on this device now. Try restarting the device.");
                        }

                    }
                });
    }



    private void sign(String dialogMessage){
        try {
            // Only a stored 0 triggers the default subscription, which then stores 1. A 1 or -1
            // written by SettingsActivity is kept, so a user's unsubscribe is not undone on the
            // next launch.
            if(PrefUtils.getInt(this, PrefUtils.Keys.Topics.QUOTES) == 0){
                FirebaseMessaging.getInstance().subscribeToTopic(PrefUtils.Keys.Topics.QUOTES);
                PrefUtils.store(this, PrefUtils.Keys.Topics.QUOTES, 1);
            }
            if(PrefUtils.getInt(this, PrefUtils.Keys.Topics.SHANDHYA) == 0){
                FirebaseMessaging.getInstance().subscribeToTopic(PrefUtils.Keys.Topics.SHANDHYA);
                PrefUtils.store(this, PrefUtils.Keys.Topics.SHANDHYA, 1);
            }
            // The general topic is subscribed on every launch and has no stored switch.
            FirebaseMessaging.getInstance().subscribeToTopic("general");

        } catch(Exception e) {
            e.printStackTrace();
        }
        // The device build fields are joined into one string. When sign got an error, it goes in
        // front: a message of "timeout" yields "ERROR: timeout,SERIAL: ...".
        String userInfo = "SERIAL: " + Build.SERIAL + ", MODEL: " + Build.MODEL + ", ID: " + Build.ID + ", Manufacture: " + Build.MANUFACTURER + ", brand: " + Build.BRAND + ", type: " + Build.TYPE + ", user: " + Build.USER + ", BASE: " + Build.VERSION_CODES.BASE + ", INCREMENTAL: " + Build.VERSION.INCREMENTAL + ", SDK:  " + Build.VERSION.SDK + ", BOARD: " + Build.BOARD + ", BRAND: " + Build.BRAND + ", HOST: " + Build.HOST + ", FINGERPRINT: "+Build.FINGERPRINT+", Version Code: " + Build.VERSION.RELEASE;
        if(dialogMessage != null){
            userInfo = "ERROR: "+dialogMessage+","+userInfo;
        }

        // Parameters sent with the POST below. The instance value is the token stored in init,
        // read back from FirePreference.
        HashMap<String, String> map = new HashMap<>();
        map.put("projectId", String.valueOf(1));
        map.put("language", "bn");
        map.put("userInfo", userInfo);
        map.put("instance", FirePreference.getInstance(this));
        map.put("version", String.valueOf(24));

        new NetRequestManager.Builder()
                .setEndPoint("https://audio.cdn.example/api/sign")
                .setParam(map)
                .setOnResponse(new NetRequestManager.OnResponse() {


                    @Override
                    public void onSuccess(String response) {
                        // Gson maps the JSON onto Auth. processAuthInfo reads getProject directly,
                        // so the reply is expected to include a project object.
                        Auth auth = new Gson().fromJson(response, Auth.class);
                        processAuthInfo(auth);
                        tvProgress.setText("Loading contents...");

                        // After five seconds the label changes to a longer-wait message, unless
                        // onDestroy has already set context to null.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(context != null) {
                                    tvProgress.setText("Still loading...");
                                }
                            }
                        },5000);

                    }

                    @Override
                    public void onError(VolleyError e) {
                        tvNoInternet.setVisibility(View.VISIBLE);
                        tvProgress.setVisibility(View.GONE);
                        progressBar.setVisibility(View.GONE);
                    }
                })
                .build()
                .post();
    }



    private void processAuthInfo(final Auth auth){
        // Every server setting is saved before the context check, so the settings are kept even if
        // the user has already left.
        PrefUtils.store(SplashActivity.this, PrefUtils.Keys.PLAY_STORE_URL, auth.getProject().getPlaystoreUrl());
        PrefUtils.store(SplashActivity.this, PrefUtils.Keys.IS_FIRST_LAUNCH, auth.isFirstLaunch());
        PrefUtils.store(SplashActivity.this, PrefUtils.Keys.SHOW_DONATION_BUTTON, auth.isShowDonationButton());
        PrefUtils.store(SplashActivity.this, PrefUtils.Keys.LANGUAGE, auth.getLanguage());
        PrefUtils.store(this, PrefUtils.Keys.VERSION_OK, auth.isVersionOk());
        PrefUtils.store(this, PrefUtils.Keys.SHOW_AD, auth.isShowAd());
        PrefUtils.store(this, PrefUtils.Keys.PROJECT_NAME, auth.getProject().getName());
        App.PROJECT_NAME = auth.getProject().getName();
        // A null context means onDestroy has run: the user left, so nothing is shown or opened.
        if(context == null) return;

        if(auth.getToast() != null){
            Toast.makeText(context, auth.getToast(), Toast.LENGTH_SHORT).show();
        }
        // A dialog appears only when the server sends one with a title. Otherwise the app goes
        // straight to MainActivity if a token came back, and stays on this screen if not.
        if(auth.getDialog() != null && auth.getDialog().getTitle() != null){
            tvProgress.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            final Dialog mDialog = auth.getDialog();
            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setTitle(mDialog.getTitle())
                    .setMessage(mDialog.getMessage());

            if(mDialog.getPositiveBtn() != null){
                builder.setPositiveButton(mDialog.getPositiveBtn(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Positive button type 1 with a store URL opens that URL; any other type
                        // only dismisses the dialog and leaves the user on the splash screen.
                        if(mDialog.getPositiveBtnType() == 1 && auth.getProject().getPlaystoreUrl() != null) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(auth.getProject().getPlaystoreUrl())));
                        }else{
                            dialog.dismiss();
                        }
                    }
                });
            }
            if (mDialog.getNegativeBtn() != null) {
                builder.setNegativeButton(mDialog.getNegativeBtn(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The negative button is the only way from a server dialog into
                        // MainActivity, and only when the reply carried a token.
                        if(auth.getToken() != null) {
                            FirePreference.storeToken(SplashActivity.this, auth.getToken());
                            startActivity(new Intent(SplashActivity.this, MainActivity.class));

                        }
                    }
                });
            }
            builder.show();
        }else{
            if(auth.getToken() != null) {
                FirePreference.storeToken(SplashActivity.this, auth.getToken());
                startActivity(new Intent(SplashActivity.this, MainActivity.class));
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Finishing on every pause takes the splash off the back stack once MainActivity or an
        // outside screen opens.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        context = null;
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        // Both remove-ad flags are reset first, so an expired subscription is cleared. Each SKU in
        // the purchase list is then stored as true, and ad_removed becomes true if either
        // remove-ad SKU is among them; a query that does not return OK leaves all of these false.
        boolean isRemoved = false;
        PrefUtils.store(this, Sku.REMOVE_AD_MONTH, false);
        PrefUtils.store(this, Sku.REMOVE_AD_YEAR, false);
        Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
        if(purchasesResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
            for(Purchase purchase : purchasesResult.getPurchasesList()){
                PrefUtils.store(this, purchase.getSku(), true);
                if(purchase.getSku().equals(Sku.REMOVE_AD_MONTH) || purchase.getSku().equals(Sku.REMOVE_AD_YEAR)){
                    isRemoved = true;
                }
            }
        }
        PrefUtils.store(this, "ad_removed", isRemoved);
    }

    @Override
    public void onBillingServiceDisconnected() {

    }
}
