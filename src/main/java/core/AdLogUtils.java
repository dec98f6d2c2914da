/*
 * Gives the app's shared logging and dialog helpers. Info lines go under a caller-chosen tag, and
 * errors go under the fixed TAG with their stack trace. It also answers whether the app runs as an
 * instant app, and shows a one-button alert and the remove-ads prompt.
 */
package core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.util.Log;

import me.xapk.installer.R;

/**
 * The one logging and dialog helper of the app, the SDK and the ad network adapters.
 */
public class AdLogUtils {

    public static final String TAG = "Melvovia";

    public static void log(String tag, String message) {
        Log.i(tag, message);
    }

    public static void logError(Throwable e) {
        Log.e(TAG, String.valueOf(e), e);
    }

    public static void logException(Throwable e) {
        // Does the same as logError: it only writes to the log.
        logError(e);
    }

    public static boolean isInstantApp(Context context) {
        // Instant apps exist only from API 26 (O); the version check short-circuits so the
        // PackageManager call is never made on older systems, which get false.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && context.getPackageManager().isInstantApp();
    }

    public static void showAlert(Context context, int messageId, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(context)
                .setMessage(messageId)
                .setPositiveButton(android.R.string.ok, listener)
                .show();
    }

    /**
     * Cancel has no listener, so it only dismisses the dialog.
     */
    public static void showRemoveAdsDialog(Activity activity, DialogInterface.OnClickListener removeAds) {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.remove_ads_message)
                .setPositiveButton(R.string.remove_ads_action, removeAds)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
