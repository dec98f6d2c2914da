/*
 * Activity base that gets a monetization binder at construction and initializes the SDK ahead of
 * Activity.onCreate. It forwards each resume to the binder and closes the binder on destroy.
 */
package net.melvovia.sdk.stuff;

import internal.MonetizationBinderProvider;
import internal.SdkInitializer;

import android.app.Activity;
import android.os.Bundle;

import net.melvovia.sdk.IMonetizationBinder;

public class MelvoviaActivityBase extends Activity {

    /**
     * Set during construction through the overridable createBinder, so a subclass override runs
     * before that subclass's own fields are initialized.
     */
    public IMonetizationBinder binder = createBinder();

    public IMonetizationBinder createBinder() {
        return MonetizationBinderProvider.get();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Initialize the SDK before the activity itself is created.
        SdkInitializer.initialize(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check tolerates createBinder returning null, and clearing the field drops the
        // reference once the binder is closed.
        if (binder != null) {
            binder.close();
            binder = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (binder != null) {
            binder.onResume(this);
        }
    }

}
