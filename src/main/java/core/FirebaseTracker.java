/*
 * Sends analytics to Firebase Analytics: events keep their own name with an optional value, and
 * purchases become the standard purchase event.
 */
package core;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class FirebaseTracker implements AnalyticsTracker {

    public final FirebaseAnalytics firebase;

    public FirebaseTracker(Context context) {
        firebase = FirebaseAnalytics.getInstance(context);
    }

    @Override
    public void logEvent(Context context, String name, String value) {
        Bundle params = new Bundle();
        // A null or empty value adds no parameter, so the "" that AdsProvider.logEvent passes
        // sends a bare event.
        if (value != null && !value.isEmpty()) params.putString(FirebaseAnalytics.Param.VALUE, value);
        firebase.logEvent(name, params);
    }

    @Override
    public void logPurchase(Context context, float price, String currency, String title, String purchaseId) {
        Bundle params = new Bundle();
        // The float price is widened to double, which is the type of Firebase's value parameter.
        params.putDouble(FirebaseAnalytics.Param.VALUE, price);
        params.putString(FirebaseAnalytics.Param.CURRENCY, currency);
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, title);
        params.putString(FirebaseAnalytics.Param.TRANSACTION_ID, purchaseId);
        firebase.logEvent(FirebaseAnalytics.Event.PURCHASE, params);
    }
}
