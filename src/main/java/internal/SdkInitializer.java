package internal;

import android.app.Activity;

import net.melvovia.sdk.MelvoviaSDK;

/**
 * Starts the SDK's ads for an activity, unless ads are removed.
 */
public class SdkInitializer {

    public static void initialize(Activity activity) {
        MelvoviaSDK.get().listener.requestAds(provider -> MelvoviaSDK.AdsEventListener.initializeAds(activity, provider));
    }
}
