/*
 * Connects the Appodeal SDK to the app's generic ad network interface for banners, interstitials,
 * rewarded video and native ads. initialize stores the app key and callback, sets SDK options and
 * event callbacks, then starts the consent flow. Only when that flow finishes does initializeSdk
 * start the SDK and report through initCallback. Native ads are cached on demand, not
 * automatically. Shown and clicked events from banners, interstitials and rewarded video are
 * passed on through notifyShown and notifyClicked.
 */
package net.melvovia.monet.ads.appodeal;

import common.AdNetworkAdapter;
import common.AppodealNativeAdView;
import common.ConsentInfo;
import common.ConsentManager;
import common.ConsentRequestParameters;

import core.AdLogUtils;
import core.NativeAdView;
import core.RewardedAdListener;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.BannerCallbacks;
import com.appodeal.ads.BannerView;
import com.appodeal.ads.InterstitialCallbacks;
import com.appodeal.ads.Native;
import com.appodeal.ads.NativeAd;
import com.appodeal.ads.NativeCallbacks;
import com.appodeal.ads.RewardedVideoCallbacks;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AppodealAdNetworkAdapter extends AdNetworkAdapter {

    /**
     * Both fields are set in initialize and read later by initializeSdk, which runs from
     * asynchronous consent callbacks.
     */
    public String appKey;
    public InitCallback initCallback;

    @Override
    public View createBanner(Activity activity) {
        // The banner is shown through the SDK, and its view is returned for the caller to place.
        BannerView bannerView = Appodeal.getBannerView(activity);
        Appodeal.show(activity, Appodeal.BANNER_VIEW);
        return bannerView;
    }

    @Override
    public void getNativeAdViews(Activity activity, NativeAdsCallback callback, int count) {
        // When enough ads are cached, every available ad is wrapped, which can be more than count;
        // for example, count 2 with 5 cached returns 5 views. With a null callback nothing is
        // fetched.
        int availableAdsCount = Appodeal.getAvailableNativeAdsCount();
        if (availableAdsCount >= count) {
            if (callback != null) {
                List<NativeAd> nativeAds = Appodeal.getNativeAds(availableAdsCount);
                callback.onLoaded(wrapNativeAds(activity, nativeAds));
            }
        } else {
            // Otherwise a load listener is set before caching starts. Failure events are ignored,
            // so the callback is not called when a load fails.
            Appodeal.setNativeCallbacks(new NativeCallbacks() {
                @Override
                public void onNativeLoaded() {
                    // Takes every cached ad, not just count.
                    int availableAdsCount = Appodeal.getAvailableNativeAdsCount();
                    List<NativeAd> nativeAds = Appodeal.getNativeAds(availableAdsCount);
                    if (callback != null) {
                        callback.onLoaded(wrapNativeAds(activity, nativeAds));
                    }
                }

                @Override
                public void onNativeFailedToLoad() {

                }

                @Override
                public void onNativeShown(NativeAd ad) {

                }

                @Override
                public void onNativeShowFailed(NativeAd ad) {

                }

                @Override
                public void onNativeClicked(NativeAd ad) {

                }

                @Override
                public void onNativeExpired() {

                }
            });
            Appodeal.cache(activity, Appodeal.NATIVE, count);
        }
    }

    @Override
    public String tag() {
        return "AppodealAdNetworkAdapter";
    }

    @Override
    public void initialize(Activity activity, JSONObject config, InitCallback callback) throws Exception {
        // This throws before any SDK setup when the key is absent, so no callbacks are registered
        // in that case.
        appKey = readAppKey(config);
        initCallback = callback;
        Log.i("AppodealAdNetworkAdapter", "Initializing Appodeal Ads, version: " + Appodeal.getVersion());
        Appodeal.disableLocationPermissionCheck();
        Appodeal.disableWriteExternalStoragePermissionCheck();
        // Native autocache is off, which is why getNativeAdViews calls Appodeal.cache itself.
        Appodeal.setAutoCache(Appodeal.NATIVE, false);
        Appodeal.setRequiredNativeMediaAssetType(Native.MediaAssetType.ALL);
        Appodeal.setNativeAdType(Native.NativeAdType.Auto);
        // Here and for banners, only shown and clicked events are passed on; all other events are
        // ignored.
        Appodeal.setInterstitialCallbacks(new InterstitialCallbacks() {
            @Override
            public void onInterstitialLoaded(boolean isPrecache) {}

            @Override
            public void onInterstitialFailedToLoad() {}

            @Override
            public void onInterstitialShown() {
                notifyShown(AdType.Interstitial);
            }

            @Override
            public void onInterstitialShowFailed() {}

            @Override
            public void onInterstitialClicked() {
                notifyClicked(AdType.Interstitial);
            }

            @Override
            public void onInterstitialClosed() {}

            @Override
            public void onInterstitialExpired() {}
        });
        Appodeal.setBannerCallbacks(new BannerCallbacks() {
            @Override
            public void onBannerLoaded(int height, boolean isPrecache) {}

            @Override
            public void onBannerFailedToLoad() {}

            @Override
            public void onBannerShown() {
                notifyShown(AdType.Banner);
            }

            @Override
            public void onBannerShowFailed() {}

            @Override
            public void onBannerClicked() {
                notifyClicked(AdType.Banner);
            }

            @Override
            public void onBannerExpired() {}
        });
        // This is the last step, and the SDK starts later from the consent callbacks, so
        // initialize returns before initialization is reported.
        requestConsent(activity);
    }

    @Override
    public boolean showInterstitial(Activity activity) {
        // Returns false without showing when nothing can be shown; otherwise it returns the SDK's
        // own result.
        if (Appodeal.canShow(Appodeal.INTERSTITIAL)) {
            return Appodeal.show(activity, Appodeal.INTERSTITIAL);
        } else {
            return false;
        }
    }

    @Override
    public void setTestMode(Activity activity, List<String> testDeviceIds) {
        // Enables SDK test mode and debug logging, and registers the given ids as test devices
        // with Google Mobile Ads.
        Appodeal.setTesting(true);
        Appodeal.setLogLevel(com.appodeal.ads.utils.Log.LogLevel.debug);
        MobileAds.setRequestConfiguration(
                new RequestConfiguration.Builder()
                        .setTestDeviceIds(testDeviceIds)
                        .build()
        );
    }

    @Override
    public void setUser(String userId) {
        Appodeal.setUserId(userId);
    }

    @Override
    public void showRewardedVideo(Activity activity, RewardedAdListener rewardListener) {
        // If no rewarded video can be shown, nothing happens and rewardListener is never called.
        // Callbacks are set fresh on each call, so the reward goes to the most recently passed
        // listener.
        if (Appodeal.canShow(Appodeal.REWARDED_VIDEO)) {
            Appodeal.setRewardedVideoCallbacks(new RewardedVideoCallbacks() {
                @Override
                public void onRewardedVideoLoaded(boolean isPrecache) {}

                @Override
                public void onRewardedVideoFailedToLoad() {}

                @Override
                public void onRewardedVideoShown() {
                    notifyShown(AdType.RewardedVideo);
                }

                @Override
                public void onRewardedVideoShowFailed() {}

                @Override
                public void onRewardedVideoFinished(double amount, String currency) {
                    // The SDK reports the amount as a double, which is narrowed to float for the
                    // listener.
                    rewardListener.onReward(currency, (float) amount);
                }

                @Override
                public void onRewardedVideoClosed(boolean finished) {}

                @Override
                public void onRewardedVideoExpired() {}

                @Override
                public void onRewardedVideoClicked() {
                    notifyClicked(AdType.RewardedVideo);
                }
            });
            Appodeal.show(activity, Appodeal.REWARDED_VIDEO);
        }
    }

    @Override
    public AdNetworkType type() {
        return AdNetworkType.Appodeal;
    }

    @Override
    public void test(Activity activity) {
        Appodeal.startTestActivity(activity);
    }

    /**
     * Builds one AppodealNativeAdView per ad, in order, and a null list gives an empty result. If
     * wrapping throws, the exception is logged and the views built so far are returned, so the
     * result can be shorter than the input.
     */
    public final List<NativeAdView> wrapNativeAds(Activity activity, List<NativeAd> nativeAds) {
        List<NativeAdView> wrappedAds = new ArrayList<>();
        if (nativeAds != null) {
            try {
                for (NativeAd ad : nativeAds) {
                    AppodealNativeAdView nativeAdView = new AppodealNativeAdView(activity);
                    nativeAdView.setNativeAd(ad);
                    wrappedAds.add(nativeAdView);
                }
            } catch (Exception e) {
                AdLogUtils.logException(e);
            }
        }
        return wrappedAds;
    }

    public final String readAppKey(JSONObject config) {
        // optString returns an empty string for a missing key, so a missing key and an empty one
        // both throw.
        String key = config.optString("appodealAppKey");
        if (TextUtils.isEmpty(key)) {
            throw new IllegalArgumentException("appodealAppKey required to initialize Appodeal ads network.");
        } else {
            return key;
        }
    }

    public final void requestConsent(Activity activity) {
        // The request is not tagged as under the age of consent. On success, the form is shown if
        // available, otherwise the SDK starts with the current status. On failure, the SDK starts
        // without consent.
        ConsentInfo consentInfo = ConsentManager.getInstance(activity);
        ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                .setTagForUnderAgeOfConsent(false)
                .build();
        consentInfo.requestConsentInfoUpdate(
                activity,
                params,
                () -> {
                    if (consentInfo.isConsentFormAvailable()) {
                        showConsentForm(activity, consentInfo);
                    } else {
                        initializeSdk(activity, hasConsent(consentInfo));
                    }
                },
                error -> {
                    AdLogUtils.log("AppodealAdNetworkAdapter", "Unable to retrieve consent info update: " + error.getMessage());
                    initializeSdk(activity, false);
                }
        );
    }

    public final void showConsentForm(Activity activity, ConsentInfo consentInfo) {
        ConsentManager.loadConsentForm(
                activity,
                form -> {
                    // For status 2 the form is shown, and dismissing it loads and checks it again.
                    // This repeats until the status is no longer 2 or loading fails; any other
                    // status starts the SDK.
                    if (consentInfo.getConsentStatus() == 2) {
                        // load the form again once it is dismissed
                        form.show(
                                activity,
                                error -> {
                                    showConsentForm(activity, consentInfo);
                                }
                        );
                    } else {
                        initializeSdk(activity, hasConsent(consentInfo));
                    }
                },
                error ->  {
                    AdLogUtils.log("AppodealAdNetworkAdapter", "Unable to retrieve consent form: " + error.getMessage());
                    // A failed form load still starts the SDK, using whatever status is already
                    // recorded.
                    initializeSdk(activity, hasConsent(consentInfo));
                }
        );
    }

    /**
     * Reads appKey set by initialize, so initialize must have run first. notifyInitialized is
     * called right after Appodeal.initialize returns.
     */
    public final void initializeSdk(Activity activity, boolean hasConsent) {
        // bit mask of the ad types to initialize
        Appodeal.initialize(
                activity,
                appKey,
                3807,
                hasConsent
        );
        notifyInitialized(this, initCallback);
    }

    /**
     * Only statuses 1 and 3 count as consent; null info, 2 or any other value gives false.
     */
    public final boolean hasConsent(ConsentInfo consentInfo) {
        if (consentInfo == null) {
            return false;
        }
        int status = consentInfo.getConsentStatus();
        return status == 1
                || status == 3;
    }

}
