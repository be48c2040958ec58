/*
 * Caches per-user JSON objects as files under the app's files directory, and keeps short home-feed
 * previews in SharedPreferences. save wraps data in an envelope with a schema number and hands it
 * to writeJson. writeJson replaces the file through a temporary file and then calls trimCache to
 * keep the whole cache under its size cap. load reads through readJson and deletes files that fail
 * to parse or carry another schema. The public file methods are synchronized on the class so
 * reads, writes and trimming don't interleave; the preview methods are not.
 */
package com.ixronor.app;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainDataCache {
  /**
   * On load, envelopes with any other schema value are deleted, including a missing one, which
   * reads as 0.
   */
  private static final int CACHE_SCHEMA = 2;
  /**
   * This is a 30 MiB cap across all users; once it is exceeded, trimCache cuts the total back to
   * three quarters of it.
   */
  private static final long MAX_CACHE_BYTES = 30L * 1024L * 1024L;
  /**
   * Per-file limit of 6 MiB, checked both on bytes read and on bytes written.
   */
  private static final int MAX_FILE_BYTES = 6 * 1024 * 1024;
  private static final String HOME_CACHE_PREFS = "home_preview_cache_v1";

  MainDataCache() {}

  public static synchronized JSONObject load(Context context,
                                              int userId,
                                              String key) {
    // cacheFile returns null for a null context or a non-positive user id, and readJson then
    // returns null.
    File file = cacheFile(context, userId, key);
    JSONObject envelope = readJson(file);
    if (envelope == null) return null;
    if (envelope.optInt("schema", 0) != CACHE_SCHEMA) {
      if (file != null) file.delete();
      return null;
    }
    return envelope.optJSONObject("data");
  }

  public static synchronized long savedAt(Context context,
                                           int userId,
                                           String key) {
    File file = cacheFile(context, userId, key);
    // Freshness uses the file's modification time, not the saved_at field in the envelope; 0 means
    // there is no cache file.
    return file == null || !file.isFile() ? 0L : file.lastModified();
  }

  public static synchronized boolean isFresh(Context context,
                                              int userId,
                                              String key,
                                              long maxAgeMillis) {
    // Example: saved 5 minutes ago with a maxAgeMillis of 10 minutes is fresh; a negative max age
    // is clamped to 0, so nothing counts as fresh unless the clock has moved backwards.
    long savedAt = savedAt(context, userId, key);
    return savedAt > 0L
        && System.currentTimeMillis() - savedAt
        < Math.max(0L, maxAgeMillis);
  }

  public static synchronized void save(Context context,
                                        int userId,
                                        String key,
                                        JSONObject data) {
    // Invalid arguments and any failure while building or writing are silently ignored, and the
    // caller gets no signal.
    if (context == null || userId <= 0 || key == null || data == null) return;
    try {
      JSONObject envelope = new JSONObject();
      envelope.put("schema", CACHE_SCHEMA);
      envelope.put("saved_at", System.currentTimeMillis());
      envelope.put("data", data);
      writeJson(cacheFile(context, userId, key), envelope.toString());
    } catch (Exception ignore) {
    }
  }

  public static JSONArray loadHomePreview(Context context, int userId, int slot) {
    if (context == null || userId <= 0) return null;
    try {
      android.content.SharedPreferences prefs = context.getSharedPreferences(HOME_CACHE_PREFS, Context.MODE_PRIVATE);
      // User 42, slot 1 reads key "u42_c1"; a missing entry comes back as the empty default and
      // returns null, and corrupt JSON also returns null.
      String raw = prefs.getString("u" + userId + "_c" + slot, "");
      if (raw.length() == 0) return null;
      return new JSONArray(raw);
    } catch (Exception ignore) {
      return null;
    }
  }

  public static void saveHomePreview(Context context, int userId, int slot, JSONArray posts) {
    if (context == null || userId <= 0 || posts == null) return;
    try {
      JSONArray cached = new JSONArray();
      // Only the first four entries are considered and null ones are skipped, so the stored array
      // can hold fewer than four.
      for (int i = 0; i < posts.length() && i < 4; i++) {
        Object post = posts.opt(i);
        if (post != null) cached.put(post);
      }
      String encoded = cached.toString();
      // The limit counts characters of JSON text; when it is exceeded, nothing is written and the
      // previous value for that slot stays.
      if (encoded.length() > 512 * 1024) return;
      context.getSharedPreferences(HOME_CACHE_PREFS, Context.MODE_PRIVATE)
        .edit().putString("u" + userId + "_c" + slot, encoded).apply();
    } catch (Exception ignore) {
    }
  }

  public static synchronized void remove(Context context,
                                          int userId,
                                          String key) {
    File file = cacheFile(context, userId, key);
    if (file != null && file.exists()) file.delete();
  }

  public static synchronized void clear(Context context) {
    if (context == null) return;
    // Removes every user's cache directory, and the next line drops all stored previews.
    deleteRecursive(new File(context.getFilesDir(), "main_data_cache"));
    try {
      context.getSharedPreferences(HOME_CACHE_PREFS, Context.MODE_PRIVATE).edit().clear().apply();
    } catch (Exception ignore) {
    }
  }

  private static File cacheFile(Context context, int userId, String key) {
    if (context == null || userId <= 0) return null;
    // Any character outside letters, digits, dot, underscore and hyphen becomes an underscore, so
    // "feed/home?x" for user 42 maps to main_data_cache/u42/feed_home_x.json. Distinct keys can
    // therefore share a file, and a null key uses cache.json.
    String safeKey = key == null ? "cache" : key.replaceAll(
      "[^a-zA-Z0-9._-]", "_");
    File root = new File(context.getFilesDir(),
      "main_data_cache/u" + userId);
    return new File(root, safeKey + ".json");
  }

  private static JSONObject readJson(File file) {
    if (file == null || !file.isFile()) return null;
    FileInputStream input = null;
    try {
      input = new FileInputStream(file);
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      int total = 0;
      int count;
      // Bytes are counted as they arrive, so an oversized file is rejected without being read in
      // full.
      while ((count = input.read(buffer)) != -1) {
        total += count;
        if (total > MAX_FILE_BYTES)
          throw new Exception("缓存文件过大");
        output.write(buffer, 0, count);
      }
      JSONObject json = new JSONObject(
        new String(output.toByteArray(), "UTF-8"));
      output.close();
      return json;
    } catch (Exception ignore) {
      // Any failure, including oversize or invalid JSON, deletes the file so later loads don't hit
      // it again.
      file.delete();
      return null;
    } finally {
      if (input != null) {
        try { input.close(); } catch (Exception ignore) {}
      }
    }
  }

  private static void writeJson(File file, String value) {
    if (file == null || value == null || value.length() == 0) return;
    File parent = file.getParentFile();
    if (parent == null) return;
    // Data goes to a sibling .tmp file first, so an interrupted write never truncates the real
    // cache file; trimCache skips .tmp names.
    File tmp = new File(parent, file.getName() + ".tmp");
    FileOutputStream output = null;
    try {
      if (!parent.exists() && !parent.mkdirs()) return;
      byte[] bytes = value.getBytes("UTF-8");
      if (bytes.length > MAX_FILE_BYTES) return;
      output = new FileOutputStream(tmp, false);
      output.write(bytes);
      output.flush();
      output.close();
      output = null;
      // The old file is removed before the rename; if it can't be removed, the new data is dropped
      // and the old file stays.
      if (file.exists() && !file.delete()) {
        tmp.delete();
        return;
      }
      // Trimming runs on main_data_cache, the parent of the per-user directory, and only after a
      // successful rename.
      if (tmp.renameTo(file)) trimCache(parent.getParentFile());
      else tmp.delete();
    } catch (Exception ignore) {
      tmp.delete();
    } finally {
      if (output != null) {
        try { output.close(); } catch (Exception ignore) {}
      }
    }
  }

  private static void trimCache(File root) {
    try {
      if (root == null || !root.isDirectory()) return;
      File[] userDirs = root.listFiles();
      if (userDirs == null) return;
      int fileCount = 0;
      long totalBytes = 0L;
      for (int i = 0; i < userDirs.length; i++) {
        File[] files = userDirs[i].listFiles();
        if (files == null) continue;
        for (int j = 0; j < files.length; j++) {
          if (files[j].isFile()
              && !files[j].getName().endsWith(".tmp")) {
            fileCount++;
            totalBytes += files[j].length();
          }
        }
      }
      // Example: a total of 31 MiB exceeds the 30 MiB cap, so the oldest files are deleted until
      // the total is at or below 23,592,960 bytes (22.5 MiB).
      if (totalBytes <= MAX_CACHE_BYTES) return;
      File[] hashed = new File[fileCount];
      int index = 0;
      for (int i = 0; i < userDirs.length; i++) {
        File[] files = userDirs[i].listFiles();
        if (files == null) continue;
        for (int j = 0; j < files.length; j++) {
          if (files[j].isFile()
              && !files[j].getName().endsWith(".tmp")) {
            hashed[index++] = files[j];
          }
        }
      }
      // The second listing can find fewer files than the first count, so the array is shrunk to
      // the number actually collected.
      if (index < hashed.length) hashed = Arrays.copyOf(hashed, index);
      // Oldest modification time sorts first, so the newest files, including the one just written,
      // are deleted last.
      Arrays.sort(hashed, new FileAgeComparator());
      long threshold = MAX_CACHE_BYTES * 3L / 4L;
      for (int i = 0; i < hashed.length && totalBytes > threshold;
          i++) {
        long size = hashed[i].length();
        // Only files that were actually deleted reduce the running total.
        if (hashed[i].delete()) totalBytes -= size;
      }
    } catch (Exception ignore) {
    }
  }

  private static void deleteRecursive(File file) {
    if (file == null || !file.exists()) return;
    // Children are deleted first because File.delete fails on a non-empty directory.
    File[] children = file.listFiles();
    if (children != null) {
      for (int i = 0; i < children.length; i++) {
        deleteRecursive(children[i]);
      }
    }
    file.delete();
  }

  /**
   * Orders files by ascending last-modified time; equal times compare as 0.
   */
  static final class FileAgeComparator
      implements Comparator<File> {
    public int compare(File left, File right) {
      long leftTime = left.lastModified();
      long rightTime = right.lastModified();
      return leftTime < rightTime ? -1 : (leftTime == rightTime ? 0 : 1);
    }
  }
}
