/*
 * Stand-in for the app's REST server: not the real server; a small replacement written from the
 * Retrofit interfaces in pt/rocket/framework/requests and the classes that parse their answers.
 * One program on the JDK's HTTP server and Gson. Its state is loaded from data.json (next to this
 * file) and kept in memory; every answer is computed from that state and the request. Paths are
 * answered under <host>/<country iso>/mobapi/ (the country url) and <host>/mobapi/ (the servers
 * entry); /img/... serves generated pictures. Credential and token headers are ignored; the
 * session is the SID cookie set at login.
 * Start: java -cp <classes>:gson.jar stubserver.StubServer [port] (default 8080).
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Each request takes one path through serve: the raw path is split into a country prefix and a
 * path below mobapi/, query, form and multipart parameters land in a Req, the SID cookie picks the
 * logged-in customer, and an exact route, else the first matching prefix route, else the catalog
 * for any GET, builds a JSON envelope. All state is the db object loaded at start and completed by
 * prepare, then changed in place by the routes; sessions, uploads and seq live beside it. Because
 * serve is synchronized, requests run one at a time and routes need no locking.
 */
public class StubServer {

    interface Route {
        JsonObject handle(Req r) throws Exception;
    }

    /** One request: its path below mobapi/, all its parameters, and who sent it. */
    static class Req {
        HttpExchange ex;
        String method, path, base, root;
        JsonObject country, me;
        /**
         * Insertion order is kept, so list() returns indexed values in the order the parameters
         * arrived.
         */
        final Map<String, String> p = new LinkedHashMap<>();
        final Map<String, byte[]> files = new HashMap<>();

        /** A parameter by its name, or by the name inside brackets (LoginForm[email] for "email"). */
        String get(String key) {
            if (p.containsKey(key)) return p.get(key);
            for (Map.Entry<String, String> e : p.entrySet()) {
                // With several bracketed names ending in the key, the first one sent wins.
                if (e.getKey().endsWith("[" + key + "]")) return e.getValue();
            }
            return null;
        }

        String get(String key, String def) {
            String v = get(key);
            // An empty value counts as absent: page= with default "1" gives "1".
            return v == null || v.isEmpty() ? def : v;
        }

        int num(String key, int def) {
            try {
                // Unparseable text falls back to the default; " 3 " is trimmed to 3.
                return Integer.parseInt(get(key, "" + def).trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }

        /** Values of key[0], key[1]… (or Form[key][0]…) in index order. */
        List<String> list(String key) {
            List<String> out = new ArrayList<>();
            for (Map.Entry<String, String> e : p.entrySet()) {
                String k = e.getKey();
                // Nested keys count too, so products[0][sku] and products[0][quantity] both add a
                // value for "products".
                if (k.startsWith(key + "[") || k.contains("[" + key + "][")) out.add(e.getValue());
            }
            return out;
        }
    }

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final HttpServer http;
    private final JsonObject db;
    private final Map<String, Route> routes = new HashMap<>();
    private final Map<String, Route> prefixRoutes = new LinkedHashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    /**
     * Every new id in any table takes ++seq, so ids stay unique within a run; the first registered
     * customer gets 5001.
     */
    private int seq = 5000;

    public static void main(String[] args) throws Exception {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stub server listening on http://localhost:" + s.port() + "/mobapi/");
    }

    public static StubServer start(int port) throws Exception {
        // Headless mode lets image() draw with AWT on a machine without a display.
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
        return new StubServer(port);
    }

    public void stop() {
        http.stop(0);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** For tests: a stored value, e.g. value("customers", "email", "ana@example.com", "newsletter"); null when absent. */
    public synchronized String value(String table, String field, String key, String name) {
        return s(first(table, field, key), name);
    }

    StubServer(int port) throws Exception {
        db = loadData();
        prepare();
        registerRoutes();
        // Bound to the loopback address only; port() reports the actual port, which matters when 0
        // was asked for.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
        // Four threads accept requests, but serve is synchronized, so only one is handled at a
        // time.
        http.setExecutor(Executors.newFixedThreadPool(4));
        http.start();
    }

    /** data.json: the system property stubserver.data, else stubs/stubserver/data.json, else the class path. */
    private static JsonObject loadData() throws Exception {
        File f = new File(System.getProperty("stubserver.data", "stubs/stubserver/data.json"));
        if (f.isFile()) {
            return JsonParser.parseString(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        }
        try (InputStream in = StubServer.class.getResourceAsStream("data.json")) {
            if (in == null) throw new IllegalStateException("data.json not found: " + f.getAbsolutePath());
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    // ------------------------------------------------------------------ transport

    private synchronized void serve(HttpExchange ex) {
        try {
            String raw = ex.getRequestURI().getRawPath().replaceFirst("^/+", "");
            if (raw.startsWith("pay/")) {
                // Stand-in for an online payment provider: not a real billing service; it never takes a payment, it answers
                // "not paid" and sends the browser back to the shop's failure address.
                String back = "http://" + ex.getRequestHeaders().getFirst("Host") + "/pay/fail/";
                String page = raw.startsWith("pay/fail/") ? "<html><body><p>Payment failed.</p></body></html>"
                        : "<html><body><p>Payment not completed: this order is unpaid.</p><a id=\"back\" href=\"" + back + "\">Back to the shop</a>"
                        + "<script>location.href = document.getElementById('back').href;</script></body></html>";
                System.out.println("[stub] " + ex.getRequestMethod() + " /" + raw + " (payment stand-in: unpaid)");
                send(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (raw.startsWith("img/")) {
                // uploaded pictures (img/u/<filename>-<resolution>.jpg) as sent, others drawn
                byte[] up = uploads.get(raw.replaceAll("^img/u/|-(list|catalog|product|gallery)|\\.\\w+$", ""));
                send(ex, 200, up != null ? "image/jpeg" : "image/png", up != null ? up : image(raw.substring(4)));
                return;
            }
            Req r = new Req();
            r.ex = ex;
            r.method = ex.getRequestMethod();
            String host = ex.getRequestHeaders().getFirst("Host");
            r.root = "http://" + (host == null ? "localhost:" + port() : host) + "/";
            // Example: cc/mobapi/catalog/x gives prefix "cc" and path "catalog/x"; without mobapi/
            // the whole raw path is the path and the prefix stays empty.
            int m = raw.indexOf("mobapi/");
            String prefix = m > 0 ? raw.substring(0, m).replace("/", "") : "";
            r.path = m >= 0 ? raw.substring(m + 7) : raw;
            // Decoding after the split turns an encoded %3F into "?", which the next step then
            // splits off.
            r.path = URLDecoder.decode(r.path, "UTF-8");
            // Retrofit sends a query inside an encoded {request} path as %3F...: split it off here
            int qm = r.path.indexOf('?');
            if (qm >= 0) {
                decodeInto(r.path.substring(qm + 1), r.p);
                r.path = r.path.substring(0, qm);
            }
            // A trailing slash is added so "search" and "search/" reach the same route.
            if (!r.path.isEmpty() && !r.path.endsWith("/")) r.path += "/";
            r.country = first("countries", "country_iso", prefix.toUpperCase());
            // An unknown or missing prefix falls back to the first country row.
            if (r.country == null) r.country = all("countries").get(0).getAsJsonObject();
            r.base = r.root + (prefix.isEmpty() ? "" : prefix + "/") + "mobapi/";
            parseParams(r);
            String sid = cookie(ex, "SID");
            // An unknown SID maps to no customer id, so the request is treated as logged out.
            r.me = sid == null ? null : first("customers", "id_customer", sessions.get(sid));
            Route route = routes.get(r.path);
            if (route == null) {
                // prefixRoutes keeps registration order, so the first registered prefix that
                // matches wins.
                for (Map.Entry<String, Route> e : prefixRoutes.entrySet()) {
                    if (r.path.startsWith(e.getKey())) {
                        route = e.getValue();
                        break;
                    }
                }
            }
            // any other GET path may be a catalog path (category, seller, brand segments)
            JsonObject out = route != null ? route.handle(r) : "GET".equals(r.method) ? catalog(r) : null;
            System.out.println("[stub] " + r.method + " /" + raw + " " + r.p.keySet() + (out == null ? " -> 404" : ""));
            // Unmatched non-GET requests, and catalog paths with an unknown segment, end here as
            // 404.
            if (out == null) {
                sendJson(ex, 404, fail("Unknown path " + r.path), r);
            } else {
                sendJson(ex, 200, out, r);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                // Any exception becomes a 500 carrying a failure envelope with the exception text.
                send(ex, 500, "application/json", GSON.toJson(fail(String.valueOf(e))).getBytes(StandardCharsets.UTF_8));
            } catch (Exception ignored) {
                // the client is gone
            }
        }
    }

    private void sendJson(HttpExchange ex, int code, JsonObject body, Req r) throws Exception {
        // A plain text replace over the whole JSON, so stored texts containing {base} or {root}
        // are rewritten as well.
        String json = GSON.toJson(body).replace("{base}", r.base).replace("{root}", r.root);
        send(ex, code, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws Exception {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static String cookie(HttpExchange ex, String name) {
        List<String> all = ex.getRequestHeaders().get("Cookie");
        if (all == null) return null;
        for (String line : all) {
            for (String c : line.split(";")) {
                // Split at the first "=" only, so cookie values may contain "=".
                String[] kv = c.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(name)) return kv[1];
            }
        }
        return null;
    }

    /** Query string, url-encoded form body and multipart body all go into r.p; file parts into r.files. */
    private static void parseParams(Req r) throws Exception {
        // Query parameters go in first; a body field of the same name then overwrites them.
        decodeInto(r.ex.getRequestURI().getRawQuery(), r.p);
        byte[] body;
        try (InputStream in = r.ex.getRequestBody()) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) bo.write(buf, 0, n);
            body = bo.toByteArray();
        }
        String type = r.ex.getRequestHeaders().getFirst("Content-Type");
        if (body.length == 0 || type == null) return;
        if (type.startsWith("application/x-www-form-urlencoded")) {
            decodeInto(new String(body, StandardCharsets.UTF_8), r.p);
        } else if (type.startsWith("multipart/")) {
            String boundary = "--" + type.replaceFirst(".*boundary=", "").replace("\"", "");
            // ISO-8859-1 maps each byte to one char, so file bytes come back unchanged through
            // getBytes(ISO_8859_1).
            String all = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : all.split(java.util.regex.Pattern.quote(boundary))) {
                int h = part.indexOf("\r\n\r\n");
                if (h < 0) continue;
                String head = part.substring(0, h);
                String content = part.substring(h + 4);
                // The CRLF that precedes the next boundary belongs to the delimiter, not the
                // content.
                if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
                String name = head.replaceFirst("(?s).*name=\"([^\"]*)\".*", "$1");
                if (head.contains("filename=")) {
                    r.files.put(name, content.getBytes(StandardCharsets.ISO_8859_1));
                    // A file part stores its bytes in files and its filename in p under the same
                    // field name.
                    r.p.put(name, head.replaceFirst("(?s).*filename=\"([^\"]*)\".*", "$1"));
                } else {
                    String v = new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                    // a Map<String,String> part map goes through the Gson converter: "value" in quotes
                    if (head.toLowerCase().contains("application/json") && v.startsWith("\"")) v = GSON.fromJson(v, String.class);
                    // Text parts were read byte for byte above and are re-read here as UTF-8.
                    r.p.put(name, v);
                }
            }
        }
    }

    private static void decodeInto(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            String[] kv = pair.split("=", 2);
            // A pair without "=" still gets the key, with an empty value.
            into.put(dec(kv[0]), kv.length > 1 ? dec(kv[1]) : "");
        }
    }

    private static String dec(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            // URLDecoder throws on a malformed % sequence; the raw text is kept instead.
            return s; // values sent unescaped (@FieldMap(encoded = true))
        }
    }

    /** A plain picture for any /img/ name, coloured from the name and labelled with it. */
    private static byte[] image(String name) throws Exception {
        boolean wide = name.startsWith("teaser") || name.startsWith("banner");
        BufferedImage img = new BufferedImage(wide ? 640 : 300, wide ? 320 : 300, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        // The size suffix and extension are cut before hashing, so p-X-1-list.jpg and
        // p-X-1-product.jpg get the same colour; the low 8 bits of the hash pick the hue.
        g.setColor(Color.getHSBColor((name.replaceAll("-(list|catalog|product|gallery)|\\..*", "").hashCode() & 0xff) / 255f, 0.45f, 0.85f));
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        try {
            g.setColor(Color.WHITE);
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, wide ? 34 : 22));
            g.drawString(name.replaceAll("\\..*", ""), 16, img.getHeight() / 2);
        } catch (Throwable noFonts) {
            // a machine without fonts still gets the plain colour
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ------------------------------------------------------------------ JSON helpers

    /** A JSON object from name/value pairs; null values are left out. */
    static JsonObject o(Object... kv) {
        JsonObject x = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            // Pairs with a null value are skipped, so the key is absent rather than null; an odd
            // trailing key is ignored.
            if (kv[i + 1] != null) x.add((String) kv[i], j(kv[i + 1]));
        }
        return x;
    }

    static JsonElement j(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement) return (JsonElement) v;
        if (v instanceof Number) return new JsonPrimitive((Number) v);
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
        if (v instanceof Iterable) {
            JsonArray a = new JsonArray();
            for (Object e : (Iterable<?>) v) a.add(j(e));
            return a;
        }
        return new JsonPrimitive(String.valueOf(v));
    }

    static String s(JsonObject x, String k) {
        JsonElement e = x == null ? null : x.get(k);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static double d(JsonObject x, String k) {
        JsonElement e = x == null ? null : x.get(k);
        return e == null || e.isJsonNull() ? 0 : e.getAsDouble();
    }

    static boolean b(JsonObject x, String k) {
        JsonElement e = x == null ? null : x.get(k);
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }

    JsonArray all(String table) {
        // Reading a missing table adds an empty one to db, so callers always get an array.
        if (!db.has(table)) db.add(table, new JsonArray());
        return db.getAsJsonArray(table);
    }

    List<JsonObject> rows(String table) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : all(table)) out.add(e.getAsJsonObject());
        return out;
    }

    /** Rows whose field equals the value (compared as strings). */
    List<JsonObject> where(String table, String field, String value) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject x : rows(table)) {
            // Stored numbers compare by their text, so 5001 and "5001" match; a null value matches
            // nothing.
            if (value != null && value.equals(s(x, field))) out.add(x);
        }
        return out;
    }

    JsonObject first(String table, String field, String value) {
        List<JsonObject> l = where(table, field, value);
        return l.isEmpty() ? null : l.get(0);
    }

    static <T> List<T> page(List<T> l, int page, int size) {
        // Page numbers below 1 count as 1; 25 rows, size 10, page 3 gives rows 20 to 24, and page
        // 4 gives none.
        int from = Math.max(0, (Math.max(page, 1) - 1) * size);
        return from >= l.size() ? new ArrayList<T>() : new ArrayList<>(l.subList(from, Math.min(l.size(), from + size)));
    }

    static String money(double v) {
        // Locale.US keeps a decimal point: 12.5 becomes "12.50".
        return String.format(java.util.Locale.US, "%.2f", v);
    }

    // ------------------------------------------------------------------ envelope

    static JsonObject env(boolean ok) {
        // The session block is fixed; the real session lives only in the SID cookie.
        return o("success", ok, "session", o("id", "stub", "expire", "", "YII_CSRF_TOKEN", "stub"), "messages", o());
    }

    /** GenericResponse: metadata.data. */
    static JsonObject data(Object d) {
        JsonObject e = env(true);
        e.add("metadata", o("data", j(d)));
        return e;
    }

    /** BaseResponse: the model is metadata itself. */
    static JsonObject meta(JsonObject m) {
        JsonObject e = env(true);
        e.add("metadata", m);
        return e;
    }

    /** GenericResponse<Void>: an empty metadata and a success message. */
    static JsonObject done(String msg) {
        JsonObject e = doneBare(msg);
        e.add("metadata", o());
        return e;
    }

    /** BaseResponse<Void>: a success message and no metadata. */
    static JsonObject doneBare(String msg) {
        JsonObject e = env(true);
        e.getAsJsonObject("messages").add("success", j(java.util.Collections.singletonList(msg)));
        return e;
    }

    static JsonObject fail(String msg) {
        JsonObject e = env(false);
        e.getAsJsonObject("messages").add("error", j(java.util.Collections.singletonList(msg)));
        return e;
    }

    /** A failure with messages for form fields; the field keys go to messages.validate. */
    static JsonObject invalid(Object... keyMsg) {
        JsonObject e = env(false);
        JsonObject v = new JsonObject();
        List<String> msgs = new ArrayList<>();
        for (int i = 0; i + 1 < keyMsg.length; i += 2) {
            v.add((String) keyMsg[i], j(java.util.Collections.singletonList(keyMsg[i + 1])));
            msgs.add((String) keyMsg[i + 1]);
        }
        e.getAsJsonObject("messages").add("validate", v);
        e.getAsJsonObject("messages").add("error", j(msgs));
        return e;
    }

    static JsonObject notLoggedIn() {
        return fail("CUSTOMER_NOT_LOGGED_IN");
    }

    void on(String path, Route r) {
        routes.put(path, r);
    }

    void onPrefix(String prefix, Route r) {
        prefixRoutes.put(prefix, r);
    }

    /** Routes that need a logged-in customer answer CUSTOMER_NOT_LOGGED_IN otherwise. */
    void onUser(String path, Route r) {
        // The check runs before the route, so the wrapped route can rely on q.me being set.
        routes.put(path, q -> q.me == null ? notLoggedIn() : r.handle(q));
    }

    // ------------------------------------------------------------------ state

