// Stand-in for Google Play Billing: a billing service is not rebuilt, and the library version this code needs is not served here.
package com.android.billingclient.api;

/** A store product as the older query API describes it, in its JSON text. */
public class SkuDetails {

    private final String originalJson;

    public SkuDetails(String jsonSkuDetails) {
        originalJson = jsonSkuDetails;
    }
}
