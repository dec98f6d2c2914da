/* Stand-in for the AppsFlyer SDK: the served one (af-android-sdk) does not load under Robolectric,
 * as it links classes of a licence-check library that no registry here serves. Only what the SDK's
 * tracker calls; it keeps the dev key and the events it was given, for this process. */
package com.appsflyer;

public class AFInAppEventType {
    public static final String PURCHASE = "af_purchase";
}
