/*
 * Routes an activity's ad and purchase calls to the SDK singleton, which is looked up again on
 * every call. Most ad calls hand the listener's requestAds a task that receives an ads provider
 * and passes it to a static AdsEventListener helper. The binder keeps its own lists of views and
 * purchase callbacks. Each callback is also added to the billing manager's shared list, so that
 * close can remove exactly what this binder added. Call close last, since it empties both lists.
 */
package internal;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import core.BillingManager;
import core.NativeAdListener;
import core.PurchaseStateCallback;
import core.RewardedAdListener;

import java.util.ArrayList;
import java.util.List;

import net.melvovia.sdk.IMonetizationBinder;
import net.melvovia.sdk.MelvoviaSDK;

/**
 * An activity's way into the SDK: every call goes through MelvoviaSDK.get(). Closing it recycles
 * the ad views registered with it and drops the purchase callbacks registered through it.
 */
public class DefaultMonetizationBinder implements IMonetizationBinder {

    /**
     * Read by onResume; null means resume ads are always requested.
     */
    public CanShowOnResumeInterstitialCallback canShowOnResume;
    /**
     * Views to recycle on close; registerAdView appends without checking for duplicates.
     */
    public final List<View> adViews = new ArrayList<>();
    /**
     * Only the callbacks added through this binder, so close leaves other binders' entries in the
     * billing list untouched.
     */
    public final List<PurchaseStateCallback> callbacks = new ArrayList<>();

    /**
     * Both helpers resolve through MelvoviaSDK.get() at call time, so they follow whatever
     * instance is current then.
     */
    private static MelvoviaSDK.AdsEventListener listener() {
        return MelvoviaSDK.get().listener;
    }

    private static BillingManager billing() {
        return MelvoviaSDK.get().monetization.billing;
    }

    @Override
    public IMonetizationBinder initialize(Activity context) {
        SdkInitializer.initialize(context);
        return this;
    }

    @Override
    public void setCanShowOnResumeInterstitialCallback(CanShowOnResumeInterstitialCallback callback) {
        canShowOnResume = callback;
    }

    @Override
    public void removeAds(Activity activity) {
        MelvoviaSDK.AdsEventListener.purchase(activity, MelvoviaSDK.get().removeAdsSkuId, billing());
    }

    @Override
    public void onResume(Activity context) {
        // Returns early when monetization is unset, because billing() reads its billing field.
        if (MelvoviaSDK.get().monetization == null) return;
        billing().onResume(context);
        // Billing resume has already run; ads are requested when no callback is set or the
        // callback allows it.
        if (canShowOnResume == null || canShowOnResume.canShow()) {
            listener().requestAds(provider -> MelvoviaSDK.AdsEventListener.showAdsOnResume(context, provider));
        }
    }

    @Override
    public IMonetizationBinder showInterstitial(Activity context) {
        // lastShownAt is stamped only when an adapter exists and reports the interstitial shown,
        // so a failed show keeps the earlier time.
        listener().requestAds(provider -> {
            if (provider.monetization != null && provider.monetization.showInterstitial(context)) {
                provider.lastShownAt = System.currentTimeMillis();
            }
        });
        return this;
    }

    @Override
    public IMonetizationBinder loadNativeAdInto(Activity context, ViewGroup nativeAdViewHolder, NativeAdListener listener) {
        listener().requestAds(provider -> MelvoviaSDK.AdsEventListener.loadNativeAd(context, nativeAdViewHolder, listener, provider));
        return this;
    }

    @Override
    public IMonetizationBinder registerAdView(View view) {
        adViews.add(view);
        return this;
    }

    @Override
    public IMonetizationBinder recycleNativeAdView(View nativeAdView) {
        listener().requestAds(provider -> MelvoviaSDK.AdsEventListener.recycleNativeAdView(nativeAdView, provider));
        return this;
    }

    @Override
    public boolean noAds() {
        return listener().hasRemoveAdsPurchase();
    }

    @Override
    public IMonetizationBinder insertBannerAdInto(Activity context, ViewGroup bannerHolder) {
        listener().requestAds(provider -> MelvoviaSDK.AdsEventListener.showBannerAd(context, bannerHolder, provider));
        return this;
    }

    @Override
    public IMonetizationBinder unregisterPurchaseStateCallback(PurchaseStateCallback callback) {
        // List.remove drops the first equal entry, and an unknown callback changes neither list.
        callbacks.remove(callback);
        billing().callbacks.remove(callback);
        return this;
    }

    @Override
    public IMonetizationBinder registerPurchaseStateCallback(PurchaseStateCallback callback) {
        // No duplicate check: a callback registered twice needs two unregisters.
        callbacks.add(callback);
        billing().callbacks.add(callback);
        return this;
    }

    @Override
    public IMonetizationBinder purchase(Activity context, String sku) {
        MelvoviaSDK.AdsEventListener.purchase(context, sku, billing());
        return this;
    }

    @Override
    public IMonetizationBinder showRewardedVideo(Activity context, RewardedAdListener listener) {
        listener().requestAds(provider -> MelvoviaSDK.AdsEventListener.showRewardedVideoAd(context, listener, provider));
        return this;
    }

    @Override
    public void close() {
        // Each view is passed to recycleNativeAdView, which only hands a task to requestAds.
        for (View view : adViews) recycleNativeAdView(view);
        adViews.clear();
        // Iterates a copy because unregisterPurchaseStateCallback removes from callbacks; looping
        // over the live list would throw ConcurrentModificationException.
        for (PurchaseStateCallback callback : new ArrayList<>(callbacks)) unregisterPurchaseStateCallback(callback);
    }
}
