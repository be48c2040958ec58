package com.ixronor.app.music;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/** Recently played songs, newest first, kept as JSON in prefs. */
public class MusicStore {
    private static final int MAX_RECENT = 100;
    private final SharedPreferences prefs;

    public MusicStore(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("music_store", Context.MODE_PRIVATE);
    }

    /** Never null; unreadable data counts as empty. */
    public synchronized ArrayList<Song> getRecent() {
        ArrayList<Song> out = new ArrayList<Song>();
        try {
            JSONArray array = new JSONArray(prefs.getString("recent", "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.optJSONObject(i);
                if (o == null || o.optString("id", "").length() == 0) continue;
                Song song = new Song();
                song.id = o.optString("id", ""); song.name = o.optString("name", ""); song.artist = o.optString("artist", "");
                song.album = o.optString("album", ""); song.coverUrl = o.optString("coverUrl", ""); song.duration = o.optInt("duration", 0);
                out.add(song);
            }
        } catch (Exception ignored) {}
        return out;
    }

    /** Moves the song to the front; an older entry with the same id is dropped and the list is capped. */
    public synchronized void addRecent(Song song) {
        if (song == null || song.id == null || song.id.length() == 0) return;
        ArrayList<Song> old = getRecent();
        JSONArray array = new JSONArray();
        array.put(toJson(song));
        for (int i = 0; i < old.size() && array.length() < MAX_RECENT; i++) if (!song.id.equals(old.get(i).id)) array.put(toJson(old.get(i)));
        prefs.edit().putString("recent", array.toString()).commit();
    }

    private static JSONObject toJson(Song song) {
        JSONObject o = new JSONObject();
        try {
            o.put("id", song.id); o.put("name", song.name == null ? "" : song.name); o.put("artist", song.artist == null ? "" : song.artist);
            o.put("album", song.album == null ? "" : song.album); o.put("coverUrl", song.coverUrl == null ? "" : song.coverUrl); o.put("duration", song.duration);
        } catch (Exception ignored) {}
        return o;
    }
}
