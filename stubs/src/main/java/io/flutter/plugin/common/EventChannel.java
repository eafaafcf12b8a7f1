/*
 * Stand-in for the Flutter embedding's EventChannel (the engine is not had here): the Dart side's "listen" and
 * "cancel" calls reach the StreamHandler; its sink's events go to the Dart side through the messenger.
 */
package io.flutter.plugin.common;

import java.util.Arrays;

public class EventChannel {
  public interface EventSink {
    void success(Object event);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void endOfStream();
  }

  public interface StreamHandler {
    void onListen(Object arguments, EventSink events);

    void onCancel(Object arguments);
  }

  private final BinaryMessenger messenger;
  private final String name;

  public EventChannel(BinaryMessenger messenger, String name) {
    this.messenger = messenger;
    this.name = name;
  }

  public void setStreamHandler(StreamHandler handler) {
    messenger.setMessageHandler(name, handler == null ? null : (message, reply) -> {
      MethodCall call = (MethodCall) message;
      MethodChannel.Result result = MethodChannel.replier(reply);
      // Unlike Flutter's EventChannel, a repeat listen does not call onCancel on the earlier
      // stream first.
      if (call.method.equals("listen")) {
        handler.onListen(call.arguments, new EventSink() {
          @Override
          public void success(Object event) {
            messenger.send(name, Arrays.asList(event));
          }

          @Override
          public void error(String errorCode, String errorMessage, Object errorDetails) {
            messenger.send(name, Arrays.asList(errorCode, errorMessage, errorDetails));
          }

          @Override
          public void endOfStream() {
            messenger.send(name, null);
          }
        });
        result.success(null);
      } else if (call.method.equals("cancel")) {
        // A cancel with no active stream still reaches onCancel and succeeds, where Flutter
        // answers it with an error.
        handler.onCancel(call.arguments);
        result.success(null);
      } else {
        result.notImplemented();
      }
    });
  }
}
