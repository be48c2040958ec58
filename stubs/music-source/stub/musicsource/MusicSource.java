package stub.musicsource;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the third-party music source the app reads through MusicShield (catalogue routes of
 * MusicCatalogApi, search/play/download/lyric routes of KuwoApi, covers and media files). It
 * answers on 127.0.0.1 from its own data file, stubs/music-source/music-source.json: rankings are
 * computed from the songs (by date or plays), playlists count their songs' plays, search matches
 * name, artist and album, and media files are real short MP3 and FLAC clips made by MediaMaker,
 * served with Range support. Start it with start() (tests) or main(), and point the app at it
 * with -Dixronor.music=<the base URL>.
 */
public final class MusicSource {
    private static String base;
    private static JSONObject data;
    private static final Map<String, byte[]> media = new ConcurrentHashMap<String, byte[]>();

    private MusicSource() {}

    /** Starts once (on a free port); returns the base URL. */
    public static synchronized String start() throws Exception { return start(0); }

    public static synchronized String start(int port) throws Exception {
        if (base != null) return base;
        File dir = new File(System.getProperty("musicsource.dir", "stubs/music-source"));
        data = new JSONObject(new String(readAll(new FileInputStream(new File(dir, "music-source.json"))), "UTF-8"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new Router());
        server.setExecutor(Executors.newFixedThreadPool(4, new DaemonFactory()));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        return base;
    }

    public static void main(String[] args) throws Exception {
        String address = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("music source stand-in at " + address + "  (-Dixronor.music=" + address + ")");
        Thread.currentThread().join();
    }

    private static class Router implements HttpHandler {
        @Override public void handle(HttpExchange ex) throws java.io.IOException {
            try {
                String path = ex.getRequestURI().getPath();
                Map<String, String> q = query(ex.getRequestURI().getRawQuery());
                if (path.startsWith("/media/")) { serveMedia(ex, path.substring(7)); return; }
                if (path.startsWith("/img/")) { send(ex, 200, "image/png", MediaMaker.png(path + "?" + q.get("rid"))); return; }
                Object body;
                if (path.equals("/www/api/pc/bang/list")) body = rankings();
                else if (path.equals("/www/api/pc/classify/playlist/getRcmPlayList")) body = playlists(q);
                else if (path.equals("/www/api/www/artist/artistInfo")) body = artists(q);
                else if (path.equals("/www/api/www/artist/artist")) body = artistInfo(q.get("artistid"));
                else if (path.equals("/www/api/www/artist/artistMusic")) body = artistMusic(q);
                else if (path.equals("/mobi/bang/songs")) body = new JSONObject().put("musiclist", array(page(rankingSongs(q.get("id")), q, 0)));
                else if (path.equals("/mobi/playlist/info")) body = playlistInfo(q.get("id"));
                else if (path.equals("/mobi/playlist/songs")) body = new JSONObject().put("data", new JSONObject().put("musiclist", array(page(playlistSongs(q.get("id")), q, 0))));
                else if (path.equals("/www/api/search/music")) body = search(q);
                else if (path.equals("/www/api/play/url")) body = playUrl(q.get("rid"));
                else if (path.equals("/www/api/download/link")) body = downloadLink(q.get("rid"), q.get("quality"));
                else if (path.equals("/www/api/lyric")) body = lyric(q.get("rid"));
                else { send(ex, 404, "text/plain", "not found".getBytes("UTF-8")); return; }
                send(ex, 200, "application/json; charset=utf-8", body.toString().getBytes("UTF-8"));
            } catch (Exception e) {
                send(ex, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
            }
        }
    }

    // ---- catalogue ----

    /** The ranking tree: sections whose children are rankings (sourceid, name, pic2, intro). */
    private static JSONArray rankings() throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject section : list(data.getJSONArray("rankings"))) {
            JSONArray child = new JSONArray();
            for (JSONObject r : list(section.getJSONArray("child")))
                child.put(new JSONObject().put("sourceid", r.getString("sourceid")).put("name", r.getString("name")).put("pic2", base + "/img/ranking/" + r.getString("sourceid")).put("intro", r.optString("intro")));
            out.put(new JSONObject().put("name", section.getString("name")).put("child", child));
        }
        return out;
    }

