package core;

import android.util.Log;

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
        logError(e);
    }
}
