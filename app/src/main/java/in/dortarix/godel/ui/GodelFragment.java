package in.dortarix.godel.ui;

import android.app.Activity;

import androidx.fragment.app.Fragment;

/**
 * The base of the payment browser's fragments.
 */
public class GodelFragment extends Fragment {
    public Activity getHostActivity() {
        return getActivity();
    }
}
