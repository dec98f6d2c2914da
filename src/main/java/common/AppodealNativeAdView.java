/*
 * Keeps the Appodeal native ad it shows and puts the ad's title into a TextView that it adds as
 * its own child in the constructor.
 */
package common;

import android.content.Context;
import android.widget.TextView;

import com.appodeal.ads.NativeAd;

import core.NativeAdView;

/**
 * A native ad view showing one Appodeal native ad.
 */
public class AppodealNativeAdView extends NativeAdView {

    public NativeAd nativeAd;
    public final TextView titleView;

    public AppodealNativeAdView(Context context) {
        super(context);
        titleView = new TextView(context);
        addView(titleView);
    }

    public void setNativeAd(NativeAd ad) {
        nativeAd = ad;
        titleView.setText(ad.getTitle());
    }
}
