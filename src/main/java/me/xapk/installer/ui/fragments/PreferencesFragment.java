/*
 * Shows the settings screen and guards the installer-type list preference. Each choice goes
 * through onInstallerTypeChanged, which checks premium status for type 1. For type 2 it checks the
 * Android version, an installed package's version and a runtime permission. Valid choices are
 * written to the AppSettings preferences and shown in the summary by updateSummary. When the
 * permission is missing, the change is rejected, and onRequestPermissionsResult later stores type
 * 2 if it is granted.
 */
package me.xapk.installer.ui.fragments;

import common.AppSettings;
import common.PremiumManager;
import common.TitledFragment;

import core.AdLogUtils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import me.xapk.installer.R;

public class PreferencesFragment extends PreferenceFragmentCompat implements TitledFragment {

    private static final int REQUEST_RUNTIME_PERMISSIONS = 4828;

    public AppSettings settings;
    public ListPreference installerTypePreference;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate because PreferenceFragmentCompat.onCreate calls
        // onCreatePreferences, whose updateSummary reads settings.
        settings = AppSettings.getInstance(requireContext());
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences, rootKey);
        installerTypePreference = findPreference("installer_type");
        installerTypePreference.setOnPreferenceChangeListener(this::onInstallerTypeChanged);
        updateSummary();
    }

    @Override
    public String getTitle() {
        return "Settings";
    }

    public boolean onInstallerTypeChanged(Preference preference, Object newValue){
        // Entry values are numeric strings. A value outside 0 to 2 matches no case, so valid stays
        // false and the change is refused.
        int type = Integer.parseInt((String) newValue);
        boolean valid = false;

        switch (type) {
            case 0:
                valid = true;
                break;
            case 1:
                if (!PremiumManager.getInstance().isPremium()){
                    AdLogUtils.showAlert(getContext(),R.string.fr,(dialog, which) -> {});
                    return false;
                }
                valid = true;
                break;
            case 2:
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    AdLogUtils.showAlert(getContext(),R.string.fo,(dialog, which) -> {});
                    return false;
                }

                Context context = requireContext();
                boolean available = false;
                try {
                    // A missing package throws NameNotFoundException, which leaves available
                    // false. An installed package needs versionCode 183 or higher.
                    available = context.getPackageManager().getPackageInfo("moe.shizuku.privileged.api", 0).versionCode >= 183;
                } catch (PackageManager.NameNotFoundException ignored) {}
                if (!available) {
                    AdLogUtils.showAlert(getContext(),R.string.fn,(dialog, which) -> {});
                    return false;
                }

                String[] permissions = new String[]{"moe.shizuku.manager.permission.API_V23"};
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    for (String permission : permissions) {
                        if (ContextCompat.checkSelfPermission(requireContext(), permission) == PackageManager.PERMISSION_DENIED) {
                            // Rejects the change for now. If the user grants the permission,
                            // onRequestPermissionsResult saves type 2 itself.
                            requestPermissions(permissions, REQUEST_RUNTIME_PERMISSIONS);
                            return false;
                        }
                    }
                }
                valid = true;
                break;
        }
        if (valid) {
            settings.preferences.edit().putString("installer_type", String.valueOf(type)).apply();
            // Keeps the list preference's default in step with the choice just stored.
            preference.setDefaultValue(newValue);
            updateSummary();
        }
        return valid;
    }

    public final void updateSummary() {
        // The stored installer index picks an entry from the type-name array, so index 2 picks the
        // third name, which is then formatted into the summary string.
        installerTypePreference.setSummary(getResources().getString(R.string.fp,
                getResources().getStringArray(R.array.d)[settings.getInstallerTypeIndex()]));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_RUNTIME_PERMISSIONS) {
            // Only the first result is checked, because the request asks for a single permission.
            if ((grantResults.length > 0) && (grantResults[0] != PackageManager.PERMISSION_DENIED)) {
                settings.preferences.edit().putString("installer_type", String.valueOf(2)).apply();
                updateSummary();
            } else AdLogUtils.showAlert(getContext(),R.string.f5,(dialog, which) -> {});
        }
    }

}