    private static JSONObject playlists(Map<String, String> q) throws Exception {
        ArrayList<JSONObject> all = list(data.getJSONArray("playlists"));
        final boolean newest = "new".equals(q.get("order"));
        Collections.sort(all, new Comparator<JSONObject>() {
            public int compare(JSONObject a, JSONObject b) {
                if (newest) return b.optString("created").compareTo(a.optString("created"));
                return Long.compare(listens(b), listens(a));
            }
        });
        JSONArray out = new JSONArray();
        for (JSONObject p : page(all, q, 1)) out.put(playlistItem(p));
        return new JSONObject().put("data", new JSONObject().put("total", all.size()).put("data", out));
    }

    private static JSONObject playlistItem(JSONObject p) throws Exception {
        return new JSONObject().put("id", p.getString("id")).put("name", p.getString("name")).put("img", base + "/img/playlist/" + p.getString("id"))
                .put("uname", p.optString("uname")).put("desc", p.optString("desc")).put("listencnt", String.valueOf(listens(p))).put("total", String.valueOf(p.getJSONArray("songs").length()));
    }

    private static JSONObject playlistInfo(String id) throws Exception {
        JSONObject p = find(data.getJSONArray("playlists"), "id", id);
        if (p == null) return new JSONObject().put("result", "error");
        JSONObject item = playlistItem(p);
        return new JSONObject().put("sl_data", new JSONObject().put("name", item.get("name")).put("big_pic", item.get("img")).put("uname", item.get("uname"))
                .put("desc", item.get("desc")).put("total", item.get("total")).put("play_num", item.get("listencnt")));
    }

    private static long listens(JSONObject playlist) {
        long sum = 0;
        JSONArray ids = playlist.optJSONArray("songs");
        for (int i = 0; ids != null && i < ids.length(); i++) { JSONObject s = find(data.optJSONArray("songs"), "rid", ids.optString(i)); if (s != null) sum += s.optLong("plays"); }
        return sum;
    }

    private static ArrayList<JSONObject> playlistSongs(String id) throws Exception {
        ArrayList<JSONObject> out = new ArrayList<JSONObject>();
        JSONObject p = find(data.getJSONArray("playlists"), "id", id);
        JSONArray ids = p == null ? new JSONArray() : p.getJSONArray("songs");
        for (int i = 0; i < ids.length(); i++) { JSONObject s = find(data.getJSONArray("songs"), "rid", ids.getString(i)); if (s != null) out.add(songItem(s)); }
        return out;
    }

    private static JSONObject artists(Map<String, String> q) throws Exception {
        String prefix = q.get("prefix") == null ? "" : q.get("prefix");
        ArrayList<JSONObject> all = new ArrayList<JSONObject>();
        for (JSONObject a : list(data.getJSONArray("artists"))) if (prefix.length() == 0 || prefix.equalsIgnoreCase(a.optString("initial"))) all.add(a);
        JSONArray out = new JSONArray();
        for (JSONObject a : page(all, q, 1)) out.put(artistItem(a));
        return new JSONObject().put("data", new JSONObject().put("total", all.size()).put("artistList", out));
    }

    private static JSONObject artistItem(JSONObject a) throws Exception {
        return new JSONObject().put("id", a.getString("id")).put("name", a.getString("name")).put("pic300", base + "/img/artist/" + a.getString("id"))
                .put("info", a.optString("info")).put("artistFans", a.optLong("fans")).put("musicNum", songsOf(a.getString("id")).size());
    }

    private static JSONObject artistInfo(String id) throws Exception {
        JSONObject a = find(data.getJSONArray("artists"), "id", id);
        return a == null ? new JSONObject().put("code", 404).put("msg", "歌手不存在") : new JSONObject().put("code", 200).put("data", artistItem(a));
    }

    private static JSONObject artistMusic(Map<String, String> q) throws Exception {
        ArrayList<JSONObject> songs = songsOf(q.get("artistid"));
        return new JSONObject().put("data", new JSONObject().put("total", songs.size()).put("list", array(page(songs, q, 1))));
    }

