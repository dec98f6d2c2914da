/*
 * Analytics tracker backed by Sentry: the client is set up at construction, events and purchases
 * become breadcrumbs, exceptions are captured, and flush waits a bounded time.
 */
package core;

import android.content.Context;

import io.sentry.Sentry;

public class SentryTracker implements AnalyticsTracker {

    public SentryTracker(Context context, String dsn) {
        // Exceptions from init are logged and not rethrown, so construction goes on with a
        // rejected DSN.
        try {
            Sentry.init(options -> {
                options.setDsn(dsn);
                // The app's package name is used as the release.
                options.setRelease(context.getPackageName());
            });
        } catch (Exception e) {
            AdLogUtils.log("SentryTracker", "Sentry refused its DSN: " + e);
        }
    }

    @Override
    public void logEvent(Context context, String name, String value) {
        Sentry.addBreadcrumb(name + " " + value, "event");
    }

    @Override
    public void logPurchase(Context context, float price, String currency, String title, String purchaseId) {
        Sentry.addBreadcrumb("purchase " + title + " " + price + " " + currency + " " + purchaseId, "purchase");
    }

    @Override
    public void logException(Context context, Throwable e) {
        Sentry.captureException(e);
    }

    @Override
    public void flush(Context context) {
        // Waits up to 2000 ms for queued events to be sent.
        Sentry.flush(2000);
    }
}
