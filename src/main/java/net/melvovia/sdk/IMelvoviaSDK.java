/*
 * Names the chained setup steps for the SDK: trackers, monetization, remove-ads SKUs, test devices
 * and retention logging, each returning IMelvoviaSDK so the next call chains on.
 */
package net.melvovia.sdk;

import android.content.Context;

import java.util.List;

/**
 * The SDK's builder calls, each returning the SDK for the next one.
 */
public interface IMelvoviaSDK {

    IMelvoviaSDK logRetentionEvents(Context context);

    IMelvoviaSDK withAppsflyerAnalytics(Context context, String appsflyerDevKey);

    IMelvoviaSDK withFirebaseAnalytics(Context context);

    IMelvoviaSDK withFirebaseCrashlytics();

    IMelvoviaSDK withFlurryAnalytics(Context context, String flurryAnalyticsKey);

    /**
     * Varargs, so any number of SKU ids can be passed, including none.
     */
    IMelvoviaSDK withInappPurchasesRemovingAds(String... removeAdsSkuIds);

    IMelvoviaSDK withMonetization(Context context);

    IMelvoviaSDK withRemoveAdsSkuId(String skuId);

    IMelvoviaSDK withSentryAnalytics(Context context, String sentryDsn);

    IMelvoviaSDK withTestDeviceList(List testDeviceIds);

    IMelvoviaSDK withPostbackAnalytics(Context context);
}
