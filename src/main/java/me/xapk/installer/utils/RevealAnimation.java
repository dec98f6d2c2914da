/*
 * Runs circular reveal and hide animations on views, each paired with an alpha fade of the same
 * duration. revealOnLayout waits for the root's next layout pass, so the view has real width and
 * height, then grows a circle from the Settings point. hideWithReveal tints the view, shrinks the
 * circle back to that point, and sets the view to GONE at the end. Settings holds that point and
 * can be written to and read from a Parcel. It can be built from a view's screen position with
 * fromView or fromViewWithCenter. Below API 21 no reveal runs.
 */
package me.xapk.installer.utils;

import common.RevealInterpolator;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.FloatEvaluator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewAnimationUtils;

import me.xapk.installer.R;

public class RevealAnimation {
    public static void fade(View target, float start, float end, int duration) {
        animateAlpha(target, start, end, duration);
    }

    /**
     * Below API 21 nothing happens, not even the initial alpha, so the view keeps its current
     * alpha. If no layout happens after this call, the reveal never starts.
     */
    public static void revealOnLayout(final Context context, final View root, final Settings settings, final float startAlpha, final float endAlpha) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            root.setAlpha(startAlpha);

            root.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

                @TargetApi(21)
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // Removing the listener on its first call means later relayouts, such as
                    // resizes, do not start the reveal again.
                    v.removeOnLayoutChangeListener(this);

                    int x = settings.getPosX();
                    int y = settings.getPosY();

                    // the diagonal of the view covers it fully from any start point
                    float finalRadius = (float) Math.sqrt(root.getWidth() * root.getWidth()
                            + root.getHeight() * root.getHeight());

                    // The center is taken from settings as-is, and the radius grows from 0 to the
                    // diagonal; for example, a 300x400 view gives 500.
                    Animator animation = ViewAnimationUtils.createCircularReveal(v, x, y, 0, finalRadius);
                    animation.setDuration(350);
                    animation.setInterpolator(new RevealInterpolator());
                    animation.start();
                    // The fade and the reveal both run for 350 ms, so they finish together.
                    fade(root, startAlpha, endAlpha, 350);
                }
            });
        }
    }

    /**
     * The animator starts at once, with no start delay.
     */
    public static void animateAlpha(final View target, float start, float end, int duration) {
        // FloatEvaluator moves the value from start to end, timed by ValueAnimator's default
        // interpolator. Each frame writes the value straight to alpha, so it overrides any alpha
        // set elsewhere while the animation runs.
        ValueAnimator anim = new ValueAnimator();
        anim.setFloatValues(start, end);
        anim.setEvaluator(new FloatEvaluator());
        anim.setDuration(duration);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // getAnimatedValue holds a Float here because the values were set with
                // setFloatValues.
                target.setAlpha((Float) animation.getAnimatedValue());
            }
        });
        anim.start();
    }

    public static void hideWithReveal(Context context, final View visible, Settings settings, float startAlpha, float endAlpha, EndCallback callback) {

        // The overlay color is applied on every API level, even when no reveal follows. On API 23
        // and up it goes to the foreground, so the view's own background stays; below that it
        // replaces the background.
        int color = context.getResources().getColor(R.color.reveal_overlay);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            visible.setForeground(new ColorDrawable(color));
        } else {
            visible.setBackgroundColor(color);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int x = settings.getPosX();
            int y = settings.getPosY();

            float finalRadius = (float) Math.sqrt(visible.getWidth() * visible.getWidth()
                    + visible.getHeight() * visible.getHeight());

            // The callback runs synchronously before the reveal starts, not when it ends; each
            // branch calls it once.
            callback.onEnd();
            // This is the reveal in reverse: the radius shrinks from the diagonal to 0 over 400
            // ms.
            Animator animation = ViewAnimationUtils.createCircularReveal(visible, x, y, finalRadius, 0);
            animation.setDuration(400);
            animation.setInterpolator(new RevealInterpolator());
            animation.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // GONE is set only once the circle reaches 0, so the view keeps its layout
                    // space until the animation is over.
                    visible.setVisibility(View.GONE);
                }
            });
            animation.start();

            // The fade uses the same 400 ms as the circle.
            animateAlpha(visible, startAlpha, endAlpha, 400);
        } else {
            callback.onEnd();
        }
    }

    public interface EndCallback {
        void onEnd();
    }

    /**
     * The fields are public and mutable, and the no-argument constructor leaves the point at
     * (0,0).
     */
    public static class Settings implements Parcelable {
        public int posX;
        public int posY;

        public Settings() {

        }
        public Settings(int x, int y) {
            this.posX = x;
            this.posY = y;
        }

        /**
         * Fields are read in the same order writeToParcel writes them, posX then posY; changing
         * only one of the two orders swaps the coordinates.
         */
        public Settings(Parcel in) {
            posX = in.readInt();
            posY = in.readInt();
        }

        public static final Creator<Settings> CREATOR = new Creator<Settings>() {
            @Override
            public Settings createFromParcel(Parcel in) {
                return new Settings(in);
            }

            @Override
            public Settings[] newArray(int size) {
                return new Settings[size];
            }
        };

        public static Settings fromView(View view) {
            return fromViewWithCenter(view, false);
        }

        /**
         * A null view gives (0,0). With hasCenter the point is the screen position plus half the
         * measured size, so a 100x40 view at (20,60) gives (70,80). Without it, the point is the
         * top-left corner. Before measurement the measured size is 0, so the center equals the
         * corner.
         */
        public static Settings fromViewWithCenter(View view, boolean hasCenter) {
            int x = 0;
            int y = 0;
            if (view != null) {
                int[] pos = new int[2];
                view.getLocationOnScreen(pos);
                if (hasCenter) {
                    x = pos[0] + view.getMeasuredWidth() / 2;
                    y = pos[1] + view.getMeasuredHeight() / 2;
                } else {
                    x = pos[0];
                    y = pos[1];
                }
            }
            return new Settings(x, y);
        }

        public int getPosX() {
            return posX;
        }

        public int getPosY() {
            return posY;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(posX);
            dest.writeInt(posY);
        }
    }
}
