/*
 * Robolectric tests under a plain Application, so the app's own startup does not run.
 * AnimatedProgressBar is checked for wrapping its drawable in a ProgressDrawable whose scale
 * follows a timed cycle. RevealAnimation is checked for its fade on layout, its hide with an end
 * callback, and settings that survive a parcel. VersionPreference is checked for its summary. Each
 * test gets a new activity as the context for its views.
 */
package me.xapk.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.graphics.drawable.ColorDrawable;
import android.os.Parcel;
import android.view.View;
import android.widget.FrameLayout;

import common.ProgressDrawable;

import java.util.concurrent.TimeUnit;

import me.xapk.installer.ui.view.AnimatedProgressBar;
import me.xapk.installer.utils.RevealAnimation;

import net.melvovia.shared.prefs.VersionPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The progress bar's pulsing drawable, the reveal helpers, the version summary. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UiHelpersTest {

    /**
     * JUnit makes one instance per test, so each test builds its own activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void progressBarPulsesTheDrawableAndKeepsItOnABadId() {
        AnimatedProgressBar bar = new AnimatedProgressBar(activity);
        bar.setIndeterminate(true);
        // The wrapper is both progressDrawable and the indeterminate drawable, and it is set as
        // the callback of the inner drawable so the inner drawable's invalidations reach it.
        bar.setProgressDrawable(android.R.drawable.star_on);
        ProgressDrawable wrapper = (ProgressDrawable) bar.getIndeterminateDrawable();
        assertSame(bar.progressDrawable, wrapper);
        assertSame(wrapper, wrapper.state.drawable.getCallback());
        // one sine cycle over 2000 ms: minScale at the start, maxScale a quarter in
        assertEquals(0.74f, wrapper.currentScale(1000), 1e-4f);
        assertEquals(0.78f, wrapper.currentScale(1500), 1e-4f);
        assertEquals(0.74f, wrapper.currentScale(2000), 1e-4f);

        // An id that resolves to no resource keeps the current wrapper and does not replace it.
        bar.setProgressDrawable(0x7f0dead0);
        assertSame(wrapper, bar.getIndeterminateDrawable());
    }

    @Test
    public void revealFadesInOnLayoutAndHideEndsGone() {
        FrameLayout root = new FrameLayout(activity);
        View child = new View(activity);
        root.addView(child, new FrameLayout.LayoutParams(300, 400));
        // Alpha 0 is applied at once; the fade to 1 waits for layout, which comes after
        // setContentView.
        RevealAnimation.revealOnLayout(activity, child, new RevealAnimation.Settings(10, 20), 0f, 1f);
        assertEquals(0f, child.getAlpha(), 0f);
        activity.setContentView(root);
        // 500 ms of main-looper time is enough for the fade to finish.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(1f, child.getAlpha(), 0f);

        boolean[] ended = {false};
        // The end callback runs at once, with the overlay colour as foreground, before any looper
        // time passes; the view turns GONE only after the looper advances.
        RevealAnimation.hideWithReveal(activity, child, RevealAnimation.Settings.fromView(child), 1f, 0f, () -> ended[0] = true);
        assertTrue(ended[0]);
        assertEquals(activity.getColor(R.color.reveal_overlay), ((ColorDrawable) child.getForeground()).getColor());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, child.getVisibility());
    }

    @Test
    public void revealSettingsComeFromAViewAndThroughAParcel() {
        FrameLayout root = new FrameLayout(activity);
        View child = new View(activity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(50, 40);
        params.leftMargin = 100;
        params.topMargin = 60;
        root.addView(child, params);
        activity.setContentView(root);
        ShadowLooper.idleMainLooper();
        int[] origin = new int[2];
        root.getLocationOnScreen(origin);
        // Margins 100 and 60 plus half of 50 by 40 give a centre at 125 and 80 from the root,
        // shifted by the root's screen position.
        RevealAnimation.Settings center = RevealAnimation.Settings.fromViewWithCenter(child, true);
        assertEquals(origin[0] + 125, center.getPosX());
        assertEquals(origin[1] + 80, center.getPosY());

        // Write, rewind to 0, then read through CREATOR: a new object with equal coordinates.
        Parcel parcel = Parcel.obtain();
        center.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        RevealAnimation.Settings copy = RevealAnimation.Settings.CREATOR.createFromParcel(parcel);
        assertNotSame(center, copy);
        assertEquals(center.getPosX(), copy.getPosX());
        assertEquals(center.getPosY(), copy.getPosY());
    }

    @Test
    public void versionPreferenceShowsTheLabelAndVersionName() {
        // The summary is the Version label followed by the version name, 1.0 in this build.
        assertEquals("Version 1.0", new VersionPreference(activity).getSummary().toString());
    }
}
