/*
 * One JUnit test that sets up the plug-in and then walks it through every call in order, asserting
 * nothing: two inventory queries, a purchase checked for an app pause while it is open, consume,
 * acknowledge, and a query after dispose. The store holds two in-app products and one subscription
 * before setup starts. The purchase's answer arrives only once the main looper idles, so the token
 * is read after that.
 */
package com.mellelia.jackpot.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: does Unity's part under Robolectric and drives the plug-in through UnityBridge as the
 * game's C# side would, printing each callback and the plug-in's log. The store answers unpaid.
 * Run it with: mvn -q test -Dtest=BillingExample
 */
@RunWith(RobolectricTestRunner.class)
public class BillingExample {
    @Test
    public void run() throws Exception {
        // Sends what android.util.Log records under Robolectric to standard output, so the
        // plug-in's log lines appear among the printed callbacks.
        ShadowLog.stream = System.out;
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // price_amount_micros is the price in millionths: 990000 gives 0.99, which matches the
        // price text.
        BillingClient.addSkuDetails(new SkuDetails("{\"productId\":\"coins_100\",\"type\":\"inapp\",\"price\":\"$0.99\",\"price_amount_micros\":990000,"
                + "\"price_currency_code\":\"USD\",\"title\":\"100 Coins\",\"description\":\"A bag of 100 coins.\"}"));
        BillingClient.addSkuDetails(new SkuDetails("{\"productId\":\"coins_1000\",\"type\":\"inapp\",\"price\":\"$7.99\",\"price_amount_micros\":7990000,"
                + "\"price_currency_code\":\"USD\",\"title\":\"1000 Coins\",\"description\":\"A chest of 1000 coins.\"}"));
        BillingClient.addSkuDetails(new SkuDetails("{\"productId\":\"vip_monthly\",\"type\":\"subs\",\"price\":\"$4.99\",\"price_amount_micros\":4990000,"
                + "\"price_currency_code\":\"USD\",\"title\":\"VIP Pass\",\"description\":\"Double daily rewards, renewed monthly.\"}"));
        ListenerLog listener = new ListenerLog(true);

        UnityBridge.enableLogging(true);
        UnityBridge.startSetup(listener);
        UnityBridge.queryInventory(new String[0], new String[0]);
        UnityBridge.queryInventory(new String[] {"coins_100", "coins_1000"}, new String[] {"vip_monthly"});
        UnityBridge.purchase("coins_100", "account-42", "profile-7");
        // Runs while the purchase is still open, because its answer waits on the main looper until
        // the idle below.
        System.out.println("ensureFinishPausedPurchase() returned " + UnityBridge.ensureFinishPausedPurchase());
        shadowOf(Looper.getMainLooper()).idle();
        // lastJson throws JSONException if the last callback was a failure, since a failure's
        // message text is not JSON.
        String token = listener.lastJson().getString("purchaseToken");
        UnityBridge.queryPurchases();
        // The store turns down consume and acknowledge for any purchase that is not PURCHASED, and
        // this unpaid one is left PENDING.
        UnityBridge.consume("coins_100", token);
        UnityBridge.acknowledge("coins_100", token);
        UnityBridge.dispose();
        // After dispose this query fails with code 100 and "BillingService Unavailable.", as
        // UnityBridgeTest checks.
        UnityBridge.queryPurchases();
    }
}
