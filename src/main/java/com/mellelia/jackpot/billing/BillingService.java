/*
 * Wraps the Android billing client in a single enum instance that a Unity game calls into and that
 * reports back through a BillingListener. startSetup must run first: it builds the client against
 * the current Unity activity and connects, and until then most public requests report
 * "BillingService Unavailable.". Each request goes through executeServiceRequest, which reconnects
 * when the service has dropped and then calls the client. Answers come back in listener fields and
 * callbacks, which turn results into JSON strings for the listener. Inventory queries and
 * owned-purchase queries each work through a queue one step at a time, and they share
 * mSkuDetailsMap, which purchases later need for their SkuDetails. The mIsInPurchase flag allows
 * one purchase flow at a time.
 */
package com.mellelia.jackpot.billing;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Being an enum with one constant gives one shared instance, so every caller sees the same client,
 * caches and flags. As the PurchasesUpdatedListener it receives purchase results in
 * onPurchasesUpdated.
 */
public enum BillingService implements PurchasesUpdatedListener {
    INSTANCE;

    static final String TAG = "BillingService";
    static final String JSON_PURCHASES = "Purchases";
    static final String JSON_SKUS = "Skus";
    /**
     * Code given to listener failure callbacks for errors raised in this class rather than by the
     * billing client. PURCHASE_CANCELED_BY_APP_PAUSING is used only by ensureFinishPausedPurchase.
     */
    static final int BILLING_SERVICE_ERROR = 100;
    static final int PURCHASE_CANCELED_BY_APP_PAUSING = 102;

    private BillingClient mBillingClient;
    private BillingListener mListener;

    /**
     * Maps each SKU to its SkuDetails and is filled by both SKU detail listeners. purchase()
     * refuses any SKU not found here, and purchase and query results read item types from it.
     * queryInventory clears it; queryPurchases does not.
     */
    private HashMap<String, SkuDetails> mSkuDetailsMap = new HashMap<>();

    /**
     * Only a successful setup callback sets this to true; a setup failure or a disconnect sets it
     * to false. executeServiceRequest reads it to decide whether to reconnect first.
     */
    private boolean mIsServiceConnected;
    private boolean mDebugLog = false;
    private Activity mUnityActivity;
    /**
     * True from the moment purchase() passes its busy check until onPurchasesUpdated, a connection
     * failure, an early validation return or ensureFinishPausedPurchase clears it.
     */
    private boolean mIsInPurchase = false;
    /**
     * Pending SKU batches for the current inventory query, at most two (in-app, then
     * subscriptions); the SKU detail listener polls the next one.
     */
    private Queue<QuerySku> mQuerySkus = new ArrayDeque<>();
    /**
     * Pending SKU types for the current owned-purchase query, drained first by
     * requestQueryPurchases and then by queryPurchasesFinished.
     */
    private Queue<String> mQueryPurchaseSkuTypes = new ArrayDeque<>();
    /**
     * Purchased items gathered across every SKU type of one owned-purchase query, turned into JSON
     * once the type queue is empty.
     */
    private List<Purchase> mPurchasesList = new ArrayList<>();

    public void enableLogging(boolean isDebug) {
        mDebugLog = isDebug;
    }

    /**
     * Ends the connection only when the client reports ready, then drops the client, so later
     * requests fail with "BillingService Unavailable." until startSetup runs again. The listener
     * and caches are kept.
     */
    public void dispose() {
        logDebug("Disposing the BillingClient.");
        if (mBillingClient != null) {
            if (mBillingClient.isReady()) {
                mBillingClient.endConnection();
            }
            mBillingClient = null;
        }
    }

    /**
     * Stores the listener and builds a client that sends purchase updates to this enum and accepts
     * pending purchases. setupSucceeded or setupFailed is called only later, when the connection
     * callback fires.
     */
    public void startSetup(final BillingListener billingListener) {
        logDebug("Starting setup.");
        mListener = billingListener;
        // Read once here; every launchBillingFlow call uses this stored activity.
        mUnityActivity = UnityPlayer.currentActivity;
        mBillingClient = BillingClient.newBuilder(mUnityActivity).setListener(this).enablePendingPurchases().build();

        startServiceConnection(new BillingExecuteListener() {
            @Override
            public void connectionFailed(int errorCode, String message) {
                mListener.setupFailed(errorCode, message);
            }

            @Override
            public void execute() {
                mListener.setupSucceeded();
            }
        });
    }

