/*
 * Checks that AnalyticCookieStore's cookie is still returned after a second init on the same
 * context, and that setting null removes it.
 */
package com.vallalio.jg_clickstream_temp.clickstream.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnalyticCookieStoreTest {

  @Test
  public void cookieIsKeptAcrossInitsAndRemovedByNull() {
    Context context = RuntimeEnvironment.getApplication();
    AnalyticCookieStore.INSTANCE.init(context);
    assertNull(AnalyticCookieStore.INSTANCE.getAnalyticCookie());
    AnalyticCookieStore.INSTANCE.setAnalyticCookie("visit=42");
    // A repeated init on the same context does not drop a cookie set before it.
    AnalyticCookieStore.INSTANCE.init(context);
    assertEquals("visit=42", AnalyticCookieStore.INSTANCE.getAnalyticCookie());
    AnalyticCookieStore.INSTANCE.setAnalyticCookie(null);
    // Setting null is how the cookie is removed; the getter then answers null, as it did before
    // any cookie was set.
    assertNull(AnalyticCookieStore.INSTANCE.getAnalyticCookie());
  }
}
