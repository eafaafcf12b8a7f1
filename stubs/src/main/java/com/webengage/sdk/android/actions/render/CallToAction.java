/* Stand-in for WebEngage's CallToAction (not served here): what a tap on a push or one of its buttons does. */
package com.webengage.sdk.android.actions.render;

public class CallToAction {
  public enum TYPE { LINK, LAUNCH_ACTIVITY }

  private final String id, text, action;
  private final boolean prime;
  private final TYPE type;

  CallToAction(String id, String text, String action, boolean prime, TYPE type) {
    this.id = id;
    this.text = text;
    this.action = action;
    this.prime = prime;
    this.type = type;
  }

  public String getId() {
    return id;
  }

  public String getText() {
    return text;
  }

  public String getAction() {
    return action;
  }

  public boolean isPrimeAction() {
    return prime;
  }

  public TYPE getType() {
    return type;
  }
}