    /** Fills what the data file leaves implicit: product ids, simples and listing state. */
    private void prepare() {
        for (JsonObject sr : rows("product_series")) {
            // A series of count 3, sku A, price 10 and step 2 yields A101 to A103 priced 12, 14
            // and 16.
            for (int i = 1; i <= sr.get("count").getAsInt(); i++) {
                JsonObject p = sr.deepCopy();
                p.remove("count");
                p.remove("price_step");
                p.addProperty("sku", s(sr, "sku") + (100 + i));
                p.addProperty("name", s(sr, "name") + i);
                p.addProperty("price", d(sr, "price") + i * d(sr, "price_step"));
                // Popularity cycles 2 to 9 and then 1 as i grows.
                p.addProperty("popularity", i % 9 + 1);
                p.addProperty("created", d(sr, "created") + i);
                all("products").add(p);
            }
        }
        int id = 1;
        // Ids follow array order, so series products, appended above, are numbered after the
        // listed ones.
        for (JsonObject p : rows("products")) {
            p.addProperty("id", id++);
            if (!p.has("status")) p.addProperty("status", "products_active");
            if (!p.has("simples")) {
                JsonArray simples = new JsonArray();
                if (p.has("sizes")) {
                    for (Map.Entry<String, JsonElement> e : p.getAsJsonObject("sizes").entrySet()) {
                        // One simple per size, its sku suffixed with the size key, e.g. A101-M.
                        simples.add(o("simple_sku", s(p, "sku") + "-" + e.getKey(), "size", e.getKey(), "stock", e.getValue()));
                    }
                } else {
                    // Without sizes a single simple "<sku>-0" holds the product's stock, or 1 when
                    // none is given.
                    simples.add(o("simple_sku", s(p, "sku") + "-0", "size", "", "stock", p.has("stock") ? p.get("stock") : j(1)));
                }
                p.add("simples", simples);
            }
        }
    }

    JsonObject customer(String id) {
        return first("customers", "id_customer", id);
    }

    JsonObject byScreenName(String name) {
        return first("customers", "screen_name", name);
    }

    JsonObject product(String sku) {
        JsonObject p = first("products", "sku", sku);
        // A simple sku such as A101-M also finds its parent product.
        if (p == null && sku != null) {
            for (JsonObject x : rows("products")) {
                for (JsonElement e : x.getAsJsonArray("simples")) {
                    if (sku.equals(s(e.getAsJsonObject(), "simple_sku"))) return x;
                }
            }
        }
        return p;
    }

    JsonObject simple(JsonObject p, String simpleSku) {
        for (JsonElement e : p.getAsJsonArray("simples")) {
            if (simpleSku == null || simpleSku.equals(s(e.getAsJsonObject(), "simple_sku"))) return e.getAsJsonObject();
        }
        // A null or unknown simple sku falls back to the first simple.
        return p.getAsJsonArray("simples").get(0).getAsJsonObject();
    }

    static int stock(JsonObject p) {
        int n = 0;
        for (JsonElement e : p.getAsJsonArray("simples")) n += e.getAsJsonObject().get("stock").getAsInt();
        return n;
    }

    static double finalPrice(JsonObject p) {
        double sp = d(p, "special_price");
        // A special price counts only when above 0.
        return sp > 0 ? sp : d(p, "price");
    }

