package core;

import android.content.Context;

/**
 * One analytics service of the SDK; Analytics hands every call to each of its trackers.
 */
public interface AnalyticsTracker {

    void logEvent(Context context, String name, String value);

    void logPurchase(Context context, float price, String currency, String title, String purchaseId);

    default void logException(Context context, Throwable e) {
    }

    default void flush(Context context) {
    }
}
