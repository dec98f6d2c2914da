package core;

import android.app.Activity;
import android.view.ViewGroup;

/**
 * Puts one native ad into a holder: a recycled view when the pool has one, else a new one from
 * the ad network, whose extra ads go to the pool.
 */
public class LoadNativeAdTask implements Runnable {

    public final AdsProvider provider;
    public final Activity activity;
    public final ViewGroup holder;
    public final NativeAdListener listener;

    public LoadNativeAdTask(AdsProvider provider, Activity activity, ViewGroup holder, NativeAdListener listener) {
        this.provider = provider;
        this.activity = activity;
        this.holder = holder;
        this.listener = listener;
    }

    @Override
    public void run() {
        NativeAdViewPool pool = provider.nativeAdCache.pool;
        NativeAdView recycled = pool.recycled.poll();
        if (recycled != null) {
            insert(recycled);
            return;
        }
        provider.monetization.getNativeAdViews(activity, views -> {
            if (views == null || views.isEmpty()) return;
            insert(views.get(0));
            if (pool.enabled) pool.recycled.addAll(views.subList(1, views.size()));
        }, 1);
    }

    public void insert(NativeAdView adView) {
        if (adView.getParent() instanceof ViewGroup) ((ViewGroup) adView.getParent()).removeView(adView);
        holder.removeAllViews();
        holder.addView(adView);
        if (listener != null) listener.onNativeAdLoaded(adView);
    }
}
