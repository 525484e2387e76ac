/*
 * Stand-in for the billing service's result, which can't be had here (see BillingHelper).
 */
package com.cyrerix.ttsreader.billing;

public class BillingResult {

    public static final int RESULT_OK = 0;
    public static final int RESULT_ERROR = 6;

    private final int response;

    public BillingResult(int response) {
        this.response = response;
    }

    public boolean isFailure() {
        return response != RESULT_OK;
    }
}
