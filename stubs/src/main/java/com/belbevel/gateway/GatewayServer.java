/*
 * Stand-in for the TechPro payment gateway that com.belbevel.android.payment calls (a billing service that cannot
 * be had here) and for the bank pages it sends the payer to: a plain HTTP server on loop-back.
 *   POST /pmi          the payment methods and banks for a checkout (refused: 400 with {code, desc})
 *   POST /transaction  request type "T" starts a payment on a bank and names its bank page, "SV" tells its status,
 *                      "TUI" starts a payment that an app/SDK completes (Amazon Pay, "11980")
 *   POST /bank         the bank page; its form posts /bank/submit, which sends the browser to /return
 *   POST /log          the payment screens' event log
 *   POST /amazonpay/sign    signs and encrypts an Amazon Pay order (INR only) for the Amazon Pay SDK
 *   POST /amazonpay/verify  checks the SDK's answer (signature, amount, SUCCESS) and completes the payment
 *   POST /api/CommonAPI/VPAValidation  whether a VPA exists (its handle is one of a UPI handler's)
 * UPI: "TUI" starts a payment through a UPI app ("I" banks) or Google Pay (a handler with configurations), "TWU",
 * "TWUR" (and saves the VPA for the consumer) and "TWVU" (a saved VPA) a collect request; "SV" tells their status,
 * pending ("0396") until paid or aborted (transaction type "ABORT").
 * Every payment ends UNPAID (status "0399"); only a test may set one paid (setPaid).
 * Start: java com.belbevel.gateway.GatewayServer [port]   (README)
 */
