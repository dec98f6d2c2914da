/* Stand-in for the Play Billing client library (not served by the registries here): only what the
 * SDK calls. It answers unpaid: nothing is owned and no product is listed until a test's own call
 * puts it in the store below. */
package com.android.billingclient.api;

public class BillingResult {
    private final int responseCode;

    public BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
