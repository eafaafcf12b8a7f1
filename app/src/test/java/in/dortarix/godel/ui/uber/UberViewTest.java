/*
 * Exercises the uber, a second WebView page shown over the payment page as a dialog or a sliding
 * layer, through the payment page's bridge commands. Before each test, init_uber_on_start is
 * enabled on a fresh lab service, the browser is opened with OtpScreenTest.open, and the
 * UberController is taken from its first fragment. The tests then check whether the dialog or
 * layer is showing and whether the float button is visible. They also check the scripts last
 * evaluated in both the uber's WebView and the payment WebView.
 */
package in.dortarix.godel.ui.uber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import com.obledex.pods.dortarix.DortarixPluginTest;
import in.dortarix.godel.R;
import in.dortarix.godel.ui.OtpScreenTest;
import in.dortarix.godel.core.WebLabService;
import in.dortarix.godel.ui.DortarixBrowserFragment;
import in.dortarix.juspaysafe.DortarixSafeBrowser;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DortarixPluginTest.PostingWebView.class)
public class UberViewTest {
  private DortarixSafeBrowser browser;
  private WebView web;
  private UberController controller;

  @Before
  public void openBrowser() {
    // A new lab service for every test, so flags set elsewhere do not carry over.
    // init_uber_on_start is the only flag turned on here.
    WebLabService.setInstance(new WebLabService());
    WebLabService.getInstance().enable("init_uber_on_start");
    browser = OtpScreenTest.open();
    web = browser.findViewById(R.id.dortarix_webview);
    // Expects the DortarixBrowserFragment at index 0 of the browser's fragment manager.
    controller = ((DortarixBrowserFragment) browser.getSupportFragmentManager().getFragments().get(0)).getUberController();
  }

  private void page(String command, String argument) {
    OtpScreenTest.page(web, command, argument);
  }

  private void create(String type, JSONObject properties) throws Exception {
    // JSONObject.put changes the caller's object and returns it, so type is added to the
    // properties passed in before they are nested under "properties".
    page("CREATE_UBER", new JSONObject().put("name", "help").put("data", "d1")
        .put("properties", properties.put("type", type)).toString());
  }

  private String uberJs() {
    // Null until the uber's WebView has evaluated a script.
    return shadowOf(controller.getWebView()).getLastEvaluatedJavascript();
  }

  private View floatButton() {
    return browser.findViewById(R.id.uber_float_btn);
  }

  @Test
  public void createUberShowsItsDialogWithTheUberPageAndScript() throws Exception {
    create("dialog", new JSONObject().put("showOnLoad", true));
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    // The uber's WebView must sit inside the dialog's window.
    assertEquals(dialog.getWindow().getDecorView(), controller.getWebView().getRootView());
    assertTrue(shadowOf(controller.getWebView()).getLastLoadDataWithBaseURL().data.contains("uber_data"));
    // The injected script defines GK, the object that later calls such as onData go through.
    assertTrue(uberJs(), uberJs().contains("var GK"));
    page("SEND_DATA_TO_UBER", "it's paid");
    // The text arrives as a double-quoted JavaScript literal, so its single quote passes
    // unchanged. Errors thrown in the page are swallowed by the try/catch.
    assertEquals("try { GK.onData(\"it's paid\") } catch(err) {}", uberJs());
  }

  @Test
  public void dismissTellsBothPagesAndTheFloatButtonReopensTheDialog() throws Exception {
    // An upper-case type is accepted; the dismiss script below shows it as "dialog".
    create("DIALOG", new JSONObject().put("showOnLoad", true).put("showFButtonOnDismiss", true));
    page("DISMISS_UBER", null);
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertFalse(dialog.isShowing());
    // onUberDismiss receives the properties as JSON inside a single-quoted string.
    assertTrue(uberJs(), uberJs().startsWith("try { GK.onUberDismiss('{\"showOnLoad\":true,\"type\":\"dialog\""));
    // The payment page gets the same dismiss script.
    assertEquals(uberJs(), shadowOf(web).getLastEvaluatedJavascript());
    // Because showFButtonOnDismiss is set, the float button appears after the dismiss. Tapping it
    // reopens the dialog and hides the button again.
    assertEquals(View.VISIBLE, floatButton().getVisibility());
    floatButton().performClick();
    assertTrue(dialog.isShowing());
    assertEquals(View.GONE, floatButton().getVisibility());
    page("DESTROY_UBER", null);
    assertFalse(dialog.isShowing());
  }