    /**
     * Clears the queue and the detail cache before the null check, so even a failed call leaves no
     * SKU details for purchase(). In-app SKUs are queried before subscription SKUs. For example,
     * itemSkus {a} and subsSkus {s} queue two batches: the first is sent now, and the listener
     * sends the second when the first answer arrives.
     */
    public void queryInventory(String[] itemSkus, String[] subsSkus) {
        logDebug("Querying inventory.");

        mQuerySkus.clear();
        mSkuDetailsMap.clear();

        if (mBillingClient == null) {
            mListener.queryInventoryFailed(BILLING_SERVICE_ERROR, "BillingService Unavailable.");
            return;
        }

        // Queue one query per SKU type; the response listener works through the queue
        if (itemSkus != null && itemSkus.length > 0) mQuerySkus.add(new QuerySku(itemSkus, BillingClient.SkuType.INAPP));
        if (subsSkus != null && subsSkus.length > 0) mQuerySkus.add(new QuerySku(subsSkus, BillingClient.SkuType.SUBS));

        // If both arrays are null or empty there is nothing to query, and this is reported as a
        // failure rather than as an empty success.
        if (mQuerySkus.size() == 0) {
            mListener.queryInventoryFailed(BILLING_SERVICE_ERROR, "skus is not Exist.");
            return;
        }

        // Sends the first batch here; mSkuDetailsResponseListener starts the rest.
        QuerySku q = mQuerySkus.poll();
        if (q != null) {
            queryInventory(q.skus, q.skuType);
        } else {
            mListener.queryInventoryFailed(BILLING_SERVICE_ERROR, "query sku is not Exist.");
        }
    }

    /**
     * Sends one batch of a single SKU type. The answer goes to the shared
     * mSkuDetailsResponseListener, which either starts the next queued batch or reports the whole
     * inventory.
     */
    private void queryInventory(final String[] skus, final String skuType) {
        logDebug("Querying(skus) Type " + skuType + ":");
        for (String sku: skus) {
            logDebug(sku);
        }

        executeServiceRequest(new BillingExecuteListener() {
            @Override
            public void connectionFailed(int errorCode, String message) {
                mListener.queryInventoryFailed(errorCode, message);
            }

            @Override
            public void execute() {
                List<String> skuList = Arrays.asList(skus);
                SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(skuType).build();
                mBillingClient.querySkuDetailsAsync(params, mSkuDetailsResponseListener);
            }
        });
    }

