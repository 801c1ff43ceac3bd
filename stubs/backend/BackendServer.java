// Stand-in for the app's backend server, which can't be had here: a small in-memory HTTP server
// on this machine that answers BackendConnector's calls from what it has been told.
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BackendServer {
  /** The port that FindAndroidBaseBackendURL in res/values/strings.xml names. */
  public static final int PORT = 18473;

  public static class Account {
    public final String pin;
    public final Map<String, Device> devices = new HashMap<>();

    Account(String pin) {
      this.pin = pin;
    }
  }

  public static class Device {
    public String name;
    public String regId;
    public JsonObject lastReport;
  }

  public final Map<String, Account> accounts = new HashMap<>();
  /** The reminder mails that would have been sent. */
  public final List<String> reminders = new ArrayList<>();
  private HttpServer server;

  public void start() throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  public void stop() {
    server.stop(0);
  }

  public Device device(String email, String deviceId) {
    Account account = accounts.get(email);
    return account == null ? null : account.devices.get(deviceId);
  }

  private void handle(HttpExchange exchange) throws IOException {
    String error;
    int code = 200;
    try (InputStreamReader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
      error = answer(exchange.getRequestURI().getPath().substring(1), JsonParser.parseReader(reader).getAsJsonObject());
    } catch (RuntimeException e) {
      error = "bad request: " + e.getMessage();
      code = 400;
    }
    JsonObject reply = new JsonObject();
    reply.addProperty("status", error == null ? "success" : "error");
    if (error != null) {
      reply.addProperty("message", error);
    }
    byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(code, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  /** Returns null on success, else the error message; a request without client_id is a bad request. */
  private synchronized String answer(String call, JsonObject request) {
    if (text(request, "client_id").isEmpty()) {
      throw new IllegalArgumentException("client_id is required");
    }
    String email = text(request, "email");
    Account account = accounts.get(email);
    Device device = device(email, text(request, "deviceId"));
    switch (call) {
      case "register_account":
        if (email.isEmpty() || text(request, "pin").isEmpty()) {
          return "email and pin are required";
        }
        if (account != null) {
          return "this email already has an account";
        }
        accounts.put(email, new Account(text(request, "pin")));
        return null;
      case "register_device":
        if (account == null || !account.pin.equals(text(request, "pin"))) {
          return "wrong email or pin";
        }
        device = new Device();
        device.name = text(request, "deviceName");
        device.regId = text(request, "gcmRegId");
        account.devices.put(text(request, "deviceId"), device);
        return null;
      case "request_pin_reminder":
        if (account == null) {
          return "unknown email";
        }
        reminders.add("To " + email + ": your PIN is " + account.pin);
        return null;
      case "report_location":
        if (device == null) {
          return "device not registered";
        }
        device.lastReport = JsonParser.parseString(text(request, "content")).getAsJsonObject();
        return null;
      case "update_reg_id":
        if (device == null) {
          return "device not registered";
        }
        device.name = text(request, "deviceName");
        device.regId = text(request, "gcmRegId");
        return null;
      default:
        return "unknown call " + call;
    }
  }

  private static String text(JsonObject object, String key) {
    JsonElement element = object.get(key);
    return element == null || element.isJsonNull() ? "" : element.getAsString();
  }
}
