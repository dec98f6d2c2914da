package common;

import android.content.Context;

/**
 * The app's installer, made once at start with the application context.
 */
public class InstallerManager {

    public final Context context;

    public InstallerManager(Context context) {
        this.context = context.getApplicationContext();
    }
}
