/* Stand-in for Google Mobile Ads (an ad service, not rebuilt): only what the Appodeal adapter calls.
 * It keeps the request configuration it was given. */
package com.google.android.gms.ads;

public class MobileAds {

    private static RequestConfiguration requestConfiguration = new RequestConfiguration.Builder().build();

    public static void setRequestConfiguration(RequestConfiguration configuration) {
        requestConfiguration = configuration;
    }

    public static RequestConfiguration getRequestConfiguration() {
        return requestConfiguration;
    }
}
