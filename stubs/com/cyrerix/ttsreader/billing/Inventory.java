/*
 * Stand-in for the billing service's inventory, which can't be had here (see BillingHelper). It
 * holds no purchase.
 */
package com.cyrerix.ttsreader.billing;

public class Inventory {
}
