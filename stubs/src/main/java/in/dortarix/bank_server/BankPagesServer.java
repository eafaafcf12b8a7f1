/*
 * Stand-in for the bank pages that the Dortarix payment browser opens on actionUrl (a billing service that cannot
 * be had here): a plain HTTP server on loop-back. A payment POSTed to any path (its message as the body) is kept
 * and sent on to the merchant's return URL, the one registered with the bank (an argument here), with
 * "?status=f": every payment ends UNPAID. Only a test may set payments paid (setPaid), then "?status=s".
 * Start: java in.dortarix.bank_server.BankPagesServer <port> <returnUrl>   (README)
 */
package in.dortarix.bank_server;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BankPagesServer {
  private final HttpServer server;
  private final List<String> payments = Collections.synchronizedList(new ArrayList<>());
  private volatile boolean paid;

  public BankPagesServer(int port, String returnUrl) throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", exchange -> {
      if (exchange.getRequestMethod().equals("POST")) {
        payments.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        exchange.getResponseHeaders().add("Location", returnUrl + "?status=" + (paid ? "s" : "f"));
        exchange.sendResponseHeaders(302, -1);
      } else {
        exchange.sendResponseHeaders(405, -1);
      }
      exchange.close();
    });
    server.start();
  }

  /** The address of the bank's payment page. */
  public String url() {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/pay";
  }

  /** The messages of the payments received, in order. */
  public List<String> payments() {
    return payments;
  }

  /** For tests only: the payments from now on end paid. */
  public void setPaid(boolean paid) {
    this.paid = paid;
  }

  public void stop() {
    server.stop(0);
  }

  public static void main(String[] args) throws IOException {
    BankPagesServer bank = new BankPagesServer(Integer.parseInt(args[0]), args[1]);
    System.out.println("bank pages at " + bank.url() + ", every payment ends unpaid");
  }
}
