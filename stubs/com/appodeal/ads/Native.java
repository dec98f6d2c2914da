/* Stand-in for the Appodeal ads SDK (an ad service, not rebuilt): only what the app's adapter
 * calls. Ads "show" by calling the callbacks the adapter set. */
package com.appodeal.ads;

public class Native {
    public enum MediaAssetType { ALL, ICON, IMAGE }

    public enum NativeAdType { Auto, NoVideo, Video }
}
