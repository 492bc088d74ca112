/*
 * Static entry points for Unity code, each forwarding to the BillingService.INSTANCE singleton.
 * Inventory queries, consume, acknowledge and purchase queries are wrapped in a Runnable and
 * handed to the current Unity activity's UI thread, so those methods can return before the work
 * runs. Logging, setup, the purchase variants, ensureFinishPausedPurchase and dispose call the
 * service directly on the caller's thread.
 */
package com.mellelia.jackpot.billing;

import com.unity3d.player.UnityPlayer;

public class UnityBridge {
    public static void enableLogging(boolean isDebug) {
        BillingService.INSTANCE.enableLogging(isDebug);
    }

    /**
     * The listener is handed straight to the service; this class keeps no reference to it.
     */
    public static void startSetup(BillingListener billingListener) {
        BillingService.INSTANCE.startSetup(billingListener);
    }

    /**
     * The parameters are final so the anonymous Runnable can capture them; the arrays are not
     * copied here, so the query sees any change the caller makes before the Runnable runs.
     */
    public static void queryInventory(final String[] itemSkus, final String[] subsSkus) {
        runOnUiThread(
                new Runnable() {
                    public void run() {
                        BillingService.INSTANCE.queryInventory(itemSkus, subsSkus);
                    }
                }
        );
    }

    /**
     * Unlike the query methods, purchase calls run synchronously on whatever thread Unity calls
     * from.
     */
    public static void purchase(String sku, String accountId, String profileId) {
        BillingService.INSTANCE.purchase(sku, accountId, profileId);
    }

    public static void purchaseWithTimeProration(String sku, String accountId, String profileId, String oldSku) {
        BillingService.INSTANCE.purchaseWithTimeProration(sku, accountId, profileId, oldSku);
    }

    public static void purchaseWithChargeProratedPrice(String sku, String accountId, String profileId, String oldSku) {
        BillingService.INSTANCE.purchaseWithChargeProratedPrice(sku, accountId, profileId, oldSku);
    }

    public static void purchaseWithoutProration(String sku, String accountId, String profileId, String oldSku) {
        BillingService.INSTANCE.purchaseWithoutProration(sku, accountId, profileId, oldSku);
    }

    public static void purchaseWithDeferred(String sku, String accountId, String profileId, String oldSku) {
        BillingService.INSTANCE.purchaseWithDeferred(sku, accountId, profileId, oldSku);
    }

    /**
     * This is the only method here that returns a value, so it runs synchronously to hand the
     * service's boolean back to the caller.
     */
    public static boolean ensureFinishPausedPurchase() {
        return BillingService.INSTANCE.ensureFinishPausedPurchase();
    }

    public static void consume(final String sku, final String purchaseToken) {
        runOnUiThread(
                new Runnable() {
                    public void run() {
                        BillingService.INSTANCE.consume(sku, purchaseToken);
                    }
                }
        );
    }

    public static void consume(final String sku, final String purchaseToken, final String developerPayload) {
        runOnUiThread(
                new Runnable() {
                    public void run() {
                        BillingService.INSTANCE.consume(sku, purchaseToken, developerPayload);
                    }
                }
        );
    }

    public static void acknowledge(final String sku, final String purchaseToken) {
        runOnUiThread(
                new Runnable() {
                    public void run() {
                        BillingService.INSTANCE.acknowledge(sku, purchaseToken);
                    }
                }
        );
    }

    public static void acknowledge(final String sku, final String purchaseToken, final String developerPayload) {
        runOnUiThread(
                new Runnable() {
                    public void run() {
                        BillingService.INSTANCE.acknowledge(sku, purchaseToken, developerPayload);
                    }
                }
        );
    }

    public static void queryPurchases() {
        runOnUiThread(
                new Runnable() {
                    public void run() {
                        BillingService.INSTANCE.queryPurchases();
                    }
                }
        );
    }

    public static void queryPurchases(final String skuType) {
        runOnUiThread(
                new Runnable() {
                    public void run() {
                        BillingService.INSTANCE.queryPurchases(skuType);
                    }
                }
        );
    }

    /**
     * Runs on the caller's thread, so it can execute before UI-thread work queued by earlier calls
     * in this class has run.
     */
    public static void dispose() {
        BillingService.INSTANCE.dispose();
    }

    /*****************************************************
    ** Util
    *****************************************************/

    private static void runOnUiThread(Runnable r) {
        // Activity.runOnUiThread runs the Runnable at once when already on the UI thread, and
        // otherwise posts it to the UI thread's queue; a null currentActivity makes this throw
        // NullPointerException.
        UnityPlayer.currentActivity.runOnUiThread(r);
    }
}
