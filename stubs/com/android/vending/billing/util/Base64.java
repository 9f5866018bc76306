/*
 * Stand-in for the in-app billing helper library, which this build does not have. Set-up succeeds,
 * the inventory owns nothing, and every purchase answers unpaid.
 */
package com.android.vending.billing.util;

/**
 * Does not decode: the caller's hidden key parts stay hidden and reach the stand-in IabHelper,
 * which ignores its key, as they are.
 */
public class Base64 {
    private Base64() {
    }

    public static byte[] decode(String s) throws Base64DecoderException {
        if (s == null) {
            throw new Base64DecoderException("Nothing to decode.");
        }
        return s.getBytes();
    }
}
