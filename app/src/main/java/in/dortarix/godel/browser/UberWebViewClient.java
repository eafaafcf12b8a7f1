package in.dortarix.godel.browser;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import in.dortarix.godel.ui.DortarixBrowserFragment;
import in.dortarix.godel.ui.uber.UberController;

/**
 * The client of the uber's web view: each page it loads gets the uber script (GK), whose callbacks the app calls.
 */
public class UberWebViewClient extends WebViewClient {
    private final DortarixBrowserFragment fragment;

    public UberWebViewClient(DortarixBrowserFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        UberController.loadUberScript(view, fragment);
    }
}
