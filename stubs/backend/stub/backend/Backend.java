package stub.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's own server (the *.php endpoints under /api/v1/): a small working
 * replacement on 127.0.0.1, data in memory, seeded from stubs/backend/seed.json. Each area
 * registers its endpoints from its own class (see the constructor). Mail the server would send
 * goes to {@link #outbox}.
 */
public final class Backend {
    /** A handler answers one endpoint (or one action of it) with a JSON object. */
    public interface Handler { JSONObject handle(Req r) throws Exception; }

    /** An answer other than success: the HTTP status, an optional code and the message shown. */
    public static final class Fail extends Exception {
        final int status; final String code;
        public Fail(int status, String message) { this(status, null, message); }
        public Fail(int status, String code, String message) { super(message); this.status = status; this.code = code; }
    }

    private final HttpServer server;
    private final Map<String, Handler> routes = new HashMap<>();
    private final Map<String, Map<String, Handler>> actions = new HashMap<>();
    private final Map<String, List<JSONObject>> tables = new LinkedHashMap<>();
    private final Map<String, Integer> ids = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, String> fileTypes = new HashMap<>();
    /** Mail sent by the server: {to, code, body}. */
    public final List<JSONObject> outbox = new ArrayList<>();
    /** The remote config app_config.php serves. */
    public JSONObject config;

    private final File seed;
    private static Backend shared;

    public Backend(File seed) throws Exception {
        this.seed = seed;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::serve);
        reset();
    }

    /** Back to the seed data: tables, config and outbox reloaded, endpoints registered again. */
    public synchronized void reset() throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8));
        tables.clear(); ids.clear(); files.clear(); fileTypes.clear(); outbox.clear(); routes.clear(); actions.clear();
        JSONObject cfg = data.optJSONObject("config");
        config = cfg == null ? new JSONObject() : cfg;
        for (java.util.Iterator<String> k = data.keys(); k.hasNext();) {
            String name = k.next();
            JSONArray rows = data.optJSONArray(name);
            for (int i = 0; rows != null && i < rows.length(); i++) insert(name, rows.getJSONObject(i));
        }
        Accounts.register(this);
        Community.register(this);
        Admin.register(this);
        AccountCenter.register(this);
        Store.register(this);
        Discover.register(this);
        Social.register(this);
        Updates.register(this);
    }

    /**
     * The backend of this process, started once on a free port of 127.0.0.1, with the app's site
     * (system property ixronor.site) pointed at it, and reset to the seed data.
     */
    public static synchronized Backend shared() throws Exception {
        if (shared == null) {
            shared = new Backend(new File(System.getProperty("backend.seed", "stubs/backend/seed.json")));
            shared.server.start();
        }
        System.setProperty("ixronor.site", shared.url());
        shared.reset();
        return shared;
    }

    public String url() { return "http://127.0.0.1:" + server.getAddress().getPort() + "/"; }

    public static void main(String[] args) throws Exception {
        Backend b = shared();
        System.out.println("backend at " + b.url() + " (site for -Dixronor.site)");
    }

    // ---- routing

    public void route(String endpoint, Handler h) { routes.put(endpoint, h); }

    /** An endpoint whose calls carry an "action" (in the query or the JSON body). */
    public void action(String endpoint, String action, Handler h) {
        actions.computeIfAbsent(endpoint, k -> new HashMap<>()).put(action, h);
    }

    private void serve(HttpExchange ex) {
        JSONObject out; int status = 200;
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/uploads/") && files.containsKey(path.substring(9))) { sendFile(ex, path.substring(9)); return; }
            // The API under /api/v1/; other paths are files the site serves (registered with their full path).
            String endpoint = path.startsWith("/api/v1/") ? path.substring(8) : path;
            Req r = new Req(this, ex);
            Handler h = routes.get(endpoint);
            Map<String, Handler> byAction = actions.get(endpoint);
            if (byAction != null && (h == null || r.str("action").length() > 0)) h = byAction.get(r.str("action"));
            if (h == null) throw new Fail(404, "接口不存在：" + endpoint + (r.str("action").length() > 0 ? "?action=" + r.str("action") : ""));
            out = h.handle(r);
            if (out == null) out = new JSONObject();
            if (!out.has("ok")) out.put("ok", true);
        } catch (Fail f) {
            status = f.status; out = new JSONObject();
            try { out.put("ok", false).put("message", f.getMessage()); if (f.code != null) out.put("code", f.code); } catch (Exception ignored) {}
        } catch (Exception e) {
            status = 500; out = new JSONObject();
            try { out.put("ok", false).put("message", "服务器错误：" + e); } catch (Exception ignored) {}
        }
        try {
            byte[] bytes = out.toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(status, bytes.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
        } catch (Exception ignored) {}
    }

    private void sendFile(HttpExchange ex, String name) throws Exception {
        byte[] bytes = files.get(name);
        ex.getResponseHeaders().set("Content-Type", fileTypes.get(name));
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }

    /** Keeps an uploaded file and gives the URL it is served at. */
    public synchronized String saveFile(byte[] bytes, String name, String type) {
        String key = (files.size() + 1) + "-" + name.replaceAll("[^A-Za-z0-9._-]", "_");
        files.put(key, bytes); fileTypes.put(key, type == null ? "application/octet-stream" : type);
        return url() + "uploads/" + key;
    }

    // ---- data: tables of JSON rows, each with an id

    public synchronized List<JSONObject> table(String name) { return tables.computeIfAbsent(name, k -> new ArrayList<>()); }

    public synchronized List<String> tableNames() { return new ArrayList<>(tables.keySet()); }

    public synchronized JSONObject insert(String table, JSONObject row) throws Exception {
        int next = Math.max(ids.getOrDefault(table, 0), row.optInt("id", 0));
        if (row.optInt("id", 0) <= 0) { next++; row.put("id", next); }
        ids.put(table, next);
        table(table).add(row);
        return row;
    }

    public synchronized JSONObject find(String table, int id) {
        for (JSONObject row : table(table)) if (row.optInt("id") == id) return row;
        return null;
    }

    public synchronized List<JSONObject> where(String table, String key, Object value) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject row : table(table)) if (String.valueOf(value).equals(String.valueOf(row.opt(key)))) out.add(row);
        return out;
    }

    public synchronized JSONObject first(String table, String key, Object value) {
        List<JSONObject> rows = where(table, key, value);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public synchronized void delete(String table, JSONObject row) { table(table).remove(row); }

    /** One page of rows as the app reads it: items and pagination {page, total, total_pages, has_more}. */
    public static JSONObject page(List<JSONObject> rows, Req r, java.util.function.Function<JSONObject, JSONObject> view) throws Exception {
        int page = Math.max(1, r.integer("page", 1)), per = Math.max(1, Math.min(100, r.integer("per_page", 20)));
        JSONArray items = new JSONArray();
        for (int i = (page - 1) * per; i < rows.size() && i < page * per; i++) items.put(view.apply(rows.get(i)));
        JSONObject p = new JSONObject().put("page", page).put("total", rows.size())
                .put("total_pages", (rows.size() + per - 1) / per).put("has_more", page * per < rows.size());
        return new JSONObject().put("items", items).put("pagination", p);
    }

    public static String now() { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()); }

    /** Mail the server sends; tests and runs read it from the outbox. */
    public synchronized void mail(String to, String subject, String code) throws Exception {
        outbox.add(new JSONObject().put("to", to).put("code", code).put("body", subject + "：" + code));
    }

    /** The code of the newest mail to this address, or "" when none was sent. */
    public synchronized String lastCode(String to) {
        for (int i = outbox.size() - 1; i >= 0; i--) if (outbox.get(i).optString("to").equalsIgnoreCase(to)) return outbox.get(i).optString("code");
        return "";
    }

    // ---- request

    /** One call: its query, JSON body (or multipart fields), files and the signed-in user. */
    public static final class Req {
        public final Backend b; public final String method; public final JSONObject body;
        public final Map<String, String> query = new HashMap<>();
        public final Map<String, byte[]> files = new HashMap<>();
        public final Map<String, String> fileNames = new HashMap<>();
        public final HttpExchange ex;

        Req(Backend b, HttpExchange ex) throws Exception {
            this.b = b; this.ex = ex; this.method = ex.getRequestMethod();
            String q = ex.getRequestURI().getRawQuery();
            if (q != null) for (String pair : q.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) query.put(dec(pair.substring(0, eq)), dec(pair.substring(eq + 1))); else if (pair.length() > 0) query.put(dec(pair), "");
            }
            byte[] raw = readAll(ex.getRequestBody());
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (type.startsWith("multipart/form-data")) { body = new JSONObject(); Multipart.parse(raw, type, body, files, fileNames); }
            else {
                String text = new String(raw, StandardCharsets.UTF_8).trim();
                body = text.startsWith("{") ? new JSONObject(text) : new JSONObject();
            }
        }

        private static String dec(String s) throws Exception { return URLDecoder.decode(s, "UTF-8"); }

        public String header(String name) { String v = ex.getRequestHeaders().getFirst(name); return v == null ? "" : v; }

        public String str(String key) { return body.has(key) ? body.optString(key, "") : query.getOrDefault(key, ""); }

        public int integer(String key, int def) { try { String s = str(key).trim(); return s.length() == 0 ? def : (int) Double.parseDouble(s); } catch (Exception e) { return def; } }

        public boolean bool(String key) { String s = str(key); return "true".equals(s) || "1".equals(s); }

        public String token() { String a = header("Authorization"); return a.startsWith("Bearer ") ? a.substring(7).trim() : ""; }

        /** The signed-in user, or null for a guest. A token that names no session is refused as expired. */
        public JSONObject userOrNull() throws Exception {
            String token = token();
            if (token.length() == 0) return null;
            JSONObject s = b.first("sessions", "token", token);
            if (s == null) throw new Fail(401, "登录已失效，请重新登录");
            JSONObject u = b.find("users", s.optInt("user_id"));
            if (u == null) throw new Fail(401, "登录已失效，请重新登录");
            Accounts.refuseBanned(u);
            s.put("last_used_at", now());
            return u;
        }

        public JSONObject user() throws Exception {
            JSONObject u = userOrNull();
            if (u == null) throw new Fail(401, "请先登录");
            return u;
        }

        public JSONObject admin() throws Exception {
            JSONObject u = user();
            if (!u.optBoolean("is_admin")) throw new Fail(403, "需要管理员权限");
            return u;
        }
    }

    static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1;) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
