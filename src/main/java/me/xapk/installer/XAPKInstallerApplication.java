/*
 * Initializes the process-wide application object. It publishes itself through the static instance
 * field, then registers five analytics trackers, a monetization object and retention-event logging
 * on the SDK singleton, and last builds the InstallerManager. Any exception in the SDK setup is
 * logged and swallowed.
 */
package me.xapk.installer;

import common.InstallerManager;

import core.AdLogUtils;
import core.AppsflyerTracker;
import core.CrashlyticsTracker;
import core.DefaultMonetization;
import core.FirebaseTracker;
import core.FlurryTracker;
import core.SentryTracker;

import android.app.Application;

import net.melvovia.sdk.MelvoviaSDK;

public class XAPKInstallerApplication extends Application {

    public static XAPKInstallerApplication instance;
    public InstallerManager installer;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        try {
            MelvoviaSDK sdk = MelvoviaSDK.get();
            sdk.analytics.addTracker(new FirebaseTracker(this));
            sdk.analytics.addTracker(new CrashlyticsTracker());
            sdk.analytics.addTracker(new FlurryTracker(this, "YOUR_ANALYTICS_KEY"));
            sdk.analytics.addTracker(new AppsflyerTracker(this, "YOUR_TRACKER_KEY"));
            sdk.analytics.addTracker(new SentryTracker(this, "YOUR_SENTRY_DSN"));
            sdk.testDeviceIds = null;
            sdk.monetization = new DefaultMonetization(sdk, this, null, this);
            sdk.logRetentionEvents(this)
                    .withInappPurchasesRemovingAds("no_ads")
                    .withRemoveAdsSkuId("no_ads");
        } catch (Exception e) {
            AdLogUtils.logException(e);
        }
        // Runs outside the try block, so an SDK setup failure does not leave installer null.
        installer = new InstallerManager(this);
    }
}
