/*
 * Stand-in for the billing service, which can't be had here. It holds no purchase and every
 * purchase flow ends unpaid; only a test's own call to setAnswerPaid(true) makes it answer paid.
 */
package com.cyrerix.ttsreader.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class BillingHelper {

    public interface OnPurchaseFinishedListener {
        void onIabPurchaseFinished(BillingResult result, Purchase info);
    }

    private boolean answerPaid = false;

    public BillingHelper(Context context) {
    }

    /**
     * For tests only: the app never calls this.
     */
    public void setAnswerPaid(boolean answerPaid) {
        this.answerPaid = answerPaid;
    }

    public Inventory queryInventory() {
        return new Inventory();
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnPurchaseFinishedListener listener, String extraData) {
        if (answerPaid) {
            listener.onIabPurchaseFinished(new BillingResult(BillingResult.RESULT_OK), new Purchase());
        } else {
            listener.onIabPurchaseFinished(new BillingResult(BillingResult.RESULT_ERROR), null);
        }
    }

    /**
     * The stand-in starts no billing screen, so it has no result to take.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
