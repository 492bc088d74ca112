package com.android.billingclient.api;

/**
 * Stand-in for the Google Play Billing client's ConsumeResponseListener.
 */
public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