    /**
     * Merges each answer into mSkuDetailsMap by SKU, so a SKU returned in two batches keeps the
     * later details. While the queue still holds a batch, it starts that batch and returns; only
     * after the last batch does it report every cached detail at once. A failing batch stops the
     * chain and reports the client's code, and any later batch stays queued until the next
     * queryInventory clears it.
     */
    private SkuDetailsResponseListener mSkuDetailsResponseListener = new SkuDetailsResponseListener() {
        @Override
        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
            logDebug("querySkuDetailsAsync finished.");

            if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                for (SkuDetails details: skuDetailsList) {
                    mSkuDetailsMap.put(details.getSku(), details);
                }

                if (mQuerySkus.size() > 0) {
                    QuerySku q = mQuerySkus.poll();
                    if (q != null) {
                        queryInventory(q.skus, q.skuType);
                        return;
                    }
                }

                // The result has the form {"Skus":[...]}, with one object per cached SKU in the
                // map's iteration order, not in request order.
                String resultStr = skusToJsonString(mSkuDetailsMap.values());
                if (resultStr == null) {
                    mListener.queryInventoryFailed(BILLING_SERVICE_ERROR, "Json Parse Error.");
                } else {
                    mListener.queryInventorySucceeded(resultStr);
                }
            } else {
                mListener.queryInventoryFailed(billingResult.getResponseCode(), createFailedMessageFromBillingResult("querySkuDetailsAsync", billingResult.getDebugMessage()));
            }
        }
    };

    public void purchase(String sku, String obfuscatedAccountId, String obfuscatedProfileId) {
        // oldSku is null here, so the proration mode passed is never applied to the flow.
        purchase(sku, obfuscatedAccountId, obfuscatedProfileId, null, BillingFlowParams.ProrationMode.IMMEDIATE_WITH_TIME_PRORATION);
    }

    /**
     * The four replacement variants differ only in how the switch from oldSku is prorated. oldSku
     * must have cached details and must be an owned subscription with a purchase token.
     */
    public void purchaseWithTimeProration(String sku, String obfuscatedAccountId, String obfuscatedProfileId, String oldSku) {
        purchase(sku, obfuscatedAccountId, obfuscatedProfileId, oldSku, BillingFlowParams.ProrationMode.IMMEDIATE_WITH_TIME_PRORATION);
    }

    public void purchaseWithChargeProratedPrice(String sku, String obfuscatedAccountId, String obfuscatedProfileId, String oldSku) {
        purchase(sku, obfuscatedAccountId, obfuscatedProfileId, oldSku, BillingFlowParams.ProrationMode.IMMEDIATE_AND_CHARGE_PRORATED_PRICE);
    }

    public void purchaseWithoutProration(String sku, String obfuscatedAccountId, String obfuscatedProfileId, String oldSku) {
        purchase(sku, obfuscatedAccountId, obfuscatedProfileId, oldSku, BillingFlowParams.ProrationMode.IMMEDIATE_WITHOUT_PRORATION);
    }

    public void purchaseWithDeferred(String sku, String obfuscatedAccountId, String obfuscatedProfileId, String oldSku) {
        purchase(sku, obfuscatedAccountId, obfuscatedProfileId, oldSku, BillingFlowParams.ProrationMode.DEFERRED);
    }

    /**
     * Checks run in this order: client present, no other purchase in flight, details cached for
     * sku, details cached for oldSku. The busy flag is set before the detail checks, so each later
     * failure must clear it again; otherwise every following purchase would be refused with
     * "Purchase processing now.".
     */
    private void purchase(String sku, String obfuscatedAccountId, String obfuscatedProfileId, String oldSku, int prorationMode) {
        if (mBillingClient == null) {
            mListener.purchaseFailed(BILLING_SERVICE_ERROR, "BillingService Unavailable.");
            return;
        }

        if (mIsInPurchase) {
            mListener.purchaseFailed(BILLING_SERVICE_ERROR, "Purchase processing now.");
            return;
        }

        mIsInPurchase = true;

        if (!mSkuDetailsMap.containsKey(sku)) {
            mListener.purchaseFailed(BILLING_SERVICE_ERROR, "Did not get the SkuDetail.");
            mIsInPurchase = false;
            return;
        }

        if (oldSku != null && !mSkuDetailsMap.containsKey(oldSku)) {
            mListener.purchaseFailed(BILLING_SERVICE_ERROR, "Did not get the OldSkuDetail.");
            mIsInPurchase = false;
            return;
        }

        BillingFlowParams.Builder purchaseParamsBuild = BillingFlowParams.newBuilder().setSkuDetails(mSkuDetailsMap.get(sku));

        // The profile id is only set together with an account id
        if (obfuscatedAccountId != null) {
            purchaseParamsBuild.setObfuscatedAccountId(obfuscatedAccountId);
            if (obfuscatedProfileId != null) purchaseParamsBuild.setObfuscatedProfileId(obfuscatedProfileId);
        }

        // Replacing a subscription needs the purchase token of the old one
        if (oldSku != null) {
            // Reads owned subscriptions synchronously on the caller's thread; the first one whose
            // SKU equals oldSku supplies the token.
            Purchase.PurchasesResult purchasesResult = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);

            if (purchasesResult.getResponseCode() != BillingResponseCode.OK) {
                mListener.purchaseFailed(BILLING_SERVICE_ERROR, "Did not get the Purchase Information.");
                mIsInPurchase = false;
                return;
            }

            String purchaseToken = null;
            for (Purchase p : purchasesResult.getPurchasesList()) {
                if (oldSku.equals(p.getSku())) {
                    purchaseToken = p.getPurchaseToken();
                    break;
                }
            }

            if (purchaseToken == null) {
                mListener.purchaseFailed(BILLING_SERVICE_ERROR, "Did not get the PurchaseToken.");
                mIsInPurchase = false;
                return;
            }

            // The proration mode is set only in this branch, so it applies only when a
            // subscription is replaced.
            purchaseParamsBuild.setOldSku(oldSku, purchaseToken).setReplaceSkusProrationMode(prorationMode);
        }

        // From here on, mIsInPurchase stays set until onPurchasesUpdated or a connection failure
        // clears it.
        purchaseRequest(purchaseParamsBuild.build());
    }

    /**
     * Opens the store's purchase screen over the stored Unity activity. The outcome arrives later
     * in onPurchasesUpdated, not in this method.
     */
    private void purchaseRequest(final BillingFlowParams params) {
        executeServiceRequest(new BillingExecuteListener() {
            @Override
            public void connectionFailed(int errorCode, String message) {
                mListener.purchaseFailed(errorCode, message);
                mIsInPurchase = false;
            }

            @Override
            public void execute() {
                BillingResult billingResult = mBillingClient.launchBillingFlow(mUnityActivity, params);

                // Launch failures are written to the error log.
                if (billingResult.getResponseCode() != BillingResponseCode.OK) {
                    logError("Failed to launchBillingFlow. code: " + billingResult.getResponseCode() + " message:" + billingResult.getDebugMessage());
                }
            }
        });
    }

    /**
     * Every branch clears mIsInPurchase, so the one-at-a-time check opens again whether or not the
     * update succeeded.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (mBillingClient == null) {
            mListener.purchaseFailed(BILLING_SERVICE_ERROR, "BillingService Unavailable.");
            mIsInPurchase = false;
            return;
        }

        if (billingResult.getResponseCode() == BillingResponseCode.OK) {
            logDebug("Successful purchase.");

            // An OK result with no purchase list still counts as success and uses the callback
            // that takes no arguments.
            if (purchases == null) {
                mListener.purchaseSucceeded();
            } else {
                // Each purchase is reported on its own, so one update carrying two purchases calls
                // purchaseSucceeded twice. A purchase whose SKU is not cached gets a null
                // itemType.
                for (Purchase p : purchases) {
                    String itemType = null;
                    if (mSkuDetailsMap.containsKey(p.getSku())) {
                        itemType = mSkuDetailsMap.get(p.getSku()).getType();
                    }

                    JSONObject purchaseJson = getPurchaseWithItemTypeJson(p, itemType);
                    if (purchaseJson == null) {
                        // A JSON failure for one purchase is reported and the loop moves on, so
                        // one update can give the listener both failures and successes.
                        mListener.purchaseFailed(BILLING_SERVICE_ERROR, "Json Parse Error.");
                        continue;
                    }

                    mListener.purchaseSucceeded(purchaseJson.toString());
                }
            }

            mIsInPurchase = false;
        } else {
            mListener.purchaseFailed(billingResult.getResponseCode(), createFailedMessageFromBillingResult("onPurchasesUpdated", billingResult.getDebugMessage()));
            mIsInPurchase = false;
        }
    }

    /**
     * Cancels a purchase that is still marked in flight: it reports code
     * PURCHASE_CANCELED_BY_APP_PAUSING and clears the flag. Returns true only when it did so;
     * false means there is no client or no purchase in flight.
     */
    public boolean ensureFinishPausedPurchase() {
        logDebug("Ensure finish paused purchase.");

        if (mBillingClient == null) {
            return false;
        }

        if (!mIsInPurchase) {
            return false;
        }

        mListener.purchaseFailed(PURCHASE_CANCELED_BY_APP_PAUSING, "Purchase canceled by app pausing.");
        mIsInPurchase = false;
        return true;
    }

    /**
     * The purchase is consumed by token alone; the SKU is only echoed back in the success JSON.
     */
    public void consume(final String sku, final String purchaseToken) {
        consume(sku, purchaseToken, null);
    }

    /**
     * On success, the listener gets {"productId":sku,"purchase_token":token}, where the token is
     * the one passed to the consume callback.
     */
    public void consume(final String sku, final String purchaseToken, final String developerPayload) {
        logDebug("Consuming token:" + purchaseToken + " sku:" + sku);

        if (mBillingClient == null) {
            mListener.consumeFailed(BILLING_SERVICE_ERROR, "BillingService Unavailable.");
            return;
        }

        // Built before the connection check, so the same callback serves both an immediate request
        // and one made after a reconnect. It captures sku for the result JSON.
        final ConsumeResponseListener onConsumeListener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                logDebug("Consume finished.");

                if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                    String resultStr = consumeResultToJsonString(sku, purchaseToken);
                    if (resultStr == null) {
                        mListener.consumeFailed(BILLING_SERVICE_ERROR, "Json Parse Error.");
                    } else {
                        mListener.consumeSucceeded(resultStr);
                    }
                } else {
                    mListener.consumeFailed(billingResult.getResponseCode(), createFailedMessageFromBillingResult("consume", billingResult.getDebugMessage()));
                }
            }
        };

        final ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
        executeServiceRequest(new BillingExecuteListener() {
            @Override
            public void connectionFailed(int errorCode, String message) {
                mListener.consumeFailed(errorCode, message);
            }

            @Override
            public void execute() {
                mBillingClient.consumeAsync(consumeParams, onConsumeListener);
            }
        });
    }

    public void acknowledge(final String sku, final String purchaseToken) {
        acknowledge(sku, purchaseToken, null);
    }

    /**
     * Searches only owned subscriptions. If one matches both token and SKU and is already
     * acknowledged, success is reported at once with no request. Any other case, including an
     * in-app purchase or no match, goes on to an acknowledge request.
     */
    public void acknowledge(final String sku, final String purchaseToken, final String developerPayload) {
        logDebug("Acknowledge token:" + purchaseToken + " sku:" + sku);

        if (mBillingClient == null) {
            mListener.acknowledgeFailed(BILLING_SERVICE_ERROR, "BillingService Unavailable.");
            return;
        }

        // Synchronous query; a non-OK result stops here and passes on the client's own code rather
        // than BILLING_SERVICE_ERROR.
        Purchase.PurchasesResult purchasesResult = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);
        if (purchasesResult.getResponseCode() != BillingResponseCode.OK) {
            mListener.acknowledgeFailed(purchasesResult.getResponseCode(), "query purchases failed from acknowledge.");
            return;
        } else {
            boolean isAcknowledged = false;
            for (Purchase p : purchasesResult.getPurchasesList()) {
                // purchaseToken and sku are dereferenced here, so both must be non-null.
                if (purchaseToken.equals(p.getPurchaseToken()) && sku.equals(p.getSku()) && p.isAcknowledged()) {
                    isAcknowledged = true;
                    break;
                }
            }
            // A purchase that is already acknowledged is reported as success without another request
            if (isAcknowledged) {
                logDebug("already acknowledged.");
                String resultStr = acknowledgeResultToJsonString(sku);
                if (resultStr == null) {
                    mListener.acknowledgeFailed(BILLING_SERVICE_ERROR, "Json Parse Error.");
                } else {
                    mListener.acknowledgeSucceeded(resultStr);
                }
                return;
            }
        }

        // On success, the listener gets {"productId":sku}. A failed acknowledgement passes on the
        // client's code and debug message.
        final AcknowledgePurchaseResponseListener onAcknowledgeListener = new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                logDebug("Acknowledge finished.");

                if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                    String resultStr = acknowledgeResultToJsonString(sku);
                    if (resultStr == null) {
                        mListener.acknowledgeFailed(BILLING_SERVICE_ERROR, "Json Parse Error.");
                    } else {
                        mListener.acknowledgeSucceeded(resultStr);
                    }
                } else {
                    mListener.acknowledgeFailed(billingResult.getResponseCode(), createFailedMessageFromBillingResult("acknowledge", billingResult.getDebugMessage()));
                }
            }
        };

        final AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build();
        executeServiceRequest(new BillingExecuteListener() {
            @Override
            public void connectionFailed(int errorCode, String message) {
                mListener.acknowledgeFailed(errorCode, message);
            }

            @Override
            public void execute() {
                mBillingClient.acknowledgePurchase(params, onAcknowledgeListener);
            }
        });
    }

    private void logDebug(String msg) {
        // Debug lines appear only after enableLogging(true); logError always writes.
        if (mDebugLog) {
            Log.d(TAG, msg);
        }
    }

    private void logError(String msg) {
        Log.e(TAG, "**** Error: " + msg);
    }

    /**
     * Each reconnect calls startConnection with a new state listener, and the given request runs
     * inside onBillingSetupFinished, so a request made while disconnected waits for setup. A
     * failed setup reaches the request's connectionFailed with the client's code.
     */
    private void startServiceConnection(final BillingExecuteListener billingExecuteListener) {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                logDebug("Setup finished. Response code: " + billingResult.getResponseCode());

                if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                    mIsServiceConnected = true;
                    logDebug("Setup Success.");
                    billingExecuteListener.execute();
                } else {
                    mIsServiceConnected = false;
                    billingExecuteListener.connectionFailed(billingResult.getResponseCode(), "Billing Setup Failure.");
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                logDebug("Service Disconnected.");
                // A disconnect only clears the flag; nothing reconnects until the next request
                // comes in.
                mIsServiceConnected = false;
            }
        });
    }


    // Runs the request right away, or reconnects first when the service is disconnected
    private void executeServiceRequest(BillingExecuteListener executeListener) {
        // This flag decides, not the client's isReady(), and only this class's setup callbacks set
        // it.
        if (mIsServiceConnected) {
            executeListener.execute();
        } else {
            startServiceConnection(executeListener);
        }
    }

    /**
     * Queries owned in-app purchases, then subscriptions, and reports both together. Both
     * collections are cleared first, so results gathered by an earlier call are dropped.
     */
    public void queryPurchases() {
        logDebug("queryPurchases.");

        mQueryPurchaseSkuTypes.clear();
        mPurchasesList.clear();

        if (mBillingClient == null) {
            mListener.queryPurchasesFailed(BILLING_SERVICE_ERROR, "BillingService Unavailable.");
            return;
        }

        mQueryPurchaseSkuTypes.add(BillingClient.SkuType.INAPP);
        mQueryPurchaseSkuTypes.add(BillingClient.SkuType.SUBS);

        requestQueryPurchases();
    }

    /**
     * Same as the overload above, but for one SKU type chosen by the caller; the type string goes
     * straight to the client.
     */
    public void queryPurchases(String skuType) {
        logDebug("queryPurchases.");

        mQueryPurchaseSkuTypes.clear();
        mPurchasesList.clear();

        if (mBillingClient == null) {
            mListener.queryPurchasesFailed(BILLING_SERVICE_ERROR, "BillingService Unavailable.");
            return;
        }

        mQueryPurchaseSkuTypes.add(skuType);
        requestQueryPurchases();
    }

    /**
     * Only the first type is polled here, after the connection is checked. queryPurchasesFinished
     * starts later types by calling execQueryPurchases directly.
     */
    private void requestQueryPurchases() {
        executeServiceRequest(new BillingExecuteListener() {
            @Override
            public void connectionFailed(int errorCode, String message) {
                mListener.queryPurchasesFailed(errorCode, message);
            }

            @Override
            public void execute() {
                String queryPurchaseSkuType = mQueryPurchaseSkuTypes.poll();
                if (queryPurchaseSkuType != null) {
                    execQueryPurchases(queryPurchaseSkuType);
                } else {
                    mListener.queryPurchasesFailed(BILLING_SERVICE_ERROR, "query purchase sku type is not Exist.");
                }
            }
        });
    }

    /**
     * Reads owned items of one type synchronously and keeps only those in PURCHASED state, adding
     * them to mPurchasesList; pending or other states are logged and dropped. If any kept SKU has
     * no cached details, those details are fetched first, because the final JSON needs each
     * purchase's type and details; otherwise it moves straight on.
     */
    private void execQueryPurchases(final String skuType) {
        Purchase.PurchasesResult purchasesResult = mBillingClient.queryPurchases(skuType);

        if (purchasesResult.getResponseCode() != BillingResponseCode.OK) {
            // A failure here ends the whole query; any remaining types stay queued until the next
            // queryPurchases clears them.
            mListener.queryPurchasesFailed(purchasesResult.getResponseCode(), "Resume Error.");
        } else {
            final List<String> skuList = new ArrayList<String>();

            for (Purchase p : purchasesResult.getPurchasesList()) {
                if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    mPurchasesList.add(p);
                } else {
                    logDebug("PurchaseState num is " + p.getPurchaseState() + ". not purchased.");
                }
            }

            // Collect SKUs whose details have not been fetched yet
            for (Purchase p : mPurchasesList) {
                if (!mSkuDetailsMap.containsKey(p.getSku())) {
                    skuList.add(p.getSku());
                }
            }

            // For example, two purchased SKUs, one cached and one not, send a detail request for
            // only the uncached one.
            if (skuList.size() > 0) {
                executeServiceRequest(new BillingExecuteListener() {
                    @Override
                    public void connectionFailed(int errorCode, String message) {
                        mListener.queryPurchasesFailed(errorCode, message);
                    }

                    @Override
                    public void execute() {
                        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(skuType).build();
                        mBillingClient.querySkuDetailsAsync(params, mSkuDetailsResponseFromQueryPurchasesListener);
                    }
                });
            } else {
                queryPurchasesFinished();
            }
        }
    }

    /**
     * Caches the fetched details and then goes on to the next SKU type through
     * queryPurchasesFinished. A failure ends the query with the client's code.
     */
    private SkuDetailsResponseListener mSkuDetailsResponseFromQueryPurchasesListener = new SkuDetailsResponseListener() {
        @Override
        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
            logDebug("querySkuDetailsAsync finished.");

            if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                for (SkuDetails details: skuDetailsList) {
                    mSkuDetailsMap.put(details.getSku(), details);
                }
                queryPurchasesFinished();
            } else {
                mListener.queryPurchasesFailed(billingResult.getResponseCode(), createFailedMessageFromBillingResult("querySkuDetailsAsync", billingResult.getDebugMessage()));
            }
        }
    };

    /**
     * Either starts the next queued type or, when none is left, turns every gathered purchase into
     * JSON. For the no-argument queryPurchases the order is INAPP then SUBS, so in-app purchases
     * come first in the result.
     */
    private void queryPurchasesFinished() {
        if (mQueryPurchaseSkuTypes.size() > 0) {
            String queryPurchaseSkuType = mQueryPurchaseSkuTypes.poll();
            if (queryPurchaseSkuType != null) {
                execQueryPurchases(queryPurchaseSkuType);
                return;
            }
        }

        String resultStr = queryPurchasesToJsonString(mPurchasesList);
        if (resultStr == null) {
            mListener.queryPurchasesFailed(BILLING_SERVICE_ERROR, "Json Parse Error.");
        } else {
            mListener.queryPurchasesSucceeded(resultStr);
        }
    }

    /**
     * Builds {"Purchases":[...],"Skus":[...]}, where index i of both arrays describes the same
     * purchase, so a SKU bought twice appears twice in Skus. Any null JSON part aborts the whole
     * result, which callers report as "Json Parse Error.".
     */
    private String queryPurchasesToJsonString(List<Purchase> purchaseList) {
        try {
            JSONObject resultJson = new JSONObject();

            JSONArray purchaseArray = new JSONArray();
            JSONArray skuArray = new JSONArray();
            for (Purchase p: purchaseList) {
                SkuDetails details = mSkuDetailsMap.get(p.getSku());

                JSONObject purchaseJson = getPurchaseWithItemTypeJson(p, details.getType());
                if (purchaseJson == null) return null;
                purchaseArray.put(purchaseJson);

                JSONObject skuJson = getSkuDetailsJson(details);
                if (skuJson == null) return null;
                skuArray.put(skuJson);
            }
            resultJson.put(JSON_PURCHASES, purchaseArray);
            resultJson.put(JSON_SKUS, skuArray);

            return resultJson.toString();
        } catch (JSONException e) {
            logError("Json Parse Error: " + e.getMessage());
            return null;
        }
    }

    /**
     * Returns null on any failure, so the caller reports a single parse error instead of partial
     * output.
     */
    private String skusToJsonString(Collection<SkuDetails> skuDetailsList) {
        try {
            JSONArray skuArray = new JSONArray();

            for (SkuDetails details: skuDetailsList) {
                JSONObject skuJson = getSkuDetailsJson(details);
                if (skuJson == null) return null;
                skuArray.put(skuJson);
            }

            JSONObject resultJson = new JSONObject();
            resultJson.put(JSON_SKUS, skuArray);
            return resultJson.toString();
        } catch (JSONException e) {
            logError("Json Parse Error: " + e.getMessage());
            return null;
        }
    }

    /**
     * This result uses the key "purchase_token", while purchase JSON uses "purchaseToken".
     */
    private String consumeResultToJsonString(String sku, String purchaseToken) {
        try {
            JSONObject json = new JSONObject();
            json.put("productId", sku);
            json.put("purchase_token", purchaseToken);
            return json.toString();
        } catch (JSONException e) {
            logError("Json Parse Error: " + e.getMessage());
            return null;
        }
    }

    private String acknowledgeResultToJsonString(String sku) {
        try {
            JSONObject json = new JSONObject();
            json.put("productId", sku);
            return json.toString();
        } catch (JSONException e) {
            logError("Json Parse Error: " + e.getMessage());
            return null;
        }
    }

    /**
     * Flattens one Purchase into the field set the listener receives for both purchase updates and
     * owned-purchase queries. It adds itemType from the cached details and isPending from the
     * purchase state.
     */
    private JSONObject getPurchaseWithItemTypeJson(Purchase purchase, String itemType) {
        JSONObject json = null;

        try {
            json = new JSONObject();

            json.put("orderId", purchase.getOrderId());
            json.put("packageName", purchase.getPackageName());
            json.put("productId", purchase.getSku());
            json.put("purchaseTime", purchase.getPurchaseTime());
            json.put("purchaseToken", purchase.getPurchaseToken());
            json.put("developerPayload", purchase.getDeveloperPayload());
            json.put("autoRenewing", purchase.isAutoRenewing());
            json.put("acknowledged", purchase.isAcknowledged());
            json.put("originalJson", purchase.getOriginalJson());
            json.put("signature", purchase.getSignature());

            // org.json drops a key whose value is null, so a purchase with no cached details has
            // no itemType key at all.
            json.put("itemType", itemType);
            json.put("isPending", purchase.getPurchaseState() == Purchase.PurchaseState.PENDING);

            // With no account identifiers, both ids are written as empty strings. When identifiers
            // exist, an id that is absent comes back as null and its key is then left out.
            String accountId = "";
            String profileId = "";
            AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
            if (accountIdentifiers != null) {
                accountId = accountIdentifiers.getObfuscatedAccountId();
                profileId = accountIdentifiers.getObfuscatedProfileId();
            }
            json.put("accountId", accountId);
            json.put("profileId", profileId);

        } catch (JSONException e) {
            logError("Json Parse Error: " + e.getMessage());
            return null;
        }

        return json;
    }

    /**
     * price is the formatted display string, while price_amount_micros is the amount times one
     * million; for example, 0.99 becomes 990000.
     */
    private JSONObject getSkuDetailsJson(SkuDetails details) {
        JSONObject json = new JSONObject();

        try {
            json.put("productId", details.getSku());
            json.put("type", details.getType());
            json.put("price", details.getPrice());
            json.put("price_amount_micros", details.getPriceAmountMicros());
            json.put("price_currency_code", details.getPriceCurrencyCode());
            json.put("title", details.getTitle());
            json.put("description", details.getDescription());
        } catch (JSONException e) {
            logError("Json Parse Error: " + e.getMessage());
            return null;
        }

        return json;
    }

    /**
     * A null or empty debug message becomes "none.". For example, apiName "consume" with an empty
     * message gives "Failed to consume message: none.".
     */
    private String createFailedMessageFromBillingResult(final String apiName, final String errorMessage) {
        String message = "none.";
        if (errorMessage != null && !errorMessage.isEmpty()) {
            message = errorMessage;
        }
        return String.format("Failed to %s message: %s", apiName, message);
    }



    /**
     * Callback pair for a request that may wait on the connection: execute runs once the service
     * is connected, and connectionFailed receives the setup code when it is not.
     */
    private interface BillingExecuteListener {
        void execute();
        void connectionFailed(int errorCode, String message);
    }

    /**
     * One batch of SKUs of a single type, queued by queryInventory and read back by the SKU detail
     * listener.
     */
    class QuerySku {
        private String[] skus;
        private String skuType;

        QuerySku(String[] skus, String skuType) {
            this.skus = skus;
            this.skuType = skuType;
        }
    }

}
