/*
 * Starts a purchase of the SDK's remove-ads SKU through the SDK's billing manager when the dialog
 * it listens to is clicked.
 */
package core;

import android.app.Activity;
import android.content.DialogInterface;

import net.melvovia.sdk.MelvoviaSDK;

/**
 * The remove-ads dialog's action: buys the SDK's remove-ads SKU.
 */
public class RemoveAdsAction implements DialogInterface.OnClickListener {

    public final AdsProvider ads;
    public final Activity activity;

    public RemoveAdsAction(AdsProvider ads, Activity activity) {
        this.ads = ads;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        MelvoviaSDK sdk = ads.sdk;
        // Every button leads here, since which is never read.
        MelvoviaSDK.AdsEventListener.purchase(activity, sdk.removeAdsSkuId, sdk.monetization.billing);
    }
}
