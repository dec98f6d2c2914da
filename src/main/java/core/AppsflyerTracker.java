/*
 * Sends the SDK's analytics events and purchases to AppsFlyer. The library is set up in the
 * constructor with the application context. Each event is a map of AppsFlyer parameter names to
 * values.
 */
package core;

import android.content.Context;

import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.Map;

public class AppsflyerTracker implements AnalyticsTracker {

    public AppsflyerTracker(Context context, String devKey) {
        try {
            // init must come before start. If either throws, the failure is only logged and the
            // tracker is still built, so later logEvent calls still reach the library.
            AppsFlyerLib.getInstance().init(devKey, null, context.getApplicationContext());
            AppsFlyerLib.getInstance().start(context.getApplicationContext());
        } catch (Exception e) {
            AdLogUtils.log("AppsflyerTracker", "AppsFlyer refused to start: " + e);
        }
    }

    @Override
    public void logEvent(Context context, String name, String value) {
        Map<String, Object> values = new HashMap<>();
        // The event's value, which may be empty, goes under the content parameter.
        values.put(AFInAppEventParameterName.CONTENT, value);
        AppsFlyerLib.getInstance().logEvent(context, name, values);
    }

    @Override
    public void logPurchase(Context context, float price, String currency, String title, String purchaseId) {
        Map<String, Object> values = new HashMap<>();
        values.put(AFInAppEventParameterName.REVENUE, price);
        values.put(AFInAppEventParameterName.CURRENCY, currency);
        values.put(AFInAppEventParameterName.DESCRIPTION, title);
        values.put(AFInAppEventParameterName.ORDER_ID, purchaseId);
        // Sends the standard purchase event, with price as revenue and purchaseId as order id.
        AppsFlyerLib.getInstance().logEvent(context, AFInAppEventType.PURCHASE, values);
    }
}
