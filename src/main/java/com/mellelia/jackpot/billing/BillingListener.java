/*
 * Callback contract through which billing outcomes are reported: setup, inventory query, purchase,
 * consume, acknowledge and purchase query each have a failure method taking a response code and
 * debug message, plus success methods that mostly carry a string payload.
 */
package com.mellelia.jackpot.billing;

public interface BillingListener {
    void setupFailed(int responseCode, String debugMessage);

    void setupSucceeded();

    void queryInventoryFailed(int responseCode, String debugMessage);

    void queryInventorySucceeded(String skuDetailsMatrix);

    void purchaseFailed(int responseCode, String debugMessage);

    void purchaseSucceeded(String receiptData);

    void purchaseSucceeded();

    void consumeFailed(int responseCode, String debugMessage);

    void consumeSucceeded(String purchaseData);

    void acknowledgeFailed(int responseCode, String debugMessage);

    void acknowledgeSucceeded(String purchaseData);

    void queryPurchasesFailed(int responseCode, String debugMessage);

    void queryPurchasesSucceeded(String receiptData);
}
