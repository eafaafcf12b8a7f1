/*
 * Stand-in for the Flutter embedding's MethodChannel (the engine is not had here): hands the calls that the
 * messenger routes on this channel to the handler, and its result back as a reply envelope. As Flutter's own, a
 * runtime exception thrown by the handler is logged and answered as an error: code "error", the exception's
 * message, its stack trace as details.
 */
package io.flutter.plugin.common;

import java.util.Arrays;

public class MethodChannel {
  public interface Result {
    void success(Object result);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void notImplemented();
  }

  public interface MethodCallHandler {
    void onMethodCall(MethodCall call, Result result);
  }

  private final BinaryMessenger messenger;
  private final String name;

  public MethodChannel(BinaryMessenger messenger, String name) {
    this.messenger = messenger;
    this.name = name;
  }

  public void setMethodCallHandler(MethodCallHandler handler) {
    messenger.setMessageHandler(name, handler == null ? null : (message, reply) -> {
      try {
        handler.onMethodCall((MethodCall) message, replier(reply));
      } catch (RuntimeException e) {
        io.flutter.Log.e("MethodChannel#" + name, "Failed to handle method call", e);
        replier(reply).error("error", e.getMessage(), android.util.Log.getStackTraceString(e));
      }
    });
  }

  static Result replier(BinaryMessenger.BinaryReply reply) {
    return new Result() {
      @Override
      public void success(Object result) {
        reply.reply(Arrays.asList(result));
      }

      @Override
      public void error(String errorCode, String errorMessage, Object errorDetails) {
        reply.reply(Arrays.asList(errorCode, errorMessage, errorDetails));
      }

      @Override
      public void notImplemented() {
        reply.reply(null);
      }
    };
  }
}
