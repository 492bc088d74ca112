package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for the Google Play Billing client's SkuDetailsResponseListener.
 */
public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
