/*
 * Tests the Haptik channel through init, register, launch, logout and dispose, checking each step
 * by the lines logged under the "Haptik" tag. init takes string flags: showHeader "false" is
 * expected to become noHeader=true, and "yes" for typing suggestions to become false. After
 * dispose, a call the channel handled before, launch, answers notImplemented.
 */
package com.obledex.pods.haptik;

import static com.obledex.pods.PodsApp.args;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obledex.pods.PodsApp;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class HaptikFlutterPluginTest {
  private static final String CHANNEL = "com.obledex.pods/haptik/data";
  private final PodsApp pods = new PodsApp();

  /**
   * All messages under the "Haptik" tag, in order.
   */
  private List<String> chat() {
    List<String> lines = new ArrayList<>();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Haptik")) lines.add(item.msg);
    return lines;
  }

  @Test
  public void initRegisterLaunchLogoutDispose() {
    assertTrue(pods.call(CHANNEL, "init", args("showHeader", "false", "enableTypingSuggestions", "yes")).answered);
    assertEquals("init primaryColor=#650403 composerPlaceholder=Type message.... noHeader=true language=en"
        + " typingSuggestions=false", chat().get(0));
    assertTrue(pods.call(CHANNEL, "register", args("userId", "u1", "userName", "Asha", "authToken", "t",
        "customProperties", args("tier", "gold"))).answered);
    assertTrue(pods.call(CHANNEL, "launch", null).answered);
    // The registered user shows up only at launch, with defaults for mobile, email and sign-up
    // type.
    assertEquals("conversation for authId=u1 userName=Asha mobileNo= email= signupType=third_party"
        + " authCode present=true customData={\"tier\":\"gold\"}", chat().get(1));
    assertTrue(pods.call(CHANNEL, "logout", null).answered);
    assertEquals("destroy", chat().get(2));
    assertEquals("notImplemented", pods.call(CHANNEL, "other", null).error);
    assertTrue(pods.call(CHANNEL, "dispose", null).answered);
    // dispose stops the channel from handling calls.
    assertEquals("notImplemented", pods.call(CHANNEL, "launch", null).error);
  }
}
