/*
 * Wires billing to the Play Billing client and ads to the Appodeal adapter. The ads provider gets
 * configContext, which it uses to read its ad settings and pass to analytics.
 */
package core;

import android.content.Context;

import java.util.List;

import net.melvovia.monet.ads.appodeal.AppodealAdNetworkAdapter;

import net.melvovia.sdk.MelvoviaSDK;

/**
 * Billing through the Play Billing client and ads through Appodeal.
 */
public class DefaultMonetization extends Monetization {

    public DefaultMonetization(MelvoviaSDK sdk, Context context, List<String> testDeviceIds, Context configContext) {
        billing = new BillingManager(sdk, context);
        adsProvider = new AdsProvider(sdk, new AppodealAdNetworkAdapter(), testDeviceIds, configContext);
    }
}