  @Test
  public void showUberReopensTheDismissedUberAtItsNewSizeOrAsItsButton() throws Exception {
    create("dialog", new JSONObject().put("showOnLoad", true));
    page("DISMISS_UBER", null);
    page("SHOW_UBER", new JSONObject().put("width", 100).put("height", 50).toString());
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    // Width and height are given in dp and converted with the screen density. At density 2, a
    // width of 100 becomes 200 px.
    float density = browser.getResources().getDisplayMetrics().density;
    assertEquals(Math.round(100 * density), dialog.getWindow().getAttributes().width);
    assertEquals(Math.round(50 * density), dialog.getWindow().getAttributes().height);
    page("DISMISS_UBER", null);
    // tempMin brings back only the float button and leaves the dialog closed.
    page("SHOW_UBER", new JSONObject().put("tempMin", true).toString());
    assertFalse(dialog.isShowing());
    assertEquals(View.VISIBLE, floatButton().getVisibility());
  }

  @Test
  public void aSlidingUberChangesVisibilityAndTellsThePagesWhenItCloses() throws Exception {
    create("sliding_uber", new JSONObject().put("showOnLoad", true).put("background", "translucent"));
    // The SlidingLayer is three levels above the uber's WebView; this cast relies on that nesting.
    SlidingLayer layer = (SlidingLayer) ((View) controller.getWebView().getParent()).getParent().getParent();
    assertTrue(layer.isOpened());
    assertEquals(View.VISIBLE, layer.getVisibility());
    // Each call toggles the layer. The first closes it and sends the dismiss script; the second
    // opens it again.
    page("CHANGE_UBER_VISIBILITY", null);
    assertFalse(layer.isOpened());
    assertTrue(uberJs(), uberJs().startsWith("try { GK.onUberDismiss('{\"showOnLoad\":true,\"type\":\"sliding_uber\""));
    // The layer turns GONE only after its closing work has run on the looper, so the clock is
    // moved a second first.
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    assertEquals(View.GONE, layer.getVisibility());
    page("CHANGE_UBER_VISIBILITY", null);
    assertTrue(layer.isOpened());
  }

  @Test
  public void dismissHandsThePagesDataWithAQuoteAsOneString() throws Exception {
    for (String type : new String[] {"dialog", "sliding_uber"}) {
      page("CREATE_UBER", new JSONObject().put("name", "help").put("data", "it's")
          .put("properties", new JSONObject().put("type", type).put("showOnLoad", true)).toString());
      page("DISMISS_UBER", null);
      // For both uber types, the quote in "it's" must arrive escaped as \' so it does not end the
      // single-quoted string that holds the JSON early.
      assertTrue(uberJs(), uberJs().contains("\"data\":\"it\\'s\"}')"));
      assertEquals(uberJs(), shadowOf(web).getLastEvaluatedJavascript());
    }
  }

  @Test
  public void aDialogAfterASlidingUberShowsTheUberPageAgain() throws Exception {
    // After switching type twice, the uber's WebView must move back into the newest dialog's
    // window.
    create("dialog", new JSONObject().put("showOnLoad", true));
    create("sliding_uber", new JSONObject().put("showOnLoad", true));
    create("dialog", new JSONObject().put("showOnLoad", true));
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    assertEquals(dialog.getWindow().getDecorView(), controller.getWebView().getRootView());
  }

  @Test
  public void withoutAFloatButtonTheUberShowsNoButton() throws Exception {
    ((ViewGroup) floatButton().getParent()).removeView(floatButton());
    // Built after the float button was removed from the layout, so this controller has no button
    // to find.
    controller = new UberController((DortarixBrowserFragment) browser.getSupportFragmentManager().getFragments().get(0));
    controller.showUber("help", new JSONObject().put("type", "dialog").put("showFButtonOnLoad", true), null);
    controller.restoreUber(true);
    // showFButtonOnLoad asks for a button, but with none present the uber does not count as
    // visible.
    assertFalse(controller.isUberVisible());
  }

  @Test
  public void anIllegalTypeShowsNothing() throws Exception {
    // An unknown type creates neither a dialog nor an uber.
    create("popup", new JSONObject().put("showOnLoad", true));
    assertNull(ShadowDialog.getLatestDialog());
    assertNull(controller.getUber());
  }
}
