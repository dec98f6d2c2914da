package core;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Native ad views handed back for reuse.
 */
public class NativeAdViewPool {

    public boolean enabled = true;
    public final Deque<NativeAdView> recycled = new ArrayDeque<>();
}
