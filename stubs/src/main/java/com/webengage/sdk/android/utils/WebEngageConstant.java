/* Stand-in for WebEngage's WebEngageConstant (not served here). */
package com.webengage.sdk.android.utils;

public class WebEngageConstant {
  public enum STYLE { BIG_PICTURE, BIG_TEXT }
}
