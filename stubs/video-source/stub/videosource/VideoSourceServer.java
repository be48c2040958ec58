package stub.videosource;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the cinema's outside video hosts, on 127.0.0.1: the 360kan list query of HomeApi
 * (/v1/filter/list?catid=N&size=N), the MacCMS search of SourceApi's seven sources, each under
 * its own host name (/bfzyapi.com/api.php/provide/vod/?ac=detail&wd=…&pg=N), and the posters and
 * the short video they point at (/files/NAME). Answers come from videos.json beside this file; a
 * source host that file leaves out answers 404, like a source that is down. The app reaches it
 * through the system properties cinema.home (the base address) and cinema.sources (base + "/").
 */
public final class VideoSourceServer implements HttpHandler {
    private static final int PAGE = 20;
    private static String base;
    private final File dir; private final JSONObject data;
    private VideoSourceServer(File dir, JSONObject data) { this.dir = dir; this.data = data; }

    /** Starts once (a free port when 0) and gives the base address, e.g. http://127.0.0.1:40123. */
    public static synchronized String start(int port) throws Exception {
        if (base != null) return base;
        File dir = new File(System.getProperty("videosource.dir", "stubs/video-source"));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        String address = "http://127.0.0.1:" + server.getAddress().getPort();
        String text = new String(Files.readAllBytes(new File(dir, "videos.json").toPath()), "UTF-8");
        server.createContext("/", new VideoSourceServer(dir, new JSONObject(text.replace("{base}", address))));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return base = address;
    }

    public static void main(String[] args) throws Exception {
        String address = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("video source stand-in at " + address + "  (-Dcinema.home=" + address + " -Dcinema.sources=" + address + "/)");
    }

    public void handle(HttpExchange exchange) {
        try {
            String path = exchange.getRequestURI().getPath(); Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            if (path.equals("/v1/filter/list")) list(exchange, query);
            else if (path.endsWith("/api.php/provide/vod/") && path.indexOf('/', 1) == path.indexOf("/api.php/")) search(exchange, path.substring(1, path.indexOf("/api.php/")), query);
            else if (path.startsWith("/files/") && path.substring(7).matches("[a-z0-9_.-]+") && new File(dir, path.substring(7)).isFile()) file(exchange, new File(dir, path.substring(7)));
            else send(exchange, 404, "text/plain", "not found".getBytes("UTF-8"));
        } catch (Exception e) {
            try { send(exchange, 500, "text/plain", String.valueOf(e).getBytes("UTF-8")); } catch (Exception ignored) { }
        } finally { exchange.close(); }
    }

    /** One category of the home feed, at most size entries. */
    private void list(HttpExchange exchange, Map<String, String> query) throws Exception {
        JSONArray all = data.getJSONObject("home").optJSONArray(value(query, "catid", ""));
        if (all == null) { send(exchange, 404, "text/plain", "no such category".getBytes("UTF-8")); return; }
        int size = Integer.parseInt(value(query, "size", "15"));
        JSONArray movies = new JSONArray();
        for (int i = 0; i < all.length() && i < size; i++) movies.put(all.get(i));
        json(exchange, new JSONObject().put("errno", 0).put("data", new JSONObject().put("movies", movies).put("total", all.length())));
    }

    /** MacCMS ac=detail: entries whose name holds wd (any case), PAGE per page. */
    private void search(HttpExchange exchange, String host, Map<String, String> query) throws Exception {
        JSONArray all = data.getJSONObject("sources").optJSONArray(host);
        if (all == null) { send(exchange, 404, "text/plain", "source down".getBytes("UTF-8")); return; }
        String word = value(query, "wd", "").trim().toLowerCase(); int page = Math.max(1, Integer.parseInt(value(query, "pg", "1")));
        JSONArray hits = new JSONArray();
        for (int i = 0; i < all.length(); i++) { JSONObject item = all.getJSONObject(i); if (item.optString("vod_name").toLowerCase().contains(word)) hits.put(item); }
        JSONArray list = new JSONArray();
        for (int i = (page - 1) * PAGE; i < hits.length() && i < page * PAGE; i++) list.put(hits.get(i));
        json(exchange, new JSONObject().put("code", 1).put("msg", "数据列表").put("page", page).put("pagecount", (hits.length() + PAGE - 1) / PAGE).put("limit", String.valueOf(PAGE)).put("total", hits.length()).put("list", list));
    }

    private void file(HttpExchange exchange, File file) throws Exception {
        String name = file.getName();
        // Files go out whole with status 200 and no Accept-Ranges header, and any Range header is
        // ignored; HTTP allows a server to do that, but a video host usually answers a Range
        // request with 206 and only the bytes asked for, so a player that seeks gets the full file
        // here each time.
        send(exchange, 200, name.endsWith(".mp4") ? "video/mp4" : (name.endsWith(".png") ? "image/png" : "application/octet-stream"), Files.readAllBytes(file.toPath()));
    }

    private static void json(HttpExchange exchange, JSONObject body) throws Exception { send(exchange, 200, "application/json; charset=utf-8", body.toString().getBytes("UTF-8")); }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws Exception {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody(); out.write(body); out.close();
    }

    private static Map<String, String> query(String raw) throws Exception {
        Map<String, String> out = new HashMap<String, String>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) { int eq = pair.indexOf('='); if (eq > 0) out.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8")); }
        return out;
    }

    private static String value(Map<String, String> query, String key, String fallback) { String v = query.get(key); return v == null || v.length() == 0 ? fallback : v; }
}
