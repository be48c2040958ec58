package com.ixronor.app.music;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/** Search, play URL, download link and lyric of the music source (routes under MusicShield.wapi()). */
public final class KuwoApi {
    KuwoApi() {}

    /** A resolved media file: format holds flac, aac, m4a or mp3; bitrate is in kbps (1000 and up is lossless). */
    public static class MediaLink {
        public String url = "";
        public String format = "";
        public int bitrate;
    }

    public static ArrayList<Song> search(String keyword) throws Exception { return search(keyword, 0, 30); }

    /** page is 0-based. Never null; an empty list means there is nothing more. */
    public static ArrayList<Song> search(String keyword, int page, int size) throws Exception {
        JSONObject data = call("/api/search/music?key=" + encode(keyword) + "&pn=" + Math.max(0, page) + "&rn=" + size).optJSONObject("data");
        JSONArray list = data == null ? null : data.optJSONArray("list");
        ArrayList<Song> out = new ArrayList<Song>();
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            if (item == null || item.optString("rid", "").length() == 0) continue;
            Song song = new Song();
            song.id = item.optString("rid", "");
            song.name = item.optString("name", "未知歌曲");
            song.artist = item.optString("artist", "未知歌手");
            song.album = item.optString("album", "");
            song.coverUrl = item.optString("pic", "");
            if (song.coverUrl.length() == 0) song.coverUrl = MusicShield.ridCover() + song.id;
            song.duration = item.optInt("duration", 0);
            out.add(song);
        }
        return out;
    }

    /** Throws when the source offers no play URL for this song. */
    public static String getPlayUrl(String id) throws Exception {
        String url = call("/api/play/url?rid=" + encode(id)).optString("url", "");
        if (url.length() == 0) throw new Exception("没有播放地址");
        return url;
    }

    /** quality is a code such as "128kmp3", "320kmp3" or "2000kflac". */
    public static MediaLink getDownloadLink(String id, String quality) throws Exception {
        JSONObject object = call("/api/download/link?rid=" + encode(id) + "&quality=" + encode(quality));
        MediaLink link = new MediaLink();
        link.url = object.optString("url", "");
        link.format = object.optString("format", "");
        link.bitrate = object.optInt("bitrate", 0);
        if (link.url.length() == 0) throw new Exception("没有下载地址");
        return link;
    }

    /** LRC text, or null when the song has none. */
    public static String getLyric(String id) throws Exception {
        String lrc = call("/api/lyric?rid=" + encode(id)).optString("lrc", "");
        return lrc.length() == 0 ? null : lrc;
    }

    /** A reply whose code is not 200 is thrown as its msg. */
    private static JSONObject call(String path) throws Exception {
        JSONObject object = new JSONObject(HttpUtil.getText(MusicShield.wapi() + path));
        if (object.optInt("code", 200) != 200) throw new Exception(object.optString("msg", "音乐源返回错误"));
        return object;
    }

    private static String encode(String value) throws Exception { return URLEncoder.encode(value == null ? "" : value, "UTF-8"); }
}
