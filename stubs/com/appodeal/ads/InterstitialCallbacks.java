/* Stand-in for the Appodeal ads SDK (an ad service, not rebuilt): only what the app's adapter
 * calls. Ads "show" by calling the callbacks the adapter set. */
package com.appodeal.ads;

public interface InterstitialCallbacks {
    void onInterstitialLoaded(boolean isPrecache);

    void onInterstitialFailedToLoad();

    void onInterstitialShown();

    void onInterstitialShowFailed();

    void onInterstitialClicked();

    void onInterstitialClosed();

    void onInterstitialExpired();
}
