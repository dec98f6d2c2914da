package core;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * A view that shows one native ad of the ad network; the SDK's pool keeps only these.
 */
public class NativeAdView extends FrameLayout {

    public NativeAdView(Context context) {
        super(context);
    }
}
