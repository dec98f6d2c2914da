package core;

import android.content.Context;

/**
 * Postback analytics: the events that an attribution postback would carry, written to the log.
 */
public class PostbackTracker implements AnalyticsTracker {

    public PostbackTracker(Context context) {
    }

    @Override
    public void logEvent(Context context, String name, String value) {
        AdLogUtils.log("PostbackTracker", name + " " + value);
    }

    @Override
    public void logPurchase(Context context, float price, String currency, String title, String purchaseId) {
        AdLogUtils.log("PostbackTracker", "purchase " + title + " " + price + " " + currency + " " + purchaseId);
    }
}
