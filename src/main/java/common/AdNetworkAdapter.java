/*
 * Declares the contract that every ad network adapter implements: identity, initialization,
 * banners, interstitials, rewarded videos, native ads, test mode and user id. AdsProvider links
 * itself to an adapter by setting the provider field in its constructor. The adapter reports shown
 * and clicked ads back through the notify methods, which turn them into analytics events on that
 * provider. Initialization finishes through notifyInitialized, which hands control back to the
 * caller's InitCallback.
 */
package common;

import android.app.Activity;
import android.view.View;

import core.AdsProvider;
import core.NativeAdView;
import core.RewardedAdListener;

import java.util.List;

import org.json.JSONObject;

/**
 * The base of each ad network the SDK's AdsProvider shows ads through.
 */
public abstract class AdNetworkAdapter {

    public enum AdType { Banner, Interstitial, RewardedVideo, Native }

    public enum AdNetworkType { Appodeal, Admob }

    public interface InitCallback {
        void onInitialized(AdNetworkAdapter adapter);
    }

    public interface NativeAdsCallback {
        void onLoaded(List<NativeAdView> adViews);
    }

    /** The provider this network shows ads for; set by the provider. */
    public AdsProvider provider;

    public abstract AdNetworkType type();

    public abstract String tag();

    public abstract void initialize(Activity activity, JSONObject config, InitCallback callback) throws Exception;

    public abstract View createBanner(Activity activity);

    public abstract boolean showInterstitial(Activity activity);

    public abstract void showRewardedVideo(Activity activity, RewardedAdListener listener);

    public abstract void getNativeAdViews(Activity activity, NativeAdsCallback callback, int count);

    public abstract void setTestMode(Activity activity, List<String> testDeviceIds);

    public abstract void setUser(String userId);

    public abstract void test(Activity activity);

    public void notifyShown(AdType type) {
        // Without a provider nothing is logged; with one, an interstitial shown logs
        // "ad_shown_Interstitial".
        if (provider != null) provider.logEvent(provider.context, "ad_shown_" + type.name());
    }

    public void notifyClicked(AdType type) {
        if (provider != null) provider.logEvent(provider.context, "ad_clicked_" + type.name());
    }

    public void notifyInitialized(AdNetworkAdapter adapter, InitCallback callback) {
        // The adapter passed in is handed on as given, so it can differ from this one; a null
        // callback is skipped.
        if (callback != null) callback.onInitialized(adapter);
    }
}
