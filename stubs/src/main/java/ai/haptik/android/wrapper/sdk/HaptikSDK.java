/*
 * Stand-in for the Haptik chat SDK's HaptikSDK (a help-chat service, not had here): set-up, opening a
 * conversation and sign-out are logged under the tag "Haptik" instead of showing the chat.
 */
package ai.haptik.android.wrapper.sdk;

import ai.haptik.android.wrapper.sdk.model.InitData;
import ai.haptik.android.wrapper.sdk.model.SignupData;
import android.content.Context;
import android.util.Log;

public class HaptikSDK {
  private static InitData initData;

  public static void init(Context context, InitData data) {
    initData = data;
    Log.i("Haptik", "init " + data);
  }

  public static void loadConversation(SignupData data) {
    Log.i("Haptik", (initData == null ? "not initialised, no conversation for " : "conversation for ") + data);
  }

  public static void destroy() {
    initData = null;
    Log.i("Haptik", "destroy");
  }
}
