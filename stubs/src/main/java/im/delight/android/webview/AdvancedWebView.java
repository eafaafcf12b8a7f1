/*
 * Stand-in for im.delight.android.webview.AdvancedWebView (JitPack only, not served here): a WebView that
 * reports page start, finish and errors to its Listener and hands URL decisions to the client the app sets.
 */
package im.delight.android.webview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class AdvancedWebView extends WebView {
  private Listener listener;
  private WebViewClient customClient;

  public interface Listener {
    void onPageStarted(String url, Bitmap favicon);

    void onPageFinished(String url);

    void onPageError(int errorCode, String description, String failingUrl);

    void onDownloadRequested(String url, String suggestedFilename, String mimeType, long contentLength, String contentDisposition, String userAgent);

    void onExternalPageRequest(String url);
  }

  public AdvancedWebView(Context context) {
    super(context);
    init();
  }

  public AdvancedWebView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  private void init() {
    super.setWebViewClient(new WebViewClient() {
      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if (listener != null) listener.onPageStarted(url, favicon);
        if (customClient != null) customClient.onPageStarted(view, url, favicon);
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        if (listener != null) listener.onPageFinished(url);
        if (customClient != null) customClient.onPageFinished(view, url);
      }

      @Override
      @SuppressWarnings("deprecation")
      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        if (listener != null) listener.onPageError(errorCode, description, failingUrl);
        if (customClient != null) customClient.onReceivedError(view, errorCode, description, failingUrl);
      }

      @Override
      @SuppressWarnings("deprecation")
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return customClient != null && customClient.shouldOverrideUrlLoading(view, url);
      }
    });
  }

  public void setListener(Activity activity, Listener listener) {
    this.listener = listener;
  }

  @Override
  public void setWebViewClient(WebViewClient client) {
    customClient = client;
  }

  /** Results of file choosers; this stand-in opens none. */
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {}

  /** Goes back in the history if it can; true when there is nothing to go back to. */
  public boolean onBackPressed() {
    if (canGoBack()) {
      goBack();
      return false;
    }
    return true;
  }

  public void onDestroy() {
    removeAllViews();
    destroy();
  }
}
