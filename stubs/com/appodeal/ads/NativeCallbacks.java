/* Stand-in for the Appodeal ads SDK (an ad service, not rebuilt): only what the app's adapter
 * calls. Ads "show" by calling the callbacks the adapter set. */
package com.appodeal.ads;

public interface NativeCallbacks {
    void onNativeLoaded();

    void onNativeFailedToLoad();

    void onNativeShown(NativeAd ad);

    void onNativeShowFailed(NativeAd ad);

    void onNativeClicked(NativeAd ad);

    void onNativeExpired();
}
