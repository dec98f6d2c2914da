/*
 * Fans each analytics call out to every registered tracker in the order they were added.
 */
package core;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Hands each event to every tracker; a failing tracker is logged and the others still get it.
 */
public class Analytics {

    /**
     * The copy-on-write list lets trackers be added while an event is being handed out, with no
     * concurrent-modification failure.
     */
    public final List<AnalyticsTracker> trackers = new CopyOnWriteArrayList<>();

    public void addTracker(AnalyticsTracker tracker) {
        trackers.add(tracker);
    }

    public void logEvent(Context context, String name, String value) {
        each(tracker -> tracker.logEvent(context, name, value));
    }

    public void logException(Context context, Throwable e) {
        each(tracker -> tracker.logException(context, e));
    }

    public void flush(Context context) {
        each(tracker -> tracker.flush(context));
    }

    private void each(Consumer<AnalyticsTracker> call) {
        for (AnalyticsTracker tracker : trackers) {
            try {
                // Only Exception is caught, so an Error from one tracker still stops the loop.
                call.accept(tracker);
            } catch (Exception e) {
                AdLogUtils.logError(e);
            }
        }
    }
}
