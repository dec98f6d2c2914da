/*
 * Robolectric tests of the SDK's ad flow through the AdsEventListener helpers and the Appodeal
 * adapter. Static state on Appodeal, BillingClient and the consent object is reset before each
 * test. setUp then builds a new SDK with a recording tracker, a test device list, monetization and
 * the no_ads SKU, so every test starts with a provider that is not yet initialised. The tests
 * cover work queued before initialisation, throttled resume ads with rating and remove-ads
 * dialogs, rewarded and native ads, a missing key, and the consent paths.
 */
package net.melvovia.monet.ads.appodeal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.appodeal.ads.Appodeal;
import com.appodeal.ads.BannerView;
import com.google.android.gms.ads.MobileAds;

import common.AppodealNativeAdView;
import common.ConsentInfo;
import common.ConsentManager;

import core.AdsProvider;
import core.AnalyticsTracker;
import core.NativeAdView;
import core.PurchaseDetails;
import core.PurchaseError;
import core.PurchaseStateCallback;

import internal.LifecycleHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import me.xapk.installer.R;

import net.melvovia.sdk.MelvoviaSDK;
import net.melvovia.sdk.MelvoviaSDK.AdsEventListener;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The SDK's ads through DefaultMonetization and the Appodeal adapter. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppodealAdsTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Names of logged events in order, filled by the tracker added in setUp.
     */
    private final List<String> events = new ArrayList<>();
    private Activity activity;
    private MelvoviaSDK sdk;
    private AdsProvider ads;
    private ConsentInfo consent;

    @After
    public void dropSdk() {
        MelvoviaSDK.instance = null;
    }

    @Before
    public void setUp() {
        // These static fields outlive a single test, so each one is reset before the SDK is
        // rebuilt.
        Appodeal.appKey = null;
        Appodeal.adTypes = 0;
        Appodeal.testing = false;
        Appodeal.nativeAds.clear();
        Appodeal.setInterstitialCallbacks(null);
        BillingClient.owned.clear();
        BillingClient.products.clear();
        consent = ConsentManager.getInstance(app);
        consent.consentStatus = 0;
        consent.consentFormAvailable = false;
        consent.updateFailure = null;
        consent.formFailure = null;
        consent.formAnswers.clear();
        consent.formsShown = 0;
        // Cleared before get so the tracker and settings below go to a new SDK.
        MelvoviaSDK.instance = null;
        sdk = MelvoviaSDK.get();
        // Records event names only; purchases are ignored.
        sdk.analytics.addTracker(new AnalyticsTracker() {
            public void logEvent(Context context, String name, String value) { events.add(name); }

            public void logPurchase(Context context, float price, String currency, String title, String id) {}
        });
        // Builder chain; adsProvider is read only after withMonetization has created it.
        sdk.withTestDeviceList(Collections.singletonList("device")).withMonetization(app)
                .withInappPurchasesRemovingAds("no_ads").withRemoveAdsSkuId("no_ads");
        ads = sdk.monetization.adsProvider;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * In this setup the provider's monetization field holds the Appodeal adapter.
     */
    private AppodealAdNetworkAdapter adapter() {
        return (AppodealAdNetworkAdapter) ads.monetization;
    }

    @Test
    public void initializeRunsQueuedBannerAndAppliesSettings() {
        FrameLayout container = new FrameLayout(activity);
        // Before initialisation the banner becomes one pending task and the container stays empty.
        AdsEventListener.showBannerAd(activity, container, ads);
        assertEquals(0, container.getChildCount());
        assertEquals(1, ads.pendingTasks.size());

        // Initialisation applies the settings, marks the provider ready and runs the queued
        // banner, which logs ad_shown_Banner.
        AdsEventListener.initializeAds(activity, ads);
        assertEquals("YOUR_APPODEAL_APP_KEY", Appodeal.appKey);
        assertEquals(3807, Appodeal.adTypes);
        assertFalse(Appodeal.hasConsent);
        assertFalse(Appodeal.autoCacheNative);
        // The device list from setUp turns testing on and also reaches the MobileAds request
        // configuration.
        assertTrue(Appodeal.testing);
        assertEquals(Collections.singletonList("device"), MobileAds.getRequestConfiguration().getTestDeviceIds());
        assertTrue(ads.ready);
        assertTrue(ads.pendingTasks.isEmpty());
        assertTrue(container.getChildAt(0) instanceof BannerView);
        assertEquals(Collections.singletonList("ad_shown_Banner"), events);
        assertEquals(60.0, ads.intervalSeconds, 0);
        assertEquals(3, ads.ratingConfig.minSessions);

        // setUser and test pass straight through to Appodeal's user id and test activity.
        adapter().setUser("user-1");
        adapter().test(activity);
        assertEquals("user-1", Appodeal.userId);
        assertTrue(Appodeal.testActivityStarted);
    }

    @Test
    public void adsOnResumeAreThrottledAndShownInOrder() throws Exception {
        AdsEventListener.initializeAds(activity, ads);
        // Chances of 0 keep both dialogs out, so the first resume shows only an interstitial.
        ads.ratingConfig.ratingChance = 0;
        ads.ratingConfig.removeAdsChance = 0;
        AdsEventListener.showAdsOnResume(activity, ads);
        assertEquals(Collections.singletonList("ad_shown_Interstitial"), events);
        long shownAt = ads.lastShownAt;
        assertTrue(shownAt > 0);
        // A second resume at once falls inside the interval, so no event is added.
        AdsEventListener.showAdsOnResume(activity, ads);
        assertEquals(1, events.size());

        // session 4 of minSessions 3, step 2: the rating dialog comes first, then remove-ads
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt(LifecycleHelper.SESSION_COUNT, 4).commit();
        ads.ratingConfig.ratingChance = 2;
        ads.ratingConfig.removeAdsChance = 2;
        // A last-shown time of -1 lets each following resume pass the throttle.
        ads.lastShownAt = -1;
        AdsEventListener.showAdsOnResume(activity, ads);
        // Across three resumes, the rating dialog comes first, then remove-ads, then an
        // interstitial; each logs its event.
        assertEquals(activity.getString(R.string.rating_message), shadowMessage());
        ads.lastShownAt = -1;
        AdsEventListener.showAdsOnResume(activity, ads);
        assertEquals(activity.getString(R.string.remove_ads_message), shadowMessage());
        ads.lastShownAt = -1;
        AdsEventListener.showAdsOnResume(activity, ads);
        assertEquals(Arrays.asList("ad_shown_Interstitial", "rating_dialog", "remove_ads", "ad_shown_Interstitial"), events);

        // the remove-ads action buys the remove-ads SKU: unpaid, the flow ends cancelled
        List<Integer> failures = new ArrayList<>();
        // Collects the error codes that billing reports to its callbacks.
        sdk.monetization.billing.callbacks.add(new FailureProbe(failures));
        // The product is registered before the remove-ads dialog, shown second and so at index 1,
        // has its positive button clicked.
        BillingClient.products.put("no_ads", new SkuDetails("{\"productId\":\"no_ads\"}"));
        ((AlertDialog) ShadowAlertDialog.getShownDialogs().get(1)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Collections.singletonList(BillingClient.BillingResponseCode.USER_CANCELED), failures);

        // nothing to show: lastShownAt stays
        Appodeal.appKey = null;
        ads.lastShownAt = -1;
        AdsEventListener.showAdsOnResume(activity, ads);
        assertEquals(-1, ads.lastShownAt);
    }

    @Test
    public void ratingNeedsAPositiveSessionStep() {
        AdsEventListener.initializeAds(activity, ads);
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt(LifecycleHelper.SESSION_COUNT, 4).commit();
        // A step of 0 blocks the rating dialog even at session 4 with ratingChance 2, so only the
        // interstitial runs.
        ads.ratingConfig.sessionStep = 0;
        ads.ratingConfig.ratingChance = 2;
        ads.ratingConfig.removeAdsChance = 0;
        AdsEventListener.showAdsOnResume(activity, ads);
        assertFalse(ads.ratingShown);
        assertEquals(Collections.singletonList("ad_shown_Interstitial"), events);
    }

    @Test
    public void rewardedVideoReachesTheListener() {
        AdsEventListener.initializeAds(activity, ads);
        List<String> rewards = new ArrayList<>();
        // The lambda formats amount then currency, giving 1.0 reward; the show also stamps
        // lastShownAt.
        AdsEventListener.showRewardedVideoAd(activity, (currency, amount) -> rewards.add(amount + " " + currency), ads);
        assertEquals(Collections.singletonList("1.0 reward"), rewards);
        assertTrue(ads.lastShownAt > 0);
    }

    @Test
    public void nativeAdsLoadIntoAHolderAndAreRecycled() {
        FrameLayout holder = new FrameLayout(activity);
        List<NativeAdView> loaded = new ArrayList<>();
        // Queued until initialisation; the holder is filled and the listener called once after
        // initialiseAds.
        AdsEventListener.loadNativeAd(activity, holder, loaded::add, ads);
        assertEquals(0, holder.getChildCount());

        AdsEventListener.initializeAds(activity, ads);
        AppodealNativeAdView adView = (AppodealNativeAdView) holder.getChildAt(0);
        assertEquals(Collections.singletonList(adView), loaded);
        assertEquals("Native ad 1", adView.titleView.getText().toString());

        // Recycling the holder moves its ad view into the pool; a view with no ad adds nothing, so
        // the pool holds one.
        AdsEventListener.recycleNativeAdView(holder, ads);
        AdsEventListener.recycleNativeAdView(new View(activity), ads);
        assertEquals(0, holder.getChildCount());
        assertEquals(1, ads.nativeAdCache.pool.recycled.size());

        FrameLayout next = new FrameLayout(activity);
        // The next load reuses the pooled view itself and leaves the pool empty.
        AdsEventListener.loadNativeAd(activity, next, loaded::add, ads);
        assertSame(adView, next.getChildAt(0));
        assertTrue(ads.nativeAdCache.pool.recycled.isEmpty());
    }

    @Test
    public void aMissingKeyThrowsBeforeAnySdkCall() throws Exception {
        try {
            // An empty config has no appodealAppKey, so initialize throws before setting
            // interstitial callbacks and never calls back.
            adapter().initialize(activity, new JSONObject(), adapter -> fail());
            fail();
        } catch (IllegalArgumentException expected) {
            assertNull(Appodeal.interstitialCallbacks);
        }
    }

    @Test
    public void everyConsentPathEndsInOneInitialize() throws Exception {
        JSONObject config = new JSONObject().put("appodealAppKey", "key");
        int[] initialized = {0};
        // Status 1 counts as consent at once, so initialize runs once with consent.
        consent.consentStatus = 1;
        adapter().initialize(activity, config, adapter -> initialized[0]++);
        assertEquals(1, initialized[0]);
        assertTrue(Appodeal.hasConsent);

        // With a form available, the two queued answers mean two forms are shown, and 3 as the
        // last answer ends in consent.
        consent.consentStatus = 2;
        consent.consentFormAvailable = true;
        consent.formAnswers.addAll(Arrays.asList(2, 3));
        adapter().initialize(activity, config, adapter -> initialized[0]++);
        assertEquals(2, consent.formsShown);
        assertEquals(2, initialized[0]);
        assertTrue(Appodeal.hasConsent);

        // A form that fails to load still leads to one initialize, without consent.
        consent.consentStatus = 2;
        consent.formFailure = "no form";
        adapter().initialize(activity, config, adapter -> initialized[0]++);
        assertEquals(3, initialized[0]);
        assertFalse(Appodeal.hasConsent);

        // After a failed update, initialize still runs but consent stays off, even with status 3.
        consent.updateFailure = "offline";
        consent.consentStatus = 3;
        adapter().initialize(activity, config, adapter -> initialized[0]++);
        assertEquals(4, initialized[0]);
        assertFalse(Appodeal.hasConsent);
    }

    @Test
    public void onlyStatusesOneAndThreeAreConsent() {
        // Null consent info gives false and does not throw.
        assertFalse(adapter().hasConsent(null));
        boolean[] expected = {false, true, false, true, false};
        for (int status = 0; status < expected.length; status++) {
            consent.consentStatus = status;
            assertEquals(expected[status], adapter().hasConsent(consent));
        }
    }

    private static String shadowMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Keeps only each failure's code; the other callbacks do nothing.
     */
    static class FailureProbe implements PurchaseStateCallback {
        final List<Integer> failures;

        FailureProbe(List<Integer> failures) { this.failures = failures; }

        public void onPurchasesUpdated(Collection<Purchase> purchases) {}

        public void onPurchaseVerified(Context c, Purchase p, PurchaseDetails d) {}

        public void onFailure(Activity context, PurchaseError error) { failures.add(error.code); }

        public void onResume(Activity context) {}
    }
}
