/*
 * Robolectric tests running under the manifest's application. One test checks the SDK wiring done
 * at startup: tracker order, monetization and the remove-ads SKU. Others check how MainActivity
 * treats VIEW intents and fragments, how the settings screen gates installer types on a package
 * and a permission, and how ConfirmActivity relaunches itself or reports a failure. The SDK
 * singleton is cleared after each test so the next test builds its own.
 */
package me.xapk.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.firebase.analytics.FirebaseAnalytics;

import common.HomeFragment;

import core.AnalyticsTracker;
import core.AppsflyerTracker;
import core.CrashlyticsTracker;
import core.DefaultMonetization;
import core.FirebaseTracker;
import core.FlurryTracker;
import core.SentryTracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import me.xapk.installer.installer.impl.rootless.ConfirmActivity;
import me.xapk.installer.ui.activities.MainActivity;
import me.xapk.installer.ui.fragments.PreferencesFragment;

import net.melvovia.sdk.MelvoviaSDK;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The app's start, main screen, settings screen and install confirmation. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * The application Robolectric created from the manifest; the start test checks it is
     * XAPKInstallerApplication.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void dropSdk() {
        // With instance null, the next MelvoviaSDK.get() builds a new SDK rather than reusing this
        // test's trackers.
        MelvoviaSDK.instance = null;
    }

    @Test
    public void startSetsUpTheSdkAndTheInstaller() {
        XAPKInstallerApplication started = XAPKInstallerApplication.instance;
        assertTrue(app instanceof XAPKInstallerApplication);
        assertEquals(app, started);
        assertNotNull(started.installer);
        MelvoviaSDK sdk = MelvoviaSDK.get();
        List<Class<?>> types = new ArrayList<>();
        for (AnalyticsTracker tracker : sdk.analytics.trackers) types.add(tracker.getClass());
        // The list is compared in order, so the application must add the trackers in exactly this
        // order.
        assertEquals(Arrays.asList(FirebaseTracker.class, CrashlyticsTracker.class, FlurryTracker.class,
                AppsflyerTracker.class, SentryTracker.class), types);
        assertTrue(sdk.monetization instanceof DefaultMonetization);
        assertNull(sdk.testDeviceIds);
        // The list of SKUs and the single remove-ads SKU are checked separately; both hold no_ads.
        assertEquals(Collections.singletonList("no_ads"), sdk.removeAdsSkuIds);
        assertEquals("no_ads", sdk.removeAdsSkuId);
        // Only the last two event names are compared, so events logged earlier do not matter.
        List<String> events = FirebaseAnalytics.getInstance(app).eventNames;
        assertEquals(Arrays.asList("installed_app_first_open", "installed_app_start"),
                events.subList(events.size() - 2, events.size()));
        // The default is true, so reading false proves the first-open flag was written.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("2b_firstOpen", true));
    }

    private static Intent view(String path) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("file://" + path));
    }

    @Test
    public void mainScreenKeepsTheViewedFileAndShowsTitledFragments() {
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, view("/sdcard/app.xapk")).setup();
        MainActivity activity = controller.get();
        FragmentManager fragments = activity.getSupportFragmentManager();
        assertTrue(fragments.findFragmentById(R.id.dd) instanceof HomeFragment);
        assertEquals(Uri.parse("file:///sdcard/app.xapk"), activity.dataUri);
        // The activity keeps the URI and takes it off its intent.
        assertNull(activity.getIntent().getData());

        controller.newIntent(view("/sdcard/other.apk"));
        assertEquals(Uri.parse("file:///sdcard/other.apk"), activity.dataUri);
        // A VIEW intent without data leaves the stored URI unchanged.
        controller.newIntent(new Intent(Intent.ACTION_VIEW));
        assertEquals(Uri.parse("file:///sdcard/other.apk"), activity.dataUri);

        // Showing another fragment here adds no back-stack entry and leaves the home fragment in
        // R.id.dd.
        activity.showFragment(new Fragment());
        fragments.executePendingTransactions();
        assertEquals(0, fragments.getBackStackEntryCount());
        assertTrue(fragments.findFragmentById(R.id.dd) instanceof HomeFragment);
    }

    private static String latestAlert() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void settingsScreenGatesTheInstallerTypes() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The settings click pushes the preferences fragment in a back-stack entry named Settings.
        activity.findViewById(R.id.settings).performClick();
        FragmentManager fragments = activity.getSupportFragmentManager();
        fragments.executePendingTransactions();
        assertEquals("Settings", fragments.getBackStackEntryAt(0).getName());
        PreferencesFragment settings = (PreferencesFragment) fragments.findFragmentById(R.id.dd);
        assertEquals("Installer: Rootless", settings.installerTypePreference.getSummary().toString());

        // While the package is missing, index 1 is refused with alert fr and index 2 with alert
        // fn; the stored index stays 0.
        assertFalse(settings.installerTypePreference.callChangeListener("1"));
        assertEquals(activity.getString(R.string.fr), latestAlert());
        assertFalse(settings.installerTypePreference.callChangeListener("2"));
        assertEquals(activity.getString(R.string.fn), latestAlert());
        assertEquals(0, settings.settings.getInstallerTypeIndex());

        // With the package at version code 183 installed, choosing 2 is still refused, and the
        // index changes only when the permission result arrives.
        PackageInfo shizuku = new PackageInfo();
        shizuku.packageName = "moe.shizuku.privileged.api";
        shizuku.versionCode = 183;
        shadowOf(activity.getPackageManager()).installPackage(shizuku);
        assertFalse(settings.installerTypePreference.callChangeListener("2"));
        assertEquals(0, settings.settings.getInstallerTypeIndex());
        // A denial under request code 4828 shows alert f5; a grant under the same code then stores
        // index 2 and updates the summary.
        settings.onRequestPermissionsResult(4828, new String[]{"moe.shizuku.manager.permission.API_V23"},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.f5), latestAlert());
        settings.onRequestPermissionsResult(4828, new String[0], new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(2, settings.settings.getInstallerTypeIndex());
        assertEquals("Installer: Shizuku", settings.installerTypePreference.getSummary().toString());

        // With the permission already granted, both choices are accepted at once.
        shadowOf(app).grantPermissions("moe.shizuku.manager.permission.API_V23");
        assertTrue(settings.installerTypePreference.callChangeListener("0"));
        assertEquals("Installer: Rootless", settings.installerTypePreference.getSummary().toString());
        assertTrue(settings.installerTypePreference.callChangeListener("2"));
        assertEquals(2, settings.settings.getInstallerTypeIndex());
    }

    private static Intent confirm(Intent confirmIntent) {
        // Wraps the confirm intent with session id 7; both extras are checked again after a
        // relaunch.
        return new Intent(RuntimeEnvironment.getApplication(), ConfirmActivity.class)
                .putExtra("confirm_intent", confirmIntent).putExtra("session_id", 7);
    }

    @Test
    public void confirmationFinishesOnAResultAndComesBackWithoutOne() {
        Intent installer = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        ActivityController<ConfirmActivity> answered = Robolectric.buildActivity(ConfirmActivity.class, confirm(installer)).setup();
        ConfirmActivity activity = answered.get();
        // Setup starts the wrapped intent for a result.
        assertEquals(installer.getAction(), shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        // Any result, even a cancel, finishes the activity, and destroying it afterwards starts
        // nothing.
        shadowOf(activity).receiveResult(installer, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
        // Drops what setup started, so only what destroy starts is seen.
        shadowOf(app).clearNextStartedActivities();
        answered.pause().stop().destroy();
        assertNull(shadowOf(app).getNextStartedActivity());

        ActivityController<ConfirmActivity> dismissed = Robolectric.buildActivity(ConfirmActivity.class, confirm(installer)).setup();
        shadowOf(app).clearNextStartedActivities();
        // Finished without a result, destroy starts ConfirmActivity again with the same session id
        // and confirm intent.
        dismissed.get().finish();
        dismissed.pause().stop().destroy();
        Intent again = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName(app, ConfirmActivity.class), again.getComponent());
        assertEquals(7, again.getIntExtra("session_id", -1));
        assertEquals(installer.getAction(), ((Intent) again.getParcelableExtra("confirm_intent")).getAction());
    }

    @Test
    public void confirmationThatCannotStartIsReported() {
        // A null confirm intent cannot be started, so the activity finishes and broadcasts status
        // -322 for session 7.
        ActivityController<ConfirmActivity> failed = Robolectric.buildActivity(ConfirmActivity.class, confirm(null)).setup();
        assertTrue(failed.get().isFinishing());
        // The report is the first broadcast sent.
        Intent report = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("me.xapk.installer.action.RootlessPackageInstallerBroadcastReceiver.ACTION_DELIVER_PACKAGE_INSTALLER_EVENT",
                report.getAction());
        assertEquals(-322, report.getIntExtra("android.content.pm.extra.STATUS", 0));
        assertEquals(7, report.getIntExtra("android.content.pm.extra.SESSION_ID", 0));
        // the failure is reported once: the finished activity does not come back
        shadowOf(app).clearNextStartedActivities();
        failed.pause().stop().destroy();
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
