/*
 * Serves JSON POSTs to /app_inbox.php on a loopback port chosen at start, keeping inboxes per
 * token in memory. A request whose X-Auth-Token has no account gets 401, and a body that does not
 * parse or lacks a field gets 400 with an empty object. A poll records the device and returns the
 * unread entries above since, plus the highest id; read marks an id in that inbox; unregister
 * drops a device.
 */
package gym;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the gym's server: a small working app_inbox.php on 127.0.0.1, written from what the
 * app sends and reads. Accounts are keyed by token; the gym's side (the example, a test) adds entries
 * and reads back which entries were read and which devices are known.
 */
public final class InboxServer {

    private final Map<String, List<JSONObject>> entries = new HashMap<>();
    private final Map<String, Set<String>> devices = new HashMap<>();
    private final Set<Integer> read = new HashSet<>();
    private int lastId = 0;
    private final HttpServer http;

    public InboxServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/app_inbox.php", this::handle);
        http.start();
    }

    /** The address a page hands to configure. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    /** Opens an account for this token, or returns the one it has. */
    public synchronized List<JSONObject> account(String token) {
        devices.computeIfAbsent(token, t -> new HashSet<>());
        return entries.computeIfAbsent(token, t -> new ArrayList<>());
    }

    /** The gym's side: adds an entry to the token's inbox and returns its id. */
    public synchronized int add(String token, String title, String body, String url, String kind) throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
        JSONObject e = new JSONObject().put("id", ++lastId).put("title", title).put("body", body)
            .put("url", url).put("kind", kind).put("created_at", f.format(new Date()));
        account(token).add(e);
        return lastId;
    }

    public synchronized Set<String> devices(String token) {
        return new HashSet<>(devices.get(token));
    }

    public synchronized boolean isRead(int id) {
        return read.contains(id);
    }

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        JSONObject out = new JSONObject();
        try {
            JSONObject in = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String token = ex.getRequestHeaders().getFirst("X-Auth-Token");
            synchronized (this) {
                List<JSONObject> inbox = token == null ? null : entries.get(token);
                if (inbox == null) {
                    code = 401;
                } else if ("poll".equals(in.optString("action"))) {
                    devices.get(token).add(in.getString("device"));
                    long since = in.getLong("since");
                    JSONArray details = new JSONArray();
                    long max = 0;
                    for (JSONObject e : inbox) {
                        int id = e.getInt("id");
                        max = Math.max(max, id);
                        if (id > since && !read.contains(id)) details.put(e);
                    }
                    out.put("success", 1).put("max_id", max).put("details", details);
                } else if ("read".equals(in.optString("action"))) {
                    int id = in.getInt("id");
                    for (JSONObject e : inbox) if (e.getInt("id") == id) read.add(id);
                    out.put("success", 1);
                } else if ("unregister".equals(in.optString("action"))) {
                    devices.get(token).remove(in.getString("device"));
                    out.put("success", 1);
                } else {
                    out.put("success", 0).put("error", "unknown action");
                }
            }
        } catch (Exception e) {
            code = 400;
            out = new JSONObject();
        }
        byte[] data = out.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, data.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(data); }
    }
}