    /** The category and every category below it. */
    List<JsonObject> subtree(String catId) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement top : all("categories")) collect(top.getAsJsonObject(), catId, false, out);
        return out;
    }

    private static void collect(JsonObject c, String id, boolean in, List<JsonObject> out) {
        in = in || s(c, "id").equals(id);
        // Once a category matches, every descendant is added too, because in is passed down the
        // recursion.
        if (in) out.add(c);
        if (c.has("children")) for (JsonElement ch : c.getAsJsonArray("children")) collect(ch.getAsJsonObject(), id, in, out);
    }

    JsonObject categoryBy(String field, String value) {
        List<JsonObject> flat = new ArrayList<>();
        // Each top category is collected with its own id, which flattens the whole tree.
        for (JsonElement top : all("categories")) collect(top.getAsJsonObject(), s(top.getAsJsonObject(), "id"), false, flat);
        for (JsonObject c : flat) if (value != null && value.equalsIgnoreCase(s(c, field))) return c;
        return null;
    }

    boolean inCategory(JsonObject p, String catId) {
        for (JsonObject c : subtree(catId)) if (s(c, "id").equals(s(p, "category"))) return true;
        return false;
    }

    List<JsonObject> activeProducts() {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject p : rows("products")) if ("products_active".equals(s(p, "status"))) out.add(p);
        return out;
    }

    List<JsonObject> ratingsTo(String customerId) {
        return where("ratings", "to", customerId);
    }

    /** Reviews of a product: what its buyers wrote about the seller when rating the order. */
    List<JsonObject> productRatings(String sku) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject x : where("ratings", "sku", sku)) if ("Reviewed_seller".equals(s(x, "event"))) out.add(x);
        return out;
    }

    static double avg(List<JsonObject> ratings) {
        double t = 0;
        for (JsonObject x : ratings) t += d(x, "rating");
        // Rounded to one decimal: ratings 4, 5, 5 give 4.666…, then 46.67 rounds to 47, i.e. 4.7;
        // no ratings give 0.
        return ratings.isEmpty() ? 0 : Math.round(t / ratings.size() * 10) / 10.0;
    }

    boolean follows(JsonObject from, JsonObject to) {
        if (from == null || to == null) return false;
        for (JsonObject f : rows("follows")) {
            if (s(f, "from").equals(s(from, "id_customer")) && s(f, "to").equals(s(to, "id_customer"))) return true;
        }
        return false;
    }

    boolean inWishlist(JsonObject me, String sku) {
        if (me == null) return false;
        for (JsonObject w : where("wishlists", "customer", s(me, "id_customer"))) if (sku.equals(s(w, "sku"))) return true;
        return false;
    }

    // ------------------------------------------------------------------ models on the wire

    JsonObject countryJson(JsonObject c, Req r) {
        JsonObject x = new JsonObject();
        for (Map.Entry<String, JsonElement> e : db.getAsJsonObject("settings").entrySet()) x.add(e.getKey(), e.getValue());
        // Country fields are added after the shared settings, so a country overrides a setting of
        // the same name.
        for (Map.Entry<String, JsonElement> e : c.entrySet()) x.add(e.getKey(), e.getValue());
        x.addProperty("url", "{root}" + s(c, "country_iso").toLowerCase() + "/mobapi/");
        return x;
    }

    JsonObject categoryJson(JsonObject c) {
        JsonArray children = new JsonArray();
        if (c.has("children")) for (JsonElement ch : c.getAsJsonArray("children")) children.add(categoryJson(ch.getAsJsonObject()));
        int count = 0;
        // Counts active products anywhere in this category's subtree, not only those filed
        // directly under it.
        for (JsonObject p : activeProducts()) if (inCategory(p, s(c, "id"))) count++;
        return o("id_catalog_category", s(c, "id"), "name", s(c, "name"), "url_key", s(c, "url_key"), "fk_vertical", "",
                "children", children, "product_count", count, "info_url", "", "api_url", "{base}catalog/" + s(c, "url_key") + "/",
                "image_url", "{root}img/cat-" + s(c, "url_key") + ".png", "start_date", 0, "end_date", 0, "default_weight", d(c, "weight"));
    }

    JsonObject returnPolicyJson() {
        return db.getAsJsonObject("return_policy");
    }

    JsonObject sellerJson(JsonObject c, Req r) {
        List<JsonObject> rt = ratingsTo(s(c, "id_customer"));
        // Score and stars carry the same average; a seller counts as trusted once any rating
        // exists.
        return o("screen_name", s(c, "screen_name"), "rating_url", "{base}rating/seller/?screen_name=" + s(c, "screen_name"),
                "url", "{base}catalog/seller/" + s(c, "screen_name") + "/", "seller_id", Integer.parseInt(s(c, "id_customer")),
                "location", s(c, "location"), "rating_count", rt.size(), "rating_score", avg(rt), "rating_stars", avg(rt),
                "return_policy", returnPolicyJson(), "created_at", 1400000000L, "shop_description", s(c, "shop_description"),
                "shop_banner_url", "{root}img/banner-" + s(c, "screen_name") + ".png", "image", "{root}img/user-" + s(c, "screen_name") + ".png",
                "is_followed", follows(r.me, c), "is_trusted", rt.size() > 0, "is_certified", false,
                "contact_phone", s(c, "phone"), "dial_code", s(c, "dial_code"));
    }

    JsonObject productJson(JsonObject p, Req r) {
        String sku = s(p, "sku");
        JsonObject seller = byScreenName(s(p, "seller"));
        List<String> images = new ArrayList<>();
        // One picture url per the product's images count, at least one.
        for (int i = 1; i <= Math.max(1, (int) d(p, "images")); i++) images.add("{root}img/p-" + sku + "-" + i + "-list.jpg");
        double price = d(p, "price"), sp = d(p, "special_price");
        List<JsonObject> rated = productRatings(sku);
        int wished = where("wishlists", "sku", sku).size(), bought = 0;
        // Counts order lines that name the sku, not the quantities bought.
        for (JsonObject ord : rows("orders")) for (JsonElement it : ord.getAsJsonArray("items")) if (sku.equals(s(it.getAsJsonObject(), "sku"))) bought++;
        // max_saving_percentage: price 50 and special 40 give 100 - round(80) = 20.0.
        return o("id", s(p, "id"), "sku", sku, "simple_sku", s(simple(p, null), "simple_sku"), "name", s(p, "name"), "brand", s(p, "brand"),
                "price", price, "special_price", sp, "max_saving_percentage", sp > 0 ? (double) (100 - Math.round(sp * 100 / price)) : 0.0,
                "special_from_date", "", "special_to_date", "", "image", images.get(0), "images", images,
                "condition", s(p, "condition"), "seller_screen_name", s(p, "seller"), "free_shipping", b(p, "free_shipping"),
                "listing_location", s(seller, "location"), "wishlist_counter", wished, "product_in_customer_wishlist", inWishlist(r.me, sku),
                "share_url", "{root}p/" + sku, "is_buyable", stock(p) > 0 && "products_active".equals(s(p, "status")), "allow_cod", true,
                "show_voucher_badge", false, "rating", o("stars", avg(rated), "count", rated.size()), "bought_times", bought);
    }

    JsonArray simplesJson(JsonObject p) {
        JsonArray out = new JsonArray();
        for (JsonElement e : p.getAsJsonArray("simples")) {
            JsonObject sm = e.getAsJsonObject();
            int st = sm.get("stock").getAsInt();
            out.add(o("sku", s(sm, "simple_sku"), "simple_sku", s(sm, "simple_sku"), "name", s(p, "name"), "brand", s(p, "brand"),
                    "price", d(p, "price"), "special_price", d(p, "special_price"), "is_buyable", st > 0, "allow_cod", true,
                    "image", "{root}img/p-" + s(p, "sku") + "-1-list.jpg", "quantity", st, "total_stock", st, "reserved_stock", 0,
                    "size", s(sm, "size")));
        }
        return out;
    }

    JsonObject questionJson(JsonObject t, Req r) {
        JsonArray msgs = t.getAsJsonArray("messages");
        JsonObject q = msgs.get(0).getAsJsonObject();
        JsonObject asker = customer(s(t, "from"));
        String answer = "";
        // The answer is the last message by anyone other than the asker; the first message is
        // always the question.
        for (JsonElement m : msgs) if (!s(m.getAsJsonObject(), "sender").equals(s(t, "from"))) answer = s(m.getAsJsonObject(), "text");
        boolean liked = false;
        for (JsonElement l : t.getAsJsonArray("liked_by")) liked |= r.me != null && l.getAsString().equals(s(r.me, "id_customer"));
        return o("thread_id", t.get("thread_id"), "question", s(q, "text"), "answer", answer, "number_of_answers", msgs.size() - 1,
                "screen_name_user_asked", s(asker, "screen_name"), "timestamp", q.get("timestamp"),
                "link_to_detail", "{base}message/detail/?id=" + t.get("thread_id"), "likes", t.getAsJsonArray("liked_by").size(), "liked", liked,
                "like_action", "{base}message/like/?id=" + t.get("thread_id"), "user_profile_image", "{root}img/user-" + s(asker, "screen_name") + ".png");
    }

    JsonObject ratingJson(JsonObject x) {
        JsonObject from = customer(s(x, "from"));
        // The date grows by 86400 seconds per rating id, so higher ids look newer.
        return o("review_date", 1500000000L + 86400L * x.get("id").getAsInt(), "review_comment", s(x, "comment"), "review_rating", x.get("rating"),
                "screen_name", s(from, "screen_name"), "stars", d(x, "rating"), "count", 1);
    }

    JsonObject detailedProductJson(JsonObject p, Req r) {
        JsonObject x = productJson(p, r);
        x.add("simples", simplesJson(p));
        JsonObject attrs = o("description", o("label", "Description", "value", s(p, "description")));
        for (Map.Entry<String, JsonElement> e : p.getAsJsonObject("attributes").entrySet()) {
            String k = e.getKey();
            // The label capitalises the first letter of the key: "color" becomes "Color".
            attrs.add(k, o("label", k.substring(0, 1).toUpperCase() + k.substring(1), "value", e.getValue()));
        }
        x.add("attributes", attrs);
        JsonArray qs = new JsonArray();
        for (JsonObject t : where("threads", "sku", s(p, "sku"))) if (b(t, "is_public")) qs.add(questionJson(t, r));
        x.add("customer_questions", qs);
        x.addProperty("show_all_messages_button", qs.size() > 0);
        JsonArray ratings = new JsonArray(), users = new JsonArray();
        for (JsonObject rt : productRatings(s(p, "sku"))) {
            ratings.add(ratingJson(rt));
            users.add(o("screen_name", s(customer(s(rt, "from")), "screen_name"), "image_url", "{root}img/user-" + s(customer(s(rt, "from")), "screen_name") + ".png"));
        }
        x.add("ratings", ratings);
        x.add("users", users);
        x.addProperty("total_ratings", ratings.size());
        x.add("payments", paymentMethodsJson());
        JsonObject cat = categoryBy("id", s(p, "category"));
        x.addProperty("category_url", "{base}catalog/" + s(cat, "url_key") + "/");
        x.add("return_policy", returnPolicyJson());
        return x;
    }

    JsonArray paymentMethodsJson() {
        JsonArray out = new JsonArray();
        for (JsonObject m : rows("payment_methods")) {
            out.add(o("id", s(m, "id"), "name", s(m, "name"), "key", s(m, "key"), "label", s(m, "label"), "type", s(m, "type"),
                    "more_info", s(m, "more_info"), "url", s(m, "url"), "image", s(m, "image"), "fields", new JsonArray()));
        }
        return out;
    }

    /** The product page: the attributes section comes on request (catalog/detail/), when the details are opened. */
    JsonObject productPage(JsonObject p, Req r) {
        JsonObject x = detailedProductJson(p, r);
        // Attributes are left out here; catalog/detail/ sends them when the details are opened.
        x.remove("attributes");
        return meta(o("data", x, "seller", sellerJson(byScreenName(s(p, "seller")), r)));
    }

    JsonObject place(String table, String id) {
        for (JsonObject rg : rows("regions")) {
            // One walk serves all three levels; table chooses whether a region, city or district
            // id is matched.
            if ("region".equals(table) && s(rg, "id").equals(id)) return rg;
            for (JsonElement c : rg.getAsJsonArray("cities")) {
                JsonObject city = c.getAsJsonObject();
                if ("city".equals(table) && s(city, "id").equals(id)) return city;
                for (JsonElement dd : city.getAsJsonArray("districts")) {
                    if ("district".equals(table) && s(dd.getAsJsonObject(), "id").equals(id)) return dd.getAsJsonObject();
                }
            }
        }
        return null;
    }

    static int toInt(String v) {
        try {
            return Integer.parseInt(v);
        } catch (Exception e) {
            return 0;
        }
    }

    JsonObject addressJson(JsonObject a) {
        JsonObject c = customer(s(a, "customer"));
        // Names of region, city and district are looked up from the stored ids; created_at,
        // updated_at and fk_country are fixed.
        return o("id_customer_address", a.get("id_customer_address"), "first_name", s(a, "first_name"), "last_name", s(a, "last_name"),
                "address1", s(a, "address1"), "address2", s(a, "address2"), "region", s(place("region", s(a, "region")), "name"),
                "city", s(place("city", s(a, "city")), "name"), "district", s(place("district", s(a, "district")), "name"),
                "postcode", s(a, "postcode"), "phone", s(a, "phone"), "fk_customer", toInt(s(a, "customer")), "fk_country", 1,
                "fk_customer_address_region", toInt(s(a, "region")), "fk_customer_address_city", toInt(s(a, "city")),
                "fk_customer_address_district", toInt(s(a, "district")), "is_default_billing", b(a, "is_default_billing"),
                "is_default_shipping", b(a, "is_default_shipping"), "is_default_selling", b(a, "is_default_selling"),
                "created_at", "2017-01-01 10:00:00", "updated_at", "2017-01-01 10:00:00", "fk_country_dial_code", 1, "dial_code", s(c, "dial_code"));
    }

    JsonArray addressesJson(JsonObject c) {
        JsonArray out = new JsonArray();
        for (JsonObject a : where("addresses", "customer", s(c, "id_customer"))) out.add(addressJson(a));
        return out;
    }

    int unreadMessages(JsonObject c) {
        int n = 0;
        for (JsonObject t : threadsOf(c)) n += unreadIn(t, c);
        return n;
    }

    int unreadIn(JsonObject t, JsonObject c) {
        int n = 0;
        for (JsonElement m : t.getAsJsonArray("messages")) {
            JsonObject msg = m.getAsJsonObject();
            // Unread means sent by the other party and not flagged read.
            if (!s(msg, "sender").equals(s(c, "id_customer")) && !b(msg, "read")) n++;
        }
        return n;
    }

    List<JsonObject> threadsOf(JsonObject c) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject t : rows("threads")) {
            if (s(c, "id_customer").equals(s(t, "from")) || s(c, "id_customer").equals(s(t, "to"))) out.add(t);
        }
        return out;
    }

    int unseenNotifications(JsonObject c) {
        int n = 0;
        for (JsonObject x : where("notifications", "customer", s(c, "id_customer"))) if (!b(x, "is_read")) n++;
        return n;
    }

    List<JsonObject> listingsOf(JsonObject c) {
        return where("products", "seller", s(c, "screen_name"));
    }

    List<JsonObject> ordersOf(JsonObject c, boolean asBuyer) {
        return asBuyer ? where("orders", "buyer", s(c, "id_customer")) : where("orders", "seller", s(c, "screen_name"));
    }

    /** Shipped orders the server asks their buyer about (post-delivery actions). */
    List<JsonObject> pdaOrders(JsonObject c) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject ord : ordersOf(c, true)) if (b(ord, "pda") && "shipped".equals(s(ord, "status"))) out.add(ord);
        return out;
    }

    /** Orders still waiting on the customer: purchases not yet received (pending or shipped), sales not yet dispatched. */
    int pendingOrders(JsonObject c, boolean asBuyer) {
        int n = 0;
        // && binds tighter than ||: pending orders always count, shipped ones only for a buyer.
        for (JsonObject ord : ordersOf(c, asBuyer)) if ("pending".equals(s(ord, "status")) || asBuyer && "shipped".equals(s(ord, "status"))) n++;
        return n;
    }

    JsonObject customerJson(JsonObject c, Req r) {
        int pendingReviews = 0, pendingPurchases = pendingOrders(c, true), pendingSales = pendingOrders(c, false);
        for (JsonObject ord : ordersOf(c, true)) {
            if ("delivered".equals(s(ord, "status")) && !b(ord, "rated_by_buyer")) pendingReviews++;
        }
        for (JsonObject ord : ordersOf(c, false)) {
            // Both sides count: undelivered ratings owed as buyer plus those owed as seller.
            if ("delivered".equals(s(ord, "status")) && !b(ord, "rated_by_seller")) pendingReviews++; // as rating/getratings counts the waiting ones
        }
        return o("id_customer", s(c, "id_customer"), "first_name", s(c, "first_name"), "middle_name", "", "last_name", s(c, "last_name"),
                "screen_name", s(c, "screen_name"), "email", s(c, "email"), "gender", s(c, "gender"), "created_at", s(c, "created_at"),
                "api_token", s(c, "api_token"), "picture_url", "{root}img/user-" + s(c, "screen_name") + ".png",
                "wishlist_total", where("wishlists", "customer", s(c, "id_customer")).size(), "address_collection", addressesJson(c),
                "seller", sellerJson(c, r), "total_orders", ordersOf(c, true).size(), "total_listings", listingsOf(c).size(),
                "mobile_app_dial_code", s(c, "dial_code"), "mobile_app_phone_number", s(c, "phone"), "is_validated", b(c, "is_validated"),
                "confirmation_key", s(c, "confirmation_key"), "total_unread_messages", unreadMessages(c),
                "total_unseen_notifications", unseenNotifications(c), "push_notifications_enabled", b(c, "push"),
                "is_newsletter_subscribed", b(c, "newsletter"), "has_pda", !pdaOrders(c).isEmpty(), "level", "ACTIVE",
                "pending_feedbacks_screen_redirected", false, "total_pending_reviews", pendingReviews,
                "total_pending_purchases", pendingPurchases, "total_pending_sales", pendingSales);
    }

    /** Starts a session for the customer: the SID cookie names it from now on. */
    JsonObject login(Req r, JsonObject c) {
        String sid = UUID.randomUUID().toString();
        // Sessions are a random id mapped to the customer id; only logout removes one, and one
        // customer may hold several.
        sessions.put(sid, s(c, "id_customer"));
        r.ex.getResponseHeaders().add("Set-Cookie", "SID=" + sid + "; Path=/");
        // Setting me first lets customerJson compute viewer-dependent fields for the new session.
        r.me = c;
        return data(customerJson(c, r));
    }

    /** A form; fields whose key is a request parameter get that value (e.g. order_nr). */
    JsonObject formJson(JsonObject f, Req r) {
        JsonArray fields = new JsonArray();
        // A form with its own field array is used as stored; otherwise fields come from
        // address_fields, named like AddressForm[first_name].
        if (f.get("fields").isJsonArray()) {
            fields = f.getAsJsonArray("fields");
        } else {
            if ("addressedit".equals(s(f, "id"))) {
                fields.add(o("type", "hidden", "key", "id_customer_address", "name", s(f, "form") + "[id_customer_address]", "label", ""));
            }
            for (JsonObject x : rows("address_fields")) {
                JsonObject y = x.deepCopy();
                y.addProperty("name", s(f, "form") + "[" + s(x, "key") + "]");
                fields.add(y);
            }
        }
        for (int i = 0; i < fields.size(); i++) {
            JsonObject x = fields.get(i).getAsJsonObject();
            if (r.p.containsKey(s(x, "key"))) {
                x = x.deepCopy();
                x.addProperty("value", r.p.get(s(x, "key")));
                fields.set(i, x);
            }
        }
        return o("id", s(f, "id"), "form", s(f, "form"), "method", s(f, "method"), "action", s(f, "action"), "submit", "Save",
                "label", "", "fields", fields);
    }

    JsonObject teaserJson(JsonObject t) {
        String img = "{root}img/" + s(t, "image") + ".png";
        JsonArray specs = new JsonArray();
        // Every device and density gets the same picture url.
        for (String dev : new String[]{"phone", "tablet"}) specs.add(o("device_type", dev, "mdpi", img, "hdpi", img, "xhdpi", img));
        return o("url", s(t, "url"), "type", s(t, "type"), "teaser_name", s(t, "teaser_name"), "image_list", specs);
    }

    JsonArray sellersOf(List<JsonObject> products, Req r) {
        JsonArray out = new JsonArray();
        List<String> seen = new ArrayList<>();
        for (JsonObject p : products) {
            // Each seller appears once, in the order first met.
            if (!seen.contains(s(p, "seller"))) {
                seen.add(s(p, "seller"));
                out.add(sellerJson(byScreenName(s(p, "seller")), r));
            }
        }
        return out;
    }

    JsonObject brandBy(String field, String value) {
        for (JsonObject x : rows("brands")) if (value != null && value.equalsIgnoreCase(s(x, field))) return x;
        return null;
    }

    // ------------------------------------------------------------------ routes: start-up

    /** Paths the app builds from EventType actions (see pt.rocket.framework.utils.EventType). */
    static final String PATH_COUNTRIES = "main/availablecountries/";
    static final String PATH_MD5 = "main/md5/";
    static final String PATH_PRODUCT_BY_SKU = "catalog/product/";

    private void registerRoutes() {
        startRoutes();
        browseRoutes();
        accountRoutes();
        cartRoutes();
        orderRoutes();
        socialRoutes();
        sellRoutes();
    }

    private void startRoutes() {
        on(PATH_COUNTRIES, r -> {
            JsonArray out = new JsonArray();
            for (JsonObject c : rows("countries")) {
                JsonObject full = countryJson(c, r);
                out.add(o("name", s(c, "name"), "url", s(full, "url"), "flag", s(c, "flag"), "country_iso", s(c, "country_iso"),
                        "currency_rate_eur", c.get("currency_rate_eur")));
            }
            return data(out);
        });
        on(PATH_MD5, r -> {
            // one md5 per section of the start-up data, so a changed section shows as a new md5
            JsonArray sections = new JsonArray();
            StringBuilder allMd5 = new StringBuilder();
            // Each section's md5 is taken over its JSON in db, and the overall md5 over the
            // concatenated section hashes, so any change in a section changes both.
            String[][] parts = {{"categories", "catalog/categories/"}, {"teasers", "main/homepageteasers/"},
                    {"boxes", "main/homepageboxes/"}, {"brand_boxes", "main/homepagebrands/"}, {"settings", "main/getbobsettings/"}};
            for (String[] part : parts) {
                String md5 = md5(GSON.toJson(db.get(part[0])));
                allMd5.append(md5);
                sections.add(o("name", part[0], "md5", md5, "url", "{base}" + part[1]));
            }
            return meta(o("data", sections, "md5", md5(allMd5.toString()), "md5Sections", sections,
                    "currency_rate_eur", r.country.get("currency_rate_eur")));
        });
        on("main/getbobsettings/", r -> data(countryJson(r.country, r)));
        on("forms/index/", r -> {
            JsonArray out = new JsonArray();
            for (JsonObject f : rows("forms")) out.add(o("action", s(f, "action_key"), "url", "{base}forms/" + s(f, "id") + "/"));
            return data(out);
        });
        onPrefix("forms/", r -> {
            // The form id is the segment after forms/, e.g. forms/addressedit/ gives addressedit.
            JsonObject f = first("forms", "id", r.path.split("/")[1]);
            return f == null ? null : data(java.util.Collections.singletonList(formJson(f, r)));
        });
        on("main/imageresolutions/", r -> data(all("image_resolutions")));
        on("catalog/categories/", r -> {
            JsonArray out = new JsonArray();
            for (JsonElement c : all("categories")) out.add(categoryJson(c.getAsJsonObject()));
            return data(out);
        });
        on("main/homepageteasers/", r -> {
            JsonArray out = new JsonArray();
            for (JsonObject t : rows("teasers")) out.add(teaserJson(t));
            return data(out);
        });
        on("main/homepageboxes/", r -> {
            JsonArray sections = new JsonArray();
            List<JsonObject> shown = new ArrayList<>();
            for (JsonObject box : rows("boxes")) {
                JsonArray results = new JsonArray();
                for (JsonElement sku : box.getAsJsonArray("skus")) {
                    JsonObject p = product(sku.getAsString());
                    if (p != null && "products_active".equals(s(p, "status"))) {
                        results.add(productJson(p, r));
                        shown.add(p);
                    }
                }
                sections.add(o("title", s(box, "title"), "id", s(box, "id"), "product_count", results.size(), "results", results));
            }
            return meta(o("sections", sections, "sellers", sellersOf(shown, r)));
        });
        on("main/homepagebrands/", r -> {
            JsonArray sections = new JsonArray();
            for (JsonObject box : rows("brand_boxes")) {
                JsonArray results = new JsonArray();
                for (JsonElement name : box.getAsJsonArray("brands")) {
                    JsonObject br = brandBy("name", name.getAsString());
                    results.add(o("name", s(br, "name"), "url", "{base}catalog/brand/" + s(br, "key") + "/",
                            "image_url", "{root}img/brand-" + s(br, "key") + ".png"));
                }
                sections.add(o("title", s(box, "title"), "id", s(box, "id"), "product_count", results.size(), "results", results));
            }
            return meta(o("sections", sections));
        });
        on("main/getstatic/", r -> {
            JsonElement html = db.getAsJsonObject("static_blocks").get(r.get("key", ""));
            return html == null ? fail("No static block " + r.get("key")) : data(java.util.Collections.singletonList(html));
        });
        on("customer/autologin/", r -> {
            // Only the apiToken parameter is checked; token headers play no part.
            JsonObject c = first("customers", "api_token", r.get("apiToken"));
            return c == null ? fail("The saved login is no longer valid") : login(r, c);
        });
    }

    static String md5(String s) throws Exception {
        byte[] h = java.security.MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
        StringBuilder out = new StringBuilder();
        for (byte x : h) out.append(String.format("%02x", x));
        return out.toString();
    }

    // ------------------------------------------------------------------ routes: browse

    /**
     * A catalog path: catalog/[<category url_key>|seller/<screen name>|brand/<key>][/<brand--brand>], search/
     * or a bare brand segment, with the query of SearchRequest / FilterProductCountRequest. Null when a
     * segment is unknown.
     */
    JsonObject catalog(Req r) {
        String cat = null;
        List<String> sellers = new ArrayList<>(), brands = new ArrayList<>(), skus = null;
        JsonObject campaign = null;
        String[] seg = r.path.split("/");
        for (int i = 0; i < seg.length; i++) {
            String x = seg[i];
            // These words only name the kind of listing and add no filter.
            if (x.isEmpty() || x.equals("catalog") || x.equals("search") || x.equals("all-products") || x.equals("mabaya")) continue;
            if (x.equals("seller") && i + 1 < seg.length) {
                // seller/<name> consumes the next segment as a screen name.
                sellers.add(seg[++i]);
            } else if (x.equals("campaign") && i + 1 < seg.length) {
                campaign = first("campaigns", "key", seg[++i]);
                if (campaign == null) return fail("This campaign is over");
                skus = new ArrayList<>();
                for (JsonElement e : campaign.getAsJsonArray("skus")) skus.add(e.getAsString());
            } else if (x.equals("social") && i + 1 < seg.length && seg[i + 1].equals("followingproducts")) {
                i++;
                if (r.me == null) return notLoggedIn();
                for (JsonObject f : where("follows", "from", s(r.me, "id_customer"))) sellers.add(s(customer(s(f, "to")), "screen_name"));
                // Following nobody adds an empty name, which matches no product, so the list is
                // empty rather than everything.
                if (sellers.isEmpty()) sellers.add("");
            } else if (x.equals("brand") && i + 1 < seg.length) {
                brands.addAll(java.util.Arrays.asList(seg[++i].split("--")));
            } else if (categoryBy("url_key", x) != null) {
                cat = s(categoryBy("url_key", x), "id");
            } else {
                // Any other segment must be brand keys joined by "--"; one unknown key gives null,
                // which serve answers with 404.
                for (String k : x.split("--")) {
                    if (brandBy("key", k) == null) return null;
                    brands.add(k);
                }
            }
        }
        // brand ids arrive joined by "-", e.g. 3-7; unknown ids are skipped.
        for (String id : r.get("brand", "").split("-")) if (brandBy("id", id) != null) brands.add(s(brandBy("id", id), "key"));
        // A category_id parameter overrides a category found in the path.
        if (r.get("category_id") != null) cat = r.get("category_id");
        // sponsored products (catalog/mabaya/): of a search term, a category, or the product's own category
        boolean sponsored = r.path.startsWith("catalog/mabaya");
        JsonObject viewedProduct = sponsored ? product(r.get("sku")) : null;
        // Sponsored results use the viewed product's category, and that product itself is left out
        // below.
        if (viewedProduct != null) cat = s(viewedProduct, "category");
        String q = r.get("q", sponsored ? r.get("search_term", "") : "").toLowerCase();
        // "10-50" sets both bounds, "-50" only the maximum, and an empty value neither.
        String[] price = r.get("price", "").split("-");
        List<String> conditions = java.util.Arrays.asList(r.get("condition", "").toLowerCase().split("--"));
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject p : activeProducts()) {
            if (cat != null && !inCategory(p, cat)) continue;
            if (!sellers.isEmpty() && !sellers.contains(s(p, "seller"))) continue;
            if (skus != null && !skus.contains(s(p, "sku"))) continue;
            if (!brands.isEmpty() && !brands.contains(s(brandBy("name", s(p, "brand")), "key"))) continue;
            if (!q.isEmpty() && !(s(p, "name") + " " + s(p, "brand") + " " + s(p, "description")).toLowerCase().contains(q)) continue;
            if (p == viewedProduct) continue;
            if (price.length == 2 && !price[0].isEmpty() && finalPrice(p) < Double.parseDouble(price[0])) continue;
            if (!price[price.length - 1].isEmpty() && finalPrice(p) > Double.parseDouble(price[price.length - 1])) continue;
            if (!r.get("condition", "").isEmpty() && !conditions.contains(s(p, "condition").toLowerCase())) continue;
            if ("1".equals(r.get("free_shipping")) && !b(p, "free_shipping")) continue;
            found.add(p);
        }
        // productcount=1 answers with the number of matches only, unsorted and unpaged.
        if ("1".equals(r.get("productcount"))) return data(o("product_count", found.size()));
        String sort = r.get("sort", "popularity");
        Comparator<JsonObject> by;
        // time-left sorts by creation like latest, but is reversed once here, so with the default
        // desc direction it ends oldest first.
        if (sort.equals("price")) by = Comparator.comparingDouble(StubServer::finalPrice);
        else if (sort.equals("latest") || sort.equals("time-left")) by = Comparator.comparingDouble(p -> d(p, "created"));
        else if (sort.startsWith("discount")) by = Comparator.comparingDouble(p -> d(p, "special_price") > 0 ? d(p, "price") - d(p, "special_price") : 0);
        else by = Comparator.comparingDouble(p -> d(p, "popularity"));
        if (sort.equals("time-left")) by = by.reversed();
        found.sort("asc".equals(r.get("dir", "desc")) ? by : by.reversed());
        // maxitems wins over itemsPerPage; without either, pages hold 20.
        int size = r.num("maxitems", r.num("itemsPerPage", 20));
        List<JsonObject> shown = page(found, r.num("page", 1), size);
        JsonArray results = new JsonArray();
        for (JsonObject p : shown) results.add(productJson(p, r));
        if (sponsored) for (JsonElement e : results) e.getAsJsonObject().addProperty("mabaya_ad_info", "ad-" + s(e.getAsJsonObject(), "sku"));
        JsonObject c = cat == null ? null : categoryBy("id", cat);
        // The title comes from the category, else a single seller, else the first brand, else the
        // query.
        String name = c != null ? s(c, "name") : sellers.size() == 1 ? sellers.get(0) : !brands.isEmpty() ? s(brandBy("key", brands.get(0)), "name")
                : q.isEmpty() ? "All products" : r.get("q");
        JsonObject page = o("product_count", found.size(), "results", results, "sellers", sellersOf(shown, r),
                "filters", filtersJson(c, found), "category_name", name, "category_ids", c == null ? 0 : toInt(s(c, "id")));
        if (campaign != null) {
            String banner = "{root}img/banner-" + s(campaign, "key") + ".png";
            page.add("products", results);
            for (String k : new String[]{"name", "start_date", "end_date"}) page.add(k, campaign.get(k));
            page.addProperty("status", "active");
            page.addProperty("show_counter", true);
            // Each density key maps to banner-<key>-<density>.png, e.g. banner_portrait_mdpi gives
            // banner-<key>-mdpi.png; the plain keys give banner-<key>.png.
            for (String k : new String[]{"banner_portrait", "banner_landscape", "banner_portrait_mdpi", "banner_portrait_hdpi", "banner_portrait_xhdpi",
                    "banner_landscape_mdpi", "banner_landscape_hdpi", "banner_landscape_xhdpi"}) {
                // one picture per density: banner-<key>-mdpi.png...
                page.addProperty(k, banner.replace(".png", k.replaceAll("^banner_(portrait|landscape)", "").replace('_', '-') + ".png"));
            }
        }
        return meta(page);
    }

    JsonArray filtersJson(JsonObject cat, List<JsonObject> found) {
        JsonArray out = new JsonArray();
        JsonArray catOpts = new JsonArray();
        JsonArray children = cat == null ? all("categories") : cat.has("children") ? cat.getAsJsonArray("children") : new JsonArray();
        for (JsonElement e : children) {
            JsonObject ch = e.getAsJsonObject();
            int n = 0;
            for (JsonObject p : found) if (inCategory(p, s(ch, "id"))) n++;
            catOpts.add(o("id", toInt(s(ch, "id")), "label", s(ch, "name"), "name", s(ch, "name"), "val", "catalog/" + s(ch, "url_key") + "/",
                    "url", "{base}catalog/" + s(ch, "url_key") + "/", "productsCount", n));
        }
        if (catOpts.size() > 0) out.add(o("id", "CATEGORY", "name", "Category", "type", "list", "multi", false, "options", catOpts));
        JsonArray brandOpts = new JsonArray();
        for (JsonObject br : rows("brands")) {
            int n = 0;
            for (JsonObject p : found) if (s(br, "name").equals(s(p, "brand"))) n++;
            brandOpts.add(o("id", br.get("id"), "label", s(br, "name"), "name", s(br, "name"), "val", s(br, "key"), "productsCount", n));
        }
        out.add(o("id", "brand", "name", "Brand", "type", "indexlist", "multi", true, "options", brandOpts));
        double max = 0;
        // The price range spans all active products, not just the matches.
        for (JsonObject p : activeProducts()) max = Math.max(max, d(p, "price"));
        out.add(o("id", "price", "name", "Price", "type", "range", "multi", false, "options", o("min", 0, "max", (long) Math.ceil(max), "interval", 1)));
        out.add(o("id", "condition", "name", "Condition", "type", "list", "multi", true, "options",
                j(java.util.Arrays.asList(o("id", 1, "label", "New", "val", "new"), o("id", 2, "label", "Used", "val", "used")))));
        out.add(o("id", "free_shipping", "name", "Free shipping", "type", "boolean", "multi", false, "options", o("id", 1, "label", "Free shipping", "val", "1")));
        return out;
    }

    JsonObject reviewJson(JsonObject x) {
        JsonObject from = customer(s(x, "from")), p = product(s(x, "sku"));
        return o("screen_name", s(from, "screen_name"), "image", "{root}img/user-" + s(from, "screen_name") + ".png",
                "buyer_id", toInt(s(x, "from")), "buyer_screen_name", s(from, "screen_name"), "buyer_image", "{root}img/user-" + s(from, "screen_name") + ".png",
                "date", s(x, "date"), "sku", s(x, "sku"), "product_image", "{root}img/p-" + s(x, "sku") + "-1-list.jpg",
                "name", s(p, "name"), "config_name", s(p, "name"), "detail", s(x, "comment"),
                "ratings", j(java.util.Collections.singletonList(o("type_title", "Overall", "option_value", x.get("rating")))),
                "status", "approved", "id_sales_order", toInt(s(x, "order_nr")), "order_nr", s(x, "order_nr"));
    }

    JsonObject sellerInfoJson(JsonObject c, Req r) {
        List<JsonObject> rt = ratingsTo(s(c, "id_customer"));
        int followers = where("follows", "to", s(c, "id_customer")).size(), following = where("follows", "from", s(c, "id_customer")).size();
        int products = 0;
        for (JsonObject p : listingsOf(c)) if ("products_active".equals(s(p, "status"))) products++;
        String sn = s(c, "screen_name");
        return o("profile_image_url", "{root}img/user-" + sn + ".png", "user_name", s(c, "first_name") + " " + s(c, "last_name"),
                "user_screen_name", sn, "shop_api_url", "{base}catalog/seller/" + sn + "/", "creation_timestamp", 1400000000L,
                "number_of_products", products, "average_rating", avg(rt), "ratings_url", "{base}rating/seller/?screen_name=" + sn,
                "number_of_ratings", rt.size(), "wishlist_url", "{base}wishlist/viewwishlist/?screen_name=" + sn,
                "wishlist_number_of_products", where("wishlists", "customer", s(c, "id_customer")).size(),
                "api_url_get_followers", "{base}social/memberfollowers/?screen_name=" + sn, "api_url_follows", "{base}social/memberfollowing/?screen_name=" + sn,
                "number_of_followers", followers, "number_of_people_follows", following, "is_followed_by_me", follows(r.me, c),
                "shop_description", s(c, "shop_description"), "shop_banner_url", "{root}img/banner-" + sn + ".png");
    }

    private void browseRoutes() {
        on("search/", this::catalog);
        on("all-products/", this::catalog);
        on("catalog/mabaya/", this::catalog);
        onPrefix("catalog/seller/", this::catalog);
        onPrefix("catalog/brand/", this::catalog);
        onPrefix("campaign/", this::catalog);
        on("social/followingproducts/", this::catalog);
        onPrefix("product/", r -> {
            JsonObject p = product(r.path.split("/")[1]);
            return p == null ? fail("This product is not available") : productPage(p, r);
        });
        on(PATH_PRODUCT_BY_SKU, r -> {
            JsonObject p = product(r.get("sku"));
            return p == null ? fail("This product is not available") : productPage(p, r);
        });
        on("catalog/detail/", r -> {
            JsonObject p = product(r.get("sku"));
            if (p == null) return fail("This product is not available");
            JsonObject x = detailedProductJson(p, r);
            JsonArray ratings = x.getAsJsonArray("ratings");
            List<JsonElement> l = new ArrayList<>();
            ratings.forEach(l::add);
            x.add("ratings", j(page(l, r.num("page", 1), r.num("itemsPerPage", 10))));
            return data(x);
        });
        on("search/suggest/", r -> {
            String q = r.get("q", "").toLowerCase();
            JsonArray cats = new JsonArray(), popular = new JsonArray(), prods = new JsonArray();
            List<JsonObject> flat = new ArrayList<>();
            // Each top category with everything below it; an empty query matches every name.
            for (JsonElement top : all("categories")) flat.addAll(subtree(s(top.getAsJsonObject(), "id")));
            for (JsonObject c : flat) {
                if (s(c, "name").toLowerCase().contains(q)) cats.add(o("name", s(c, "name"), "search_url", "{base}catalog/" + s(c, "url_key") + "/"));
            }
            for (JsonObject p : activeProducts()) {
                if (!s(p, "name").toLowerCase().contains(q) && !s(p, "brand").toLowerCase().contains(q)) continue;
                popular.add(o("name", s(p, "name")));
                prods.add(o("product_name", s(p, "name"), "image_url", "{root}img/p-" + s(p, "sku") + "-1-list.jpg",
                        "product_price", money(finalPrice(p)), "product_url", "{base}product/" + s(p, "sku") + "/"));
            }
            return data(o("suggestions_categories", cats, "suggestions_popular", popular, "suggestions_products", prods,
                    "query", r.get("q", ""), "categorySeparator", " > "));
        });
        on("catalog/shippingcalculator/", r -> {
            JsonObject p = product(r.get("sku"));
            if (p == null) return invalid("sku", "Unknown product");
            // Quantity is at least 1.
            int qty = Math.max(1, r.num("quantity", 1));
            JsonObject city = place("city", r.get("location"));
            // An unknown location falls back to the first city of the first region.
            if (city == null) city = rows("regions").get(0).getAsJsonArray("cities").get(0).getAsJsonObject();
            JsonObject region = null;
            for (JsonObject rg : rows("regions")) for (JsonElement c : rg.getAsJsonArray("cities")) if (c.equals(city)) region = rg;
            double weight = d(categoryBy("id", s(p, "category")), "weight");
            JsonArray fees = new JsonArray();
            // a city marked no_delivery has no shipping method
            for (JsonObject m : b(city, "no_delivery") ? new ArrayList<JsonObject>() : rows("shipping_methods")) {
                // Example: method cost 3, category weight 2, quantity 2 gives 3 + 0.5 × 2 × 2 =
                // 5.00; free shipping only zeroes the default method.
                double cost = b(p, "free_shipping") && b(m, "is_default") ? 0 : d(m, "cost") + 0.5 * weight * qty;
                fees.add(o("id", s(m, "id"), "name", s(m, "name"), "key", s(m, "key"), "label", s(m, "label"), "delivery_time", s(m, "delivery_time").replace(" days", ""),
                        "cost", money(cost), "type", s(m, "key"), "matrix_id", toInt(s(m, "id"))));
            }
            return data(o("shipping", fees, "location", o("id", s(city, "id"), "name", s(city, "name"), "label_region", s(region, "name"),
                    "id_region", toInt(s(region, "id")), "label_city", s(city, "name"), "id_city", toInt(s(city, "id")))));
        });
        on("seller/information/", r -> {
            JsonObject c = r.get("screen_name") != null ? byScreenName(r.get("screen_name")) : r.me;
            // Without a screen name the caller's own profile is meant, so a logged-out caller gets
            // CUSTOMER_NOT_LOGGED_IN.
            if (c == null) return r.get("screen_name") == null ? notLoggedIn() : fail("Unknown member");
            return data(sellerInfoJson(c, r));
        });
        on("rating/seller/", r -> {
            JsonObject c = byScreenName(r.get("screen_name"));
            if (c == null) return fail("Unknown member");
            List<JsonObject> rt = ratingsTo(s(c, "id_customer"));
            JsonArray reviews = new JsonArray();
            for (JsonObject x : page(rt, r.num("page", 1), r.num("itemsPerPage", 10))) reviews.add(reviewJson(x));
            return meta(o("score", avg(rt), "count", rt.size(), "stars", avg(rt), "reviews", reviews));
        });
        on("message/product/", r -> {
            List<JsonObject> ts = new ArrayList<>();
            for (JsonObject t : where("threads", "sku", r.get("sku"))) if (b(t, "is_public")) ts.add(t);
            JsonArray out = new JsonArray();
            for (JsonObject t : page(ts, r.num("page", 1), r.num("itemsPerPage", 10))) out.add(questionJson(t, r));
            return data(o("total", ts.size(), "threads", out));
        });
        onUser("message/like/", r -> {
            JsonObject t = first("threads", "thread_id", r.get("id"));
            if (t == null) return fail("Unknown question");
            JsonArray likes = t.getAsJsonArray("liked_by");
            JsonPrimitive me = new JsonPrimitive(s(r.me, "id_customer"));
            // remove reports whether the id was present, which makes one route toggle the like.
            if (!likes.remove(me)) likes.add(me);
            return data(questionJson(t, r));
        });
    }

    // ------------------------------------------------------------------ routes: account

    JsonObject bankJson(JsonObject c, boolean seller) {
        for (JsonObject x : where("bank_accounts", "customer", s(c, "id_customer"))) {
            if (b(x, seller ? "is_seller" : "is_buyer")) {
                JsonObject y = x.deepCopy();
                y.remove("customer");
                y.addProperty("fk_customer", toInt(s(c, "id_customer")));
                return y;
            }
        }
        return null;
    }

    JsonObject accountInfoJson(JsonObject c, Req r) {
        JsonObject cj = customerJson(c, r);
        JsonObject settings = o("email", s(c, "email"), "first_name", s(c, "first_name"), "screen_name", s(c, "screen_name"),
                "last_name", s(c, "last_name"), "birthday", s(c, "birthday"), "gender", s(c, "gender"), "mobile_app_dial_code", s(c, "dial_code"),
                "mobile_app_phone_number", s(c, "phone"), "address_collection", cj.get("address_collection"), "seller", cj.get("seller"),
                "total_orders", cj.get("total_orders"), "total_listings", cj.get("total_listings"), "picture_url", cj.get("picture_url"),
                "wishlist_total", cj.get("wishlist_total"), "level", "ACTIVE");
        JsonObject split = new JsonObject();
        JsonArray other = new JsonArray();
        for (JsonObject a : where("addresses", "customer", s(c, "id_customer"))) {
            // The first default shipping address is the delivery one; all others, defaults for
            // billing or selling included, also go to other.
            if (b(a, "is_default_shipping") && !split.has("delivery")) split.add("delivery", addressJson(a));
            else other.add(addressJson(a));
            if (b(a, "is_default_billing") && !split.has("billing")) split.add("billing", addressJson(a));
            if (b(a, "is_default_selling") && !split.has("selling")) split.add("selling", addressJson(a));
        }
        split.add("other", other);
        // no bank account at all: the app then offers to add one
        JsonObject bank = o("seller", bankJson(c, true), "buyer", bankJson(c, false));
        // o() drops null values, so with neither account the bank object is empty and the key is
        // left out.
        return o("customer_settings", settings, "customer_bank_account", bank.size() == 0 ? null : bank,
                "splitedAddresses", split);
    }

    /** Copies the posted address fields (plain or AddressForm[...] names) into the stored address. */
    void fillAddress(JsonObject a, Req r) {
        for (String k : new String[]{"first_name", "last_name", "address1", "address2", "postcode", "phone"}) {
            if (r.get(k) != null) a.addProperty(k, r.get(k));
        }
        String[][] fk = {{"fk_customer_address_region", "region"}, {"fk_customer_address_city", "city"}, {"fk_customer_address_district", "district"}};
        for (String[] f : fk) if (r.get(f[0]) != null) a.addProperty(f[1], r.get(f[0]));
    }

    /** The address form's error answer for the fields its rules mark required that are left empty; null when none is. */
    JsonObject missingAddressFields(Req r) {
        List<Object> keyMsg = new ArrayList<>();
        for (JsonObject x : rows("address_fields")) {
            JsonObject rules = x.getAsJsonObject("rules");
            // Required fields are looked up by plain or bracketed name; blank counts as missing.
            if (b(rules, "required") && r.get(s(x, "key"), "").isEmpty()) {
                keyMsg.add(s(x, "key"));
                keyMsg.add(rules.has("required_message") ? s(rules, "required_message") : s(x, "label") + " is required");
            }
        }
        return keyMsg.isEmpty() ? null : invalid(keyMsg.toArray());
    }

    JsonObject placesJson(JsonArray items, boolean city) {
        JsonArray out = new JsonArray();
        for (JsonElement e : items) {
            JsonObject x = e.getAsJsonObject();
            JsonObject y = o("id", s(x, "id"), "name", s(x, "name"), "key", s(x, "id"), "label", s(x, "name"));
            if (city) y.addProperty("id_city", toInt(s(x, "id")));
            out.add(y);
        }
        return data(out);
    }

    private void accountRoutes() {
        on("customer/login/", r -> {
            // E-mail is matched trimmed and lower-cased; the password is compared as stored text.
            JsonObject c = first("customers", "email", r.get("email", "").trim().toLowerCase());
            if (c == null || !s(c, "password").equals(r.get("password"))) return invalid("password", "Wrong e-mail or password");
            return login(r, c);
        });
        on("customer/logout/", r -> {
            String sid = cookie(r.ex, "SID");
            if (sid != null) sessions.remove(sid);
            return done("You are logged out");
        });
        on("customer/create/", r -> {
            String email = r.get("email", "").trim().toLowerCase(), name = r.get("screen_name", "").trim();
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return invalid("email", "Enter a valid e-mail");
            if (first("customers", "email", email) != null) return invalid("email", "This e-mail is already registered");
            if (name.isEmpty() || byScreenName(name) != null) return invalid("screen_name", "This user name is taken");
            if (r.get("password", "").length() < 6) return invalid("password", "The password needs at least 6 characters");
            if (!r.get("password").equals(r.get("password2"))) return invalid("password2", "The passwords differ");
            // The confirmation key is always 1234 here, and the screen name doubles as first name.
            JsonObject c = o("id_customer", "" + (++seq), "email", email, "password", r.get("password"), "first_name", name, "last_name", "",
                    "screen_name", name, "gender", r.get("gender", ""), "api_token", "tok-" + UUID.randomUUID(), "is_validated", false,
                    "confirmation_key", "1234", "dial_code", s(r.country, "dial_code"), "phone", "", "created_at", "2017-09-01",
                    "location", "", "shop_description", "", "newsletter", "1".equals(r.get("newsletter")) || "true".equals(r.get("newsletter")),
                    "push", true, "birthday", "");
            all("customers").add(c);
            return login(r, c);
        });
        on("customer/confirm/", r -> {
            JsonObject c = customer(r.get("customerId"));
            if (c == null && r.me != null) c = r.me;
            // The customer comes from customerId, else from the session.
            if (c == null || !r.get("key", "").equals(s(c, "confirmation_key"))) return invalid("key", "The code is not right");
            c.addProperty("is_validated", true);
            return done("Your account is validated");
        });
        on("customer/resendconfirmationcode/", r -> {
            // Nothing is sent; only a new phone and dial code are stored for the logged-in
            // customer.
            if (r.get("phone") != null && r.me != null) {
                r.me.addProperty("phone", r.get("phone"));
                if (r.get("dial_code") != null) r.me.addProperty("dial_code", r.get("dial_code"));
            }
            return done("A new code was sent");
        });
        on("customer/forgotpassword/", r -> first("customers", "email", r.get("email", "").trim().toLowerCase()) == null
                ? invalid("email", "No account uses this e-mail") : doneBare("We sent you an e-mail to set a new password"));
        on("customer/socialauthentication/", r -> {
            // a social account signs in once social registration has linked it to a customer
            JsonObject c = first("customers", r.get("service", "facebook") + "_id", r.get("id"));
            // The link field is "<service>_id", e.g. facebook_id, filled by social registration.
            if (c != null) return login(r, c);
            JsonObject e = fail("google".equals(r.get("service")) ? "CUSTOMER_GOOGLE_LOGIN_NOT_REGISTERED" : "CUSTOMER_FACEBOOK_LOGIN_NOT_REGISTERED");
            // The suggestion is the lower-cased first name plus the current seq, which is not
            // advanced.
            e.add("metadata", o("data", o("suggestedScreenName", r.get("first_name", "member").toLowerCase() + seq)));
            return e;
        });
        on("customer/socialregister/", r -> {
            String email = r.get("email", "").toLowerCase(), name = r.get("username", ""), link = r.get("service", "facebook") + "_id";
            String exists = "google".equals(r.get("service")) ? "CUSTOMER_GOOGLE_LOGIN_ALREADY_EXIST" : "CUSTOMER_FACEBOOK_LOGIN_ALREADY_EXIST";
            JsonObject known = first("customers", "email", email);
            if (known != null) {
                // the e-mail has an account: the social account is linked to it and signs in, with a notice
                known.addProperty(link, r.get("id"));
                // A known e-mail is linked and signed in; the notice goes under messages.validate.
                JsonObject e = login(r, known);
                e.getAsJsonObject("messages").add("validate", j(java.util.Collections.singletonList(exists)));
                return e;
            }
            if (name.isEmpty() || byScreenName(name) != null) {
                JsonObject e = fail(exists);
                e.add("metadata", o("data", o("suggestedScreenName", name + (++seq))));
                return e;
            }
            JsonObject c = o("id_customer", "" + (++seq), link, r.get("id"), "email", email, "password", UUID.randomUUID().toString(), "first_name", r.get("first_name", ""),
                    "last_name", r.get("last_name", ""), "screen_name", name, "gender", r.get("gender", ""), "api_token", "tok-" + UUID.randomUUID(),
                    "is_validated", true, "dial_code", s(r.country, "dial_code"), "phone", "", "created_at", "2017-09-01", "location", "",
                    "shop_description", "", "newsletter", false, "push", true, "birthday", "");
            all("customers").add(c);
            return login(r, c);
        });
        onUser("customer/accountsettings/", r -> data(accountInfoJson(r.me, r)));
        onUser("customer/editaccountsettings/", r -> {
            for (String k : new String[]{"first_name", "last_name", "gender", "phone", "dial_code"}) {
                if (r.get(k) != null) r.me.addProperty(k, r.get(k));
            }
            if (r.get("year") != null) {
                r.me.addProperty("birthday", r.get("year") + "-" + r.get("month", "01") + "-" + r.get("day", "01"));
            }
            if (r.get("new_password") != null && !r.get("new_password").isEmpty()) {
                if (!s(r.me, "password").equals(r.get("password"))) {
                    // the account screen shows the messages listed under validate.validate
                    JsonObject e = invalid("password", "The current password is wrong");
                    // The account screen reads validate.validate, so the message is nested there
                    // too.
                    e.getAsJsonObject("messages").getAsJsonObject("validate").add("validate", j(java.util.Collections.singletonList("The current password is wrong")));
                    return e;
                }
                if (!r.get("new_password").equals(r.get("repeat_password"))) return invalid("repeat_password", "The passwords differ");
                r.me.addProperty("password", r.get("new_password"));
            }
            return data(customerJson(r.me, r));
        });
        Route bank = r -> {
            JsonObject x = null;
            for (JsonObject y : where("bank_accounts", "customer", s(r.me, "id_customer"))) {
                if (r.get("id_bank_account") == null || r.get("id_bank_account").equals(s(y, "id_bank_account"))) x = y;
            }
            // Without an id the last own account is updated; the create/ path always adds a new
            // one.
            if (x == null || r.path.endsWith("create/")) {
                x = o("id_bank_account", ++seq, "customer", s(r.me, "id_customer"));
                all("bank_accounts").add(x);
            }
            for (String k : new String[]{"bank_account_name", "bank_account_bank", "bank_account_bank_code", "bank_account_iban",
                    "bank_account_swift", "bank_account_branch", "bank_account_city_branch"}) {
                if (r.get(k) != null) x.addProperty(k, r.get(k));
            }
            // Only digits are kept; the leading "0" turns an empty number into 0.
            if (r.get("bank_account_nr") != null) x.addProperty("bank_account_nr", Long.parseLong("0" + r.get("bank_account_nr").replaceAll("\\D", "")));
            // Both roles default to true and turn off only for "0" or "false".
            x.addProperty("is_seller", !"0".equals(r.get("is_seller", "1")) && !"false".equals(r.get("is_seller")));
            x.addProperty("is_buyer", !"0".equals(r.get("is_buyer", "1")) && !"false".equals(r.get("is_buyer")));
            return done("The bank account is saved");
        };
        onUser("customer/bankaccount/create/", bank);
        onUser("customer/bankaccount/save/", bank);
        onUser("customer/setshopinformation/", r -> {
            if (r.get("shop_desc") != null) r.me.addProperty("shop_description", r.get("shop_desc"));
            return done("Your shop is saved");
        });
        onUser("customer/address/list/", r -> data(addressesJson(r.me)));
        onUser("customer/address/create/", r -> {
            JsonObject a = o("id_customer_address", ++seq, "customer", s(r.me, "id_customer"));
            fillAddress(a, r);
            JsonObject missing = missingAddressFields(r);
            if (missing != null) return missing;
            // The first address becomes default for billing, shipping and selling; later ones for
            // none.
            boolean firstOne = where("addresses", "customer", s(r.me, "id_customer")).isEmpty();
            for (String k : new String[]{"is_default_billing", "is_default_shipping", "is_default_selling"}) a.addProperty(k, firstOne);
            all("addresses").add(a);
            return done("The address is saved");
        });
        onUser("customer/address/save/", r -> {
            JsonObject a = first("addresses", "id_customer_address", r.get("id_customer_address", r.get("address_id")));
            if (a == null) {
                List<JsonObject> mine = where("addresses", "customer", s(r.me, "id_customer"));
                if (mine.isEmpty()) return fail("Unknown address");
                a = mine.get(0);
            }
            // Checked before filling, so a failed save leaves the stored address unchanged.
            JsonObject missing = missingAddressFields(r);
            if (missing != null) return missing;
            fillAddress(a, r);
            return done("The address is saved");
        });
        onUser("customer/address/delete/", r -> {
            JsonObject a = first("addresses", "id_customer_address", r.get("address_id"));
            if (a == null || !s(a, "customer").equals(s(r.me, "id_customer"))) return fail("Unknown address");
            all("addresses").remove(a);
            return done("The address is deleted");
        });
        on("customer/address/regions/", r -> placesJson(all("regions"), false));
        on("customer/address/cities/", r -> {
            // An unknown region lists every city.
            JsonObject rg = place("region", r.get("region"));
            if (rg != null) return placesJson(rg.getAsJsonArray("cities"), true);
            JsonArray allCities = new JsonArray();
            for (JsonObject x : rows("regions")) allCities.addAll(x.getAsJsonArray("cities"));
            return placesJson(allCities, true);
        });
        on("newsletter/cities/", r -> {
            JsonArray allCities = new JsonArray();
            for (JsonObject x : rows("regions")) allCities.addAll(x.getAsJsonArray("cities"));
            return placesJson(allCities, true);
        });
        on("customer/address/districts/", r -> {
            JsonObject city = place("city", r.get("city"));
            return city == null ? data(new JsonArray()) : placesJson(city.getAsJsonArray("districts"), false);
        });
        on("createproduct/dataset/location/", r -> {
            JsonObject rg = rows("regions").get(0), city = rg.getAsJsonArray("cities").get(0).getAsJsonObject();
            return data(o("region", o("id", s(rg, "id"), "name", s(rg, "name"), "label", s(rg, "name")),
                    "city", o("id", s(city, "id"), "name", s(city, "name"), "label", s(city, "name"), "id_city", toInt(s(city, "id")))));
        });
        on("newsletter/signup/", r -> {
            JsonObject c = first("customers", "email", r.get("email", "").toLowerCase());
            if (r.get("email", "").isEmpty()) return invalid("email", "Enter your e-mail");
            if (c != null) c.addProperty("newsletter", true);
            return done("You are subscribed to the newsletter");
        });
        on("newsletter/unsign/", r -> {
            JsonObject c = first("customers", "email", r.get("email", "").toLowerCase());
            if (c == null && r.me != null) c = r.me;
            if (c != null) c.addProperty("newsletter", false);
            return done("You are unsubscribed from the newsletter");
        });
        on("newsletter/cancelreasons/", r -> {
            JsonArray out = new JsonArray();
            for (JsonObject x : rows("cancel_reasons")) {
                JsonObject y = o("id", s(x, "id"), "name", s(x, "name"), "key", s(x, "id"), "label", s(x, "label"));
                if (b(x, "free_text")) y.add("options", o("id", "reason_text", "key", "reason_text", "name", "NewsletterUnsubscribeForm[reason_text]", "label", "Tell us more"));
                out.add(y);
            }
            return data(out);
        });
        on("newsletter/suggestDomain/", r -> {
            String e = r.get("email", "");
            String user = e.contains("@") ? e.substring(0, e.indexOf('@')) : e;
            return data(java.util.Collections.singletonList(o("value", user + "@example.com")));
        });
        onUser("customer/pushnotifications/", r -> {
            // Push turns off only when every posted value is "0" or empty, including a request
            // with no parameters.
            r.me.addProperty("push", !r.p.values().stream().allMatch(v -> v.equals("0") || v.isEmpty()));
            return done("Your settings are saved");
        });
        on("main/helpabout/", r -> {
            JsonArray out = new JsonArray();
            for (JsonObject h : rows("help")) out.add(o("label", s(h, "label"), "url", "{base}main/getcms/?key=" + s(h, "key")));
            return data(out);
        });
        on("main/getcms/", r -> {
            JsonObject h = first("help", "key", r.get("key"));
            return h == null ? fail("No such page") : data(o("label", s(h, "label"), "text", s(h, "text")));
        });
        on("main/getaboutblocks/", r -> {
            JsonArray out = new JsonArray();
            for (JsonObject h : rows("help")) out.add(o("key", s(h, "key"), "title", s(h, "label")));
            return data(out);
        });
    }

    // ------------------------------------------------------------------ routes: cart and checkout

    JsonObject cartProductJson(JsonObject p, JsonObject simple, int qty) {
        JsonObject x = simplesJson(p).get(0).getAsJsonObject();
        // The entry of the chosen simple is used, else the first simple's.
        for (JsonElement e : simplesJson(p)) if (s(e.getAsJsonObject(), "simple_sku").equals(s(simple, "simple_sku"))) x = e.getAsJsonObject();
        int stock = simple.get("stock").getAsInt();
        JsonArray ships = new JsonArray();
        for (JsonObject m : rows("shipping_methods")) ships.add(s(m, "id"));
        x.addProperty("sku", s(p, "sku"));
        // The shown quantity is capped at the stock.
        x.addProperty("quantity", Math.min(qty, stock));
        x.addProperty("quantity_available", stock);
        x.add("available_shipping_methods", ships);
        x.addProperty("coupon_money_value", 0.0);
        x.addProperty("condition", s(p, "condition"));
        x.addProperty("seller_screen_name", s(p, "seller"));
        return x;
    }

    /** cart/set and cart/change: prices the posted cart per seller and keeps it for cart/finish. */
    JsonObject cartOrder(Req r) {
        JsonObject cart = o("lines", new JsonArray(), "address_id", r.get("address_id"), "pickup_station_id", r.get("pickup_station_id"),
                "payment_method_id", r.get("payment_method_id"), "voucher_code", r.get("voucher_code"));
        JsonObject validate = new JsonObject();
        Map<String, List<JsonObject>> bySeller = new LinkedHashMap<>();
        // Lines are read from index 0 up to the first gap: indices 0, 1 and 3 give two lines.
        for (int i = 0; r.p.containsKey("products[" + i + "][sku]"); i++) {
            String sku = r.p.get("products[" + i + "][sku]");
            JsonObject p = product(sku);
            if (p == null) continue;
            JsonObject sm = simple(p, sku.equals(s(p, "sku")) ? null : sku);
            int qty = toInt(r.p.get("products[" + i + "][quantity]"));
            // A short stock flags OUT_OF_STOCK but keeps the line, capped to what is left.
            if (sm.get("stock").getAsInt() < qty) validate.add(s(sm, "simple_sku"), j(java.util.Collections.singletonList("OUT_OF_STOCK")));
            String ship = r.p.getOrDefault("products[" + i + "][shipping_method_id]", "");
            // An unknown shipping method falls back to the first one.
            if (first("shipping_methods", "id", ship) == null) ship = s(rows("shipping_methods").get(0), "id");
            JsonObject line = o("sku", s(p, "sku"), "simple_sku", s(sm, "simple_sku"), "quantity", Math.min(qty, sm.get("stock").getAsInt()), "shipping", ship);
            cart.getAsJsonArray("lines").add(line);
            bySeller.computeIfAbsent(s(p, "seller"), k -> new ArrayList<>()).add(line);
        }
        JsonArray orders = new JsonArray();
        double subtotal = 0, fees = 0;
        List<JsonObject> sellers = new ArrayList<>();
        for (Map.Entry<String, List<JsonObject>> e : bySeller.entrySet()) {
            JsonArray prods = new JsonArray();
            double sub = 0, fee = 0;
            String ship = s(e.getValue().get(0), "shipping");
            for (JsonObject line : e.getValue()) {
                JsonObject p = product(s(line, "sku"));
                int qty = line.get("quantity").getAsInt();
                prods.add(cartProductJson(p, simple(p, s(line, "simple_sku")), qty));
                sub += finalPrice(p) * qty;
                // A seller's fee is the dearest line's, not a sum: fees 3 and 5 give 5.
                fee = Math.max(fee, shippingFee(p, first("shipping_methods", "id", s(line, "shipping"))));
                sellers.add(p);
            }
            JsonObject seller = byScreenName(e.getKey());
            orders.add(o("products", prods, "seller_screen_name", e.getKey(), "selected_shipping_method", ship, "shipping_fee", fee,
                    "subtotal", money(sub), "total", money(sub + fee), "location", s(seller, "location"), "shipping_duration", 3));
            subtotal += sub;
            fees += fee;
        }
        double voucher = 0;
        // Codes are looked up upper-cased; a voucher covers at most subtotal plus fees, so 10
        // against 7 gives 7.
        JsonElement v = db.getAsJsonObject("vouchers").get(r.get("voucher_code", "").toUpperCase());
        if (r.get("voucher_code") != null && !r.get("voucher_code").isEmpty()) {
            if (v == null) validate.add("Vouchers", j(java.util.Collections.singletonList("This voucher code is not valid")));
            else voucher = Math.min(v.getAsDouble(), subtotal + fees);
        }
        cart.addProperty("voucher", voucher);
        JsonObject city = place("city", r.get("pickup_station_city_id"));
        JsonArray stations = new JsonArray();
        for (JsonObject st : rows("pickup_stations")) {
            if (city != null && !s(st, "city").equals(s(city, "id"))) continue;
            JsonObject y = st.deepCopy();
            y.remove("city");
            y.addProperty("is_selected", s(st, "id").equals(r.get("pickup_station_id")));
            stations.add(y);
        }
        JsonArray methods = new JsonArray();
        for (JsonObject m : rows("shipping_methods")) methods.add(m);
        // The priced cart is kept on the customer row for cart/finish.
        if (r.me != null) r.me.add("cart", cart);
        JsonObject res = data(o("orders", orders, "sellers", sellersOf(sellers, r), "shipping_methods", methods,
                "payment_methods", paymentMethodsJson(), "pickup_stations", stations, "count", orders.size(), "shipping_fee", fees,
                "subtotal", subtotal, "total", subtotal + fees - voucher, "seller_name", bySeller.size() == 1 ? bySeller.keySet().iterator().next() : "",
                "voucher_used_amount", voucher, "voucher_remaining_amount", v == null ? 0.0 : v.getAsDouble() - voucher));
        if (validate.size() > 0) res.getAsJsonObject("messages").add("validate", validate);
        return res;
    }

    private void cartRoutes() {
        on("cart/check/", r -> {
            JsonArray out = new JsonArray();
            for (String sku : r.list("products")) {
                JsonObject p = product(sku);
                if (p != null) out.add(cartProductJson(p, simple(p, sku.equals(s(p, "sku")) ? null : sku), 1));
            }
            return data(out);
        });
        onUser("cart/set/", this::cartOrder);
        onUser("cart/change/", this::cartOrder);
        onUser("cart/finish/", r -> {
            JsonObject cart = r.me.getAsJsonObject("cart");
            if (cart == null || cart.getAsJsonArray("lines").size() == 0) return fail("Your cart is empty");
            JsonObject pay = first("payment_methods", "id", r.get("payment_method_id", s(cart, "payment_method_id")));
            if (pay == null) return invalid("payment_method_id", "Choose a payment method");
            Map<String, JsonArray> bySeller = new LinkedHashMap<>();
            for (JsonElement e : cart.getAsJsonArray("lines")) {
                JsonObject line = e.getAsJsonObject(), p = product(s(line, "sku")), sm = simple(p, s(line, "simple_sku"));
                int qty = line.get("quantity").getAsInt();
                // Stock is checked again at finish, since it may have changed since cart/set.
                if (qty < 1 || sm.get("stock").getAsInt() < qty) return invalid(s(sm, "simple_sku"), "OUT_OF_STOCK", "validate", s(p, "name") + " is no longer in stock");
                sm.addProperty("stock", sm.get("stock").getAsInt() - qty);
                bySeller.computeIfAbsent(s(p, "seller"), k -> new JsonArray()).add(o("sku", s(p, "sku"), "simple_sku", s(sm, "simple_sku"),
                        "quantity", qty, "price", finalPrice(p), "shipping", s(line, "shipping")));
            }
            JsonArray made = new JsonArray();
            // The sales number and each order number take their own ++seq, offset by 400000 and
            // 300000.
            String salesNr = "" + (400000 + (++seq));
            double voucher = d(cart, "voucher");
            for (Map.Entry<String, JsonArray> e : bySeller.entrySet()) {
                String nr = "" + (300000 + (++seq));
                JsonObject ord = o("order_nr", nr, "order_id", "" + seq, "buyer", s(r.me, "id_customer"), "seller", e.getKey(),
                        "created_at", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()), "status", "pending",
                        "items", e.getValue(), "shipping", s(e.getValue().get(0).getAsJsonObject(), "shipping"),
                        "payment", s(pay, "id"), "address", s(cart, "address_id"), "voucher", voucher, "rated_by_buyer", false, "rated_by_seller", false,
                        "confirmed", false);
                // The whole voucher goes to the first seller's order; later orders get 0.
                voucher = 0;
                all("orders").add(ord);
                made.add(o("order_id", s(ord, "order_id"), "order_nr", nr));
            }
            r.me.remove("cart");
            // an online payment goes on at the payment provider (the stand-in page pay/), which the app opens in a web view
            JsonObject online = s(pay, "url") == null ? null : o("id", s(pay, "id"), "name", s(pay, "name"), "key", s(pay, "key"), "label", s(pay, "label"),
                    "type", s(pay, "type"), "url", s(pay, "url"), "fields", j(java.util.Collections.singletonList(o("field", "sales_nr", "name", "sales_nr", "value", salesNr))));
            // A payment block is sent only for a method with a url.
            return data(o("payment", online, "cms_info", o("title", "Thank you for your order", "payment_cms_text", "<p>Your order " + salesNr + " was placed. Pay with: " + s(pay, "label") + ".</p>"),
                    "sales_nr", salesNr, "orders", made, "next_steps", o("cms_key", "order_next_steps", "payment_cms_text", "<p>The seller will ship your items soon.</p>", "title", "Next steps")));
        });
        onUser("order/confirm/", r -> {
            JsonObject ord = first("orders", "order_nr", r.get("ordernr"));
            if (ord == null) return invalid("ordernr", "Unknown order");
            // The SMS key is always 1234 here.
            if (!"1234".equals(r.get("smskey"))) return invalid("smskey", "The code is not right");
            ord.addProperty("confirmed", true);
            JsonObject x = orderJson(ord, r, true);
            x.add("success_message", o("title", "Order confirmed", "payment_cms_text", "<p>Thanks, your order is confirmed.</p>"));
            return data(x);
        });
    }

    // ------------------------------------------------------------------ routes: orders

    static final String[][] ORDER_GROUPS = {{"pending", "Pending"}, {"shipped", "Shipped"}, {"delivered", "Delivered"}, {"cancelled", "Cancelled"}};

    JsonArray orderActions(JsonObject ord, boolean buyer) {
        String nr = s(ord, "order_nr"), st = s(ord, "status");
        List<JsonObject> out = new ArrayList<>();
        // Only orders carrying a confirmed field offer SMS confirmation, so rows without it skip
        // this action.
        if (buyer && st.equals("pending") && ord.has("confirmed") && !b(ord, "confirmed")) {
            out.add(o("id", "Validate_buyer", "label", "Confirm with SMS code", "url", "{base}order/confirm/", "type", 4));
        }
        if (buyer && st.equals("pending")) {
            // %1 in the url is where the chosen reason goes.
            out.add(o("id", "Cancel_buyer", "label", "Cancel order", "url", "{base}order/action/?order_nr=" + nr + "&do=cancel&reason=%1", "type", 3,
                    "dataset", "{base}order/cancelreasons/", "message", "Why do you cancel?"));
        }
        if (buyer && st.equals("shipped")) {
            out.add(o("id", "ConfirmDelivery_buyer", "label", "I received it", "url", "{base}order/action/?order_nr=" + nr + "&do=deliver", "type", 5,
                    "message", "Did you receive this order?"));
        }
        if (!buyer && st.equals("pending")) {
            out.add(o("id", "ConfirmDispatch_seller", "label", "Confirm dispatch", "url", "{base}forms/confirmdispatch/?order_nr=" + nr, "type", 2));
        }
        if (!buyer && st.equals("shipped")) {
            out.add(o("id", "Shipment_seller", "label", "Shipment", "url", "{base}order/shipmentactions/?order_nr=" + nr, "type", 6));
        }
        if (st.equals("delivered") && !b(ord, buyer ? "rated_by_buyer" : "rated_by_seller")) {
            out.add(o("id", buyer ? "Reviewed_seller" : "Reviewed_buyer", "label", buyer ? "Rate the seller" : "Rate the buyer", "url", "", "type", 2));
        }
        out.add(o("id", "Contact", "label", buyer ? "Contact the seller" : "Contact the buyer", "url", "", "type", 30));
        return (JsonArray) j(out);
    }

    /** What shipping a product by this method costs: its cost, but nothing by the default method for a product with free shipping. */
    double shippingFee(JsonObject p, JsonObject m) {
        return b(p, "free_shipping") && b(m, "is_default") ? 0 : d(m, "cost");
    }

    /** An order's shipping fee, counted as its cart counted it: the dearest of its items'. */
    double orderShippingFee(JsonObject ord) {
        JsonObject m = first("shipping_methods", "id", s(ord, "shipping"));
        double fee = 0;
        for (JsonElement e : ord.getAsJsonArray("items")) fee = Math.max(fee, shippingFee(product(s(e.getAsJsonObject(), "sku")), m));
        // Uses the order's one method for every item, as the cart did per seller.
        return fee;
    }

    double orderTotal(JsonObject ord) {
        // Example: 2 × 10 plus fee 5 minus voucher 3 gives 22.
        double t = orderShippingFee(ord) - d(ord, "voucher");
        for (JsonElement e : ord.getAsJsonArray("items")) t += d(e.getAsJsonObject(), "price") * e.getAsJsonObject().get("quantity").getAsInt();
        return t;
    }

    JsonObject orderJson(JsonObject ord, Req r, boolean asBuyer) {
        JsonObject buyer = customer(s(ord, "buyer"));
        JsonArray items = new JsonArray();
        List<String> images = new ArrayList<>(), skus = new ArrayList<>();
        int count = 0;
        for (JsonElement e : ord.getAsJsonArray("items")) {
            JsonObject p = product(s(e.getAsJsonObject(), "sku"));
            items.add(productJson(p, r));
            images.add("{root}img/p-" + s(p, "sku") + "-1-list.jpg");
            skus.add(s(p, "sku"));
            count += e.getAsJsonObject().get("quantity").getAsInt();
        }
        JsonObject pay = first("payment_methods", "id", s(ord, "payment"));
        int group = 0;
        // An unknown status falls to group 0, Pending.
        for (int i = 0; i < ORDER_GROUPS.length; i++) if (ORDER_GROUPS[i][0].equals(s(ord, "status"))) group = i;
        return o("order_nr", s(ord, "order_nr"), "order_id", s(ord, "order_id"), "customer_first_name", s(buyer, "first_name"),
                "customer_last_name", s(buyer, "last_name"), "confirm_order", false, "created_at", s(ord, "created_at"),
                "grand_total", money(orderTotal(ord)), "url_payment", "", "actions", orderActions(ord, asBuyer),
                "payment", o("id", s(pay, "id"), "name", s(pay, "name"), "key", s(pay, "key"), "label", s(pay, "label"), "type", s(pay, "type")),
                "customer_dial_code", s(buyer, "dial_code"), "customer_phone", s(buyer, "phone"), "call_button_enabled", false,
                "order_status", ORDER_GROUPS[group][1], "order_status_id", "" + (group + 1), "order_status_changed_at", s(ord, "created_at"),
                "payment_status", "delivered".equals(s(ord, "status")) ? "Paid" : "Pending", "product_count", count,
                "product_image", images.get(0), "product_images", images, "product_skus", skus,
                "product_status", o("pending_refund", 0, "pending_replacement", 0), "voucher_amount", d(ord, "voucher"), "voucher_message", "",
                "seller_screen_name", s(ord, "seller"), "items", items);
    }

    JsonObject ordersGroupJson(String key, String label, List<JsonObject> orders, Req r, boolean asBuyer, int index, int page, int size) {
        JsonArray list = new JsonArray();
        List<JsonObject> shownOrders = new ArrayList<>();
        for (JsonObject ord : page(orders, page, size)) {
            list.add(orderJson(ord, r, asBuyer));
            shownOrders.add(ord);
        }
        JsonArray sellers = new JsonArray(), buyers = new JsonArray();
        for (JsonObject ord : shownOrders) {
            sellers.add(sellerJson(byScreenName(s(ord, "seller")), r));
            buyers.add(sellerJson(customer(s(ord, "buyer")), r));
        }
        // The counters are the caller's, not those of the order's parties.
        int pendingP = r.me == null ? 0 : pendingOrders(r.me, true), pendingS = r.me == null ? 0 : pendingOrders(r.me, false);
        return o("group_key", key, "group_label", label, "total", orders.size(), "orders", list, "count", orders.size(), "sellers", sellers,
                "buyers", buyers, "total_pending_purchases", pendingP, "total_pending_sales", pendingS,
                "multi_img", "{root}img/multi.png", "index", index);
    }

    JsonObject detailJson(JsonObject ord, Req r) {
        // Anyone other than the buyer sees the seller's view.
        boolean asBuyer = r.me != null && s(r.me, "id_customer").equals(s(ord, "buyer"));
        JsonObject buyer = customer(s(ord, "buyer")), seller = byScreenName(s(ord, "seller"));
        JsonObject status = o("status", orderJson(ord, r, asBuyer).get("order_status"), "actions", orderActions(ord, asBuyer),
                "cancel_reason", s(ord, "cancel_reason"), "buyer_comment", "", "group_state_id", s(ord, "status"), "status_error", false);
        JsonArray prods = new JsonArray();
        for (JsonElement e : ord.getAsJsonArray("items")) {
            JsonObject it = e.getAsJsonObject(), p = product(s(it, "sku"));
            prods.add(o("brand", s(p, "brand"), "price", d(it, "price"), "url", "{base}product/" + s(p, "sku") + "/", "condition", s(p, "condition"),
                    "seller_screen_name", s(ord, "seller"), "seller_image", "{root}img/user-" + s(ord, "seller") + ".png", "status_info", status,
                    "name", s(p, "name"), "sku", s(p, "sku"), "return_policy", s(returnPolicyJson(), "policy_text"),
                    "size", s(simple(p, s(it, "simple_sku")), "size"), "seller", s(ord, "seller"), "image", "{root}img/p-" + s(p, "sku") + "-1-list.jpg",
                    "quantity", it.get("quantity"), "coupon_money_value", 0.0));
        }
        JsonObject ship = first("shipping_methods", "id", s(ord, "shipping"));
        JsonObject a = first("addresses", "id_customer_address", s(ord, "address"));
        if (a == null && !where("addresses", "customer", s(buyer, "id_customer")).isEmpty()) a = where("addresses", "customer", s(buyer, "id_customer")).get(0);
        double items = orderTotal(ord) - d(ship, "cost") + d(ord, "voucher");
        return o("products", prods, "status_info", status, "call_button_enabled", false,
                "shipping_info", o("fee", orderShippingFee(ord), "tracking_id", s(ord, "tracking"), "name", s(ship, "label"), "delivered_date", "",
                        "delivery_expected_date", "", "free_shipping", false, "is_pickup", "6".equals(s(ship, "id")), "date", s(ord, "created_at"),
                        "service_costs", 0.0, "service_info", ""),
                "created_at", s(ord, "created_at"), "last_status_change", s(ord, "created_at"), "grand_total", orderTotal(ord),
                "buyer", asBuyer ? null : o("name", s(buyer, "first_name") + " " + s(buyer, "last_name"), "image", "{root}img/user-" + s(buyer, "screen_name") + ".png",
                        "screen_name", s(buyer, "screen_name"), "email", s(buyer, "email"), "contact_phone", s(buyer, "phone"), "dial_code", s(buyer, "dial_code")),
                "seller", !asBuyer ? null : o("name", s(seller, "first_name") + " " + s(seller, "last_name"), "image", "{root}img/user-" + s(seller, "screen_name") + ".png",
                        "screen_name", s(seller, "screen_name"), "email", s(seller, "email"), "contact_phone", s(seller, "phone"), "dial_code", s(seller, "dial_code")),
                "seller_contact_info", o("phone", s(seller, "phone"), "dial_code", s(seller, "dial_code")), "order_id", s(ord, "order_id"),
                "address", a == null ? null : o("name", s(a, "first_name") + " " + s(a, "last_name"), "address1", s(a, "address1"), "address2", s(a, "address2"),
                        "region", s(place("region", s(a, "region")), "name"), "phone", s(a, "phone"), "dial_code", s(buyer, "dial_code"),
                        "city", s(place("city", s(a, "city")), "name")),
                "payment_info", o("payment_type", s(first("payment_methods", "id", s(ord, "payment")), "label")),
                "voucher_info", o("coupon_value", d(ord, "voucher"), "total_before_coupon", items + d(ship, "cost"), "total_after_coupon", orderTotal(ord), "coupon_code", ""));
    }

    /** The order named by order_nr when the logged-in customer bought or sold it. */
    JsonObject myOrder(Req r) {
        JsonObject ord = first("orders", "order_nr", r.get("order_nr"));
        if (ord == null || r.me == null) return null;
        // A caller matches as buyer by id or as seller by screen name.
        return s(r.me, "id_customer").equals(s(ord, "buyer")) || s(r.me, "screen_name").equals(s(ord, "seller")) ? ord : null;
    }

    private void orderRoutes() {
        onUser("customer/orders/", r -> {
            boolean asBuyer = !"seller".equals(r.get("type"));
            List<JsonObject> mine = ordersOf(r.me, asBuyer);
            // created_at text sorts chronologically in this fixed format.
            mine.sort(Comparator.comparing((JsonObject x) -> s(x, "created_at")).reversed());
            JsonArray out = new JsonArray();
            for (int i = 0; i < ORDER_GROUPS.length; i++) {
                // filter keeps one group; groups with no orders are dropped.
                if (r.get("filter") != null && !r.get("filter").equals(ORDER_GROUPS[i][0])) continue;
                List<JsonObject> in = new ArrayList<>();
                for (JsonObject ord : mine) if (ORDER_GROUPS[i][0].equals(s(ord, "status"))) in.add(ord);
                if (in.isEmpty()) continue;
                out.add(ordersGroupJson(ORDER_GROUPS[i][0], ORDER_GROUPS[i][1], in, r, asBuyer, i + 1, r.num("page", 1), r.num("maxitems", 15)));
            }
            return data(out);
        });
        onUser("customer/orderdetail/", r -> {
            JsonObject ord = myOrder(r);
            return ord == null ? fail("Unknown order") : data(detailJson(ord, r));
        });
        onUser("customer/pdaorders/", r -> {
            JsonObject g = ordersGroupJson("pda", "Waiting for you", pdaOrders(r.me), r, true, 1, 1, 15);
            for (JsonElement e : g.getAsJsonArray("orders")) {
                String nr = s(e.getAsJsonObject(), "order_nr");
                e.getAsJsonObject().add("actions", j(java.util.Arrays.asList(
                        o("id", "ConfirmDelivery_buyer", "label", "Yes, I received it", "type", 1, "trigger_action", true,
                                "url", "{base}order/action/?order_nr=" + nr + "&do=deliver"),
                        o("id", "Problem_buyer", "label", "No, there is a problem", "type", 3, "trigger_action", true,
                                "url", "{base}order/action/?order_nr=" + nr + "&do=problem&reason=%1", "dataset", "{base}order/problemreasons/"))));
            }
            return data(g);
        });
        onUser("order/action/", r -> {
            JsonObject ord = myOrder(r);
            if (ord == null) return fail("Unknown order");
            String act = r.get("do", "");
            if (act.equals("cancel") && "pending".equals(s(ord, "status"))) {
                ord.addProperty("status", "cancelled");
                JsonObject reason = first("order_cancel_reasons", "id", r.get("reason", r.get("id_cancel_reason", "")));
                ord.addProperty("cancel_reason", reason == null ? "" : s(reason, "label"));
                for (JsonElement e : ord.getAsJsonArray("items")) {
                    JsonObject it = e.getAsJsonObject(), sm = simple(product(s(it, "sku")), s(it, "simple_sku"));
                    // Cancelling puts each line's quantity back on its simple's stock.
                    sm.addProperty("stock", sm.get("stock").getAsInt() + it.get("quantity").getAsInt());
                }
                return done("The order is cancelled");
            }
            if (act.equals("problem") && "shipped".equals(s(ord, "status"))) {
                JsonObject reason = first("order_problem_reasons", "id", r.get("reason", ""));
                if (reason == null) return fail("Choose what went wrong");
                // Reporting a problem drops the order from the post-delivery list.
                ord.addProperty("pda", false);
                ord.addProperty("problem", s(reason, "label"));
                return done("Thanks, we will look into it");
            }
            if (act.equals("deliver") && "shipped".equals(s(ord, "status"))) {
                ord.addProperty("status", "delivered");
                return done("Thanks for confirming the delivery");
            }
            return fail("This action is not possible now");
        });
        on("order/cancelreasons/", r -> data(all("order_cancel_reasons")));
        on("order/problemreasons/", r -> data(all("order_problem_reasons")));
        onUser("order/dispatch/", r -> {
            JsonObject ord = myOrder(r);
            if (ord == null || !"pending".equals(s(ord, "status"))) return fail("This order can not be dispatched");
            if (r.get("tracking_number", "").isEmpty()) return invalid("tracking_number", "Enter the tracking number");
            ord.addProperty("status", "shipped");
            ord.addProperty("tracking", r.get("tracking_number"));
            return done("The order is dispatched");
        });
        onUser("order/shipmentactions/", r -> {
            JsonObject ord = myOrder(r);
            if (ord == null) return fail("Unknown order");
            List<JsonObject> carriers = new ArrayList<>();
            for (JsonObject m : rows("shipping_methods")) {
                // The method with id 6, which detailJson reports as pickup, is not offered as a
                // carrier.
                if (!"6".equals(s(m, "id"))) carriers.add(o("id", s(m, "id"), "label", s(m, "label"), "dataset", "", "type", "shipment_change",
                        "url", "{base}order/shipment/?order_nr=" + s(ord, "order_nr") + "&method=" + s(m, "id"), "default", s(m, "id").equals(s(ord, "shipping"))));
            }
            return data(carriers);
        });
        onUser("order/shipment/", r -> {
            JsonObject ord = myOrder(r);
            if (ord == null) return fail("Unknown order");
            JsonObject m = first("shipping_methods", "id", r.get("method"));
            // The method changes only while shipped; other states keep it but still get the
            // answer.
            if (m != null && "shipped".equals(s(ord, "status"))) ord.addProperty("shipping", s(m, "id"));
            return data(o("order_id", s(ord, "order_id"), "order_number", s(ord, "order_nr"), "tracking_number", s(ord, "tracking"),
                    "expected_delivery_date", "in 3 days", "next_steps", "The buyer confirms the delivery when the parcel arrives."));
        });
    }

    // ------------------------------------------------------------------ routes: messages, notifications, social, ratings

    JsonObject threadJson(JsonObject t, Req r) {
        JsonObject from = customer(s(t, "from")), to = customer(s(t, "to"));
        JsonObject p = product(s(t, "sku"));
        JsonArray msgs = new JsonArray();
        boolean read = true;
        long last = 0;
        for (JsonElement e : t.getAsJsonArray("messages")) {
            JsonObject m = e.getAsJsonObject();
            boolean mine = r.me != null && s(m, "sender").equals(s(r.me, "id_customer"));
            JsonObject other = s(m, "sender").equals(s(from, "id_customer")) ? to : from;
            msgs.add(o("id_message", s(m, "id_message"), "is_read", mine || b(m, "read"), "sender", s(customer(s(m, "sender")), "screen_name"),
                    "receiver", s(other, "screen_name"), "timestamp", m.get("timestamp"), "text", s(m, "text"), "is_reportable", !mine,
                    "report", "{base}message/report/?id=" + s(m, "id_message"), "receiver_read", b(m, "read")));
            // A thread reads as read only when every message is mine or flagged read.
            read &= mine || b(m, "read");
            last = Math.max(last, m.get("timestamp").getAsLong());
        }
        JsonObject q = questionJson(t, r);
        return o("thread_id", t.get("thread_id"), "subject", s(t, "subject"),
                "product", p == null ? null : o("sku", s(p, "sku"), "image", "{root}img/p-" + s(p, "sku") + "-1-list.jpg"),
                "messages", msgs, "is_read", read, "main_question", q.get("question"), "timestamp", last,
                "screen_name_user_asked", s(from, "screen_name"), "screen_name_product_seller", s(to, "screen_name"),
                "liked", q.get("liked"), "likes", q.get("likes"), "is_public", b(t, "is_public"), "like_action", q.get("like_action"),
                "receiver_profile_image", "{root}img/user-" + s(to, "screen_name") + ".png", "sender_profile_image", "{root}img/user-" + s(from, "screen_name") + ".png",
                "product_image", p == null ? "" : "{root}img/p-" + s(p, "sku") + "-1-list.jpg", "unread_messages", r.me == null ? 0 : unreadIn(t, r.me));
    }

    boolean deletedBy(JsonObject t, JsonObject c) {
        return t.has("deleted_by") && t.getAsJsonArray("deleted_by").contains(new JsonPrimitive(s(c, "id_customer")));
    }

    /** getallmessages and search: a section of my threads, filtered, sorted and paged, with the counters. */
    JsonObject threadList(Req r) {
        String section = r.get("section", "inbox"), filter = r.get("filter", "all"), sort = r.get("sort", "new"), q = r.get("q", "").toLowerCase();
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject t : threadsOf(r.me)) {
            boolean iStarted = s(t, "from").equals(s(r.me, "id_customer"));
            if (section.equals("trash") != deletedBy(t, r.me)) continue;
            if (section.equals("sent") && !iStarted) continue;
            if (section.equals("inbox") && iStarted && t.getAsJsonArray("messages").size() < 2) continue;
            // filter=order keeps threads tied to an order, any other value except all keeps the
            // rest.
            if (filter.equals("order") != (t.has("order_nr")) && !filter.equals("all")) continue;
            // The query is searched in the raw messages JSON and in the subject.
            if (!q.isEmpty() && !GSON.toJson(t.get("messages")).toLowerCase().contains(q) && !s(t, "subject").toLowerCase().contains(q)) continue;
            out.add(t);
        }
        Comparator<JsonObject> byTime = Comparator.comparingLong(t -> {
            JsonArray m = t.getAsJsonArray("messages");
            return m.get(m.size() - 1).getAsJsonObject().get("timestamp").getAsLong();
        });
        if (sort.equals("read") || sort.equals("unread")) {
            // sort=unread puts threads with unread messages first; read does the opposite.
            Comparator<JsonObject> byUnread = Comparator.comparingInt(t -> unreadIn(t, r.me) > 0 ? 0 : 1);
            out.sort(sort.equals("unread") ? byUnread : byUnread.reversed());
        } else {
            out.sort(sort.equals("old") ? byTime : byTime.reversed());
        }
        JsonArray list = new JsonArray();
        for (JsonObject t : page(out, r.num("page", 1), r.num("itemsPerPage", 20))) list.add(threadJson(t, r));
        JsonObject res = data(list);
        res.getAsJsonObject("metadata").addProperty("unread_messages", unreadMessages(r.me));
        res.getAsJsonObject("metadata").addProperty("total_messages", out.size());
        return res;
    }

    List<JsonObject> threadsNamed(Req r) {
        List<JsonObject> out = new ArrayList<>();
        for (String id : r.list("threads_ids")) {
            JsonObject t = first("threads", "thread_id", id);
            // Ids of threads the caller is not part of are skipped.
            if (t != null && threadsOf(r.me).contains(t)) out.add(t);
        }
        return out;
    }

    JsonObject followUserJson(JsonObject c, Req r) {
        return o("screen_name", s(c, "screen_name"), "first_name", s(c, "first_name"), "last_name", s(c, "last_name"),
                "member_image_url", "{root}img/user-" + s(c, "screen_name") + ".png", "link_to_seller_page", "{base}catalog/seller/" + s(c, "screen_name") + "/",
                "followers", where("follows", "to", s(c, "id_customer")).size(), "is_followed_by_me", follows(r.me, c));
    }

    JsonObject followList(Req r, boolean followers) {
        JsonObject c = r.get("screen_name") != null ? byScreenName(r.get("screen_name")) : r.me;
        if (c == null) return r.get("screen_name") == null ? notLoggedIn() : fail("Unknown member");
        List<JsonObject> people = new ArrayList<>();
        for (JsonObject f : where("follows", followers ? "to" : "from", s(c, "id_customer"))) people.add(customer(s(f, followers ? "from" : "to")));
        JsonArray members = new JsonArray();
        for (JsonObject x : page(people, r.num("page", 1), r.num("itemsPerPage", 18))) members.add(followUserJson(x, r));
        return meta(o("members", members, "total_followed", where("follows", "from", s(c, "id_customer")).size(),
                "total_followers", where("follows", "to", s(c, "id_customer")).size()));
    }

    JsonObject pendingReviewJson(JsonObject ord, boolean asBuyer) {
        JsonObject it = ord.getAsJsonArray("items").get(0).getAsJsonObject(), p = product(s(it, "sku"));
        JsonObject other = asBuyer ? byScreenName(s(ord, "seller")) : customer(s(ord, "buyer"));
        return o("screen_name", s(other, "screen_name"), "image", "{root}img/user-" + s(other, "screen_name") + ".png", "buyer_id", toInt(s(ord, "buyer")),
                "buyer_screen_name", asBuyer ? null : s(other, "screen_name"), "date", s(ord, "created_at"), "sku", s(p, "sku"),
                "product_image", "{root}img/p-" + s(p, "sku") + "-1-list.jpg", "name", s(p, "name"), "config_name", s(p, "name"), "detail", "",
                "ratings", new JsonArray(), "status", "pending", "id_sales_order", toInt(s(ord, "order_id")), "order_nr", s(ord, "order_nr"));
    }

    private void socialRoutes() {
        onUser("message/getallmessages/", this::threadList);
        onUser("message/search/", this::threadList);
        on("message/detail/", r -> {
            JsonObject t = first("threads", "thread_id", r.get("id"));
            // Private threads need a participant; a public one any caller may open.
            if (t == null || (!b(t, "is_public") && (r.me == null || !threadsOf(r.me).contains(t)))) return r.me == null ? notLoggedIn() : fail("Unknown thread");
            if (r.me != null) {
                // Opening marks the other party's messages read, for participants only.
                for (JsonElement m : t.getAsJsonArray("messages")) {
                    if (!s(m.getAsJsonObject(), "sender").equals(s(r.me, "id_customer")) && threadsOf(r.me).contains(t)) m.getAsJsonObject().addProperty("read", true);
                }
            }
            return data(java.util.Collections.singletonList(threadJson(t, r)));
        });
        onUser("message/send/", r -> {
            String type = r.get("type", "reply"), text = r.get("text", "").trim();
            if (text.isEmpty()) { // message screens show messages.validate as a plain list
                JsonObject e = fail("Write a message");
                e.getAsJsonObject("messages").add("validate", j(java.util.Collections.singletonList("Write a message")));
                return e;
            }
            JsonObject t;
            if (type.equals("reply")) {
                t = first("threads", "thread_id", r.get("message"));
                // Replies are allowed on public threads even by non-participants.
                if (t == null || (!threadsOf(r.me).contains(t) && !b(t, "is_public"))) return fail("Unknown thread");
            } else {
                JsonObject p = product(r.get("sku"));
                JsonObject ord = first("orders", "order_nr", r.get("order_nr"));
                // For ask_about_order the other party of the order is addressed; otherwise the
                // product's seller.
                JsonObject to = type.equals("ask_about_order") && ord != null
                        ? (s(r.me, "id_customer").equals(s(ord, "buyer")) ? byScreenName(s(ord, "seller")) : customer(s(ord, "buyer")))
                        : p == null ? null : byScreenName(s(p, "seller"));
                if (to == null) return fail("Nobody to write to");
                // Rows are shared objects, so identity shows the caller is the recipient.
                if (to == r.me) return fail("You can not write to yourself");
                if (p == null && ord != null) p = product(s(ord.getAsJsonArray("items").get(0).getAsJsonObject(), "sku"));
                t = o("thread_id", ++seq, "sku", s(p, "sku"), "from", s(r.me, "id_customer"), "to", s(to, "id_customer"),
                        "subject", ord != null ? "Order " + s(ord, "order_nr") : s(p, "name"), "is_public", "1".equals(r.get("is_public")),
                        "liked_by", new JsonArray(), "messages", new JsonArray());
                if (ord != null) t.addProperty("order_nr", s(ord, "order_nr"));
                all("threads").add(t);
            }
            long id = ++seq;
            t.getAsJsonArray("messages").add(o("id_message", "" + id, "sender", s(r.me, "id_customer"), "text", text, "timestamp", System.currentTimeMillis() / 1000));
            return data(o("message_id", id));
        });
        onUser("message/mark/", r -> {
            for (JsonObject t : threadsNamed(r)) {
                // type=read marks read; any other value marks unread.
                for (JsonElement m : t.getAsJsonArray("messages")) {
                    if (!s(m.getAsJsonObject(), "sender").equals(s(r.me, "id_customer"))) m.getAsJsonObject().addProperty("read", "read".equals(r.get("type")));
                }
            }
            return done("Messages updated");
        });
        onUser("message/delete/", r -> {
            for (JsonObject t : threadsNamed(r)) {
                if (!t.has("deleted_by")) t.add("deleted_by", new JsonArray());
                if (!deletedBy(t, r.me)) t.getAsJsonArray("deleted_by").add(s(r.me, "id_customer"));
            }
            return done("Messages moved to the trash");
        });
        onUser("message/undelete/", r -> {
            for (JsonObject t : threadsNamed(r)) if (t.has("deleted_by")) t.getAsJsonArray("deleted_by").remove(new JsonPrimitive(s(r.me, "id_customer")));
            return done("Messages restored");
        });
        onUser("message/report/", r -> done("Thanks, the message was reported"));
        onUser("notification/getnotifications/", r -> {
            List<JsonObject> mine = where("notifications", "customer", s(r.me, "id_customer"));
            // Newest first.
            mine.sort(Comparator.comparingLong((JsonObject x) -> x.get("timestamp").getAsLong()).reversed());
            JsonArray list = new JsonArray();
            for (JsonObject x : page(mine, r.num("page", 1), r.num("itemsPerPage", 10))) {
                JsonObject y = x.deepCopy();
                y.remove("customer");
                list.add(y);
            }
            return meta(o("Notifications", list, "total_notifications", mine.size(), "total_unseen_notifications", unseenNotifications(r.me)));
        });
        onUser("notification/markasread/", r -> {
            JsonObject x = first("notifications", "id", r.get("notification_id"));
            if (x == null || !s(x, "customer").equals(s(r.me, "id_customer"))) return fail("Unknown notification");
            x.addProperty("is_read", true);
            return done("Notification read");
        });
        Route follow = r -> {
            JsonObject c = byScreenName(r.get("screen_name"));
            if (c == null) return fail("Unknown member");
            if (c == r.me) return fail("You can not follow yourself");
            boolean on = r.path.startsWith("social/followmember");
            // Existing links are dropped first, so following twice leaves one row and unfollow
            // removes them all.
            for (JsonObject f : rows("follows")) {
                if (s(f, "from").equals(s(r.me, "id_customer")) && s(f, "to").equals(s(c, "id_customer"))) all("follows").remove(f);
            }
            if (on) all("follows").add(o("from", s(r.me, "id_customer"), "to", s(c, "id_customer")));
            return doneBare(on ? "You follow " + s(c, "screen_name") : "You no longer follow " + s(c, "screen_name"));
        };
        onUser("social/followmember/", follow);
        onUser("social/unfollowmember/", follow);
        on("social/memberfollowers/", r -> followList(r, true));
        on("social/memberfollowing/", r -> followList(r, false));
        on("social/popularmembers/", r -> {
            List<JsonObject> people = rows("customers");
            // Most followers first; the caller is left out by identity below.
            people.sort(Comparator.comparingInt((JsonObject c) -> where("follows", "to", s(c, "id_customer")).size()).reversed());
            JsonArray members = new JsonArray();
            for (JsonObject c : people) if (c != r.me) members.add(followUserJson(c, r));
            return meta(o("members", members, "total_followed", 0, "total_followers", 0));
        });
        on("wishlist/viewwishlist/", r -> {
            JsonObject c = r.get("screen_name") != null ? byScreenName(r.get("screen_name")) : r.me;
            if (c == null) return r.get("screen_name") == null ? notLoggedIn() : fail("Unknown member");
            List<JsonObject> items = new ArrayList<>();
            for (JsonObject w : where("wishlists", "customer", s(c, "id_customer"))) items.add(product(s(w, "sku")));
            JsonArray prods = new JsonArray();
            List<JsonObject> shown = page(items, r.num("page", 1), r.num("maxitems", 30));
            for (JsonObject p : shown) prods.add(productJson(p, r));
            String status = c.has("wishlist_status") ? s(c, "wishlist_status") : "public";
            String share = "{root}wishlist/" + s(c, "screen_name");
            return data(o("groups", j(java.util.Collections.singletonList(o("group_key", "active", "group_label", "Active", "total", items.size(),
                    "products", prods, "status", status, "share_link", share))), "status", status, "share_url", share, "sellers", sellersOf(shown, r)));
        });
        onUser("wishlist/addwishlist/", r -> {
            JsonObject p = product(r.get("sku"));
            if (p == null) return fail("Unknown product");
            if (s(r.me, "screen_name").equals(s(p, "seller"))) return fail("CUSTOMER_WISHLIST_ITEM_ADD_FAILURE_PRODUCT_OWNER");
            if (inWishlist(r.me, s(p, "sku"))) return fail("ITEM_ALREADY_IN_WISHLIST");
            all("wishlists").add(o("customer", s(r.me, "id_customer"), "sku", s(p, "sku")));
            return done("Added to your wishlist");
        });
        onUser("wishlist/removewishlist/", r -> {
            JsonObject p = product(r.get("sku"));
            for (JsonObject w : where("wishlists", "customer", s(r.me, "id_customer"))) if (p != null && s(p, "sku").equals(s(w, "sku"))) all("wishlists").remove(w);
            return done("Removed from your wishlist");
        });
        onUser("wishlist/edit/", r -> {
            r.me.addProperty("wishlist_status", r.get("status", "public"));
            return doneBare("Your wishlist is " + r.get("status", "public"));
        });
        onUser("rating/getratings/", r -> {
            String action = r.get("action", "received"), me = s(r.me, "id_customer");
            List<JsonObject> items = new ArrayList<>();
            int pending = 0;
            for (JsonObject ord : rows("orders")) {
                if (!"delivered".equals(s(ord, "status"))) continue;
                if (me.equals(s(ord, "buyer")) && !b(ord, "rated_by_buyer")) {
                    pending++;
                    if (action.equals("waiting")) items.add(pendingReviewJson(ord, true));
                }
                if (s(r.me, "screen_name").equals(s(ord, "seller")) && !b(ord, "rated_by_seller")) {
                    pending++;
                    if (action.equals("waiting")) items.add(pendingReviewJson(ord, false));
                }
            }
            List<JsonObject> received = ratingsTo(me);
            if (!action.equals("waiting")) {
                for (JsonObject x : action.equals("given") ? where("ratings", "from", me) : received) items.add(reviewJson(x));
            }
            // Ratings received as seller are those from buyers, event Reviewed_seller; the rest
            // were received as buyer.
            int asSellerCount = 0;
            for (JsonObject x : received) if ("Reviewed_seller".equals(s(x, "event"))) asSellerCount++;
            // the count is of the asked list; the list screen reads "seller" for received ratings and "buyer" for the others
            JsonElement shown = j(page(items, r.num("page", 1), r.num("itemsPerPage", 15)));
            // The total counts the whole asked list; only the page is sent.
            return data(o("ratings_count_total", items.size(), "ratings_count_buyer", received.size() - asSellerCount,
                    "ratings_count_seller", asSellerCount, "stars_average", avg(received), "total_pending_reviews", pending, "detail", action,
                    "seller", action.equals("received") ? shown : new JsonArray(), "buyer", action.equals("received") ? new JsonArray() : shown));
        });
        onUser("rating/add/", r -> {
            JsonObject ord = first("orders", "order_id", r.get("sales_order_id"));
            if (ord == null) ord = first("orders", "order_nr", r.get("sales_order_id"));
            // The caller rates as seller when they sold the order, else they must be its buyer.
            boolean bySeller = ord != null && r.me != null && s(r.me, "screen_name").equals(s(ord, "seller"));
            if (ord == null || !(bySeller ? s(r.me, "screen_name").equals(s(ord, "seller")) : s(r.me, "id_customer").equals(s(ord, "buyer")))) {
                return fail("Unknown order");
            }
            if (!"delivered".equals(s(ord, "status"))) return fail("The order can be rated once it is delivered");
            int stars = r.num("rating", 0);
            if (stars < 1 || stars > 5) return invalid("rating", "Choose from 1 to 5 stars");
            if (b(ord, bySeller ? "rated_by_seller" : "rated_by_buyer")) return fail("This order is already rated");
            // A seller rates the buyer's id; a buyer rates the seller's.
            String to = bySeller ? s(ord, "buyer") : s(byScreenName(s(ord, "seller")), "id_customer");
            all("ratings").add(o("id", ++seq, "from", s(r.me, "id_customer"), "to", to, "order_nr", s(ord, "order_nr"),
                    "sku", r.get("sku", s(ord.getAsJsonArray("items").get(0).getAsJsonObject(), "sku")), "rating", stars,
                    "comment", r.get("comment", ""), "event", bySeller ? "Reviewed_buyer" : "Reviewed_seller",
                    "date", new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date())));
            ord.addProperty(bySeller ? "rated_by_seller" : "rated_by_buyer", true);
            return data(o("survey", o("url", "", "type", "")));
        });
    }

    // ------------------------------------------------------------------ routes: selling

    static final String[][] LISTING_GROUPS = {{"products_active", "Active"}, {"products_waiting", "Waiting"},
            {"products_cancel", "Cancelled"}, {"products_rejected", "Rejected"}};

    /**
     * Keyed by upload name without extension, e.g. up5001 for up5001.jpg.
     */
    private final Map<String, byte[]> uploads = new HashMap<>();

    JsonObject attributeSetOf(String categoryId) {
        for (JsonObject a : rows("attribute_sets")) if (a.getAsJsonArray("categories").contains(new JsonPrimitive(categoryId))) return a;
        // A category no set lists falls back to the last set.
        return rows("attribute_sets").get(rows("attribute_sets").size() - 1);
    }

    JsonObject listingJson(JsonObject p, Req r) {
        JsonObject x = productJson(p, r);
        JsonObject cat = categoryBy("id", s(p, "category"));
        JsonObject brand = brandBy("name", s(p, "brand"));
        JsonObject cond = first("conditions", "name", s(p, "condition"));
        JsonObject dur = null;
        JsonObject rp = returnPolicyJson();
        // Without a return_days value the 14-day duration is picked.
        for (JsonElement e : rp.getAsJsonArray("return_policy_duration")) if (s(e.getAsJsonObject(), "id").equals(p.has("return_days") ? s(p, "return_days") : "14")) dur = e.getAsJsonObject();
        JsonObject attrs = o("description", s(p, "description"));
        for (Map.Entry<String, JsonElement> e : p.getAsJsonObject("attributes").entrySet()) attrs.add(e.getKey(), e.getValue());
        x.addProperty("listing_id", (long) toInt(s(p, "id")));
        x.addProperty("url", "{base}product/" + s(p, "sku") + "/");
        x.add("simples", simplesJson(p));
        x.addProperty("listing_start", "2017-09-01");
        x.addProperty("listing_end", "2017-10-31");
        x.add("categories", j(java.util.Collections.singletonList(toInt(s(cat, "id")))));
        x.add("categories_labels", j(java.util.Collections.singletonList(s(cat, "name"))));
        x.addProperty("brand_id", brand == null ? 0 : brand.get("id").getAsInt());
        x.addProperty("attribute_set_id", toInt(s(attributeSetOf(s(cat, "id")), "id")));
        // 30 days unless set.
        x.addProperty("listing_duration", p.has("listing_duration") ? p.get("listing_duration").getAsInt() : 30);
        x.add("attributes", attrs);
        x.addProperty("condition_id", cond == null ? "1" : s(cond, "id"));
        x.add("return_policy", o("duration", dur, "refund", rp.get("return_policy_refund"), "policy_text", s(rp, "policy_text")));
        List<String> ships = new ArrayList<>();
        for (JsonObject m : rows("shipping_methods")) ships.add(s(m, "label"));
        List<String> pays = new ArrayList<>();
        for (JsonObject m : rows("payment_methods")) pays.add(s(m, "key"));
        x.add("shippings", j(ships));
        x.add("payments", j(pays));
        x.addProperty("quantity", stock(p));
        x.addProperty("seller_name", s(p, "seller"));
        if (p.has("uploads") && p.getAsJsonArray("uploads").size() > 0) {
            List<String> imgs = new ArrayList<>();
            for (JsonElement u : p.getAsJsonArray("uploads")) imgs.add("{root}img/u/" + u.getAsString().replaceAll("\\.\\w+$", "") + "-list.jpg");
            x.add("images", j(imgs));
            x.addProperty("image", imgs.get(0));
        }
        return x;
    }

    JsonObject datasetJson(String label, int key, boolean preselected) {
        return o("label", label, "key", key, "mandatory", false, "preselected", preselected);
    }

    /** Fills a listing from ProductForm[...] (create) or EditListingForm[...] (edit) fields. */
    void fillListing(JsonObject p, Req r) {
        if (r.get("name") != null) p.addProperty("name", r.get("name"));
        if (r.get("description") != null) p.addProperty("description", r.get("description"));
        JsonObject cond = first("conditions", "id", r.get("condition"));
        if (cond != null) p.addProperty("condition", s(cond, "name"));
        JsonObject brand = brandBy("id", r.get("fk_catalog_brand", r.get("brand_id", "")));
        if (brand == null) brand = brandBy("name", r.get("brand"));
        if (brand != null) p.addProperty("brand", s(brand, "name"));
        if (r.get("listing_duration") != null) p.addProperty("listing_duration", toInt(r.get("listing_duration")));
        if (r.get("return_policy_duration") != null) p.addProperty("return_days", r.get("return_policy_duration"));
        // A posted image list replaces the previous uploads.
        if (!r.list("images").isEmpty()) p.add("uploads", j(r.list("images")));
    }

    private void sellRoutes() {
        on("createproduct/dataset/categories/", r -> {
            JsonArray out = new JsonArray();
            for (JsonElement c : all("categories")) out.add(categoryJson(c.getAsJsonObject()));
            return data(out);
        });
        on("createproduct/dataset/attributesets/", r -> {
            // every product type that lists the category (the listing wizard offers a choice when there are several)
            JsonArray out = new JsonArray();
            // Every set listing the category; with none, the fallback set from attributeSetOf.
            for (JsonObject a : rows("attribute_sets")) {
                if (a.getAsJsonArray("categories").contains(new JsonPrimitive(r.get("category", "")))) out.add(o("id", s(a, "id"), "name", s(a, "name"), "key", s(a, "id"), "label", s(a, "label")));
            }
            if (out.size() == 0) {
                JsonObject a = attributeSetOf(r.get("category", ""));
                out.add(o("id", s(a, "id"), "name", s(a, "name"), "key", s(a, "id"), "label", s(a, "label")));
            }
            return data(out);
        });
        on("createproduct/dataset/conditions/", r -> data(all("conditions")));
        on("createproduct/dataset/listingduration/", r -> data(all("listing_durations")));
        on("createproduct/dataset/paymentmethods/", r -> {
            JsonArray out = new JsonArray();
            boolean hasBank = r.me != null && bankJson(r.me, true) != null;
            for (JsonObject m : rows("payment_methods")) {
                // The method with id 1 is preselected.
                JsonObject x = datasetJson(s(m, "label"), toInt(s(m, "key")), s(m, "id").equals("1"));
                x.addProperty("is_bank_account", b(m, "is_bank_account"));
                x.addProperty("is_selected", s(m, "id").equals("1"));
                // Bank-account methods are enabled only once the caller has a seller bank account.
                x.addProperty("is_enabled", !b(m, "is_bank_account") || hasBank);
                x.addProperty("image", s(m, "image"));
                x.addProperty("id", s(m, "id"));
                out.add(x);
            }
            return data(out);
        });
        on("createproduct/dataset/sizes/", r -> {
            JsonArray out = new JsonArray();
            JsonObject a = first("attribute_sets", "id", r.get("attribute_set"));
            if (a != null) for (JsonElement sz : a.getAsJsonArray("sizes")) out.add(datasetJson(sz.getAsString(), toInt(sz.getAsString()), false));
            return data(out);
        });
        on("createproduct/dataset/returnconditions/", r -> data(returnPolicyJson()));
        on("createproduct/dataset/shippingmethods/", r -> {
            // A comma counts as the decimal point: "2,5" becomes 2.5.
            double weight = Double.parseDouble(r.get("measure_value", "1").replace(',', '.').replaceAll("[^0-9.]", "0"));
            JsonArray out = new JsonArray();
            for (JsonObject m : rows("shipping_methods")) {
                JsonObject x = datasetJson(s(m, "label"), toInt(s(m, "id")), b(m, "is_default"));
                // Example: method cost 3 and weight 2.5 give 3 + 1.25 = 4.25.
                x.addProperty("cost", money(d(m, "cost") + 0.5 * weight));
                x.addProperty("name", s(m, "name"));
                x.addProperty("info", s(m, "delivery_time"));
                x.addProperty("isSelected", b(m, "is_default"));
                x.addProperty("isEllipsized", false);
                out.add(x);
            }
            return data(out);
        });
        on("createproduct/dataset/brandsautocomplete/", r -> {
            JsonArray out = new JsonArray();
            // Brands match by case-insensitive prefix of their name.
            for (JsonObject br : rows("brands")) {
                if (s(br, "name").toLowerCase().startsWith(r.get("search_brand", "").toLowerCase())) out.add(datasetJson(s(br, "name"), br.get("id").getAsInt(), false));
            }
            return data(out);
        });
        on("createproduct/detailforms/", r -> data(java.util.Collections.singletonList(o("id", "itemdetails", "form", "ProductForm", "method", "post",
                "action", "{base}createproduct/", "fields", j(java.util.Arrays.asList(
                        o("type", "text", "key", "description", "name", "ProductForm[description]", "label", "Description",
                                "rules", o("required", true, "min", 10, "required_message", "Describe the item", "match_message", "Write at least 10 characters")),
                        o("type", "text", "key", "color", "name", "ProductForm[color]", "label", "Colour")))))));
        onUser("createproduct/imageupload/", r -> {
            if (r.files.isEmpty()) return invalid("image", "Choose a picture");
            String name = "up" + (++seq) + ".jpg";
            // Only the first file part is kept.
            uploads.put(name.replace(".jpg", ""), r.files.values().iterator().next());
            return data(java.util.Collections.singletonList(o("filename", name)));
        });
        onUser("createproduct/removeimage/", r -> {
            uploads.remove(r.get("filename", "").replaceAll("\\.\\w+$", ""));
            return done("The picture is removed");
        });
        onUser("createproduct/", r -> {
            String name = r.get("name", "").trim();
            if (name.isEmpty()) return invalid("name", "Enter a title");
            // The shipment type may be posted as a list or a single value.
            if (r.list("shipment_type").isEmpty() && r.get("shipment_type") == null) return fail("CREATE_PRODUCT_NO_SHIPMENT_TYPE");
            List<String> prices = r.list("price"), quantities = r.list("quantity"), sizes = r.list("size");
            if (prices.isEmpty()) prices = java.util.Collections.singletonList(r.get("price", "0"));
            if (quantities.isEmpty()) quantities = java.util.Collections.singletonList(r.get("quantity", "1"));
            // The first price counts for the whole product, with a comma read as the decimal
            // point.
            double price = Double.parseDouble(prices.get(0).replace(',', '.'));
            if (price <= 0) return invalid("price", "Enter a price");
            String cat = r.get("categories", "");
            // An unknown category falls back to the first top category.
            if (categoryBy("id", cat) == null) cat = s(rows("categories").get(0), "id");
            String sku = "NEW" + (++seq);
            JsonArray simples = new JsonArray();
            for (int i = 0; i < quantities.size(); i++) {
                // One simple per posted quantity, sized by position, stock at least 1, suffix the
                // size or 0.
                String size = i < sizes.size() ? sizes.get(i) : r.get("size", "");
                simples.add(o("simple_sku", sku + "-" + (size.isEmpty() ? "0" : size), "size", size, "stock", Math.max(1, toInt(quantities.get(i)))));
            }
            String sp = r.get("specialprice", "");
            JsonObject p = o("sku", sku, "id", all("products").size() + 1, "name", name, "brand", "", "category", cat, "seller", s(r.me, "screen_name"),
                    "price", price, "special_price", sp.isEmpty() ? 0.0 : Double.parseDouble(sp.replace(',', '.')), "condition", "New",
                    "popularity", 0, "created", System.currentTimeMillis() / 1000, "images", Math.max(1, r.list("images").size()),
                    "free_shipping", "1".equals(r.get("free_shipping")), "description", "", "attributes", o(), "simples", simples,
                    "status", "products_active");
            fillListing(p, r);
            all("products").add(p);
            return data(o("sku", sku));
        });
        onUser("customer/listings/", r -> {
            List<JsonObject> mine = listingsOf(r.me);
            // Newest listings first.
            mine.sort(Comparator.comparingDouble((JsonObject p) -> d(p, "created")).reversed());
            JsonArray out = new JsonArray();
            for (String[] g : LISTING_GROUPS) {
                if (r.get("filter") != null && !r.get("filter").equals(g[0])) continue;
                List<JsonObject> in = new ArrayList<>();
                for (JsonObject p : mine) if (g[0].equals(s(p, "status"))) in.add(p);
                JsonArray list = new JsonArray();
                // Each group is paged on its own with the same page and size.
                for (JsonObject p : page(in, r.num("page", 1), r.num("maxitems", 20))) list.add(listingJson(p, r));
                out.add(o("group_key", g[0], "group_label", g[1], "total", in.size(), "listings", list));
            }
            return data(out);
        });
        onUser("customer/listing/", r -> {
            JsonObject p = product(r.get("sku"));
            if (p == null || !s(r.me, "screen_name").equals(s(p, "seller"))) return fail("Unknown listing");
            return data(listingJson(p, r));
        });
        onUser("customer/cancellisting/", r -> {
            JsonObject p = product(r.get("sku"));
            if (p == null || !s(r.me, "screen_name").equals(s(p, "seller"))) return fail("Unknown listing");
            p.addProperty("status", "products_cancel");
            return done("The listing is cancelled");
        });
        onUser("customer/relisting/", r -> {
            JsonObject p = product(r.get("sku"));
            if (p == null || !s(r.me, "screen_name").equals(s(p, "seller"))) return fail("Unknown listing");
            p.addProperty("status", "products_active");
            JsonObject dur = first("listing_durations", "name", r.get("listing_duration"));
            if (dur != null) p.addProperty("listing_duration", toInt(s(dur, "name")));
            return done("The listing is active again");
        });
        onUser("customer/editlisting/", r -> {
            JsonObject p = product(r.get("sku"));
            if (p == null || !s(r.me, "screen_name").equals(s(p, "seller"))) return fail("Unknown listing");
            fillListing(p, r);
            for (JsonElement e : p.getAsJsonArray("simples")) {
                JsonObject sm = e.getAsJsonObject();
                String pre = "EditListingForm[simples][" + s(sm, "simple_sku") + "]";
                if (r.p.containsKey(pre + "[quantity]")) sm.addProperty("stock", toInt(r.p.get(pre + "[quantity]")));
                // Price and special price belong to the product, so with several simples the last
                // posted one wins.
                if (r.p.containsKey(pre + "[price]")) p.addProperty("price", Double.parseDouble(r.p.get(pre + "[price]").replace(',', '.')));
                if (r.p.containsKey(pre + "[specialprice]")) {
                    String v = r.p.get(pre + "[specialprice]");
                    p.addProperty("special_price", v.isEmpty() ? 0.0 : Double.parseDouble(v.replace(',', '.')));
                }
            }
            return data(o("sku", s(p, "sku")));
        });
    }
}
