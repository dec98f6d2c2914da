/*
 * Sends analytics to Flurry. The agent is built once in the constructor, events carry their value
 * under "value", purchases become payments, and exceptions become errors.
 */
package core;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.Collections;

public class FlurryTracker implements AnalyticsTracker {

    public FlurryTracker(Context context, String apiKey) {
        try {
            new FlurryAgent.Builder().build(context, apiKey);
        } catch (Exception e) {
            // A failed start is only logged; the tracker is still built.
            AdLogUtils.log("FlurryTracker", "Flurry refused to start: " + e);
        }
    }

    @Override
    public void logEvent(Context context, String name, String value) {
        FlurryAgent.logEvent(name, Collections.singletonMap("value", value));
    }

    @Override
    public void logPurchase(Context context, float price, String currency, String title, String purchaseId) {
        // The title serves as both product name and id, with quantity 1.
        FlurryAgent.logPayment(title, title, 1, price, currency, purchaseId, null);
    }

    @Override
    public void logException(Context context, Throwable e) {
        // String.valueOf turns a null message into "null".
        FlurryAgent.onError(e.getClass().getName(), String.valueOf(e.getMessage()), e);
    }
}
