/*
 * Persists download records as one JSON array string in private SharedPreferences, newest first
 * and capped at 80 entries. Every public method is synchronized on the class and works
 * read-modify-write: get parses the whole array, the method changes the list, and save writes it
 * back with commit. Entries without a positive downloadId are skipped on both read and write. When
 * no records parse, get turns an older single last-download entry in the same preferences into a
 * record and saves it.
 */
package com.ixronor.app.music;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DownloadRecordStore {
    private static final String PREFS = "song_downloads";
    private static final String KEY_RECORDS = "records_json_v2";
    /**
     * add keeps at most this many records, dropping the oldest beyond it.
     */
    private static final int MAX_RECORDS = 80;

    public static final class Record {
        public long downloadId;
        public String songId = "";
        public String name = "";
        public String artist = "";
        public String album = "";
        public String quality = "";
        public String fileName = "";
        public String coverUrl = "";
        public String mime = "audio/mpeg";
        public boolean metadataReady;
        public long createdAt;
    }

    DownloadRecordStore() { }

    /**
     * Returns a fresh list on every call, so a caller's edits persist only if they are passed to
     * save. A null context gives an empty list. Malformed JSON is swallowed, and records parsed
     * before the error are kept.
     */
    public static synchronized ArrayList<Record> get(Context context) {
        ArrayList<Record> out = new ArrayList<Record>();
        if (context == null) return out;
        SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String raw = sp.getString(KEY_RECORDS, "");
        if (raw != null && raw.length() > 0) {
            try {
                JSONArray array = new JSONArray(raw);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.optJSONObject(i);
                    if (o == null) continue;
                    Record r = new Record();
                    r.downloadId = o.optLong("downloadId", 0L);
                    r.songId = o.optString("songId", "");
                    r.name = o.optString("name", "");
                    r.artist = o.optString("artist", "");
                    r.album = o.optString("album", "");
                    r.quality = o.optString("quality", "");
                    r.fileName = o.optString("fileName", "");
                    r.coverUrl = o.optString("coverUrl", "");
                    r.mime = o.optString("mime", "audio/mpeg");
                    r.metadataReady = o.optBoolean("metadataReady", false);
                    r.createdAt = o.optLong("createdAt", 0L);
                    if (r.downloadId > 0) out.add(r);
                }
            } catch (Exception ignored) { }
        }
        // Fall back to the single last-download entry and store it as a record
        if (out.size() == 0) {
            long legacyId = sp.getLong("last_id", 0L);
            if (legacyId > 0) {
                Record legacy = new Record();
                legacy.downloadId = legacyId;
                legacy.songId = sp.getString("last_song", "");
                legacy.fileName = sp.getString("last_file", "");
                // The file name doubles as the display name, with a fixed label when it is empty.
                legacy.name = legacy.fileName == null || legacy.fileName.length() == 0 ? "已下载歌曲" : legacy.fileName;
                legacy.createdAt = System.currentTimeMillis();
                out.add(legacy);
                // After this save, later calls read the entry from the JSON key; the older keys
                // are left in place.
                save(context, out);
            }
        }
        return out;
    }

    /**
     * Does a linear search over a freshly parsed list and returns null for an id of 0 or less, or
     * when nothing matches.
     */
    public static synchronized Record find(Context context, long downloadId) {
        if (downloadId <= 0) return null;
        ArrayList<Record> records = get(context);
        for (int i = 0; i < records.size(); i++) {
            Record record = records.get(i);
            if (record != null && record.downloadId == downloadId) return record;
        }
        return null;
    }

    /**
     * Puts incoming at the front, then copies older records in order until 80 are held. It skips
     * any older record with the same downloadId, or with the same non-empty fileName, so
     * re-downloading a file replaces its old entry. For example, with 80 stored and no duplicates,
     * the oldest record is dropped.
     */
    public static synchronized void add(Context context, Record incoming) {
        if (context == null || incoming == null || incoming.downloadId <= 0) return;
        ArrayList<Record> old = get(context);
        ArrayList<Record> next = new ArrayList<Record>();
        next.add(incoming);
        for (int i = 0; i < old.size() && next.size() < MAX_RECORDS; i++) {
            Record item = old.get(i);
            if (item == null) continue;
            if (item.downloadId == incoming.downloadId) continue;
            if (incoming.fileName != null && incoming.fileName.length() > 0
                    && incoming.fileName.equals(item.fileName)) continue;
            next.add(item);
        }
        save(context, next);
    }

    /**
     * Flags only the first matching record, and writes nothing when no record matches.
     */
    public static synchronized void markMetadataReady(Context context, long downloadId) {
        if (context == null || downloadId <= 0) return;
        ArrayList<Record> records = get(context);
        boolean changed = false;
        for (int i = 0; i < records.size(); i++) {
            Record record = records.get(i);
            if (record != null && record.downloadId == downloadId) {
                record.metadataReady = true;
                changed = true;
                break;
            }
        }
        if (changed) save(context, records);
    }

    /**
     * commit writes synchronously; any exception discards the whole write without notice.
     */
    private static void save(Context context, ArrayList<Record> records) {
        try {
            JSONArray array = new JSONArray();
            for (int i = 0; i < records.size(); i++) {
                Record r = records.get(i);
                if (r == null || r.downloadId <= 0) continue;
                JSONObject o = new JSONObject();
                o.put("downloadId", r.downloadId);
                o.put("songId", safe(r.songId));
                o.put("name", safe(r.name));
                o.put("artist", safe(r.artist));
                o.put("album", safe(r.album));
                o.put("quality", safe(r.quality));
                o.put("fileName", safe(r.fileName));
                o.put("coverUrl", safe(r.coverUrl));
                o.put("mime", safe(r.mime));
                o.put("metadataReady", r.metadataReady);
                o.put("createdAt", r.createdAt);
                array.put(o);
            }
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit()
                    .putString(KEY_RECORDS, array.toString())
                    .commit();
        } catch (Exception ignored) { }
    }

    private static String safe(String value) { return value == null ? "" : value; }
}
