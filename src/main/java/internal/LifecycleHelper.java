/*
 * Counts sessions in default shared preferences: a created flag set when an activity is created is
 * consumed by the next resume, which adds one to the stored count, starting from 0.
 */
package internal;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Counts the app's sessions: each Melvovia activity that is created and then shown starts one.
 */
public class LifecycleHelper {

    public static final String SESSION_COUNT = "2b_sessionCount";

    public boolean created;

    public static int getSessionCount(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(SESSION_COUNT, 0);
    }

    public void onActivityCreated(Activity activity) {
        created = true;
    }

    public void onActivityResumed(Activity activity) {
        // A resume with no create before it, as on returning to an open activity, adds nothing.
        if (!created) return;
        created = false;
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putInt(SESSION_COUNT, getSessionCount(activity) + 1).apply();
    }
}
