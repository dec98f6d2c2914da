/*
 * Wraps a drawable resource in a ProgressDrawable and installs it as this progress bar's
 * indeterminate drawable, so the bar shows that drawable scaling between two fixed sizes.
 */
package me.xapk.installer.ui.view;

import common.ProgressDrawable;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.animation.CycleInterpolator;
import android.widget.ProgressBar;

public class AnimatedProgressBar extends ProgressBar {

    public AnimatedProgressBar(Context context) {
        super(context);
    }

    public AnimatedProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimatedProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ProgressDrawable progressDrawable;

    /**
     * Loads the resource, hands it to a new ProgressDrawable wrapper, configures the wrapper's
     * animation state and only then installs it. The public progressDrawable field keeps the
     * wrapper so callers can adjust the state later.
     */
    public void setProgressDrawable(int drawableResId) {
        try {
            Drawable drawable = getResources().getDrawable(drawableResId);
            ProgressDrawable newDrawable = new ProgressDrawable(null, null);
            // Replace the wrapped drawable and move the callback over to the wrapper
            Drawable previous = newDrawable.state.drawable;
            // The drawable's callback is set to the wrapper, so invalidations from the inner
            // drawable go through the wrapper rather than straight to this view.
            if (previous != drawable) {
                if (previous != null) {
                    previous.setCallback(null);
                }
                newDrawable.state.drawable = drawable;
                if (drawable != null) {
                    drawable.setCallback(newDrawable);
                }
            }
            progressDrawable = newDrawable;
            // CycleInterpolator(1) yields one sine cycle per pass, so the scale swings between
            // 0.74 and 0.78 over each 2000 duration.
            progressDrawable.state.interpolator = new CycleInterpolator(1);
            progressDrawable.state.running = true;
            progressDrawable.state.minScale = 0.74f;
            progressDrawable.state.maxScale = 0.78f;
            progressDrawable.state.duration = 2000;
            setIndeterminateDrawable(progressDrawable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
