/*
 * Stand-in for the Flutter embedding's MethodCall (the engine is not had here): one call from the Dart side.
 */
package io.flutter.plugin.common;

public class MethodCall {
  public final String method;
  public final Object arguments;

  public MethodCall(String method, Object arguments) {
    this.method = method;
    this.arguments = arguments;
  }

  @SuppressWarnings("unchecked")
  public <T> T arguments() {
    return (T) arguments;
  }
}
