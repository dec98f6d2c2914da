/* Stand-in for the AppsFlyer SDK: the served one (af-android-sdk) does not load under Robolectric,
 * as it links classes of a licence-check library that no registry here serves. Only what the SDK's
 * tracker calls; it keeps the dev key and the events it was given, for this process. */
package com.appsflyer;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AppsFlyerLib {

    private static AppsFlyerLib instance;

    public String devKey;
    public boolean started;
    public final List<String> eventNames = new ArrayList<>();
    public final List<Map<String, Object>> eventValues = new ArrayList<>();

    public static synchronized AppsFlyerLib getInstance() {
        if (instance == null) instance = new AppsFlyerLib();
        return instance;
    }

    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        this.devKey = devKey;
        return this;
    }

    public void start(Context context) {
        started = true;
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        eventNames.add(eventName);
        this.eventValues.add(eventValues);
    }
}
