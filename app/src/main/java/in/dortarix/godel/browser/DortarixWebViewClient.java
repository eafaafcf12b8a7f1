package in.dortarix.godel.browser;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import in.dortarix.godel.ui.DortarixBrowserFragment;

/**
 * The client of the bank pages' web view: tells the browser fragment when a page of its end URLs (a URL that
 * starts with one of them) starts loading.
 */
public class DortarixWebViewClient extends WebViewClient {
    private final DortarixBrowserFragment browserFragment;

    public DortarixWebViewClient(DortarixBrowserFragment browserFragment) {
        this.browserFragment = browserFragment;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        for (String endUrl : browserFragment.getEndUrls()) {
            if (url.startsWith(endUrl)) {
                browserFragment.onEndUrlReached(view, url);
                return;
            }
        }
    }

    private String currentFragment;

    /** Notes the fragment shown over the page. */
    public void setCurrentFragment(String fragmentName) {
        currentFragment = fragmentName;
    }

    /** Puts the OTP into the page's OTP field and submits its form. */
    public void submitOtp(String otp) {
        browserFragment.getWebView().evaluateJavascript("(function(){var f=document.querySelector("
                + "'input[name=otp],input[type=password],input[type=tel],input[type=number]');"
                + "if(f){f.value='" + otp.replaceAll("[^0-9A-Za-z]", "") + "';if(f.form){f.form.submit();}}})()", null);
    }
}
