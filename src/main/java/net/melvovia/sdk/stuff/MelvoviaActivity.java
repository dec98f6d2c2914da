/*
 * Activity that uses a DefaultMonetizationBinder and tells a LifecycleHelper about create and
 * resume after the base class finishes its SDK setup and binder forwarding.
 */
package net.melvovia.sdk.stuff;

import internal.DefaultMonetizationBinder;
import internal.LifecycleHelper;

import android.os.Bundle;

import net.melvovia.sdk.IMonetizationBinder;

public class MelvoviaActivity extends MelvoviaActivityBase {

    public final LifecycleHelper lifecycle = new LifecycleHelper();

    /**
     * Runs from the base class field initializer, before lifecycle is assigned, so it must not use
     * that field.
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
