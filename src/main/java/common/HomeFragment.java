/*
 * Builds the home screen in code as a single full-width button, which is also the fragment's whole
 * view. The button opens the settings fragment through the host activity. The fragment gives
 * "Home" as its title.
 */
package common;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import me.xapk.installer.R;
import me.xapk.installer.ui.activities.MainActivity;
import me.xapk.installer.ui.fragments.PreferencesFragment;

/**
 * The main screen's first fragment; its one entry opens the settings screen.
 */
public class HomeFragment extends Fragment implements TitledFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Button settings = new Button(requireContext());
        settings.setId(R.id.settings);
        settings.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        settings.setText(R.string.settings);
        // The host activity is cast to MainActivity, so this fragment must be hosted there or the
        // click throws ClassCastException.
        settings.setOnClickListener(v -> ((MainActivity) requireActivity()).showFragment(new PreferencesFragment()));
        return settings;
    }

    @Override
    public String getTitle() {
        return "Home";
    }
}
