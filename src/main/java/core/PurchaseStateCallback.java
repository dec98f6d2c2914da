/*
 * Receives BillingManager's events: refreshed owned purchases, each verified purchase, failures,
 * and resumes. The failure's activity can be null.
 */
package core;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.Purchase;

import java.util.Collection;

public interface PurchaseStateCallback {

    void onPurchasesUpdated(Collection<Purchase> purchases);

    void onPurchaseVerified(Context context, Purchase purchase, PurchaseDetails details);

    void onFailure(Activity context, PurchaseError error);

    void onResume(Activity context);
}
