/*
 * Stand-in for the Razorpay checkout SDK's details of one UPI app (obfuscated name i_2): name, icon as a PNG data
 * URI, package name.
 */
package com.razorpay;

public class i_2 {
  private final String appName;
  private final String icon;
  private final String packageName;

  i_2(String appName, String icon, String packageName) {
    this.appName = appName;
    this.icon = icon;
    this.packageName = packageName;
  }

  public String a() {
    return appName;
  }

  public String b() {
    return icon;
  }

  public String c() {
    return packageName;
  }
}
