/*
 * Stand-in for the in-app billing helper library, which this build does not have. Set-up succeeds,
 * the inventory owns nothing, and every purchase answers unpaid.
 */
package com.android.vending.billing.util;

public class Purchase {
    private final String sku;

    public Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }

    @Override
    public String toString() {
        return "Purchase: " + sku;
    }
}