    private static ArrayList<JSONObject> songsOf(String artistId) throws Exception {
        ArrayList<JSONObject> out = new ArrayList<JSONObject>();
        for (JSONObject s : list(data.getJSONArray("songs"))) if (s.getString("artistid").equals(artistId)) out.add(songItem(s));
        return out;
    }

    /** A ranking's songs: all songs (or those of its artists) by release date or by plays. */
    private static ArrayList<JSONObject> rankingSongs(String id) throws Exception {
        JSONObject ranking = null;
        JSONArray sections = data.getJSONArray("rankings");
        for (int i = 0; i < sections.length() && ranking == null; i++) ranking = find(sections.getJSONObject(i).getJSONArray("child"), "sourceid", id);
        ArrayList<JSONObject> songs = new ArrayList<JSONObject>();
        if (ranking == null) return songs;
        JSONArray artists = ranking.optJSONArray("artists");
        for (JSONObject s : list(data.getJSONArray("songs"))) if (artists == null || artists.toString().contains("\"" + s.getString("artistid") + "\"")) songs.add(s);
        final boolean byDate = "date".equals(ranking.optString("sort"));
        Collections.sort(songs, new Comparator<JSONObject>() {
            public int compare(JSONObject a, JSONObject b) { return byDate ? b.optString("date").compareTo(a.optString("date")) : Long.compare(b.optLong("plays"), a.optLong("plays")); }
        });
        ArrayList<JSONObject> out = new ArrayList<JSONObject>();
        for (JSONObject s : songs) out.add(songItem(s));
        return out;
    }

    /** The song as the catalogue lists it; no picture, so clients build the cover from the rid. */
    private static JSONObject songItem(JSONObject s) throws Exception {
        JSONObject artist = find(data.getJSONArray("artists"), "id", s.getString("artistid"));
        return new JSONObject().put("rid", s.getString("rid")).put("name", s.getString("name")).put("artist", artist == null ? "" : artist.getString("name"))
                .put("album", s.optString("album")).put("duration", s.optInt("duration"));
    }

    // ---- search, play, download, lyric ----

    private static JSONObject search(Map<String, String> q) throws Exception {
        String key = q.get("key") == null ? "" : q.get("key").trim().toLowerCase();
        ArrayList<JSONObject> hits = new ArrayList<JSONObject>();
        for (JSONObject s : list(data.getJSONArray("songs"))) {
            JSONObject item = songItem(s);
            String text = (item.getString("name") + " " + item.getString("artist") + " " + item.getString("album")).toLowerCase();
            if (key.length() > 0 && text.contains(key)) hits.add(item);
        }
        return new JSONObject().put("code", 200).put("data", new JSONObject().put("total", hits.size()).put("list", array(page(hits, q, 0))));
    }

    private static JSONObject playUrl(String rid) throws Exception {
        JSONObject s = find(data.getJSONArray("songs"), "rid", rid);
        if (s == null) return new JSONObject().put("code", 404).put("msg", "歌曲不存在");
        if (!s.optBoolean("playable", true)) return new JSONObject().put("code", 403).put("msg", "该歌曲暂不提供在线试听");
        return new JSONObject().put("code", 200).put("url", base + "/media/" + rid + "/128kmp3");
    }

    private static JSONObject downloadLink(String rid, String quality) throws Exception {
        JSONObject s = find(data.getJSONArray("songs"), "rid", rid);
        if (s == null) return new JSONObject().put("code", 404).put("msg", "歌曲不存在");
        if (quality == null || !s.getJSONArray("qualities").toString().contains("\"" + quality + "\"")) return new JSONObject().put("code", 404).put("msg", "该音质暂不可用");
        return new JSONObject().put("code", 200).put("url", base + "/media/" + rid + "/" + quality).put("format", format(quality)).put("bitrate", bitrate(quality));
    }

    private static JSONObject lyric(String rid) throws Exception {
        JSONObject s = find(data.getJSONArray("songs"), "rid", rid);
        if (s == null) return new JSONObject().put("code", 404).put("msg", "歌曲不存在");
        return new JSONObject().put("code", 200).put("lrc", s.optString("lyric", ""));
    }

