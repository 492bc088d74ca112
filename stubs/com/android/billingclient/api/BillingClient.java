package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Stand-in for the Google Play Billing client, which no registry reached here serves. It plays the
 * store: a catalogue of products that the game side puts in, and the purchases made, which outlive
 * one client as the store's records do. It answers unpaid: a new purchase is PENDING, and only a
 * test's own call to answerPaid(true) makes it PURCHASED.
 */
public class BillingClient {
    private static final Map<String, SkuDetails> sCatalogue = new LinkedHashMap<>();
    private static final List<Map<String, Object>> sPurchases = new ArrayList<>();
    private static boolean sPaid = false;
    private static int sOrderCount = 0;

    private final String mPackageName;
    private final PurchasesUpdatedListener mListener;
    private boolean mIsReady = false;

    private BillingClient(String packageName, PurchasesUpdatedListener listener) {
        mPackageName = packageName;
        mListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /** Puts a product into the store's catalogue. */
    public static void addSkuDetails(SkuDetails details) {
        sCatalogue.put(details.getSku(), details);
    }

    /** For tests alone: with true the store takes payment, so a new purchase is PURCHASED. */
    public static void answerPaid(boolean paid) {
        sPaid = paid;
    }

    /** Empties the catalogue and the purchases, and answers unpaid again. */
    public static void clearStore() {
        sCatalogue.clear();
        sPurchases.clear();
        sPaid = false;
    }

    /**
     * Answers at once on the caller's thread and never calls onBillingServiceDisconnected; the
     * library binds to the Play service and reports later.
     */
    public void startConnection(BillingClientStateListener listener) {
        mIsReady = true;
        listener.onBillingSetupFinished(result(BillingResponseCode.OK));
    }

    public void endConnection() {
        mIsReady = false;
    }

    public boolean isReady() {
        return mIsReady;
    }

    /**
     * Answers before returning and, like every call here, never checks isReady; the library
     * answers later and gives SERVICE_DISCONNECTED when not connected.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> found = new ArrayList<>();
        for (String sku : params.skusList) {
            SkuDetails details = sCatalogue.get(sku);
            if (details != null && details.getType().equals(params.skuType)) found.add(details);
        }
        listener.onSkuDetailsResponse(result(BillingResponseCode.OK), found);
    }

    /** The outcome arrives later on the main Looper, as from a Play dialog that stays open until then. */
    public BillingResult launchBillingFlow(Activity activity, final BillingFlowParams params) {
        // Shows no purchase screen and skips the library's readiness check.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                finishBillingFlow(params);
            }
        });
        return result(BillingResponseCode.OK);
    }

    private void finishBillingFlow(BillingFlowParams params) {
        String sku = params.skuDetails.getSku();
        if (SkuType.INAPP.equals(params.skuDetails.getType())) {
            for (Map<String, Object> record : sPurchases) {
                if (sku.equals(record.get("productId")) && isPaid(record)) {
                    mListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned."), null);
                    return;
                }
            }
        }

        int place = sPurchases.size();
        if (params.oldSku != null) {
            // A deferred change waits for the renewal, so the old subscription stays for now.
            if (params.prorationMode == BillingFlowParams.ProrationMode.DEFERRED) {
                mListener.onPurchasesUpdated(result(BillingResponseCode.OK), null);
                return;
            }
            Map<String, Object> old = find(params.oldPurchaseToken);
            if (old != null) {
                place = sPurchases.indexOf(old);
                sPurchases.remove(old);
            }
        }

        Map<String, Object> record = new LinkedHashMap<>();
        record.put("orderId", String.format("GPA.%04d", ++sOrderCount));
        record.put("packageName", mPackageName);
        record.put("productId", sku);
        record.put("purchaseTime", System.currentTimeMillis());
        record.put("purchaseToken", UUID.randomUUID().toString());
        record.put("purchaseState", sPaid ? Purchase.PurchaseState.PURCHASED : Purchase.PurchaseState.PENDING);
        record.put("acknowledged", false);
        record.put("autoRenewing", SkuType.SUBS.equals(params.skuDetails.getType()));
        // A JSONObject made from a map would keep a null as the text "null".
        if (params.obfuscatedAccountId != null) record.put("obfuscatedAccountId", params.obfuscatedAccountId);
        if (params.obfuscatedProfileId != null) record.put("obfuscatedProfileId", params.obfuscatedProfileId);
        sPurchases.add(place, record);
        mListener.onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(new Purchase(new JSONObject(record))));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> purchases = new ArrayList<>();
        for (Map<String, Object> record : sPurchases) {
            if (sCatalogue.get(record.get("productId")).getType().equals(skuType)) {
                purchases.add(new Purchase(new JSONObject(record)));
            }
        }
        return new Purchase.PurchasesResult(BillingResponseCode.OK, purchases);
    }

    /**
     * consumeAsync and acknowledgePurchase answer before returning, where the library answers
     * later.
     */
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        Map<String, Object> record = find(params.purchaseToken);
        if (record == null || !isPaid(record)) {
            listener.onConsumeResponse(notOwned(), params.purchaseToken);
            return;
        }
        sPurchases.remove(record);
        listener.onConsumeResponse(result(BillingResponseCode.OK), params.purchaseToken);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        Map<String, Object> record = find(params.purchaseToken);
        if (record == null || !isPaid(record)) {
            listener.onAcknowledgePurchaseResponse(notOwned());
            return;
        }
        record.put("acknowledged", true);
        listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK));
    }

    private static Map<String, Object> find(String purchaseToken) {
        for (Map<String, Object> record : sPurchases) {
            if (record.get("purchaseToken").equals(purchaseToken)) return record;
        }
        return null;
    }

    private static boolean isPaid(Map<String, Object> record) {
        return record.get("purchaseState").equals(Purchase.PurchaseState.PURCHASED);
    }

    private static BillingResult result(int responseCode) {
        return new BillingResult(responseCode, "");
    }

    private static BillingResult notOwned() {
        return new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned by the user.");
    }

    public static class Builder {
        private final Context mContext;
        private PurchasesUpdatedListener mListener;

        private Builder(Context context) {
            mContext = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        /** Purchases made here can be PENDING anyway: the store answers unpaid. */
        public Builder enablePendingPurchases() {
            // Ignored, and build() never checks that it was called; the library's build() throws
            // IllegalArgumentException without it.
            return this;
        }

        public BillingClient build() {
            return new BillingClient(mContext.getPackageName(), mListener);
        }
    }

    /**
     * Only three codes exist here; the library defines more, such as SERVICE_DISCONNECTED and
     * USER_CANCELED.
     */
    public static class BillingResponseCode {
        public static final int OK = 0;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }
}
