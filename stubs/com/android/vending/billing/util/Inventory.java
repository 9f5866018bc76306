/*
 * Stand-in for the in-app billing helper library, which this build does not have. Set-up succeeds,
 * the inventory owns nothing, and every purchase answers unpaid.
 */
package com.android.vending.billing.util;

public class Inventory {
    /**
     * Nothing is ever owned here.
     */
    public Purchase getPurchase(String sku) {
        return null;
    }
}