package com.belbevel.gateway;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class GatewayServer {
  /** The banks of each payment method ("A" cash cards, "E" EMI, "N" NEFT/RTGS, "W" wallets): {name, code, top or other}. */
  private static final Map<String, String[][]> BANKS = Map.of(
      "A", new String[][] {{"City Cash Card", "470", "top"}, {"Metro Cash Card", "480", "top"}, {"Rural Cash Card", "490", "other"}},
      "E", new String[][] {{"Union Bank EMI", "510", "top"}, {"Coastal Bank EMI", "520", "other"}},
      "N", new String[][] {{"NEFT RTGS EFMS", "610", "top"}},
      "W", new String[][] {{"Amazon Pay", "11980", "top"}, {"City Wallet", "710", "top"}, {"Metro Money", "720", "other"}},
      "U", new String[][] {{"UPI Collect", "2010", "top"}}, "I", new String[][] {{"UPI Intent", "3090", "top"}});
  private static final Map<String, String> GROUPS = Map.of("A", "cashCards", "E", "emiBanks", "N", "nEFTRTGS", "W", "wallets",
      "U", "upi", "I", "upiIntent");
  /** The codes paid through "TUI" and an app or SDK rather than a bank page. */
  private static final String AMAZON_PAY = "11980";
  private static final Set<String> TUI_BANKS = Set.of(AMAZON_PAY);
  /** The UPI handlers: {id, text, bank code, VPA handles; Google Pay's has configurations}. */
  private static final List<Map<String, Object>> HANDLERS = List.of(
      Map.of("id", "others", "text", "Other UPI ID", "bankCode", "2010", "psp", List.of(), "configurations", List.of()),
      Map.of("id", "okbank", "text", "OK Bank", "bankCode", "2020", "psp", List.of("okbank"), "configurations", List.of()),
      Map.of("id", "phonepe", "text", "PhonePe", "bankCode", "2040", "psp", List.of("ybl", "ibl", "axl"), "configurations", List.of()),
      Map.of("id", "gpay", "text", "Google Pay", "bankCode", "2030", "psp", List.of("okicici"), "configurations", List.of(Map.of("merchantId", "OBLEDEX"))));
  private static final String MERCHANT_VPA = "obledex@okbank";
  private final Map<String, String> upiIds = Collections.synchronizedMap(new HashMap<>());
  private final Map<String, List<String>> vaults = Collections.synchronizedMap(new HashMap<>());
  private final java.util.concurrent.atomic.AtomicInteger upiSequence = new java.util.concurrent.atomic.AtomicInteger(1000000);

  private final HttpServer server;
  private final Gson gson = new Gson();
  private final Map<String, Payment> payments = Collections.synchronizedMap(new HashMap<>());
  private final Set<String> paid = Collections.synchronizedSet(new HashSet<>());
  private final List<String> log = Collections.synchronizedList(new ArrayList<>());
  private final byte[] signingKey = random(32);

  private static class Payment {
    final String amount, bankCode;
    String currency = "";
    volatile boolean bankDone, aborted;
    String upiId;

    Payment(String amount, String bankCode) {
      this.amount = amount;
      this.bankCode = bankCode;
    }
  }

  public GatewayServer(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  public String url() {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
  }

  /** Test only: the payment with this merchant transaction identifier is paid once its bank page (or Amazon Pay) is done. */
  public void setPaid(String transactionIdentifier) {
    paid.add(transactionIdentifier);
  }

  /** The events that the screens logged, as their JSON bodies. */
  public List<String> log() {
    return new ArrayList<>(log);
  }

  public void stop() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    try {
      switch (exchange.getRequestURI().getPath()) {
        case "/pmi":
          pmi(exchange, JsonParser.parseString(body).getAsJsonObject());
          break;
        case "/transaction":
          send(exchange, 200, "application/json", gson.toJson(transaction(JsonParser.parseString(body).getAsJsonObject())));
          break;
        case "/bank":
          bankPage(exchange, form(body));
          break;
        case "/bank/submit":
          bankSubmit(exchange, form(body));
          break;
        case "/return":
          send(exchange, 200, "text/html", "<html><body><p>Returning to the merchant</p></body></html>");
          break;
        case "/amazonpay/sign":
          send(exchange, 200, "application/json", gson.toJson(amazonPaySign(JsonParser.parseString(body).getAsJsonObject())));
          break;
        case "/amazonpay/verify":
          amazonPayVerify(exchange, JsonParser.parseString(body).getAsJsonObject());
          break;
        case "/api/CommonAPI/VPAValidation":
          String vpa = string(JsonParser.parseString(body).getAsJsonObject(), "vpa_id");
          send(exchange, 200, "application/json", gson.toJson(validVpa(vpa) ? Map.of("status", "true")
              : Map.of("status", "false", "message", "VPA " + vpa + " not found")));
          break;
        case "/log":
          log.add(body);
          send(exchange, 200, "application/json", "{}");
          break;
        default:
          send(exchange, 404, "text/plain", "Not found");
      }
    } catch (RuntimeException e) {
      send(exchange, 400, "application/json", gson.toJson(error("ERROR_BELBEVEL_100", "Malformed request")));
    }
  }

  private void pmi(HttpExchange exchange, JsonObject request) throws IOException {
    if (string(request, "merchant", "identifier").isEmpty()) {
      send(exchange, 400, "application/json", gson.toJson(error("ERROR_BELBEVEL_020", "Invalid merchant identifier")));
      return;
    }
    Map<String, Object> banks = new LinkedHashMap<>();
    BANKS.forEach((type, list) -> {
      Map<String, List<Map<String, String>>> group = new LinkedHashMap<>();
      for (String[] bank : list) {
        group.computeIfAbsent(bank[2] + "Banks", k -> new ArrayList<>()).add(Map.of("bankName", bank[0], "bankCode", bank[1]));
      }
      banks.put(GROUPS.get(type), group);
    });
    List<Map<String, String>> vault = new ArrayList<>();
    List<String> vpas = vaults.getOrDefault(string(request, "consumer", "identifier"), List.of());
    for (int i = 0; i < vpas.size(); i++) {
      vault.add(Map.of("aliasName", vpas.get(i), "cardId", "V" + i));
    }
    send(exchange, 200, "application/json", gson.toJson(Map.of("banks", banks, "upiHandlers", HANDLERS,
        "merchantName", "Obledex Games",
        "merchantCategoryCode", "5816", "customerVault", Map.of("vpaVault", vault))));
  }

  private Map<String, Object> transaction(JsonObject request) {
    // a status request for an app/SDK payment names it by its token: a UPI one by the gateway's transaction id
    // (less "TPS"), an Amazon Pay one by the payment's own id
    String id = string(request, "transaction", "identifier");
    String statusToken = string(request, "transaction", "token");
    if (!statusToken.isEmpty()) {
      id = upiIds.getOrDefault(statusToken, statusToken);
    }
    String type = string(request, "transaction", "requestType");
    Map<String, Object> answer = new LinkedHashMap<>();
    answer.put("merchantTransactionIdentifier", id);
    if (string(request, "merchant", "identifier").isEmpty()) {
      answer.put("paymentMethod", Map.of("error", error("ERROR_BELBEVEL_020", "Invalid merchant identifier")));
    } else if (type.equals("T") || type.equals("TUI") && TUI_BANKS.contains(string(request, "payment", "method", "token"))) {
      String token = string(request, "payment", "method", "token");
      String amount = string(request, "transaction", "amount");
      String[][] banks = BANKS.getOrDefault(string(request, "payment", "method", "type"), new String[0][]);
      if (id.isEmpty() || !amount.matches("\\d+(\\.\\d{1,2})?") || Double.parseDouble(amount) <= 0) {
        answer.put("paymentMethod", Map.of("error", error("ERROR_BELBEVEL_022", "Invalid transaction details")));
      } else if (type.equals("T") ? java.util.Arrays.stream(banks).noneMatch(bank -> bank[1].equals(token)) : !TUI_BANKS.contains(token)) {
        answer.put("paymentMethod", Map.of("error", error("ERROR_BELBEVEL_021", "Invalid bank code")));
      } else {
        Payment payment = new Payment(amount, token);
        payment.currency = string(request, "transaction", "currency");
        payments.put(id, payment);
        answer.put("paymentMethod", type.equals("TUI") ? Map.of("error", error("", ""),
            "paymentTransaction", Map.of("statusCode", "0398", "identifier", "TPS" + id, "amount", amount)) : Map.of("error", error("", ""),
            "authentication", Map.of("subType", "NET"),
            "aCS", Map.of("bankAcsUrl", url() + "bank", "bankAcsParams", List.of(Map.of("txn", id), Map.of("bankCode", token))),
            "paymentTransaction", Map.of("statusCode", "0398", "amount", amount)));
      }
    } else if (type.matches("TUI|TWU|TWUR|TWVU")) {
      Map<String, String> failure = upi(request, answer, id, type);
      if (!failure.get("code").isEmpty()) {
        // the UPI screens read the refusal from the transaction's status
        answer.put("paymentMethod", Map.of("error", failure,
            "paymentTransaction", Map.of("statusCode", "0399", "statusMessage", failure.get("desc"))));
      }
    } else if (type.equals("SV")) {
      Payment payment = payments.get(id);
      if (payment == null) {
        answer.put("paymentMethod", Map.of("error", error("ERROR_BELBEVEL_024", "Transaction not found")));
      } else {
        if (payment.upiId != null && string(request, "transaction", "type").equals("ABORT")) {
          payment.aborted = true;
        }
        String status = payment.upiId != null ? (paid.contains(id) ? "0300" : payment.aborted ? "0399" : "0396")
            : !payment.bankDone ? "0398" : paid.contains(id) ? "0300" : "0399";
        answer.put("paymentMethod", Map.of("error", error("", ""), "paymentTransaction", Map.of("statusCode", status,
            "amount", payment.amount, "identifier", payment.upiId == null ? id : payment.upiId, "statusMessage", status.equals("0399") ? "Not paid" : "")));
      }
    } else {
      answer.put("paymentMethod", Map.of("error", error("ERROR_BELBEVEL_025", "Unsupported request type")));
    }
    return answer;
  }

  /** The Amazon Pay order of a TUI payment, encrypted for the SDK: {status, URL "payload=..&key=..&iv=..", reason}. */
  private Map<String, String> amazonPaySign(JsonObject seller) {
    String orderId = string(seller, "sellerOrderId"), amount = string(seller, "orderTotalAmount");
    Payment payment = payments.get(orderId.replaceFirst("^TPS", ""));
    String refusal = payment == null || !payment.bankCode.equals(AMAZON_PAY) ? "Unknown seller order"
        : !payment.amount.equals(amount) ? "Order amount differs from the transaction"
        : !payment.currency.equals("INR") ? "Amazon Pay takes INR only" : null;
    if (refusal != null) {
      return Map.of("status", "0399", "URL", "", "reason", refusal);
    }
    JsonObject order = new JsonObject();
    for (String key : new String[] {"sellerOrderId", "orderTotalAmount", "sellerNote", "sellerStoreName"}) {
      order.addProperty(key, string(seller, key));
    }
    order.addProperty("orderTotalCurrencyCode", "INR");
    order.addProperty("signature", signature(orderId, amount));
    try {
      byte[] key = random(16), iv = random(16);
      Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
      cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
      Base64.Encoder base64 = Base64.getEncoder();
      String url = "payload=" + URLEncoder.encode(base64.encodeToString(cipher.doFinal(order.toString().getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8)
          + "&key=" + URLEncoder.encode(base64.encodeToString(key), StandardCharsets.UTF_8)
          + "&iv=" + URLEncoder.encode(base64.encodeToString(iv), StandardCharsets.UTF_8);
      return Map.of("status", "0300", "URL", url, "reason", "");
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Completes the payment when the SDK's answer carries the order's signature and success, and it was paid. */
  private void amazonPayVerify(HttpExchange exchange, JsonObject answer) throws IOException {
    String orderId = string(answer, "sellerOrderId"), amount = string(answer, "orderTotalAmount");
    Payment payment = payments.get(orderId.replaceFirst("^TPS", ""));
    String refusal = payment == null || !payment.bankCode.equals(AMAZON_PAY) || !payment.amount.equals(amount) ? "Unknown seller order"
        : !signature(orderId, amount).equals(string(answer, "signature")) ? "Invalid signature"
        : !string(answer, "status").equals("SUCCESS") || !paid.contains(orderId.replaceFirst("^TPS", "")) ? "Payment not received"
        : null;
    if (refusal != null) {
      send(exchange, 400, "application/json", gson.toJson(error("ERROR_BELBEVEL_026", refusal)));
      return;
    }
    payment.bankDone = true;
    send(exchange, 200, "application/json", gson.toJson(Map.of("status", "0300", "URL", "", "reason", "")));
  }

  private static byte[] random(int size) {
    byte[] bytes = new byte[size];
    new SecureRandom().nextBytes(bytes);
    return bytes;
  }

  private String signature(String orderId, String amount) {
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(signingKey, "HmacSHA256"));
      return Base64.getEncoder().encodeToString(mac.doFinal((orderId + "|" + amount).getBytes(StandardCharsets.UTF_8)));
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Starts a UPI payment (its answer goes into answer); the error, empty when it started. */
  private Map<String, String> upi(JsonObject request, Map<String, Object> answer, String id, String type) {
    String token = string(request, "payment", "method", "token");
    String amount = string(request, "transaction", "amount");
    String consumer = string(request, "consumer", "identifier");
    String vpa = string(request, "consumer", "vpa");
    Set<String> codes = new HashSet<>();
    for (String[] bank : BANKS.get(type.equals("TUI") ? "I" : "U")) {
      codes.add(bank[1]);
    }
    for (Map<String, Object> handler : HANDLERS) {
      // Google Pay's handler is paid through its app (TUI), the others collect (TW*)
      if (((List<?>) handler.get("configurations")).isEmpty() != type.equals("TUI")) codes.add((String) handler.get("bankCode"));
    }
    if (type.equals("TWVU")) {
      String card = string(request, "payment", "instrument", "token");
      List<String> vault = vaults.getOrDefault(consumer, List.of());
      vpa = card.matches("V\\d+") && Integer.parseInt(card.substring(1)) < vault.size() ? vault.get(Integer.parseInt(card.substring(1))) : "";
    }
    if (id.isEmpty() || !amount.matches("\\d+(\\.\\d{1,2})?") || Double.parseDouble(amount) <= 0) {
      return error("ERROR_BELBEVEL_022", "Invalid transaction details");
    } else if (!codes.contains(token)) {
      return error("ERROR_BELBEVEL_021", "Invalid bank code");
    } else if (!type.equals("TUI") && !validVpa(vpa)) {
      return error("ERROR_BELBEVEL_011", "Invalid VPA");
    }
    if (type.equals("TWUR") && !consumer.isEmpty()) {
      List<String> vault = vaults.computeIfAbsent(consumer, k -> Collections.synchronizedList(new ArrayList<>()));
      if (!vault.contains(vpa)) vault.add(vpa);
    }
    Payment payment = new Payment(amount, token);
    payment.upiId = "TPS" + upiSequence.incrementAndGet();
    payments.put(id, payment);
    upiIds.put(payment.upiId.substring(3), id);
    answer.put("merchantAdditionalDetails", "{vpa_name:" + MERCHANT_VPA + "}{currency:" + string(request, "transaction", "currency") + "}{prefix:TPS}");
    answer.put("paymentMethod", Map.of("error", error("", ""),
        "paymentTransaction", Map.of("statusCode", "0398", "identifier", payment.upiId, "amount", amount)));
    return error("", "");
  }

  /** A VPA of the right form whose handle is a UPI handler's. */
  private static boolean validVpa(String vpa) {
    String[] parts = vpa.split("@", -1);
    return vpa.matches("[A-Za-z0-9._-]{2,256}@[A-Za-z0-9]+")
        && HANDLERS.stream().anyMatch(handler -> ((List<?>) handler.get("psp")).contains(parts[1]));
  }

  private void bankPage(HttpExchange exchange, Map<String, String> form) throws IOException {
    String id = form.getOrDefault("txn", "");
    Payment payment = payments.get(id);
    if (payment == null) {
      send(exchange, 404, "text/html", "<html><body><p>Unknown transaction</p></body></html>");
      return;
    }
    send(exchange, 200, "text/html", "<html><body><h3>Bank " + escape(payment.bankCode) + "</h3><p>Amount "
        + escape(payment.amount) + "</p><form method=\"post\" action=\"/bank/submit\"><input type=\"hidden\" name=\"txn\" value=\""
        + escape(id) + "\"><button type=\"submit\">Pay</button></form></body></html>");
  }

  private void bankSubmit(HttpExchange exchange, Map<String, String> form) throws IOException {
    String id = form.getOrDefault("txn", "");
    Payment payment = payments.get(id);
    if (payment == null) {
      send(exchange, 404, "text/html", "<html><body><p>Unknown transaction</p></body></html>");
      return;
    }
    payment.bankDone = true;
    exchange.getResponseHeaders().set("Location", url() + "return?txn=" + URLEncoder.encode(id, StandardCharsets.UTF_8));
    send(exchange, 303, "text/plain", "");
  }

  private static Map<String, String> error(String code, String desc) {
    return Map.of("code", code, "desc", desc);
  }

  /** The string at this path of the JSON object, or "" when absent. */
  private static String string(JsonObject object, String... path) {
    JsonElement element = object;
    for (String key : path) {
      element = element != null && element.isJsonObject() ? element.getAsJsonObject().get(key) : null;
    }
    return element != null && element.isJsonPrimitive() ? element.getAsString() : "";
  }

  private static Map<String, String> form(String body) {
    Map<String, String> form = new HashMap<>();
    for (String pair : body.split("&")) {
      String[] kv = pair.split("=", 2);
      if (kv.length == 2) {
        form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
      }
    }
    return form;
  }

  private static String escape(String text) {
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
    exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  public static void main(String[] args) throws IOException {
    GatewayServer gateway = new GatewayServer(args.length > 0 ? Integer.parseInt(args[0]) : 18475);
    System.out.println("Payment gateway stand-in on " + gateway.url() + " (every payment unpaid); Ctrl-C stops it");
  }
}
