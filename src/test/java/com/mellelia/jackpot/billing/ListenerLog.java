/*
 * Records each callback, in arrival order, as a text line and keeps the last argument of the
 * latest one, so a test can compare whole lines or parse a receipt. Every callback goes through
 * add, which builds the line, stores it, and prints it when echo is on.
 */
package com.mellelia.jackpot.billing;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A BillingListener as the game's C# side would hand in: it keeps each callback as a line
 * "name(arguments)", and prints it as well when echo is set.
 */
class ListenerLog implements BillingListener {
    /**
     * Visible to the package so tests can count the lines and take sublists of them; the list only
     * grows.
     */
    final List<String> lines = new ArrayList<>();
    /**
     * Null after a callback with no arguments; otherwise the final argument, which for a success
     * is its JSON text.
     */
    private Object mLastArg;
    private final boolean mEcho;

    ListenerLog(boolean echo) {
        mEcho = echo;
    }

    /**
     * Throws IndexOutOfBoundsException before the first callback.
     */
    String last() {
        return lines.get(lines.size() - 1);
    }

    /** The JSON that the last callback carried. */
    JSONObject lastJson() throws JSONException {
        // After a failure the last argument is the debug message, which is not JSON, so this
        // throws JSONException; UnityBridgeTest.buy relies on that.
        return new JSONObject((String) mLastArg);
    }

    private void add(String name, Object... args) {
        // Example: add("purchaseFailed", 100, "Did not get the SkuDetail.") gives
        // "purchaseFailed(100, Did not get the SkuDetail.)", and a call with no arguments gives
        // "setupSucceeded()".
        StringBuilder line = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; i++) {
            line.append(i == 0 ? "" : ", ").append(args[i]);
        }
        lines.add(line.append(')').toString());
        mLastArg = args.length == 0 ? null : args[args.length - 1];
        if (mEcho) System.out.println(last());
    }

    public void setupFailed(int responseCode, String debugMessage) {
        add("setupFailed", responseCode, debugMessage);
    }

    public void setupSucceeded() {
        add("setupSucceeded");
    }

    public void queryInventoryFailed(int responseCode, String debugMessage) {
        add("queryInventoryFailed", responseCode, debugMessage);
    }

    public void queryInventorySucceeded(String skuDetailsMatrix) {
        add("queryInventorySucceeded", skuDetailsMatrix);
    }

    public void purchaseFailed(int responseCode, String debugMessage) {
        add("purchaseFailed", responseCode, debugMessage);
    }

    public void purchaseSucceeded(String receiptData) {
        add("purchaseSucceeded", receiptData);
    }

    /**
     * The overload without a receipt, seen when a deferred subscription change succeeds; it leaves
     * mLastArg null.
     */
    public void purchaseSucceeded() {
        add("purchaseSucceeded");
    }

    public void consumeFailed(int responseCode, String debugMessage) {
        add("consumeFailed", responseCode, debugMessage);
    }

    public void consumeSucceeded(String purchaseData) {
        add("consumeSucceeded", purchaseData);
    }

    public void acknowledgeFailed(int responseCode, String debugMessage) {
        add("acknowledgeFailed", responseCode, debugMessage);
    }

    public void acknowledgeSucceeded(String purchaseData) {
        add("acknowledgeSucceeded", purchaseData);
    }

    public void queryPurchasesFailed(int responseCode, String debugMessage) {
        add("queryPurchasesFailed", responseCode, debugMessage);
    }

    public void queryPurchasesSucceeded(String receiptData) {
        add("queryPurchasesSucceeded", receiptData);
    }
}
