/*
 * Stand-in for the click-stream collecting server (not to be had here) behind ClickStreamAnalytics: takes
 * POST /click/track on loop-back, keeps and prints each payload with the cookie it came with, and answers 200
 * with a Set-Cookie naming the visit (the cookie it got, or a new one).
 * Start: main [port] (default 8088); the app's init takes http://127.0.0.1:<port>/ as its url.
 */
package com.vallalio.clickstream_server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ClickStreamServer {
  /** What one POST brought: its cookie header (or null) and its JSON body. */
  public static final class Received {
    public final String cookie;
    public final String body;

    Received(String cookie, String body) {
      this.cookie = cookie;
      this.body = body;
    }
  }

  private final HttpServer server;
  private final List<Received> received = new CopyOnWriteArrayList<>();
  private int visits;

  public ClickStreamServer(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/click/track", this::track);
  }

  private synchronized void track(HttpExchange exchange) throws IOException {
    if (!"POST".equals(exchange.getRequestMethod())) {
      exchange.sendResponseHeaders(405, -1);
      exchange.close();
      return;
    }
    String cookie = exchange.getRequestHeaders().getFirst("cookie");
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    received.add(new Received(cookie, body));
    System.out.println("POST /click/track cookie=" + cookie + " " + body);
    String visit = cookie != null && cookie.startsWith("jg_visit=") ? cookie : "jg_visit=" + (++visits);
    exchange.getResponseHeaders().add("Set-Cookie", visit);
    exchange.sendResponseHeaders(200, -1);
    exchange.close();
  }

  public List<Received> received() {
    return received;
  }

  public String url() {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
  }

  public void start() {
    server.start();
  }

  public static void main(String[] args) throws IOException {
    ClickStreamServer server = new ClickStreamServer(args.length > 0 ? Integer.parseInt(args[0]) : 8088);
    server.start();
    System.out.println("click-stream server at " + server.url());
  }
}
