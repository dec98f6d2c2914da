/*
 * Shows a dialog that asks the user to rate the app. Its positive action opens the app's page
 * through a market URI built from the package name, and cancel only dismisses it.
 */
package core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import me.xapk.installer.R;

/**
 * Asks the user to rate the app; its action opens the app's store page.
 */
public class RatingDialog {

    public void show(Activity activity) {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.rating_message)
                .setPositiveButton(R.string.rating_action, (dialog, which) -> {
                    // With no app to handle the market URI, startActivity throws; the error is
                    // logged and the dialog simply closes.
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + activity.getPackageName())));
                    } catch (Exception e) {
                        AdLogUtils.logError(e);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
