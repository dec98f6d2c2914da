/*
 * Holds the SDK's ad state: the network adapter, the ad interval and rating settings read from a
 * raw JSON resource, and which prompts have been shown. It also keeps a queue of tasks that must
 * wait for the network. init starts the adapter once. When the adapter reports initialized,
 * runPendingTasks marks the provider ready and drains the queue. Adapter events come back through
 * logEvent into the SDK's analytics.
 */
package core;

import android.app.Activity;
import android.content.Context;

import common.AdNetworkAdapter;

import internal.LifecycleHelper;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import me.xapk.installer.R;

import net.melvovia.sdk.MelvoviaSDK;

import org.json.JSONObject;

/**
 * The SDK's ads: the ad network, the on-resume rules, and the tasks that wait for the network to
 * be ready.
 */
public class AdsProvider {

    public static class RatingConfig {
        public int minSessions;
        public int sessionStep;
        public float ratingChance;
        public float removeAdsChance;
    }

    public static class NativeAdCache {
        public final NativeAdViewPool pool = new NativeAdViewPool();
    }

    public final MelvoviaSDK sdk;
    public final AdNetworkAdapter monetization;
    public final List<String> testDeviceIds;
    public final Context context;

    public long lastShownAt = -1L;
    public double intervalSeconds;
    public RatingConfig ratingConfig;
    public boolean ratingShown;
    public boolean removeAdsShown;
    public final RatingDialog ratingDialog = new RatingDialog();

    public boolean started;
    public boolean ready;
    public final Deque<Runnable> pendingTasks = new ArrayDeque<>();
    public final NativeAdCache nativeAdCache = new NativeAdCache();

    public AdsProvider(MelvoviaSDK sdk, AdNetworkAdapter monetization, List<String> testDeviceIds, Context context) {
        this.sdk = sdk;
        this.monetization = monetization;
        this.testDeviceIds = testDeviceIds;
        this.context = context;
        // Links the adapter back, so its notifyShown and notifyClicked calls reach this provider's
        // logEvent.
        if (monetization != null) monetization.provider = this;
    }

    /**
     * Starts the ad network once, with the app's ad settings; the tasks queued until then run when
     * it reports ready.
     */
    public void init(Activity activity) {
        // started is set before anything can fail, so a failed init is not retried; without an
        // adapter init does nothing.
        if (started || monetization == null) return;
        started = true;
        try {
            JSONObject settings = readSettings(context);
            // A missing key keeps the current value, which is 0.0 unless set earlier.
            intervalSeconds = settings.optDouble("intervalSeconds", intervalSeconds);
            JSONObject rating = settings.optJSONObject("rating");
            // Without a "rating" object, ratingConfig stays null.
            if (rating != null) {
                ratingConfig = new RatingConfig();
                ratingConfig.minSessions = rating.optInt("minSessions");
                ratingConfig.sessionStep = rating.optInt("sessionStep");
                ratingConfig.ratingChance = (float) rating.optDouble("ratingChance", 0);
                ratingConfig.removeAdsChance = (float) rating.optDouble("removeAdsChance", 0);
            }
            // Test mode is set before initialize, so it is in place when the network starts.
            if (testDeviceIds != null) monetization.setTestMode(activity, testDeviceIds);
            monetization.initialize(activity, settings, adapter -> runPendingTasks());
        } catch (Exception e) {
            AdLogUtils.logError(e);
        }
    }

    public static JSONObject readSettings(Context context) throws Exception {
        // try-with-resources closes the resource stream even when the JSON does not parse; a parse
        // error goes to init's catch.
        try (InputStream in = context.getResources().openRawResource(R.raw.melvovia_ads)) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    public void runPendingTasks() {
        ready = true;
        Runnable task;
        // pollLast takes from the tail: for tasks added with addLast or offer, the newest runs
        // first. A task that throws is logged and the rest still run.
        while ((task = pendingTasks.pollLast()) != null) {
            try {
                task.run();
            } catch (Exception e) {
                AdLogUtils.logError(e);
            }
        }
    }

    public int getSessionCount(Context context) {
        return LifecycleHelper.getSessionCount(context);
    }

    public void logEvent(Context context, String name) {
        sdk.analytics.logEvent(context, name, "");
    }
}
