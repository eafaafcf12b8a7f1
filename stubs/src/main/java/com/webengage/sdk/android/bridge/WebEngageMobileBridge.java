/* Stand-in for WebEngage's WebEngageMobileBridge (not served here): the JS bridge of WebEngage's web SDK; it offers the page nothing here. */
package com.webengage.sdk.android.bridge;

import android.content.Context;

public class WebEngageMobileBridge {
  public WebEngageMobileBridge(Context context) {}
}
