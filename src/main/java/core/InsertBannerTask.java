/*
 * Asks the ad network adapter for a banner and puts it into the container as the container's only
 * child. Nothing changes when there is no banner.
 */
package core;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Puts the ad network's banner into its container.
 */
public class InsertBannerTask implements Runnable {

    public final AdsProvider provider;
    public final Activity activity;
    public final ViewGroup container;

    public InsertBannerTask(AdsProvider provider, Activity activity, ViewGroup container) {
        this.provider = provider;
        this.activity = activity;
        this.container = container;
    }

    @Override
    public void run() {
        View banner = provider.monetization.createBanner(activity);
        if (banner == null) return;
        // A view can have only one parent, so a banner reused from another container is detached
        // first; otherwise addView throws.
        if (banner.getParent() instanceof ViewGroup) ((ViewGroup) banner.getParent()).removeView(banner);
        container.removeAllViews();
        container.addView(banner);
    }
}
