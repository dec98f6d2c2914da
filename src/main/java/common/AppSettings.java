package common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's settings, in the default shared preferences that the settings screen writes.
 */
public class AppSettings {

    public final SharedPreferences preferences;

    private AppSettings(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    /** The preferences are cached by the platform, so each call can read them anew. */
    public static AppSettings getInstance(Context context) {
        return new AppSettings(context);
    }

    /** The stored installer type, 0 when none is stored. */
    public int getInstallerTypeIndex() {
        return Integer.parseInt(preferences.getString("installer_type", "0"));
    }
}
