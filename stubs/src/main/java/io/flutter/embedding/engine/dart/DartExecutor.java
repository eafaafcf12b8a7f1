/*
 * Stand-in for the Flutter embedding's DartExecutor (the engine is not had here): the engine's BinaryMessenger.
 * It routes channel messages in process; invokeMethod, listen and cancel play the Dart side of a channel.
 */
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DartExecutor implements BinaryMessenger {
  private final Map<String, BinaryMessageHandler> handlers = new HashMap<>();
  private final Map<String, EventChannel.EventSink> listeners = new HashMap<>();

  @Override
  public void setMessageHandler(String channel, BinaryMessageHandler handler) {
    if (handler == null) {
      handlers.remove(channel);
    } else {
      handlers.put(channel, handler);
    }
  }

  @Override
  public void send(String channel, Object message) {
    EventChannel.EventSink sink = listeners.get(channel);
    if (sink == null) {
      return;
    }
    if (message == null) {
      listeners.remove(channel);
      sink.endOfStream();
    } else {
      List<?> envelope = (List<?>) message;
      if (envelope.size() == 1) {
        sink.success(envelope.get(0));
      } else {
        sink.error((String) envelope.get(0), (String) envelope.get(1), envelope.get(2));
      }
    }
  }

  /** Dart side: calls a method on a channel; the result gets the reply (not implemented when nothing handles it). */
  public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result result) {
    BinaryMessageHandler handler = handlers.get(channel);
    if (handler == null) {
      result.notImplemented();
      return;
    }
    handler.onMessage(new MethodCall(method, arguments), reply -> {
      List<?> envelope = (List<?>) reply;
      if (envelope == null) {
        result.notImplemented();
      } else if (envelope.size() == 1) {
        result.success(envelope.get(0));
      } else {
        result.error((String) envelope.get(0), (String) envelope.get(1), envelope.get(2));
      }
    });
  }

  /** Dart side: listens to an event channel; its events reach the sink until cancel or end of stream. */
  public void listen(String channel, Object arguments, EventChannel.EventSink events) {
    listeners.put(channel, events);
    invokeMethod(channel, "listen", arguments, new MethodChannel.Result() {
      @Override
      public void success(Object result) {}

      @Override
      public void error(String errorCode, String errorMessage, Object errorDetails) {
        listeners.remove(channel);
        events.error(errorCode, errorMessage, errorDetails);
      }

      @Override
      public void notImplemented() {
        listeners.remove(channel);
        events.error("MissingPluginException", "No implementation found for listen on " + channel, null);
      }
    });
  }

  /** Dart side: cancels the listen on an event channel. */
  public void cancel(String channel, Object arguments) {
    if (listeners.remove(channel) != null) {
      BinaryMessageHandler handler = handlers.get(channel);
      if (handler != null) {
        handler.onMessage(new MethodCall("cancel", arguments), reply -> {});
      }
    }
  }
}
