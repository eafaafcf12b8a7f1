package in.dortarix.godel.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The web view that shows the bank pages of a payment.
 */
public class DortarixWebView extends WebView {
    public DortarixWebView(Context context) {
        super(context);
    }

    public DortarixWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
