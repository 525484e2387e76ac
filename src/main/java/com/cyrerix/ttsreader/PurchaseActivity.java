/*
 * Short-lived activity that runs an in-app purchase for the static sku through the static
 * billingHelper; other code must fill both fields, plus inventory, before launching it. The
 * outcome goes out as a local broadcast, purchase_activity_intent with a boolean extra, and then
 * the activity finishes. While in the foreground, it records that fact in default shared
 * preferences and listens for local_acitivity_broadcast through FinishActivityReceiver.
 */
package com.cyrerix.ttsreader;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.cyrerix.ttsreader.billing.BillingHelper;
import com.cyrerix.ttsreader.billing.BillingResult;
import com.cyrerix.ttsreader.billing.Inventory;
import com.cyrerix.ttsreader.billing.Purchase;

public class PurchaseActivity extends Activity {

    FinishActivityReceiver localReceiver;
    boolean purchased = false;
    /**
     * Static, so whoever starts the activity sets these beforehand; onCreate finishes at once if
     * any is null.
     */
    static String sku;
    static BillingHelper billingHelper;
    static Inventory inventory;

    private void broadcastResult(boolean result) {

        Intent i = new Intent("purchase_activity_intent");
        i.putExtra("purchase_activity_result", result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);

    }

    public void startPurchase() {
        PurchaseCallback purchasedCallback = new PurchaseCallback(this);
        try {
            // Request code 1991 lets handleActivityResult recognise this flow's result. An
            // exception is only printed, and the activity stays open.
            billingHelper.launchPurchaseFlow(this, sku, 1991,
                    purchasedCallback, "");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing helper consumes results of its own flow; any other result goes to the
        // default handling.
        if (billingHelper == null || !billingHelper.handleActivityResult(requestCode,
                resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);

        if (billingHelper == null ||
                inventory == null ||
                sku == null) {
            // finish() does not end onCreate, so the toast still shows and the receiver below is
            // still created.
            finish();
            final String errorMsg = "Failed to connect.. Please try again.";
            Toast.makeText(PurchaseActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
        } else {
            startPurchase();
        }

        // The receiver is only created here; it is registered in onResume and unregistered in
        // onPause.
        localReceiver = new FinishActivityReceiver(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(localReceiver);
        // commit() writes synchronously, so the flag is already false when onPause returns.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putBoolean(getString(R.string.key_is_purchase_activity_active), false).commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(localReceiver,
                new IntentFilter("local_acitivity_broadcast"));
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putBoolean(getString(R.string.key_is_purchase_activity_active), true).commit();
    }

    /**
     * An inner class, so it can set the outer purchased flag and call broadcastResult before
     * finishing the activity.
     */
    private class PurchaseCallback implements BillingHelper.OnPurchaseFinishedListener {
        Activity activity = null;
        PurchaseCallback(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onIabPurchaseFinished(BillingResult result, Purchase info) {
            if (result.isFailure()) {
                Toast.makeText(getBaseContext(), "Oops, purchase not completed. Please try again.", Toast.LENGTH_LONG).show();
                purchased = false;
            } else {
                purchased = true;
                Toast.makeText(getBaseContext(), "Congrats on the upgrade! Go to Preferences to take full advantage of your new possibilities.", Toast.LENGTH_LONG).show();
            }

            // The result is broadcast before finish, so listeners hear it whether the purchase
            // failed or succeeded.
            broadcastResult(purchased);
            activity.finish();
        }

    }

}
