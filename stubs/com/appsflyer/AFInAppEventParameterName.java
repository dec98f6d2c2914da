/* Stand-in for the AppsFlyer SDK: the served one (af-android-sdk) does not load under Robolectric,
 * as it links classes of a licence-check library that no registry here serves. Only what the SDK's
 * tracker calls; it keeps the dev key and the events it was given, for this process. */
package com.appsflyer;

public class AFInAppEventParameterName {
    public static final String CONTENT = "af_content";
    public static final String REVENUE = "af_revenue";
    public static final String CURRENCY = "af_currency";
    public static final String DESCRIPTION = "af_description";
    public static final String ORDER_ID = "af_order_id";
}
