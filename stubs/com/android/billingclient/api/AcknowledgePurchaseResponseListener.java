// Stand-in for Google Play Billing: a billing service is not rebuilt, and the library version this code needs is not served here.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {

    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
