/*
 * Declares the contract for a monetization backend: starting it, showing interstitial, rewarded,
 * banner and native ads, buying SKUs, tracking purchase state, and resume and close hooks. Most
 * operations return the binder itself, so several calls can be chained in one expression. The
 * nested DummyMonetizationBinder meets the contract with no-ops, giving callers an object to hold
 * when no real backend exists. A nested callback interface lets the host answer whether an
 * on-resume interstitial may appear.
 */
package net.melvovia.sdk;

import core.RewardedAdListener;
import core.AdLogUtils;
import core.PurchaseStateCallback;
import core.NativeAdListener;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.io.Closeable;

public interface IMonetizationBinder extends Closeable {
    /**
     * Fallback whose every method does nothing: chainable methods return this and noAds reports
     * false, so code written against the interface runs unchanged with no ads and no purchases.
     */
    class DummyMonetizationBinder implements IMonetizationBinder {
        /**
         * Takes the exception that caused the fallback and reports it twice, to logcat at info
         * level and through AdLogUtils.logError.
         */
        public DummyMonetizationBinder(Exception e) {
            Log.i("IMonetizationBinder", "Using dummy implementation of IMonetizationBinder, because no implementation found.", e);
            // A failure inside the error reporter is printed rather than thrown, so building the
            // fallback never fails because of it.
            try {
                AdLogUtils.logError(e);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public void removeAds(Activity activity) {}

        @Override
        public IMonetizationBinder recycleNativeAdView(View nativeAdView) {
            return this;
        }

        @Override
        public IMonetizationBinder loadNativeAdInto(Activity context, ViewGroup nativeAdViewHolder, NativeAdListener listener) {
            return this;
        }

        @Override
        public IMonetizationBinder registerAdView(View view) {
            return this;
        }

        @Override
        public boolean noAds() {
            return false;
        }

        @Override
        public IMonetizationBinder unregisterPurchaseStateCallback(PurchaseStateCallback callback) {
            return this;
        }

        @Override
        public IMonetizationBinder purchase(Activity context, String sku) {
            return this;
        }

        @Override
        public IMonetizationBinder registerPurchaseStateCallback(PurchaseStateCallback callback) {
            return this;
        }

        @Override
        public IMonetizationBinder showRewardedVideo(Activity context, RewardedAdListener listener) {
            return this;
        }

        @Override
        public IMonetizationBinder insertBannerAdInto(Activity context, ViewGroup bannerHolder) {
            return this;
        }

        @Override
        public IMonetizationBinder showInterstitial(Activity context) {
            return this;
        }

        @Override
        public IMonetizationBinder initialize(Activity context) {
            return this;
        }

        @Override
        public void setCanShowOnResumeInterstitialCallback(CanShowOnResumeInterstitialCallback callback) {}

        @Override
        public void onResume(Activity context) {
        }

        @Override
        public void close() {
        }
    }

    /**
     * Single-method hook handed over through setCanShowOnResumeInterstitialCallback; canShow
     * returns the host's yes-or-no answer.
     */
    public interface CanShowOnResumeInterstitialCallback {
        boolean canShow();
    }

    /**
     * Redeclared without the IOException that Closeable.close allows, so callers, including
     * try-with-resources blocks, can close a binder without handling a checked exception.
     */
    @Override
    void close();

    IMonetizationBinder initialize(Activity context);

    void setCanShowOnResumeInterstitialCallback(CanShowOnResumeInterstitialCallback callback);

    void removeAds(Activity activity);

    void onResume(Activity context);

    IMonetizationBinder showInterstitial(Activity context);

    IMonetizationBinder loadNativeAdInto(Activity context, ViewGroup nativeAdViewHolder, NativeAdListener listener);

    IMonetizationBinder registerAdView(View view);

    IMonetizationBinder recycleNativeAdView(View nativeAdView);

    boolean noAds();

    IMonetizationBinder insertBannerAdInto(Activity context, ViewGroup bannerHolder);

    IMonetizationBinder unregisterPurchaseStateCallback(PurchaseStateCallback callback);

    IMonetizationBinder registerPurchaseStateCallback(PurchaseStateCallback callback);

    IMonetizationBinder purchase(Activity context, String sku);

    IMonetizationBinder showRewardedVideo(Activity context, RewardedAdListener listener);
}
