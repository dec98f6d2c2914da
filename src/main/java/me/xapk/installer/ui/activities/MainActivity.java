/*
 * Hosts the app's fragments in one container. onCreate shows HomeFragment and records the data Uri
 * of a VIEW intent in dataUri, and onNewIntent does the same for later VIEW intents. showFragment
 * swaps in other fragments on the back stack.
 */
package me.xapk.installer.ui.activities;

import common.HomeFragment;
import common.TitledFragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import me.xapk.installer.R;

import net.melvovia.sdk.stuff.MelvoviaAppCompatActivity;

public class MainActivity extends MelvoviaAppCompatActivity {

    public Uri dataUri;

    public void showFragment(Fragment fragment) {
        try {
            // The fragment must implement TitledFragment, whose title names the back-stack entry.
            // Otherwise the cast throws and is caught, so nothing is shown. Only the pop
            // transitions fade; forward navigation has no animation.
            getSupportFragmentManager().beginTransaction()
                    .addToBackStack(((TitledFragment) fragment).getTitle())
                    .setCustomAnimations(
                    0,
                    0,
                    android.R.anim.fade_in,
                    android.R.anim.fade_out)
                    .replace(R.id.dd, fragment)
                    .commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a2);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.dd, new HomeFragment())
                .commit();

        Intent i = getIntent();
        String action = i.getAction();
        if (Intent.ACTION_VIEW.equals(action) && i.getData() != null) {
            dataUri = i.getData();
            // Clearing the data means a later read of this intent no longer finds the Uri.
            // onNewIntent leaves its intent untouched.
            i.setData(null);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String action = intent.getAction();
        if (Intent.ACTION_VIEW.equals(action) && intent.getData() != null) {
            dataUri = intent.getData();
        }
    }
}
