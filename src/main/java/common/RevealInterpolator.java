package common;

import android.view.animation.PathInterpolator;

/**
 * Fast-out, slow-in curve of the circular reveal.
 */
public class RevealInterpolator extends PathInterpolator {

    public RevealInterpolator() {
        super(0.4f, 0f, 0.2f, 1f);
    }
}
