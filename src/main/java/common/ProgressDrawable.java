/*
 * Pulses a wrapped drawable. Each draw computes a scale from the time since the first running draw
 * and scales the canvas about the bounds' centre. While running, it invalidates itself after each
 * draw, so frames keep coming. Bounds, alpha, colour filter, size and opacity all pass to the
 * wrapped drawable. Invalidation and scheduling requests from a child are forwarded to this
 * drawable's own callback.
 */
package common;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

/**
 * Wraps a drawable and, while running, draws it scaled between minScale and maxScale, one pass
 * through the interpolator every duration milliseconds.
 */
public class ProgressDrawable extends Drawable implements Drawable.Callback {

    public static class State {
        public Drawable drawable;
        public Interpolator interpolator = new LinearInterpolator();
        public boolean running;
        public float minScale = 1f;
        public float maxScale = 1f;
        public long duration = 1000;
    }

    public final State state;
    public long startTime = -1;

    public ProgressDrawable(State state, Resources resources) {
        // A null state gets a default one: no drawable, a linear curve, scale 1 both ways and a
        // 1000 ms period.
        this.state = state != null ? state : new State();
    }

    /** The scale at this time: minScale + (maxScale - minScale) * interpolation of the fraction. */
    public float currentScale(long now) {
        // The duration check keeps the modulo below from dividing by zero; when the drawable is
        // stopped it is drawn at full size.
        if (!state.running || state.duration <= 0) return 1f;
        if (startTime < 0) startTime = now;
        // Example: duration 1000, startTime 0, now 2500 gives 500 / 1000 = 0.5; with minScale 0.8,
        // maxScale 1.2 and a linear curve the scale is 0.8 + 0.4 * 0.5 = 1.0.
        float fraction = ((now - startTime) % state.duration) / (float) state.duration;
        return state.minScale + (state.maxScale - state.minScale) * state.interpolator.getInterpolation(fraction);
    }

    @Override
    public void draw(Canvas canvas) {
        Drawable drawable = state.drawable;
        if (drawable == null) return;
        float scale = currentScale(SystemClock.uptimeMillis());
        Rect bounds = getBounds();
        // Saving and restoring the canvas keeps the scale from reaching whatever is drawn after
        // this drawable.
        int count = canvas.save();
        canvas.scale(scale, scale, bounds.exactCenterX(), bounds.exactCenterY());
        drawable.draw(canvas);
        canvas.restoreToCount(count);
        if (state.running) invalidateSelf();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        if (state.drawable != null) state.drawable.setBounds(bounds);
    }

    @Override
    public int getIntrinsicWidth() {
        // -1 is the platform's value for no intrinsic size.
        return state.drawable != null ? state.drawable.getIntrinsicWidth() : -1;
    }

    @Override
    public int getIntrinsicHeight() {
        return state.drawable != null ? state.drawable.getIntrinsicHeight() : -1;
    }

    @Override
    public void setAlpha(int alpha) {
        if (state.drawable != null) state.drawable.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        if (state.drawable != null) state.drawable.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return state.drawable != null ? state.drawable.getOpacity() : PixelFormat.TRANSPARENT;
    }

    @Override
    public void invalidateDrawable(Drawable who) {
        invalidateSelf();
    }

    @Override
    public void scheduleDrawable(Drawable who, Runnable what, long when) {
        scheduleSelf(what, when);
    }

    @Override
    public void unscheduleDrawable(Drawable who, Runnable what) {
        unscheduleSelf(what);
    }
}
