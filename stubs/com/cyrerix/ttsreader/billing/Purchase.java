/*
 * Stand-in for a purchase of the billing service, which can't be had here (see BillingHelper).
 */
package com.cyrerix.ttsreader.billing;

public class Purchase {
}
