/* Stand-in for the Appodeal ads SDK (an ad service, not rebuilt): only what the app's adapter
 * calls. Ads "show" by calling the callbacks the adapter set. */
package com.appodeal.ads;

import android.app.Activity;

import com.appodeal.ads.utils.Log;

import java.util.ArrayList;
import java.util.List;

public class Appodeal {

    public static final int INTERSTITIAL = 3;
    public static final int BANNER_VIEW = 64;
    public static final int REWARDED_VIDEO = 128;
    public static final int NATIVE = 512;

    /** What the SDK was given, kept for this process. */
    public static String appKey;
    public static int adTypes;
    public static boolean hasConsent;
    public static boolean testing;
    public static String userId;
    public static Log.LogLevel logLevel;
    public static boolean autoCacheNative = true;
    public static Native.MediaAssetType mediaAssetType;
    public static Native.NativeAdType nativeAdType;
    public static boolean testActivityStarted;
    /** The reward the publisher set up for a watched video. */
    public static double rewardAmount = 1;
    public static String rewardCurrency = "reward";

    public static InterstitialCallbacks interstitialCallbacks;
    public static BannerCallbacks bannerCallbacks;
    public static RewardedVideoCallbacks rewardedVideoCallbacks;
    public static NativeCallbacks nativeCallbacks;
    public static final List<NativeAd> nativeAds = new ArrayList<>();
    private static int nativeAdsLoaded;

    public static String getVersion() {
        return "stand-in";
    }

    public static void initialize(Activity activity, String appKey, int adTypes, boolean hasConsent) {
        Appodeal.appKey = appKey;
        Appodeal.adTypes = adTypes;
        Appodeal.hasConsent = hasConsent;
    }

    private static boolean initialized(int adType) {
        return appKey != null && (adTypes & adType) == adType;
    }

    /**
     * True as soon as initialize named this type, unlike Appodeal, which also needs a loaded ad.
     */
    public static boolean canShow(int adType) {
        return initialized(adType);
    }

    /**
     * Runs the set callbacks at once, close and reward included, and returns true even with none
     * set; Appodeal shows a real ad and calls back later.
     */
    public static boolean show(Activity activity, int adType) {
        if (!canShow(adType)) return false;
        if (adType == INTERSTITIAL && interstitialCallbacks != null) {
            interstitialCallbacks.onInterstitialShown();
            interstitialCallbacks.onInterstitialClosed();
        } else if (adType == BANNER_VIEW && bannerCallbacks != null) {
            bannerCallbacks.onBannerShown();
        } else if (adType == REWARDED_VIDEO && rewardedVideoCallbacks != null) {
            rewardedVideoCallbacks.onRewardedVideoShown();
            rewardedVideoCallbacks.onRewardedVideoFinished(rewardAmount, rewardCurrency);
            rewardedVideoCallbacks.onRewardedVideoClosed(true);
        }
        return true;
    }

    public static BannerView getBannerView(Activity activity) {
        return new BannerView(activity);
    }

    /**
     * Adds numbered native ads right away, unlike Appodeal, which loads them over the network.
     */
    public static void cache(Activity activity, int adType, int count) {
        if (adType != NATIVE || !initialized(NATIVE)) return;
        for (int i = 0; i < count; i++) nativeAds.add(new NativeAd("Native ad " + (++nativeAdsLoaded)));
        if (nativeCallbacks != null) nativeCallbacks.onNativeLoaded();
    }

    public static int getAvailableNativeAdsCount() {
        return nativeAds.size();
    }

    public static List<NativeAd> getNativeAds(int count) {
        List<NativeAd> taken = new ArrayList<>(nativeAds.subList(0, Math.min(count, nativeAds.size())));
        nativeAds.removeAll(taken);
        return taken;
    }

    public static void setInterstitialCallbacks(InterstitialCallbacks callbacks) {
        interstitialCallbacks = callbacks;
    }

    public static void setBannerCallbacks(BannerCallbacks callbacks) {
        bannerCallbacks = callbacks;
    }

    public static void setRewardedVideoCallbacks(RewardedVideoCallbacks callbacks) {
        rewardedVideoCallbacks = callbacks;
    }

    public static void setNativeCallbacks(NativeCallbacks callbacks) {
        nativeCallbacks = callbacks;
    }

    public static void disableLocationPermissionCheck() {
    }

    public static void disableWriteExternalStoragePermissionCheck() {
    }

    public static void setAutoCache(int adType, boolean autoCache) {
        if (adType == NATIVE) autoCacheNative = autoCache;
    }

    public static void setRequiredNativeMediaAssetType(Native.MediaAssetType type) {
        mediaAssetType = type;
    }

    public static void setNativeAdType(Native.NativeAdType type) {
        nativeAdType = type;
    }

    public static void setTesting(boolean testing) {
        Appodeal.testing = testing;
    }

    public static void setLogLevel(Log.LogLevel level) {
        logLevel = level;
    }

    public static void setUserId(String userId) {
        Appodeal.userId = userId;
    }

    public static void startTestActivity(Activity activity) {
        testActivityStarted = true;
    }
}
