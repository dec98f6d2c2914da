/*
 * Provides a lazily created shared SDK object configured by chained with* calls, each adding an
 * analytics tracker or storing a monetization setting and returning the same object. The inner
 * AdsEventListener forwards verified purchases to every tracker and runs ad actions only while no
 * remove-ads SKU is owned. Its static helpers drive an AdsProvider: running banner and native
 * tasks at once when it is ready or queueing them, pooling native views, and choosing on resume
 * between a rating dialog, a remove-ads dialog and an interstitial. withTestDeviceList must come
 * before withMonetization, which reads the list. Most failures are logged rather than thrown.
 */
package net.melvovia.sdk;

import core.AdsAction;
import core.DefaultMonetization;
import core.AnalyticsTracker;
import core.RewardedAdListener;
import core.PurchaseError;
import core.Analytics;
import core.NativeAdView;
import core.AppsflyerTracker;
import core.FirebaseTracker;
import core.BillingManager;
import core.CrashlyticsTracker;
import core.FlurryTracker;
import core.PostbackTracker;
import core.SentryTracker;
import core.PurchaseDetails;
import core.AdLogUtils;
import core.PurchaseStateCallback;
import core.Monetization;
import core.NativeAdListener;
import core.LoadNativeAdTask;
import core.NativeAdViewPool;
import core.InsertBannerTask;
import core.RandomUtils;
import core.AdsProvider;
import core.RemoveAdsAction;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.android.billingclient.api.Purchase;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class MelvoviaSDK implements IMelvoviaSDK {

    /**
     * Non-static inner class, so requestAds and hasRemoveAdsPurchase read the enclosing object's
     * monetization and removeAdsSkuIds; of the purchase callbacks, only onPurchaseVerified does
     * any work.
     */
    public class AdsEventListener implements PurchaseStateCallback {
        @Override
        public void onPurchasesUpdated(Collection<Purchase> purchase) {

        }

        @Override
        public void onPurchaseVerified(Context context, Purchase purchase, PurchaseDetails details) {
            // The null check guards the whole try block, so a null purchase or null details logs
            // nothing.
            if(purchase != null && details != null)
            try {
                // Trackers come from the object returned by get(), not from the enclosing
                // instance.
                Analytics analytics = get().analytics;
                // Store prices are in micros, so 1990000 becomes 1.99.
                float price = details.json.optLong("price_amount_micros") / 1E06F;
                String currency = details.json.optString("price_currency_code");
                String title = details.json.optString("title");
                String purchaseId = purchase.getOrderId();
                for (AnalyticsTracker tracker : analytics.trackers) {
                    // Each tracker gets its own try, so one failing tracker does not stop the
                    // later ones from logging the purchase.
                    try {
                        tracker.logPurchase(context, price, currency, title, purchaseId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                AdLogUtils.logError(e);
            }
        }

        @Override
        public void onFailure(Activity context, PurchaseError error) {

        }

        @Override
        public void onResume(Activity context) {
        }

        public final void requestAds(AdsAction<AdsProvider> action) {
            try {
                AdsProvider provider = MelvoviaSDK.this.monetization.adsProvider;
                // The action runs only when a provider exists and no remove-ads SKU has been
                // bought; anything the action throws is logged, not rethrown.
                if (null != provider && !hasRemoveAdsPurchase()) {
                    action.accept(provider);
                }
            } catch (Exception e) {
                AdLogUtils.logError(e);
            }
        }

        public boolean hasRemoveAdsPurchase() {
            try {
                // A null SKU list means no remove-ads products were configured, so the answer is
                // false. Any exception, such as monetization not yet being built, is logged and
                // also gives false.
                List<String> removeAdsSkuIds = MelvoviaSDK.this.removeAdsSkuIds;
                if (null == removeAdsSkuIds) return false;
                Map<String, Purchase> purchases = MelvoviaSDK.this.monetization.billing.purchasesBySku;
                for (String sku : removeAdsSkuIds) {
                    // One owned SKU is enough: with SKUs a and b and only b in purchasesBySku, the
                    // loop returns true at b.
                    if(null != purchases.get(sku)) return true;
                }
            } catch (Exception e) {
                AdLogUtils.logError(e);
            }
            return false;
        }

        public static void purchase(Activity context, String sku, BillingManager billing) {
            billing.startPurchase(context, sku);
        }

        public static void initializeAds(Activity context, AdsProvider adsProvider) {
            adsProvider.init(context);
        }

        public static void showAdsOnResume(Activity activity, AdsProvider ads) {
            // Runs only when monetization exists and either nothing has been shown yet (negative
            // lastShownAt) or the interval has passed; with intervalSeconds 30, at least 30000 ms
            // must separate shows.
            if (null != ads.monetization
                    && (ads.lastShownAt < 0L
                    || (System.currentTimeMillis() - ads.lastShownAt) > ads.intervalSeconds * 1000.0)) {
                boolean adShown;
                boolean ratingShown = false;
                try {
                    if (null != activity && null != ads.ratingConfig) {
                        int sessionCount = ads.getSessionCount(activity);
                        // With minSessions 3 and sessionStep 2, sessions 4, 6 and 8 qualify and
                        // session 3 does not. The random draw must also fall below
                        // ratingChance*100, so a ratingChance of 0.3 gives a threshold of 30.
                        if (sessionCount >= ads.ratingConfig.minSessions
                                && ads.ratingConfig.sessionStep > 0
                                && sessionCount % ads.ratingConfig.sessionStep == 0
                                && RandomUtils.randomInt(0, 101) < ads.ratingConfig.ratingChance * 100.0F
                                && !ads.ratingShown) {
                            // The flag is set before showing, so this provider object offers the
                            // rating dialog at most once while the flag stays true.
                            ads.ratingShown = true;
                            ads.ratingDialog.show(activity);
                            ads.logEvent(activity, "rating_dialog");
                            ratingShown = true;
                        }
                    }
                } catch (Exception e) {
                    Log.e("AdsProvider", "Unable to show rating dialog", e);
                }
                // adShown records whether either dialog took this resume slot.
                adShown = ratingShown;
                if (!ratingShown) {
                    boolean removeAdsShown = false;
                    try {
                        // Unlike the rating dialog, this one has no session-step check: every
                        // session at or above minSessions gets a random draw against
                        // removeAdsChance.
                        if (null != activity && null != ads.ratingConfig
                                && ads.getSessionCount(activity) >= ads.ratingConfig.minSessions
                                && RandomUtils.randomInt(0, 101) < ads.ratingConfig.removeAdsChance * 100.0F
                                && !ads.removeAdsShown) {
                            ads.removeAdsShown = true;
                            AdLogUtils.showRemoveAdsDialog(activity, new RemoveAdsAction(ads, activity));
                            ads.logEvent(activity, "remove_ads");
                            removeAdsShown = true;
                        }
                    } catch (Exception e) {
                        Log.e("AdsProvider", "Unable to show remove ads dialog", e);
                    }
                    adShown = removeAdsShown;
                }
                // The interstitial is shown only when no dialog took its place
                if(!adShown)
                try {
                    // An interstitial counts as shown only when showInterstitial reports true.
                    adShown = ads.monetization.showInterstitial(activity);
                } catch (Exception e) {
                    Log.e("AdsProvider", "Unable to show interstitial ad", e);
                }
                // The timer moves only after something was shown, so a failed or refused
                // interstitial is tried again on the next resume.
                if(adShown) {
                    ads.lastShownAt = System.currentTimeMillis();
                }
            }
        }

        public static void showRewardedVideoAd(Activity activity, RewardedAdListener adWatchedListener, AdsProvider adsProvider) {
            if (null != adsProvider.monetization) {
                try {
                    // The timestamp is set before the attempt and whatever its result, so the
                    // on-resume interval also counts from a rewarded video.
                    adsProvider.lastShownAt = System.currentTimeMillis();
                    adsProvider.monetization.showRewardedVideo(activity, adWatchedListener);
                } catch (Exception e) {
                    Log.e("AdsProvider", "Unable to show rewarded video ad", e);
                }
            }
        }

        public static void loadNativeAd(Activity activity, ViewGroup viewHolder, NativeAdListener adLoadedListener, AdsProvider adsProvider) {
            LoadNativeAdTask action = new LoadNativeAdTask(adsProvider, activity, viewHolder, adLoadedListener);
            // Runs the task at once on a ready provider, otherwise queues it on pendingTasks; only
            // failures of an immediate run are caught here.
            if (adsProvider.ready) {
                try {
                    action.run();
                } catch (Exception e) {
                    AdLogUtils.logError(e);
                }
            } else adsProvider.pendingTasks.push(action);

        }

        public static void recycleNativeAdView(View adView, AdsProvider adsProvider) {
            NativeAdViewPool pool = adsProvider.nativeAdCache.pool;
            if (pool.enabled) {
                // A wrapper that is not itself a NativeAdView is unwrapped to its first child,
                // which is detached so the pooled view has no parent; an empty or non-group view
                // becomes null and is dropped.
                if(null != adView && !(adView instanceof NativeAdView)) {
                    if (adView instanceof ViewGroup) {
                        ViewGroup viewGroup = (ViewGroup) adView;
                        if (viewGroup.getChildCount() > 0) {
                            adView = viewGroup.getChildAt(0);
                            viewGroup.removeView(adView);
                        } else adView = null;
                    }
                    else adView = null;
                }

                // A first child that is not a NativeAdView has still been removed from its wrapper
                // but is not pooled.
                if(adView instanceof NativeAdView) pool.recycled.push((NativeAdView) adView);
            }
        }

        public static void showBannerAd(Activity activity, ViewGroup containerView, AdsProvider adsProvider) {
            // A null container is ignored; otherwise the banner task runs now or waits in
            // pendingTasks, as in loadNativeAd.
            if(null != containerView) {
                InsertBannerTask action = new InsertBannerTask(adsProvider, activity, containerView);
                if (adsProvider.ready) {
                    try {
                        action.run();
                    } catch (Exception e) {
                        AdLogUtils.logError(e);
                    }
                } else adsProvider.pendingTasks.push(action);
            }
        }

    }

    public static MelvoviaSDK instance;

    public static void logException(Context context, Throwable e) {
        get().analytics.logException(context, e);
    }

    /**
     * Creates the instance on first use; later calls return that same object unless instance is
     * reassigned.
     */
    public static MelvoviaSDK get() {
        if(null == instance) {
            instance = new MelvoviaSDK();
        }
        return instance;
    }

    public final Analytics analytics = new Analytics();

    public final AdsEventListener listener = new AdsEventListener();

    /**
     * Read once, when withMonetization builds DefaultMonetization.
     */
    public List<String> testDeviceIds;
    public Monetization monetization;
    public String removeAdsSkuId;

    /**
     * Arrays.asList gives a fixed-size list backed by the caller's array, so later writes to that
     * array show up here.
     */
    public List<String> removeAdsSkuIds;

    @Override
    public IMelvoviaSDK logRetentionEvents(Context context) {
        try {
            // The prefix gives event names such as installed_app_first_open and
            // installed_app_start.
            String appType = AdLogUtils.isInstantApp(context) ? "instant_app" : "installed_app";
            boolean firstOpen = true;
            try {
                // If the preference cannot be read, firstOpen stays true and the first-open event
                // is logged again.
                firstOpen = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("2b_firstOpen", true);
            } catch (Exception e) {
                AdLogUtils.logError(e);
            }
            // The first-open event is logged only once per install
            if (firstOpen) {
                try {
                    // The flag is cleared with a synchronous commit before the event is logged.
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("2b_firstOpen", false)
                            .commit();
                } catch (Exception e) {
                    AdLogUtils.logError(e);
                }
                analytics.logEvent(context, appType + "_first_open", "");
            }
            analytics.logEvent(context, appType + "_start", "");
        } catch (Exception e) {
            AdLogUtils.logError(e);
        }
        // Flushing has its own try, so it runs even when event logging failed.
        try {
            analytics.flush(context);
        } catch (Exception e) {
            AdLogUtils.logError(e);
        }
        return this;
    }

    @Override
    public IMelvoviaSDK withAppsflyerAnalytics(Context context, String appsflyerDevKey) {
        analytics.addTracker(new AppsflyerTracker(context, appsflyerDevKey));
        return this;
    }

    @Override
    public IMelvoviaSDK withFirebaseAnalytics(Context context) {
        analytics.addTracker(new FirebaseTracker(context));
        return this;
    }

    @Override
    public IMelvoviaSDK withFirebaseCrashlytics() {
        analytics.addTracker(new CrashlyticsTracker());
        return this;
    }

    @Override
    public IMelvoviaSDK withFlurryAnalytics(Context context, String flurryAnalyticsKey) {
        analytics.addTracker(new FlurryTracker(context, flurryAnalyticsKey));
        return this;
    }

    @Override
    public IMelvoviaSDK withInappPurchasesRemovingAds(String[] removeAdsSkuIds) {
        this.removeAdsSkuIds = Arrays.asList(removeAdsSkuIds);
        return this;
    }

    @Override
    public IMelvoviaSDK withMonetization(Context context) {
        // Receives the context in two argument positions and the test device list as it stands
        // now.
        monetization = new DefaultMonetization(this, context, testDeviceIds, context);
        return this;
    }

    @Override
    public IMelvoviaSDK withRemoveAdsSkuId(String skuId) {
        this.removeAdsSkuId = skuId;
        return this;
    }

    @Override
    public IMelvoviaSDK withSentryAnalytics(Context context, String sentryDsn) {
        analytics.addTracker(new SentryTracker(context, sentryDsn));
        return this;
    }

    @Override
    public IMelvoviaSDK withTestDeviceList(List testDeviceIds) {
        this.testDeviceIds = testDeviceIds;
        return this;
    }

    @Override
    public IMelvoviaSDK withPostbackAnalytics(Context context) {
        analytics.addTracker(new PostbackTracker(context));
        return this;
    }

}
