/*
 * Static fields carry the params, end URLs and callback from start to onCreate, since the launch
 * Intent has no extras. start must therefore run before the activity is created, and a second
 * start replaces the first payment's values. onCreate records the instance so exit can finish it.
 */
package in.dortarix.juspaysafe;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import in.dortarix.godel.ui.DortarixBrowserFragment;

/**
 * The payment browser: an activity hosting DortarixBrowserFragment on the page of the params given to start.
 * One payment runs at a time; exit closes its browser.
 */
public class DortarixSafeBrowser extends FragmentActivity {
    private static String[] endUrls = new String[0];
    private static BrowserParams browserParams;
    private static BrowserCallback browserCallback;
    private static DortarixSafeBrowser current;

    /**
     * The URLs stay in force for every later browser until replaced; by default there are none.
     */
    public static void setEndUrls(String[] urls) {
        endUrls = urls;
    }

    public static void start(Activity activity, BrowserParams params, BrowserCallback callback) {
        browserParams = params;
        browserCallback = callback;
        activity.startActivity(new Intent(activity, DortarixSafeBrowser.class));
    }

    public static void exit() {
        if (current != null) {
            current.finish();
            current = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        current = this;
        ActionBar actionBar = getActionBar();
        // browserParams is read without a null check, so onCreate relies on start having run
        // earlier in this process.
        if (actionBar != null && browserParams.getActionBarBackgroundColor() != null) {
            actionBar.setBackgroundDrawable(browserParams.getActionBarBackgroundColor());
        }
        // After a recreate the fragment manager restores the fragment itself, so adding one here
        // would stack two.
        if (savedInstanceState == null) {
            DortarixBrowserFragment fragment = new DortarixBrowserFragment();
            fragment.setBrowserParams(browserParams, endUrls, browserCallback);
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        }
    }
}
