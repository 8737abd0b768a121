/*
 * Replacement for the app's server, for the tests and the start command: a small HTTP server on
 * loopback at the port of the app's baseurl. It answers the app's requests from the app data that
 * it is given ("app": the app JSON, "promo": the promo message, "users": who may log in) and from
 * what it was sent, and serves any other GET from its folder.
 */
package com.vallevex.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppServer {
  private final File folder;
  private final HttpServer server;

  /** The app data that the server answers from */
  public JSONObject data;
  /** What the server was sent: mailing-list e-mails, registered devices, Facebook tokens */
  public final List<String> emails = new CopyOnWriteArrayList<String>();
  public final List<String> devices = new CopyOnWriteArrayList<String>();
  public final List<String> tokens = new CopyOnWriteArrayList<String>();

  public AppServer(int port, File folder) throws IOException {
    this.folder = folder;
    reset();
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", new HttpHandler() {
      @Override
      public void handle(HttpExchange exchange) throws IOException {
        try {
          answer(exchange);
        } catch (JSONException e) {
          send(exchange, 500, e.toString().getBytes("UTF-8"));
        }
      }
    });
    server.start();
  }

  /**
   * Load the sample app data of the folder again, and forget what was sent
   */
  public void reset() throws IOException {
    try {
      data = new JSONObject(new String(Files.readAllBytes(new File(folder, "app.json").toPath()), "UTF-8"));
    } catch (JSONException e) {
      throw new IOException(e);
    }
    emails.clear();
    devices.clear();
    tokens.clear();
  }

  private void answer(HttpExchange exchange) throws IOException, JSONException {
    String path = exchange.getRequestURI().getPath();
    Map<String, String> form = new HashMap<String, String>();
    for (String pair : new String(exchange.getRequestBody().readAllBytes(), "UTF-8").split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0)
        form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
    }

    JSONObject json = new JSONObject();
    if (path.startsWith("/api/app/")) {
      json = data.getJSONObject("app");
    } else if (path.startsWith("/api/promo/")) {
      json.put("message", data.optString("promo", ""));
    } else if (path.equals("/api/mailing_list")) {
      emails.add(form.get("email"));
      json.put("result", "ok");
    } else if (path.equals("/api/register_device")) {
      String id = UUID.randomUUID().toString();
      devices.add(id);
      json.put("id", id);
    } else if (path.startsWith("/api/facebook/")) {
      String token = form.get("token");
      tokens.add(token);
      json.put("user_profile", new JSONObject().put("name", "Facebook user").put("token", token));
    } else if (path.equals("/api/auth_login")) {
      json.put("error", "Wrong username or password");
      JSONArray users = data.getJSONArray("users");
      for (int i = 0; i < users.length(); i++) {
        JSONObject user = users.getJSONObject(i);
        if (user.getString("username").equals(form.get("username"))
            && user.getString("password").equals(form.get("password")))
          json = new JSONObject().put("user_profile", user.getJSONObject("profile"));
      }
    } else if (path.equals("/api/logout")) {
      json.put("result", "ok");
    } else {
      File file = new File(folder, path.substring(1));
      if (file.isFile())
        send(exchange, 200, Files.readAllBytes(file.toPath()));
      else
        send(exchange, 404, "Not found".getBytes("UTF-8"));
      return;
    }
    send(exchange, 200, json.toString().getBytes("UTF-8"));
  }

  private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
    exchange.sendResponseHeaders(status, body.length);
    OutputStream out = exchange.getResponseBody();
    out.write(body);
    out.close();
  }
}
