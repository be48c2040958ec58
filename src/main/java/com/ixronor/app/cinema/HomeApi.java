/*
 * Loads the home-screen list by sending three HTTP requests at once, for category ids 2, 1 and 4,
 * on a shared pool of three threads. Each task parses the JSON reply into Movie objects and
 * appends them to one shared list under a lock. A shared counter tracks how many tasks are still
 * running. The task that finishes last posts a single result to the main thread with the combined
 * list and an error text, which stays empty only if no request failed. The order of movies follows
 * the order in which requests complete, not the order of the ids.
 */
package com.ixronor.app.cinema;

import android.os.Handler;
import android.os.Looper;

import com.ixronor.app.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public final class HomeApi {
    // The system property "cinema.home" points the list at another host (runs use the stand-in on 127.0.0.1).
    private static final String BASE = System.getProperty("cinema.home", "https://api.web.360kan.com") + "/v1/filter/list";
    /**
     * Static pool shared by every load call. Its three threads let all three category requests run
     * in parallel.
     */
    private static final ExecutorService NETWORK = Executors.newFixedThreadPool(3);
    /**
     * Bound to the main looper so that Callback.done always runs on the UI thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Called once per load on the main thread. An empty error means all three categories loaded;
     * otherwise the list holds whatever did arrive.
     */
    public interface Callback { void done(List<Movie> movies, String error); }
    HomeApi() { }
    public static void load(final Callback callback) {
        final ArrayList<Movie> combined = new ArrayList<Movie>();
        // Must equal the number of ids. A smaller value would deliver the result early, and a
        // larger one would never deliver it.
        final AtomicInteger remaining = new AtomicInteger(3);
        // A one-element array gives the tasks a writable slot they share. Any failure stores the
        // same message, so it records only that something failed, not which category.
        final String[] errors = new String[] { "" };
        int[] ids = new int[] { 2, 1, 4 };
        for (int i = 0; i < ids.length; i++) {
            final int categoryId = ids[i];
            NETWORK.execute(new CategoryLoadTask(categoryId, combined, errors, remaining, callback));
        }
    }
    /**
     * For example, categoryId 1 requests BASE +
     * "?catid=1&rank=ranklatest&cat=&year=&area=&size=15". Only category 2 gets an extra empty act
     * parameter. Network, HTTP and JSON errors are thrown to the calling task.
     */
    private static List<Movie> request(int categoryId) throws Exception {
        String act = categoryId == 2 ? "&act=" : "";
        String url = new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(BASE).append("?catid=").toString()).append(categoryId).toString()).append("&rank=ranklatest&cat=&year=&area=&size=15").toString()).append(act).toString();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Connect timeout is 6 s and read timeout is 9 s, so a stalled host fails the task instead
        // of holding a pool thread indefinitely.
        connection.setConnectTimeout(6000); connection.setReadTimeout(9000);
        connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) AuroraCinema/2.0");
        BufferedReader reader = null;
        try {
            // For an HTTP error status this call throws, and the finally block still closes the
            // connection.
            InputStream inputStream = connection.getInputStream();
            reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            // readLine drops line breaks, which is harmless for JSON.
            StringBuilder raw = new StringBuilder(); String line;
            while ((line = reader.readLine()) != null) raw.append(line);
            JSONObject root = new JSONObject(raw.toString());
            // A missing "data" object throws and counts as a failure. A missing "movies" array
            // just gives an empty result.
            JSONArray array = root.getJSONObject("data").optJSONArray("movies");
            ArrayList<Movie> result = new ArrayList<Movie>();
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    // Entries that are not objects are skipped, but i still advances, so parse
                    // receives each item's original position.
                    JSONObject item = array.optJSONObject(i); if (item != null) result.add(parse(item, categoryId, i));
                }
            }
            return result;
        } finally { if (reader != null) try { reader.close(); } catch (Exception e) { } connection.disconnect(); }
    }
    /**
     * The id is 200000 + categoryId * 1000 + index. For example, category 4 at index 7 gives
     * 204007, which stays unique while size stays below 1000.
     */
    private static Movie parse(JSONObject item, int categoryId, int index) {
        String title = item.optString("title", "未命名影片");
        // Category 1 and category 4 each get their own label; any other id, including 2, gets the
        // third.
        String type = categoryId == 1 ? "电影" : (categoryId == 4 ? "动漫" : "电视剧");
        int total = item.optInt("total", 0);
        int update = item.optInt("upinfo", 0);
        String period;
        // With total 30 and upinfo 12, the episode text shows progress at 12. With total 24 and
        // upinfo 0 or 24, it shows a complete count of 24. With total of 1 or less, it uses a
        // fixed fallback label.
        if (total > 0 && update > 0 && update < total) period = new StringBuffer().append(new StringBuffer().append("更新至").append(update).toString()).append("集").toString();
        else if (total > 1) period = new StringBuffer().append(new StringBuffer().append("全").append(total).toString()).append("集").toString();
        else period = "高清";
        // Prefers description, then comment, then a placeholder.
        String summary = item.optString("description", item.optString("comment", "暂无简介"));
        String year = item.optString("pubdate", "");
        // A local drawable, picked by index modulo 12, backs up the remote poster. The last
        // argument is upinfo if positive, else total, and never less than 1; for example, 0 and 0
        // gives 1.
        Movie movie = new Movie(200000 + categoryId * 1000 + index, title, type, period, year, "", join(item.optJSONArray("actor")), summary, posters()[index % 12], Math.max(1, update > 0 ? update : total));
        String poster = item.optString("cdncover", item.optString("cover", ""));
        // A protocol-relative value gets an https: prefix so it can be opened as an absolute URL.
        if (poster.startsWith("//")) poster = new StringBuffer().append("https:").append(poster).toString();
        movie.posterUrl = poster;
        // The chained assignment sets sourceName and a one-element sourceNames array to the same
        // placeholder.
        movie.sourceNames = new String[] { movie.sourceName = "正在匹配播放线路" };
        return movie;
    }

    /**
     * A null array gives an empty string. Otherwise at most the first five actors are joined with
     * a separator; for example, seven actors produce five names with four separators.
     */
    private static String join(JSONArray array) {
        if (array == null) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < array.length() && i < 5; i++) {
            if (i > 0) {
                out.append("\u3001");
            }
            out.append(array.optString(i));
        }
        return out.toString();
    }

    /**
     * Builds a new twelve-entry array on each call, in the same order as the modulo-12 pick in
     * parse.
     */
    private static int[] posters() {
        return new int[] {R.drawable.poster_01, R.drawable.poster_02, R.drawable.poster_03, R.drawable.poster_04, R.drawable.poster_05, R.drawable.poster_06, R.drawable.poster_07, R.drawable.poster_08, R.drawable.poster_09, R.drawable.poster_10, R.drawable.poster_11, R.drawable.poster_12};
    }
    private static class CategoryLoadTask implements Runnable {
        private final int categoryId;
        private final ArrayList<Movie> combined;
        private final String[] errors;
        private final AtomicInteger remaining;
        private final Callback callback;
        CategoryLoadTask(int categoryId, ArrayList<Movie> combined, String[] errors, AtomicInteger remaining, Callback callback) { this.categoryId = categoryId; this.combined = combined; this.errors = errors; this.remaining = remaining; this.callback = callback; }
        /**
         * The lock is needed because up to three pool threads append to the same list. The counter
         * is decremented on both success and failure, so the callback fires even when every
         * request fails.
         */
        public void run() { try { List<Movie> part = request(categoryId); synchronized (combined) { combined.addAll(part); } } catch (Exception error) { errors[0] = "部分首页数据加载失败"; } if (remaining.decrementAndGet() == 0) MAIN.post(new LoadResultDelivery(callback, combined, errors)); }
        /**
         * Runs on the main thread and hands over the shared list itself, not a copy.
         */
        private class LoadResultDelivery implements Runnable {
            private final Callback callback; private final ArrayList<Movie> combined; private final String[] errors;
            LoadResultDelivery(Callback callback, ArrayList<Movie> combined, String[] errors) { this.callback = callback; this.combined = combined; this.errors = errors; }
            public void run() { callback.done(combined, errors[0]); }
        }
    }
}
