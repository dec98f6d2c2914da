/*
 * Connects to Play Billing in the constructor. Once setup succeeds, it loads the owned in-app
 * purchases into purchasesBySku. startPurchase looks up the SKU's details and launches the flow.
 * The result returns through onPurchasesUpdated, which verifies each completed purchase by
 * fetching its SKU details again. Verified purchases go to the SDK listener and then to each
 * registered PurchaseStateCallback. Failures, refreshed purchase lists and resumes are also handed
 * to those callbacks.
 */
package core;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.melvovia.sdk.MelvoviaSDK;

import org.json.JSONObject;

/**
 * Connects the Play Billing client, keeps the owned purchases by SKU, launches purchase flows and
 * hands each purchase that comes back, once verified, to the SDK and to the registered callbacks.
 */
public class BillingManager implements PurchasesUpdatedListener, BillingClientStateListener {

    public final MelvoviaSDK sdk;
    public final Context context;
    public final BillingClient client;
    public final Map<String, Purchase> purchasesBySku = new ConcurrentHashMap<>();
    public final List<PurchaseStateCallback> callbacks = new CopyOnWriteArrayList<>();
    /**
     * The activity of the latest startPurchase; null until one is made, and passed to onFailure
     * when a purchase result fails.
     */
    public Activity purchaseActivity;

    public BillingManager(MelvoviaSDK sdk, Context context) {
        this.sdk = sdk;
        this.context = context;
        client = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build();
        client.startConnection(this);
    }

    @Override
    public void onBillingSetupFinished(BillingResult result) {
        // Owned purchases are loaded only after a successful setup; other codes leave the map
        // empty.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            queryPurchases();
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        // Only logged; the connection is not restarted here.
        AdLogUtils.log("BillingManager", "Billing service disconnected");
    }

    /** Replaces the owned purchases with the store's list and tells the callbacks. */
    public void queryPurchases() {
        Purchase.PurchasesResult result = client.queryPurchases(BillingClient.SkuType.INAPP);
        // On a failed query the previous map is kept as it was rather than cleared.
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) return;
        purchasesBySku.clear();
        for (Purchase purchase : result.getPurchasesList()) {
            // Pending or unspecified purchases are left out, so only completed ones count as
            // owned.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                purchasesBySku.put(purchase.getSku(), purchase);
            }
        }
        notifyPurchasesUpdated();
    }

    public void startPurchase(Activity activity, String sku) {
        purchaseActivity = activity;
        querySkuDetails(sku, (result, details) -> {
            // An empty result means the store does not know this SKU, reported as
            // ITEM_UNAVAILABLE.
            if (details == null || details.isEmpty()) {
                fail(activity, new PurchaseError(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, "Unknown product: " + sku));
                return;
            }
            // Only one SKU was queried, so its details are the first entry.
            BillingResult launched = client.launchBillingFlow(activity,
                    BillingFlowParams.newBuilder().setSkuDetails(details.get(0)).build());
            if (launched.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                fail(activity, new PurchaseError(launched.getResponseCode(), "Unable to start the purchase of " + sku));
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // Any non-OK code, including a user cancel, reaches the callbacks' onFailure with that
        // code.
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) {
            fail(purchaseActivity, new PurchaseError(result.getResponseCode(), "Purchase not completed"));
            return;
        }
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) verify(purchase);
        }
        notifyPurchasesUpdated();
    }

    /** A purchase counts once the store lists the product it bought; its details go with it. */
    public void verify(Purchase purchase) {
        querySkuDetails(purchase.getSku(), (result, details) -> {
            if (details == null || details.isEmpty()) {
                AdLogUtils.log("BillingManager", "Purchase of an unknown product: " + purchase.getSku());
                return;
            }
            // The purchase is stored once its product is found, even if the details below fail to
            // parse; in that case neither the SDK listener nor the callbacks are told.
            purchasesBySku.put(purchase.getSku(), purchase);
            PurchaseDetails purchaseDetails;
            try {
                purchaseDetails = new PurchaseDetails(new JSONObject(details.get(0).getOriginalJson()));
            } catch (Exception e) {
                AdLogUtils.logError(e);
                return;
            }
            // The SDK listener is told before the registered callbacks.
            sdk.listener.onPurchaseVerified(context, purchase, purchaseDetails);
            for (PurchaseStateCallback callback : callbacks) {
                callback.onPurchaseVerified(context, purchase, purchaseDetails);
            }
        });
    }

    public void onResume(Activity activity) {
        // Refreshing the owned purchases first lets callbacks see the current list before their
        // onResume runs.
        queryPurchases();
        for (PurchaseStateCallback callback : callbacks) {
            callback.onResume(activity);
        }
    }

    private void querySkuDetails(String sku, SkuDetailsResponseListener listener) {
        client.querySkuDetailsAsync(SkuDetailsParams.newBuilder()
                .setSkusList(Collections.singletonList(sku))
                .setType(BillingClient.SkuType.INAPP)
                .build(), listener);
    }

    private void notifyPurchasesUpdated() {
        for (PurchaseStateCallback callback : callbacks) {
            // values() is a live view of the map, not a snapshot.
            callback.onPurchasesUpdated(purchasesBySku.values());
        }
    }

    private void fail(Activity activity, PurchaseError error) {
        AdLogUtils.log("BillingManager", error.message);
        for (PurchaseStateCallback callback : callbacks) {
            callback.onFailure(activity, error);
        }
    }
}
