package me.xapk.installer;

import common.AdLogUtils;
import common.AdsMonetization;
import common.AnalyticsKeyListener;
import common.BaseApplication;
import common.EventTrackerListener;
import common.InstallerManager;
import common.LogEventListener;
import common.NoOpEventListener;
import common.SentryListener;

import net.melvovia.sdk.MelvoviaSDK;

/**
 * Application entry point; the static instance is set before SDK setup and the installer manager
 * is created last.
 */
public class XAPKInstallerApplication extends BaseApplication {

    public static XAPKInstallerApplication instance;
    public InstallerManager installer;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Any exception from the SDK setup is only logged, so a failure there never stops the
        // installer manager below from being created.
        try {
            MelvoviaSDK sdk = MelvoviaSDK.get();
            sdk.a_6.f(new LogEventListener(this));
            sdk.a_6.f(new NoOpEventListener());
            sdk.a_6.f(new AnalyticsKeyListener(this, "YOUR_ANALYTICS_KEY"));
            sdk.a_6.f(new EventTrackerListener(this, "YOUR_TRACKER_KEY"));
            sdk.a_6.f(new SentryListener(this, "YOUR_SENTRY_DSN"));
            sdk.d = null;
            sdk.c = new AdsMonetization(sdk, this, null, this);
            sdk.logRetentionEvents(this)
                    .withInappPurchasesRemovingAds("no_ads")
                    .withRemoveAdsSkuId("no_ads");
        } catch (Exception e) {
            AdLogUtils.logException(e);
        }
        installer = new InstallerManager(this);
    }
}
