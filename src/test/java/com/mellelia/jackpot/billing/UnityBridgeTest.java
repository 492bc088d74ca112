/*
 * Drives UnityBridge through each public call and checks every outcome through the text lines that
 * ListenerLog records. The store's catalogue and purchases are static, so before each test they
 * are emptied and refilled with two in-app products and two subscriptions, and setup runs, so
 * every log starts with setupSucceeded(). Purchase answers come through the main looper, so tests
 * idle it before reading a receipt. Purchases come back PENDING unless a test switches the store
 * to paid.
 */
package com.mellelia.jackpot.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Calls UnityBridge as the game's C# side does, so each job runs through BillingService and the
 * billing stand-in as the plug-in joins them. Each test starts from a clean store and a fresh setup.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityBridgeTest {
    /**
     * These ids match the kinds setUp gives them, so queryAll fetches details for all four
     * products.
     */
    private static final String[] ALL_ITEMS = {"coins", "gems"};
    private static final String[] ALL_SUBS = {"gold_pass", "platinum_pass"};

    private final ListenerLog log = new ListenerLog(false);

    @Before
    public void setUp() throws JSONException {
        // The catalogue, the purchases and the paid flag are static, so without this call one
        // test's purchases would show up in the next.
        BillingClient.clearStore();
        addProduct("coins", "inapp");
        addProduct("gems", "inapp");
        addProduct("gold_pass", "subs");
        addProduct("platinum_pass", "subs");
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityBridge.startSetup(log);
    }

    @After
    public void finishOpenPurchase() {
        // A purchase that a test left open still finishes inside that test.
        shadowOf(Looper.getMainLooper()).idle();
        // Logging is a static switch, so turning it off here keeps a test that enables it from
        // affecting the others.
        UnityBridge.enableLogging(false);
    }

    @Test
    public void loggingWritesDebugLinesOnlyWhenEnabled() {
        UnityBridge.enableLogging(true);
        UnityBridge.queryPurchases();
        assertTrue(ShadowLog.getLogsForTag(BillingService.TAG).stream().anyMatch(l -> l.type == Log.DEBUG));

        // Drops the lines from the first call, so the empty check sees only the second one.
        ShadowLog.clear();
        UnityBridge.enableLogging(false);
        UnityBridge.queryPurchases();
        assertTrue(ShadowLog.getLogsForTag(BillingService.TAG).isEmpty());
    }

    @Test
    public void setupSucceeds() {
        // setUp's startSetup has already answered, because the store connects before
        // startConnection returns.
        assertEquals("setupSucceeded()", log.last());
    }

    @Test
    public void inventoryHoldsBothKindsWithTheirFields() throws JSONException {
        UnityBridge.queryInventory(new String[] {"coins", "unknown"}, new String[] {"gold_pass"});

        // Two lines, setupSucceeded and one success, show that one callback covers both kinds;
        // "unknown" is not in the catalogue and is simply missing from Skus.
        assertEquals(2, log.lines.size());
        JSONArray skus = log.lastJson().getJSONArray("Skus");
        assertEquals(2, skus.length());
        for (int i = 0; i < skus.length(); i++) {
            JSONObject sku = skus.getJSONObject(i);
            String id = sku.getString("productId");
            // Comparing whole strings requires each detail to come back with the same keys, values
            // and key order as it went in.
            assertEquals(productJson(id, id.equals("coins") ? "inapp" : "subs"), sku.toString());
        }
    }

    @Test
    public void inventoryWithoutSkusFails() {
        UnityBridge.queryInventory(new String[0], new String[0]);
        assertEquals("queryInventoryFailed(100, skus is not Exist.)", log.last());
    }

    @Test
    public void unpaidPurchaseIsPending() throws JSONException {
        queryAll();
        UnityBridge.purchase("coins", "account-1", "profile-1");
        // Without idling, the last line would still be the inventory callback.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(log.lastJson().getBoolean("isPending"));
    }

    @Test
    public void paidPurchaseCarriesItsReceipt() throws JSONException {
        // With the store paid, the purchase is PURCHASED and its receipt holds a token.
        BillingClient.answerPaid(true);
        queryAll();
        String token = buy("coins");

        JSONObject receipt = log.lastJson();
        assertEquals("coins", receipt.getString("productId"));
        assertFalse(token.isEmpty());
        assertEquals("inapp", receipt.getString("itemType"));
        assertFalse(receipt.getBoolean("isPending"));
        assertEquals("account-1", receipt.getString("accountId"));
        assertEquals("profile-1", receipt.getString("profileId"));
    }

    @Test
    public void purchaseFailures() {
        BillingClient.answerPaid(true);
        queryAll();
        // This id has no details from queryInventory, so it fails with code 100 at once.
        UnityBridge.purchase("never_queried", null, null);
        assertEquals("purchaseFailed(100, Did not get the SkuDetail.)", log.last());

        UnityBridge.purchase("coins", null, null);
        // coins is still open because its answer waits on the looper, so gems is refused.
        UnityBridge.purchase("gems", null, null);
        assertEquals("purchaseFailed(100, Purchase processing now.)", log.last());

        shadowOf(Looper.getMainLooper()).idle();
        // The idle above finished the paid coins purchase, so the store now reports coins as
        // already owned, code 7.
        buy("coins");
        assertEquals("purchaseFailed(7, Failed to onPurchasesUpdated message: Item is already owned.)", log.last());
    }

    @Test
    public void replacedSubscriptionTakesTheOldOnesPlace() throws JSONException {
        BillingClient.answerPaid(true);
        queryAll();
        buy("gold_pass");
        // Time proration removes the old record at once, and the store puts the new one in its
        // place, so only platinum_pass is left.
        UnityBridge.purchaseWithTimeProration("platinum_pass", null, null, "gold_pass");
        shadowOf(Looper.getMainLooper()).idle();

        UnityBridge.queryPurchases("subs");
        assertEquals(List.of("platinum_pass"), ids(log.lastJson().getJSONArray("Purchases")));
    }

    @Test
    public void deferredReplacementSucceedsWithoutReceipt() {
        BillingClient.answerPaid(true);
        queryAll();
        buy("gold_pass");
        // A deferred change keeps the old subscription and the store returns no purchase, so the
        // success comes without a receipt.
        UnityBridge.purchaseWithDeferred("platinum_pass", null, null, "gold_pass");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("purchaseSucceeded()", log.last());
    }

    @Test
    public void replacingASubscriptionNotOwnedFails() {
        queryAll();
        // gold_pass was never bought, so there is no token to replace and the purchase fails
        // before it reaches the store.
        UnityBridge.purchaseWithoutProration("platinum_pass", null, null, "gold_pass");
        assertEquals("purchaseFailed(100, Did not get the PurchaseToken.)", log.last());
    }

    @Test
    public void pausingTheAppCancelsOnlyAPurchaseInProgress() {
        queryAll();
        UnityBridge.purchase("coins", null, null);
        // The first call returns true with a 102 failure while the purchase is open; the second
        // call finds nothing open.
        assertTrue(UnityBridge.ensureFinishPausedPurchase());
        assertEquals("purchaseFailed(102, Purchase canceled by app pausing.)", log.last());
        assertFalse(UnityBridge.ensureFinishPausedPurchase());
    }

    @Test
    public void consumedPurchaseIsGone() throws JSONException {
        BillingClient.answerPaid(true);
        queryAll();
        String token = buy("coins");

        UnityBridge.consume("coins", token);
        assertEquals("{\"productId\":\"coins\",\"purchase_token\":\"" + token + "\"}", log.lastJson().toString());
        UnityBridge.queryPurchases();
        assertEquals(0, log.lastJson().getJSONArray("Purchases").length());

        // The store consumes only paid records it holds, so an unknown token gives ITEM_NOT_OWNED,
        // code 8.
        UnityBridge.consume("coins", "unknown-token");
        assertEquals("consumeFailed(8, Failed to consume message: Item is not owned by the user.)", log.last());
    }

    @Test
    public void acknowledge() {
        BillingClient.answerPaid(true);
        queryAll();
        UnityBridge.acknowledge("coins", buy("coins"));
        assertEquals("acknowledgeSucceeded({\"productId\":\"coins\"})", log.last());

        String token = buy("gold_pass");
        UnityBridge.acknowledge("gold_pass", token);
        // Logging is turned on only for the repeat, so the log check below sees that call: a
        // second acknowledge still succeeds and is logged as already acknowledged.
        UnityBridge.enableLogging(true);
        UnityBridge.acknowledge("gold_pass", token);
        assertEquals("acknowledgeSucceeded({\"productId\":\"gold_pass\"})", log.last());
        assertTrue(ShadowLog.getLogsForTag(BillingService.TAG).stream().anyMatch(l -> l.msg.equals("already acknowledged.")));

        UnityBridge.acknowledge("coins", "unknown-token");
        assertEquals("acknowledgeFailed(8, Failed to acknowledge message: Item is not owned by the user.)", log.last());
    }

    @Test
    public void ownedPurchasesArePairedWithTheirDetails() throws JSONException {
        BillingClient.answerPaid(true);
        queryAll();
        buy("gold_pass");
        buy("coins");
        // gems is bought unpaid, so it stays PENDING and is left out of the result.
        BillingClient.answerPaid(false);
        buy("gems");
        UnityBridge.queryInventory(new String[] {"gems"}, null);

        UnityBridge.queryPurchases();
        JSONObject owned = log.lastJson();
        // The store order is gold_pass, coins, gems, but the result lists in-app purchases before
        // subscriptions: coins, then gold_pass. Skus follows the same order, so index 1 is the
        // subscription.
        assertEquals(List.of("coins", "gold_pass"), ids(owned.getJSONArray("Purchases")));
        assertEquals(List.of("coins", "gold_pass"), ids(owned.getJSONArray("Skus")));
        assertEquals("subs", owned.getJSONArray("Skus").getJSONObject(1).getString("type"));

        UnityBridge.queryPurchases("inapp");
        assertEquals(List.of("coins"), ids(log.lastJson().getJSONArray("Purchases")));
    }

    @Test
    public void afterDisposeEveryCallIsUnavailable() {
        queryAll();
        UnityBridge.purchase("coins", null, null);
        UnityBridge.dispose();
        shadowOf(Looper.getMainLooper()).idle();
        UnityBridge.queryInventory(ALL_ITEMS, ALL_SUBS);
        UnityBridge.purchase("coins", null, null);
        UnityBridge.consume("coins", "token");
        UnityBridge.acknowledge("coins", "token");
        UnityBridge.queryPurchases();
        UnityBridge.queryPurchases("subs");

        // Seven lines: one from the purchase still open at dispose, then the six calls after it,
        // all failing with code 100.
        List<String> after = log.lines.subList(log.lines.size() - 7, log.lines.size());
        for (String line : after) {
            assertTrue(line, line.endsWith("Failed(100, BillingService Unavailable.)"));
        }
        assertFalse(UnityBridge.ensureFinishPausedPurchase());
    }

    private static void addProduct(String sku, String type) throws JSONException {
        BillingClient.addSkuDetails(new SkuDetails(productJson(sku, type)));
    }

    private static String productJson(String sku, String type) {
        // 1990000 micros is 1.99, which matches the price text; the title and description are
        // built from the id.
        return "{\"productId\":\"" + sku + "\",\"type\":\"" + type + "\",\"price\":\"$1.99\",\"price_amount_micros\":1990000,"
                + "\"price_currency_code\":\"USD\",\"title\":\"" + sku + " title\",\"description\":\"" + sku + " description\"}";
    }

    private static void queryAll() {
        UnityBridge.queryInventory(ALL_ITEMS, ALL_SUBS);
    }

    /** Buys the SKU, lets the store answer, and returns the purchase token it reported, or null on a failure. */
    private String buy(String sku) {
        UnityBridge.purchase(sku, "account-1", "profile-1");
        shadowOf(Looper.getMainLooper()).idle();
        try {
            // A failure's last argument is its message, which lastJson cannot parse, so the
            // JSONException makes this return null.
            return log.lastJson().getString("purchaseToken");
        } catch (JSONException e) {
            return null;
        }
    }

    private static List<String> ids(JSONArray array) throws JSONException {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            ids.add(array.getJSONObject(i).getString("productId"));
        }
        return ids;
    }
}
