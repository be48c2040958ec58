/*
 * Fetches playlists, artists, charts and song lists from a music catalog over HTTP and turns the
 * JSON replies into the plain Playlist, Artist, Ranking and Song holders. Each public method
 * builds a URL from a MusicShield base plus query values, reads the body through HttpUtil, then
 * passes the relevant JSON object or array to a shared parser (playlist, artist, songs,
 * flattenRanking). The parsers try several alternative keys per field, pass text through clean,
 * and drop entries whose id ends up empty. A missing container yields an empty list, while
 * playlistInfo and artistInfo throw when their payload object is absent.
 */
package com.ixronor.app.music;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class MusicCatalogApi {
    /**
     * Every member is static, so an instance would carry no state.
     */
    MusicCatalogApi() {}

    /**
     * String fields start empty, and the parsers only assign optString or clean results, so no
     * field is ever null; the numbers stay 0 when a value is missing or unparsable.
     */
    public static final class Playlist {
        public String id = "";
        public String name = "";
        public String image = "";
        public String author = "";
        public String description = "";
        public long listens;
        public int songCount;
    }

    public static final class Artist {
        public String id = "";
        public String name = "";
        public String image = "";
        public String info = "";
        public long fans;
        public int songCount;
    }

    public static final class Ranking {
        public String id = "";
        public String name = "";
        public String image = "";
        public String description = "";
        /**
         * Name of the parent node in the ranking tree, or the fixed default when that name is
         * empty.
         */
        public String section = "";
    }

    public static ArrayList<Playlist> playlists(int page, int size, String sort)
            throws Exception {
        // Page numbers below 1 are raised to 1; size and sort are not checked, and any sort other
        // than "new" requests "hot".
        int safePage = page < 1 ? 1 : page;
        JSONObject object = json(MusicShield.wapi()
                + "/api/pc/classify/playlist/getRcmPlayList?pn=" + safePage
                + "&rn=" + size + "&order="
                + ("new".equals(sort) ? "new" : "hot"));
        JSONObject data = object.optJSONObject("data");
        JSONArray array = data == null ? null : data.optJSONArray("data");
        ArrayList<Playlist> out = new ArrayList<Playlist>();
        if (array == null) return out;
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item == null) continue;
            Playlist playlist = playlist(item);
            // Items without an id are skipped, so the list can be shorter than size.
            if (playlist.id.length() > 0) out.add(playlist);
        }
        return out;
    }

    public static Playlist playlistInfo(String id) throws Exception {
        JSONObject object = json(MusicShield.mobilistInfo() + encode(id))
                .optJSONObject("sl_data");
        // Unlike the list calls, a missing "sl_data" is an error rather than an empty result.
        if (object == null) throw new Exception("歌单信息为空");
        Playlist playlist = playlist(object);
        playlist.id = id;
        playlist.description = clean(object.optString("desc", ""));
        playlist.author = clean(object.optString("uname", playlist.author));
        playlist.image = object.optString("big_pic",
                object.optString("pic", playlist.image));
        // Fields from the detail payload override what playlist() parsed; "total" is read as a
        // string, so "12" gives 12 and "12.5" or "" gives 0.
        playlist.songCount = integer(object.optString("total", "0"));
        playlist.listens = number(object.optString("play_num", "0"));
        return playlist;
    }

    public static ArrayList<Song> playlistSongs(String id) throws Exception {
        // Only one request is made, with rn=1000; no further pages are fetched.
        JSONObject object = json(MusicShield.mobilistSongs()
                + encode(id) + "&pn=0&rn=1000");
        JSONObject data = object.optJSONObject("data");
        return songs(data == null ? null : data.optJSONArray("musiclist"));
    }

    public static ArrayList<Artist> artists(int page, int size, String prefix)
            throws Exception {
        int safePage = page < 1 ? 1 : page;
        // A null prefix is sent as an empty value, because encode maps null to "".
        JSONObject object = json(MusicShield.wapi()
                + "/api/www/artist/artistInfo?category=0&prefix="
                + encode(prefix) + "&pn=" + safePage + "&rn=" + size);
        JSONObject data = object.optJSONObject("data");
        JSONArray array = data == null ? null : data.optJSONArray("artistList");
        ArrayList<Artist> out = new ArrayList<Artist>();
        if (array == null) return out;
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item == null) continue;
            Artist artist = artist(item);
            if (artist.id.length() > 0) out.add(artist);
        }
        return out;
    }

    public static Artist artistInfo(String id) throws Exception {
        JSONObject object = json(MusicShield.wapi()
                + "/api/www/artist/artist?artistid=" + encode(id));
        JSONObject data = object.optJSONObject("data");
        if (data == null) throw new Exception("歌手信息为空");
        Artist artist = artist(data);
        artist.id = id;
        artist.info = clean(data.optString("info", ""));
        // Prefers "pic300", then "pic", then whatever artist() already chose from the same object.
        artist.image = data.optString("pic300", data.optString("pic",
                artist.image));
        return artist;
    }

    public static ArrayList<Song> artistSongs(String id, int page, int size)
            throws Exception {
        int safePage = page < 1 ? 1 : page;
        JSONObject object = json(MusicShield.wapi()
                + "/api/www/artist/artistMusic?artistid="
                + encode(id) + "&pn=" + safePage + "&rn=" + size);
        JSONObject data = object.optJSONObject("data");
        return songs(data == null ? null : data.optJSONArray("list"));
    }

    public static ArrayList<Ranking> rankings() throws Exception {
        String text = HttpUtil.getText(MusicShield.wapi()
                + "/api/pc/bang/list");
        // The reply may be a single root object or an array of roots, and both are flattened with
        // the same starting section.
        Object root = new JSONTokener(text).nextValue();
        ArrayList<Ranking> out = new ArrayList<Ranking>();
        if (root instanceof JSONObject) {
            flattenRanking((JSONObject) root, "官方榜", out);
        } else if (root instanceof JSONArray) {
            JSONArray list = (JSONArray) root;
            for (int i = 0; i < list.length(); i++) {
                flattenRanking(list.optJSONObject(i), "官方榜", out);
            }
        }
        return out;
    }

    // Walks the ranking tree; nodes with a source id become entries,
    // and each node's name becomes the section of its children.
    private static void flattenRanking(JSONObject node, String section,
                                       ArrayList<Ranking> out) {
        if (node == null) return;
        JSONArray child = node.optJSONArray("child");
        String id = node.optString("sourceid", "").trim();
        // A node without "name" passes its own section down; an empty name becomes "" and so its
        // children get the default section. For example, a root named "A" with no sourceid adds
        // nothing itself, and its child with sourceid "93" becomes an entry in section "A".
        String nextSection = clean(node.optString("name", section));
        if (id.length() > 0) {
            Ranking ranking = new Ranking();
            ranking.id = id;
            ranking.name = clean(node.optString("disname",
                    node.optString("name", "排行榜")));
            ranking.image = node.optString("pic2",
                    node.optString("pic", ""));
            ranking.description = clean(node.optString("intro", ""));
            ranking.section = section.length() == 0 ? "特色榜" : section;
            out.add(ranking);
        }
        if (child == null) return;
        for (int i = 0; i < child.length(); i++) {
            flattenRanking(child.optJSONObject(i), nextSection, out);
        }
    }

    public static ArrayList<Song> rankingSongs(String id) throws Exception {
        JSONObject object = json(MusicShield.kbang()
                + encode(id) + "&pn=0&rn=1000");
        // Unlike the other song calls, "musiclist" is read from the top level of the reply.
        return songs(object.optJSONArray("musiclist"));
    }

    public static Ranking rankingInfo(String id) throws Exception {
        // Refetches and flattens the whole ranking list on each call, then matches the id exactly.
        ArrayList<Ranking> items = rankings();
        for (int i = 0; i < items.size(); i++) {
            if (id.equals(items.get(i).id)) return items.get(i);
        }
        // An unknown id still returns an entry, with only id and name set.
        Ranking fallback = new Ranking();
        fallback.id = id;
        fallback.name = "热门榜单";
        return fallback;
    }

    private static JSONObject json(String url) throws Exception {
        // Throws if the body is not a JSON object, so each caller fails rather than returning an
        // empty result.
        return new JSONObject(HttpUtil.getText(url));
    }

    private static Playlist playlist(JSONObject item) {
        Playlist out = new Playlist();
        // org.json optString uses the fallback only when the key is absent or null; a key present
        // with "" returns "" and stops the chain.
        out.id = item.optString("id", "");
        out.name = clean(item.optString("name",
                item.optString("title", "精选歌单")));
        out.image = item.optString("img",
                item.optString("big_pic", item.optString("pic", "")));
        out.author = clean(item.optString("uname", ""));
        out.description = clean(item.optString("desc",
                item.optString("info", "")));
        out.listens = number(item.optString("listencnt",
                item.optString("play_num", "0")));
        out.songCount = integer(item.optString("total", "0"));
        return out;
    }

    private static Artist artist(JSONObject item) {
        Artist out = new Artist();
        // "id" wins whenever present, even if empty, and "artistid" is used only when "id" is
        // missing.
        out.id = item.optString("id", item.optString("artistid", ""));
        out.name = clean(item.optString("name",
                item.optString("artist", "歌手")));
        out.image = item.optString("pic300", item.optString("pic",
                item.optString("pic120", "")));
        out.info = clean(item.optString("info", ""));
        out.fans = item.optLong("artistFans", 0);
        out.songCount = item.optInt("musicNum", 0);
        return out;
    }

    private static ArrayList<Song> songs(JSONArray array) {
        ArrayList<Song> out = new ArrayList<Song>();
        if (array == null) return out;
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item == null) continue;
            Song song = new Song();
            // Key order sets the id's precedence: "rid", then "id", then "DC_TARGETID".
            song.id = item.optString("rid", item.optString("id",
                    item.optString("DC_TARGETID", "")));
            // Fall back to the id embedded in "MUSIC_<id>"
            String musicRid = item.optString("musicrid", "");
            if (song.id.length() == 0 && musicRid.startsWith("MUSIC_")) {
                // Six is the length of "MUSIC_", so "MUSIC_12345" gives the id "12345".
                song.id = musicRid.substring(6);
            }
            song.name = clean(item.optString("name",
                    item.optString("NAME", "未知歌曲")));
            song.artist = clean(item.optString("artist",
                    item.optString("ARTIST", "未知歌手")));
            song.album = clean(item.optString("album",
                    item.optString("ALBUM", "")));
            song.coverUrl = large(item.optString("img",
                    item.optString("pic", item.optString("albumpic", ""))));
            // With no image key, the cover is built from MusicShield.ridCover() and the song id.
            if (song.coverUrl.length() == 0 && song.id.length() > 0) {
                song.coverUrl = MusicShield.ridCover() + song.id;
            }
            // optInt in org.json also parses numeric strings; the upper-case "DURATION" is used
            // only when "duration" is absent.
            song.duration = item.optInt("duration",
                    integer(item.optString("DURATION", "0")));
            if (song.id.length() > 0) out.add(song);
        }
        return out;
    }

    private static String large(String value) {
        if (value == null) return "";
        // Rewrites size path segments so thumbnails request the 300 variant, for example
        // ".../120/a.jpg" becomes ".../300/a.jpg"; a URL without those segments is returned
        // unchanged.
        return value.replace("/70/", "/300/")
                .replace("/120/", "/300/")
                .replace("/150/", "/300/");
    }

    /**
     * Scales to units of 10^8 or 10^4 with one decimal: 123456 gives 12.3456, printed "12.3" plus
     * the ten-thousand suffix; 150000000 gives "1.5" plus the hundred-million suffix; values under
     * 10000 are printed in full.
     */
    public static String formatCount(long value) {
        if (value >= 100000000L) return trim(value / 100000000f) + "亿";
        if (value >= 10000L) return trim(value / 10000f) + "万";
        return String.valueOf(value);
    }

    private static String trim(float value) {
        // Locale.US forces a "." separator, which the ".0" check depends on; 2.0 becomes "2", and
        // rounding can carry, as 99999 gives "10".
        String out = String.format(Locale.US, "%.1f", value);
        return out.endsWith(".0") ? out.substring(0, out.length() - 2) : out;
    }

    private static String clean(String value) {
        if (value == null) return "";
        // Tags are stripped before entities are decoded, so a decoded "&lt;" is never removed as a
        // tag. "&amp;" is replaced after "&nbsp;", so "&amp;nbsp;" ends as the literal "&nbsp;"
        // and not a space.
        return value.replaceAll("<[^>]+>", "")
                .replace("&nbsp;", " ")
                .replace("&#32;", " ")
                .replace("&amp;", "&")
                .replace("&quot;", "\"").trim();
    }

    private static String encode(String value) throws Exception {
        // Form encoding in UTF-8, so spaces become "+".
        return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }

    private static int integer(String value) {
        // Any parse failure, such as an empty string, a decimal or an out-of-range value, yields 0
        // instead of an exception.
        try { return Integer.parseInt(value); }
        catch (Exception ignored) { return 0; }
    }

    private static long number(String value) {
        // Same rule as integer, but wide enough for listen counts beyond the int range.
        try { return Long.parseLong(value); }
        catch (Exception ignored) { return 0; }
    }
}
