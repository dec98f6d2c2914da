/*
 * Preference whose summary shows a version label followed by the installed package's versionName.
 * Each constructor computes it once, after the superclass has attached the context.
 */
package net.melvovia.shared.prefs;

import core.AdLogUtils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;

import me.xapk.installer.R;

public class VersionPreference extends Preference {

    public final void updateSummary() {
        // Any failure, such as an unknown package name, is logged and the summary is left rather than
        // aborting construction.
        try {
            Context context = getContext();
            // Joins the string resource and the package versionName with one space, so a label of
            // Version and a versionName of 2.1 give Version 2.1.
            String version = String.format(
                    "%s %s",
                    context.getString(R.string.version),
                    context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
            setSummary(version);
        } catch (Exception ex) {
            AdLogUtils.logError(ex);
        }
    }

    public VersionPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        updateSummary();
    }

    public VersionPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        updateSummary();
    }

    public VersionPreference(Context context) {
        super(context);
        updateSummary();
    }

}
