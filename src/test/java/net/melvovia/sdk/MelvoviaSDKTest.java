/*
 * Robolectric tests drive the MelvoviaSDK singleton through its builder, retention logging,
 * purchase handling, ads gating and the activity binder. The Recorder stands in as both analytics
 * tracker and purchase callback and writes each call as one string, so every assertion compares
 * the whole ordered log. Before each test the singleton is dropped and BillingClient's static
 * store is reset to one product, no_ads. Purchases and owned items enter only through that store
 * or by calling the billing listener directly.
 */
package net.melvovia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import core.AnalyticsTracker;
import core.AppsflyerTracker;
import core.CrashlyticsTracker;
import core.DefaultMonetization;
import core.FirebaseTracker;
import core.FlurryTracker;
import core.PostbackTracker;
import core.PurchaseDetails;
import core.PurchaseError;
import core.PurchaseStateCallback;
import core.SentryTracker;

import internal.DefaultMonetizationBinder;
import internal.LifecycleHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import net.melvovia.sdk.stuff.MelvoviaActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The SDK's builder, retention events, purchases, ads gating and binders. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MelvoviaSDKTest {

    /**
     * Each callback appends one line, so the log's order is the order in which the SDK called in.
     */
    static class Recorder implements AnalyticsTracker, PurchaseStateCallback {
        final List<String> log = new ArrayList<>();

        public void logEvent(Context context, String name, String value) { log.add(name); }

        public void logPurchase(Context context, float price, String currency, String title, String id) {
            // With the seeded product, price_amount_micros 1990000 arrives here as price 1.99,
            // giving "1.99 EUR No ads GPA.1".
            log.add(price + " " + currency + " " + title + " " + id);
        }

        public void flush(Context context) { log.add("flush"); }

        public void onPurchasesUpdated(Collection<Purchase> purchases) { log.add("owned " + purchases.size()); }

        public void onPurchaseVerified(Context context, Purchase purchase, PurchaseDetails details) {
            // optString gives "" when details carry no title.
            log.add("verified " + details.json.optString("title"));
        }

        public void onFailure(Activity context, PurchaseError error) { log.add("failed " + error.code); }

        public void onResume(Activity context) { log.add("resumed"); }
    }

    private final Context app = RuntimeEnvironment.getApplication();
    private final Recorder recorder = new Recorder();
    private MelvoviaSDK sdk;

    @After
    public void dropSdk() {
        // Clears the static singleton so no SDK state leaks into the next test class or run.
        MelvoviaSDK.instance = null;
    }

    @Before
    public void resetStore() throws Exception {
        MelvoviaSDK.instance = null;
        // BillingClient's lists are static and live for the whole process, so a purchase added in
        // one test (as in the ads test) would otherwise make later tests ad-free.
        BillingClient.owned.clear();
        BillingClient.products.clear();
        BillingClient.products.put("no_ads", new SkuDetails("{\"productId\":\"no_ads\",\"title\":\"No ads\","
                + "\"price_amount_micros\":1990000,\"price_currency_code\":\"EUR\"}"));
        // Because instance was just nulled, get() builds a fresh SDK for every test.
        sdk = MelvoviaSDK.get();
    }

    private static Purchase purchase(String sku) throws Exception {
        // purchaseState 0 maps to PURCHASED, and orderId GPA.1 is the id expected in the logged
        // purchase line.
        return new Purchase("{\"orderId\":\"GPA.1\",\"productId\":\"" + sku + "\",\"purchaseState\":0}", "");
    }

    @Test
    public void builderAddsTrackersMonetizationAndSkus() {
        List<String> devices = Collections.singletonList("device");
        IMelvoviaSDK built = sdk.withFirebaseAnalytics(app).withFirebaseCrashlytics()
                .withFlurryAnalytics(app, "YOUR_ANALYTICS_KEY").withAppsflyerAnalytics(app, "YOUR_TRACKER_KEY")
                .withSentryAnalytics(app, "YOUR_SENTRY_DSN").withPostbackAnalytics(app)
                .withTestDeviceList(devices).withMonetization(app)
                .withInappPurchasesRemovingAds("no_ads").withRemoveAdsSkuId("no_ads");
        // Every with* call returns the same instance, which is what lets the chain keep
        // configuring one SDK.
        assertSame(sdk, built);
        List<Class<?>> types = new ArrayList<>();
        for (AnalyticsTracker tracker : sdk.analytics.trackers) types.add(tracker.getClass());
        // Trackers keep the order in which the builder added them.
        assertEquals(Arrays.asList(FirebaseTracker.class, CrashlyticsTracker.class, FlurryTracker.class,
                AppsflyerTracker.class, SentryTracker.class, PostbackTracker.class), types);
        assertTrue(sdk.monetization instanceof DefaultMonetization);
        // assertSame shows that the device list is kept by reference, not copied.
        assertSame(devices, sdk.monetization.adsProvider.testDeviceIds);
        assertEquals(Collections.singletonList("no_ads"), sdk.removeAdsSkuIds);
        assertEquals("no_ads", sdk.removeAdsSkuId);

        RuntimeException crash = new RuntimeException("crash");
        // logException must reach the shared FirebaseCrashlytics instance.
        MelvoviaSDK.logException(app, crash);
        assertTrue(FirebaseCrashlytics.getInstance().exceptions.contains(crash));
    }

    @Test
    public void retentionEventsLogFirstOpenOnlyOnce() {
        sdk.analytics.addTracker(recorder);
        sdk.logRetentionEvents(app);
        // A second call must skip the first-open event but still log start and flush, so
        // first-open state survives between calls.
        sdk.logRetentionEvents(app);
        assertEquals(Arrays.asList("installed_app_first_open", "installed_app_start", "flush",
                "installed_app_start", "flush"), recorder.log);
    }

    @Test
    public void retentionEventsOfAnInstantApp() throws Exception {
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        // The instant flag, reinstalled through Robolectric's package manager shadow, switches the
        // event prefix from installed_app_ to instant_app_.
        info.applicationInfo.privateFlags |= ApplicationInfo.PRIVATE_FLAG_INSTANT;
        shadowOf(app.getPackageManager()).installPackage(info);
        sdk.analytics.addTracker(recorder);
        sdk.logRetentionEvents(app);
        assertEquals(Arrays.asList("instant_app_first_open", "instant_app_start", "flush"), recorder.log);
    }

    @Test
    public void verifiedPurchaseReachesEveryTrackerPastAFailingOne() throws Exception {
        sdk.withMonetization(app).withInappPurchasesRemovingAds("no_ads");
        // This tracker is added before the recorder and throws, so the recorder getting its entry
        // proves one failing tracker does not stop the rest.
        sdk.analytics.addTracker(new PostbackTracker(app) {
            @Override
            public void logPurchase(Context context, float price, String currency, String title, String id) {
                throw new IllegalStateException("tracker down");
            }
        });
        sdk.analytics.addTracker(recorder);
        assertFalse(sdk.listener.hasRemoveAdsPurchase());

        // Calling the billing listener with OK and a purchase acts as a completed payment; the
        // price and title come from the seeded SkuDetails.
        sdk.monetization.billing.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.OK),
                Collections.singletonList(purchase("no_ads")));
        assertEquals(Collections.singletonList("1.99 EUR No ads GPA.1"), recorder.log);
        assertTrue(sdk.listener.hasRemoveAdsPurchase());
    }

    @Test
    public void adsRunOnlyWithAProviderAndWithoutRemoveAds() throws Exception {
        List<Object> ran = new ArrayList<>();
        sdk.withRemoveAdsSkuId("no_ads").withInappPurchasesRemovingAds("no_ads");
        // Without withMonetization there is no ads provider, so the request must not run.
        sdk.listener.requestAds(ran::add);
        assertTrue(ran.isEmpty());

        sdk.withMonetization(app);
        sdk.listener.requestAds(ran::add);
        // Once monetization exists, the callback receives the ads provider itself.
        assertEquals(Collections.singletonList(sdk.monetization.adsProvider), ran);

        BillingClient.owned.add(purchase("no_ads"));
        // Re-querying picks up the owned no_ads purchase, after which the request is skipped and
        // the count stays at 1.
        sdk.monetization.billing.queryPurchases();
        sdk.listener.requestAds(ran::add);
        assertEquals(1, ran.size());
    }

    @Test
    public void binderPurchasesStayUnpaidAndCallbacksEndWithTheActivity() {
        sdk.withMonetization(app).withInappPurchasesRemovingAds("no_ads").withRemoveAdsSkuId("no_ads");
        // setup() runs create, start and resume, which must attach the binder, ready the ads
        // provider and count one session.
        ActivityController<MelvoviaActivity> controller = Robolectric.buildActivity(MelvoviaActivity.class).setup();
        MelvoviaActivity activity = controller.get();
        assertTrue(activity.binder instanceof DefaultMonetizationBinder);
        assertTrue(sdk.monetization.adsProvider.ready);
        assertEquals(1, LifecycleHelper.getSessionCount(activity));

        activity.binder.registerPurchaseStateCallback(recorder).purchase(activity, "no_ads");
        activity.binder.removeAds(activity);
        activity.binder.purchase(activity, "unknown");
        assertFalse(activity.binder.noAds());
        // Both no_ads flows end as code 1 (USER_CANCELED), because launchBillingFlow here always
        // reports a cancel; the unknown product gives 4 (ITEM_UNAVAILABLE), and nothing becomes
        // owned.
        assertEquals(Arrays.asList("failed 1", "failed 1", "failed 4"), recorder.log);

        controller.pause().resume();
        // Resuming re-queries purchases, giving "owned 0", then calls onResume; a pause and resume
        // must not start a new session.
        assertEquals(Arrays.asList("failed 1", "failed 1", "failed 4", "owned 0", "resumed"), recorder.log);
        assertEquals(1, LifecycleHelper.getSessionCount(activity));

        // Unregistering and re-registering leaves one registration, which destroy must still
        // remove along with the binder.
        activity.binder.unregisterPurchaseStateCallback(recorder).registerPurchaseStateCallback(recorder);
        controller.pause().stop().destroy();
        assertNull(activity.binder);
        assertTrue(sdk.monetization.billing.callbacks.isEmpty());
    }
}
