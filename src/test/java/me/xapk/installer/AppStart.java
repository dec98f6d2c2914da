/*
 * Runs MainActivity under Robolectric from a plain main method by running the nested Screen class
 * through JUnit. The optional file path reaches Screen through a system property, because JUnit
 * creates Screen itself. Screen lays the window out at a fixed 480 by 800 and walks the view tree
 * depth first. The process exit code reports whether the run passed.
 */
package me.xapk.installer;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import me.xapk.installer.ui.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start (no test): runs the app in Robolectric, its host. The Application from the manifest
 * starts, then MainActivity, with a VIEW intent when a path is given; it prints the texts that the
 * screen shows and writes target/screen.png. The README gives the command.
 */
public class AppStart {

    public static void main(String[] args) {
        // Set before runClasses so that the runner it creates sees the setting.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // An empty first argument counts as none, which gives a MAIN intent instead of VIEW.
        if (args.length > 0 && !args[0].isEmpty()) System.setProperty("appstart.path", args[0]);
        Result result = JUnitCore.runClasses(Screen.class);
        // Traces go to stderr; the process then exits with 0 on success and 1 on any failure.
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Screen {

        @Test
        public void show() throws Exception {
            String path = System.getProperty("appstart.path");
            // Uri.fromFile makes a file URI from the path as given, relative or absolute.
            Intent intent = path == null ? new Intent(Intent.ACTION_MAIN)
                    : new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(path)));
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
            // Runs the main-thread work posted during setup so the screen has settled before
            // measuring.
            ShadowLooper.idleMainLooper();
            View decor = activity.getWindow().getDecorView();
            // Exact specs of 480 by 800, the same as the bitmap below, so layout and drawing cover
            // the same area.
            decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, 480, 800);
            System.out.println("Screen: " + activity.getClass().getSimpleName());
            print(decor);
            System.out.println("Opened file: " + activity.dataUri);
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File png = new File("target/screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png.getAbsolutePath());
        }

        private static void print(View view) {
            // Returning on a view that is not visible also skips its whole subtree.
            if (view.getVisibility() != View.VISIBLE) return;
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println("Text: " + ((TextView) view).getText());
            }
            if (view instanceof ViewGroup) {
                // Children are visited in index order, so texts print in tree order.
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