    private static String format(String quality) { return quality.replaceAll("^\\d+k", ""); }

    private static int bitrate(String quality) { return Integer.parseInt(quality.replaceAll("k.*$", "")); }

    /** The clip of a song at a quality, with Range support (206) as a media player or download manager asks. */
    private static void serveMedia(HttpExchange ex, String rest) throws Exception {
        String[] parts = rest.split("/");
        JSONObject s = parts.length == 2 ? find(data.getJSONArray("songs"), "rid", parts[0]) : null;
        if (s == null || !s.getJSONArray("qualities").toString().contains("\"" + parts[1] + "\"")) { send(ex, 404, "text/plain", "no such media".getBytes("UTF-8")); return; }
        final int seconds = s.optInt("duration", 4);
        final String quality = parts[1];
        byte[] bytes = media.get(rest);
        if (bytes == null) {
            bytes = "flac".equals(format(quality)) ? MediaMaker.flac(seconds) : MediaMaker.mp3(seconds, bitrate(quality));
            media.put(rest, bytes);
        }
        String type = "flac".equals(format(quality)) ? "audio/flac" : "audio/mpeg";
        String range = ex.getRequestHeaders().getFirst("Range");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (range != null && range.startsWith("bytes=")) {
            // Only a single range of the form from-to or from- is read here, so a suffix range
            // such as bytes=-500 or a list such as bytes=0-99,200-299 makes Integer.parseInt
            // throw, and Router's catch answers 500; an HTTP server following the Range standard
            // would send the last 500 bytes for the first, and the listed parts or the whole file
            // for the second.
            String[] r = range.substring(6).split("-", -1);
            int from = Integer.parseInt(r[0]);
            int to = r.length > 1 && r[1].length() > 0 ? Math.min(Integer.parseInt(r[1]), bytes.length - 1) : bytes.length - 1;
            if (from >= bytes.length || from > to) { ex.getResponseHeaders().set("Content-Range", "bytes */" + bytes.length); send(ex, 416, "text/plain", new byte[0]); return; }
            byte[] part = new byte[to - from + 1];
            System.arraycopy(bytes, from, part, 0, part.length);
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + bytes.length);
            send(ex, 206, type, part);
            return;
        }
        send(ex, 200, type, bytes);
    }

    // ---- helpers ----

    private static <T> ArrayList<T> page(ArrayList<T> all, Map<String, String> q, int firstPage) {
        int pn = parse(q.get("pn"), firstPage) - firstPage, rn = parse(q.get("rn"), 30);
        ArrayList<T> out = new ArrayList<T>();
        for (int i = Math.max(0, pn) * rn; i < all.size() && out.size() < rn; i++) out.add(all.get(i));
        return out;
    }

    private static JSONArray array(ArrayList<JSONObject> items) {
        JSONArray out = new JSONArray();
        for (JSONObject o : items) out.put(o);
        return out;
    }

    private static ArrayList<JSONObject> list(JSONArray array) {
        ArrayList<JSONObject> out = new ArrayList<JSONObject>();
        for (int i = 0; array != null && i < array.length(); i++) if (array.optJSONObject(i) != null) out.add(array.optJSONObject(i));
        return out;
    }

    private static JSONObject find(JSONArray array, String key, String value) {
        for (int i = 0; array != null && value != null && i < array.length(); i++) { JSONObject o = array.optJSONObject(i); if (o != null && value.equals(o.optString(key))) return o; }
        return null;
    }

    private static int parse(String value, int fallback) { try { return Integer.parseInt(value); } catch (Exception e) { return fallback; } }

    private static Map<String, String> query(String raw) throws Exception {
        Map<String, String> out = new HashMap<String, String>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) out.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return out;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws java.io.IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }

    private static class DaemonFactory implements java.util.concurrent.ThreadFactory {
        public Thread newThread(Runnable r) { Thread t = new Thread(r, "music-source"); t.setDaemon(true); return t; }
    }
}
