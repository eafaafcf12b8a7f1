/*
 * Stands in for the audience websocket server (the real one cannot be had here). It serves the same protocol on
 * loop-back at ws://127.0.0.1:<port>/ws/<org>/<userId>/<token>: cm-inapp-list is answered with sm-inapp-list (the
 * user's in-app messages), cm-inapp-delete deletes the message with that trackingid (and, with notify, sends
 * sm-inapp-delete to the user's sockets), sm-mission-status goes to each socket that opens, and each line
 * "<userId> <message JSON>" read from standard input is held and pushed as sm-inapp.
 * Arguments: <port> <file.json>, the file holding per user {"inapp": [{"trackingid": .., ..}], "mission": {..}}.
 */
package com.obledex.audience_server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public final class AudienceServer {
  private final JsonObject users;
  private final Map<String, List<WebSocket>> sockets = new ConcurrentHashMap<>();

  public AudienceServer(JsonObject users) {
    this.users = users;
  }

  public static void main(String[] args) throws Exception {
    AudienceServer audience = new AudienceServer(JsonParser.parseReader(new FileReader(args[1])).getAsJsonObject());
    MockWebServer server = new MockWebServer();
    server.setDispatcher(new Dispatcher() {
      @Override
      public MockResponse dispatch(RecordedRequest request) {
        String[] path = request.getRequestUrl().pathSegments().toArray(new String[0]);
        if (path.length != 4 || !path[0].equals("ws") || path[3].isEmpty()) {
          return new MockResponse().setResponseCode(404);
        }
        return new MockResponse().withWebSocketUpgrade(audience.listener(path[2]));
      }
    });
    server.start(InetAddress.getByName("127.0.0.1"), Integer.parseInt(args[0]));
    System.out.println("audience server: ws://127.0.0.1:" + server.getPort() + " (the url for init)");
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    for (String line; (line = in.readLine()) != null; ) {
      String[] parts = line.trim().split("\\s+", 2);
      if (parts.length == 2) {
        audience.push(parts[0], JsonParser.parseString(parts[1]));
      }
    }
  }

  private synchronized JsonObject user(String userId) {
    if (!users.has(userId)) {
      users.add(userId, new JsonObject());
    }
    JsonObject user = users.getAsJsonObject(userId);
    if (!user.has("inapp")) {
      user.add("inapp", new JsonArray());
    }
    return user;
  }

  private static String frame(String action, JsonElement data) {
    JsonObject frame = new JsonObject();
    frame.addProperty("action", action);
    frame.add("data", data);
    return frame.toString();
  }

  private void sendAll(String userId, String frame) {
    for (WebSocket ws : sockets.getOrDefault(userId, List.of())) {
      ws.send(frame);
    }
  }

  synchronized void push(String userId, JsonElement message) {
    user(userId).getAsJsonArray("inapp").add(message);
    sendAll(userId, frame("sm-inapp", message));
  }

  private synchronized void receive(String userId, WebSocket ws, String text) {
    JsonObject request = JsonParser.parseString(text).getAsJsonObject();
    String action = request.has("action") ? request.get("action").getAsString() : "";
    JsonArray inapp = user(userId).getAsJsonArray("inapp");
    if (action.equals("cm-inapp-list")) {
      ws.send(frame("sm-inapp-list", inapp));
    } else if (action.equals("cm-inapp-delete")) {
      JsonObject data = request.getAsJsonObject("data");
      JsonElement id = data.get("trackingid");
      for (int i = inapp.size() - 1; i >= 0; i--) {
        if (id.equals(inapp.get(i).getAsJsonObject().get("trackingid"))) {
          inapp.remove(i);
        }
      }
      if (data.has("notify") && data.get("notify").getAsBoolean()) {
        JsonObject deleted = new JsonObject();
        deleted.add("trackingid", id);
        sendAll(userId, frame("sm-inapp-delete", deleted));
      }
    }
    System.out.println(userId + " < " + text);
  }

  private WebSocketListener listener(String userId) {
    return new WebSocketListener() {
      @Override
      public void onOpen(WebSocket ws, Response response) {
        sockets.computeIfAbsent(userId, k -> new CopyOnWriteArrayList<>()).add(ws);
        JsonObject user = user(userId);
        if (user.has("mission")) {
          ws.send(frame("sm-mission-status", user.get("mission")));
        }
        System.out.println(userId + " connected");
      }

      @Override
      public void onMessage(WebSocket ws, String text) {
        receive(userId, ws, text);
      }

      @Override
      public void onClosing(WebSocket ws, int code, String reason) {
        ws.close(code, null);
      }

      @Override
      public void onClosed(WebSocket ws, int code, String reason) {
        sockets.get(userId).remove(ws);
      }

      @Override
      public void onFailure(WebSocket ws, Throwable t, Response response) {
        sockets.get(userId).remove(ws);
      }
    };
  }
}
