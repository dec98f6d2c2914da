/*
 * Sends analytics to Firebase Crashlytics. Events and purchases become log lines attached to crash
 * reports, exceptions are recorded as non-fatal, and flush asks for unsent reports to be sent.
 */
package core;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class CrashlyticsTracker implements AnalyticsTracker {

    public final FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

    @Override
    public void logEvent(Context context, String name, String value) {
        crashlytics.log(name + " " + value);
    }

    @Override
    public void logPurchase(Context context, float price, String currency, String title, String purchaseId) {
        crashlytics.log("purchase " + title + " " + price + " " + currency + " " + purchaseId);
    }

    @Override
    public void logException(Context context, Throwable e) {
        crashlytics.recordException(e);
    }

    @Override
    public void flush(Context context) {
        crashlytics.sendUnsentReports();
    }
}
