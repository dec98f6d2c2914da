/*
 * Told each time a native ad view has been placed in its holder.
 */
package core;

public interface NativeAdListener {
    void onNativeAdLoaded(NativeAdView adView);
}
