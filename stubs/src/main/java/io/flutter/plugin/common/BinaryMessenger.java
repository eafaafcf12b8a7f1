/*
 * Stand-in for the Flutter embedding's BinaryMessenger (the engine is not had here). Messages are plain objects
 * handed on in process, not encoded bytes: a MethodCall to the platform; back, a reply or event envelope as the
 * standard codec shapes it: [value] success, [code, message, details] error, null not implemented / end of stream.
 */
package io.flutter.plugin.common;

public interface BinaryMessenger {
  interface BinaryReply {
    void reply(Object reply);
  }

  interface BinaryMessageHandler {
    void onMessage(Object message, BinaryReply reply);
  }

  /** Sends a message from the platform to the Dart side of the channel. */
  void send(String channel, Object message);

  void setMessageHandler(String channel, BinaryMessageHandler handler);
}
