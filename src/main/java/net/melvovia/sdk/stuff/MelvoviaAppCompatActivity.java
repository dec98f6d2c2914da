/*
 * AppCompat counterpart of the plain activity: it supplies a DefaultMonetizationBinder and
 * notifies a LifecycleHelper after the base class's create and resume steps have finished.
 */
package net.melvovia.sdk.stuff;

import internal.DefaultMonetizationBinder;
import internal.LifecycleHelper;

import android.os.Bundle;

import net.melvovia.sdk.IMonetizationBinder;

public class MelvoviaAppCompatActivity extends MelvoviaAppCompatActivityBase {

    public final LifecycleHelper lifecycle = new LifecycleHelper();

    /**
     * Invoked from the base field initializer before lifecycle exists, so it must not touch
     * subclass state.
     */
    @Override
    public IMonetizationBinder createBinder() {
        return new DefaultMonetizationBinder();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lifecycle.onActivityCreated(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        lifecycle.onActivityResumed(this);
    }

}
