/*
 * Drives the PayTM pod's channel through PodsApp.call and checks each reply against the wallet
 * package that the package manager reports. shouldInvokePayTmApp answers from the installed
 * wallet's versionName. With 10.3.1 installed, invokePayTMApp starts an activity for result with
 * request code 9003. With 9.1.0 installed, it instead starts AJRJarvisSplash with a "bill" bundle.
 * pay() runs the whole round trip: the call, the started intent handed to
 * AJRRechargePaymentActivity, and that activity's result fed back to the host activity, after
 * which the reply holds the payment answer. The static PAID flag is shared by all tests and is
 * reset after each one.
 */
package com.obledex.pods.paytm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static com.obledex.pods.PodsApp.args;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import com.obledex.pods.PodsApp;
import net.one97.paytm.AJRRechargePaymentActivity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class PaytmPluginTest {
  private static final String CHANNEL = "com.obledex.pods/paytm/data";
  private final PodsApp pods = new PodsApp();

  @After
  public void unpaid() {
    // PAID is static, so a value set by one test would otherwise carry into the next; resetting it
    // here makes every test start unpaid.
    AJRRechargePaymentActivity.PAID = false;
  }

  /**
   * Registers a package named net.one97.paytm with the given versionName.
   * shouldInvokeFollowsTheWalletVersion installs three times and its answer changes after the
   * second install, so a later install takes the place of the earlier version.
   */
  private void installWallet(String version) {
    PackageInfo info = new PackageInfo();
    info.packageName = "net.one97.paytm";
    info.versionName = version;
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
  }

  private Object pay() {
    PodsApp.Reply reply = pods.call(CHANNEL, "invokePayTMApp",
        args("merchantAmount", "25.0", "internelTxnId", "T1", "txn_token", "tok", "mid", "M1"));
    // The intent comes from the host activity's record of activities started for result. Its
    // "orderid" extra carries the internelTxnId "T1" passed in the call.
    IntentForResult started = shadowOf(pods.app.get()).getNextStartedActivityForResult();
    assertEquals(9003, started.requestCode);
    assertEquals("T1", started.intent.getStringExtra("orderid"));
    // setup() takes the activity through its start-up callbacks, so the result code and intent it
    // set there can be read from its shadow and delivered to the host.
    Activity wallet = Robolectric.buildActivity(AJRRechargePaymentActivity.class, started.intent).setup().get();
    shadowOf(pods.app.get()).receiveResult(started.intent, shadowOf(wallet).getResultCode(),
        shadowOf(wallet).getResultIntent());
    // The reply is read only after receiveResult, because its value comes from the delivered
    // result rather than from call itself.
    return reply.value;
  }

  @Test
  public void walletMissing() {
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    // With checkActivities(true), Robolectric refuses intents that no installed activity resolves.
    // With no wallet package, the plugin answers false, replies failed, and records no started
    // activity.
    assertEquals(false, pods.call(CHANNEL, "shouldInvokePayTmApp", null).value);
    assertEquals("{error_message=PayTM Payment failed, status=failed}",
        pods.call(CHANNEL, "invokePayTMApp", args()).value.toString());
    assertNull(shadowOf(pods.app.get()).getNextStartedActivity());
  }

  @Test
  public void shouldInvokeFollowsTheWalletVersion() {
    installWallet("9.4.1");
    assertEquals(false, pods.call(CHANNEL, "shouldInvokePayTmApp", null).value);
    installWallet("8.5.9");
    assertEquals(true, pods.call(CHANNEL, "shouldInvokePayTmApp", null).value);
    installWallet("10.2.0");
    assertEquals(true, pods.call(CHANNEL, "shouldInvokePayTmApp", null).value);
    // A method name the plugin does not handle comes back as an error with this text rather than
    // as a value.
    assertEquals("PAYTM_001: Implementation not found!", pods.call(CHANNEL, "other", null).error);
  }

  @Test
  public void walletReplyAnswersThePayment() {
    installWallet("10.3.1");
    // PAID is still false here, so the first round trip answers failed; setting it true makes the
    // second answer success with the transaction id.
    assertEquals("{error_message=PayTM Payment failed, status=failed}", pay().toString());
    AJRRechargePaymentActivity.PAID = true;
    assertEquals("{paytmInternalTxnId=T1, status=success}", pay().toString());
  }

  @Test
  public void replyWithoutDataIsAwaitedOnlyWhenCancelled() {
    installWallet("9.1.0");
    // The other launch path is a plain startActivity. Here merchantAmount "5" is parsed into the
    // double 5.0 inside the "bill" bundle.
    PodsApp.Reply reply = pods.call(CHANNEL, "invokePayTMApp", args("merchantAmount", "5", "internelTxnId", "T2"));
    Intent started = shadowOf(pods.app.get()).getNextStartedActivity();
    assertEquals("net.one97.paytm.AJRJarvisSplash", started.getComponent().getClassName());
    assertEquals(5.0, started.getBundleExtra("bill").getDouble("nativeSdkForMerchantAmount"), 0);
    // In this test, RESULT_CANCELED with no data intent answers awaited and keeps the transaction
    // id, while code 7 with no data answers failed.
    shadowOf(pods.app.get()).receiveResult(started, Activity.RESULT_CANCELED, null);
    assertEquals("{error_message=Checking your payment, paytmInternalTxnId=T2, status=awaited}",
        reply.value.toString());
    reply = pods.call(CHANNEL, "invokePayTMApp", args("merchantAmount", "5", "internelTxnId", "T3"));
    shadowOf(pods.app.get()).receiveResult(shadowOf(pods.app.get()).getNextStartedActivity(), 7, null);
    assertEquals("{error_message=PayTM Payment failed, status=failed}", reply.value.toString());
  }
}
