/*
 * Persists user state in one private SharedPreferences file: a favorite flag per id, a
 * comma-separated recent-history list, the last episode per id, a source URL and a
 * newline-separated download list. Movies with ids of 10000 or more are also saved as JSON under
 * movie_<id> and listed in external_ids. The Movie overloads save the movie before updating
 * favorites or history, so those lists can later rebuild full Movie objects. Every write uses
 * commit, which writes synchronously before returning.
 */
package com.ixronor.app.cinema;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixronor.app.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Prefs {
    private static final String NAME = "cinema_state";

    Prefs() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static boolean isFavorite(Context context, int id) {
        return prefs(context).getBoolean("favorite_" + id, false);
    }

    /**
     * Returns the new state, so it is true right after a movie is marked as favorite.
     */
    public static boolean toggleFavorite(Context context, int id) {
        boolean next = !isFavorite(context, id);
        prefs(context).edit().putBoolean("favorite_" + id, next).commit();
        return next;
    }

    /**
     * Saving the movie first is what lets favorites list it afterwards.
     */
    public static boolean toggleFavorite(Context context, Movie movie) {
        remember(context, movie);
        return toggleFavorite(context, movie.id);
    }

    /**
     * The id moves to the front and any earlier copy is dropped, so "5,12,7" plus 12 becomes
     * "12,5,7". Only the first 19 stored entries are examined, which keeps the list at 20 ids at
     * most. An empty stored value splits into one empty part, which the length check skips. The
     * episode is stored alongside under episode_<id>.
     */
    public static void addHistory(Context context, int id, int episode) {
        SharedPreferences state = prefs(context);
        String old = state.getString("history", "");
        String added = String.valueOf(id);
        String[] parts = old.split(",");
        StringBuilder next = new StringBuilder(added);
        for (int i = 0; i < parts.length && i < 19; i++) {
            if (parts[i].length() > 0 && !added.equals(parts[i])) {
                next.append(',').append(parts[i]);
            }
        }
        state.edit()
                .putString("history", next.toString())
                .putInt("episode_" + id, episode)
                .commit();
    }

    public static void addHistory(Context context, Movie movie, int episode) {
        remember(context, movie);
        addHistory(context, movie.id, episode);
    }

    /**
     * Returns 0 when nothing was saved for that id.
     */
    public static int savedEpisode(Context context, int id) {
        return prefs(context).getInt("episode_" + id, 0);
    }

    /**
     * Walks external_ids, so only movies saved by remember can appear, in the order they were
     * first remembered. Ids whose flag is off, whose JSON fails to restore, or that come from the
     * empty part of an empty list are skipped.
     */
    public static List<Movie> favorites(Context context) {
        ArrayList<Movie> favorites = new ArrayList<Movie>();
        String ids = prefs(context).getString("external_ids", "");
        String[] parts = ids.split(",");
        for (int i = 0; i < parts.length; i++) {
            try {
                int id = Integer.parseInt(parts[i]);
                if (isFavorite(context, id)) {
                    Movie movie = recalled(context, id);
                    if (movie != null) {
                        favorites.add(movie);
                    }
                }
            } catch (Exception ignored) {
            }
        }
        return favorites;
    }

    /**
     * Keeps the most-recent-first order. Ids below 10000 are skipped because they are never saved
     * as JSON, and entries that cannot be read are dropped silently.
     */
    public static List<Movie> history(Context context) {
        ArrayList<Movie> movies = new ArrayList<Movie>();
        String ids = prefs(context).getString("history", "");
        String[] parts = ids.split(",");
        for (int i = 0; i < parts.length; i++) {
            try {
                if (parts[i].length() > 0) {
                    int id = Integer.parseInt(parts[i]);
                    Movie movie = id >= 10000 ? recalled(context, id) : null;
                    if (movie != null) {
                        movies.add(movie);
                    }
                }
            } catch (Exception ignored) {
            }
        }
        return movies;
    }

    public static void clearHistory(Context context) {
        // Removes only the list; the episode_<id> entries stay, so savedEpisode still returns the
        // last episode.
        prefs(context).edit().remove("history").commit();
    }

    public static String sourceUrl(Context context) {
        return prefs(context).getString("source_url", "");
    }

    public static void setSourceUrl(Context context, String url) {
        // Null is stored as an empty string and other values are trimmed, matching the empty
        // default of sourceUrl.
        prefs(context).edit().putString("source_url", url == null ? "" : url.trim()).commit();
    }

    public static void addDownload(Context context, String url) {
        SharedPreferences state = prefs(context);
        String old = state.getString("downloads", "");
        // Presence is a whole-line test (every stored URL ends with a newline). New URLs are added
        // at the front, separated by newlines.
        if (("\n" + old).indexOf("\n" + url + "\n") < 0) {
            state.edit().putString("downloads", url + "\n" + old).commit();
        }
    }

    public static String downloads(Context context) {
        // Returns the raw newline-separated list, newest first and ending with a newline, or an
        // empty string.
        return prefs(context).getString("downloads", "");
    }

    // Stores movies with id >= 10000 as JSON so favorites and history can restore them.
    private static void remember(Context context, Movie movie) {
        // Also skipped when any of the three source arrays is null, since recalled requires all of
        // them.
        if (movie == null || movie.id < 10000 || movie.sourceNames == null || movie.sourceEpisodeNames == null || movie.sourceEpisodeUrls == null) {
            return;
        }
        try {
            JSONObject root = new JSONObject();
            root.put("id", movie.id);
            root.put("title", movie.title);
            root.put("category", movie.category);
            root.put("remark", movie.remark);
            root.put("year", movie.year);
            root.put("area", movie.area);
            root.put("actors", movie.actors);
            root.put("summary", movie.summary);
            root.put("posterRes", movie.posterRes);
            root.put("posterUrl", movie.posterUrl);
            root.put("sourceNames", strings(movie.sourceNames));
            JSONArray names = new JSONArray();
            JSONArray urls = new JSONArray();
            // Each source index reads the matching entry of both episode arrays. An exception
            // anywhere before the commit leaves the stored state unchanged.
            for (int i = 0; i < movie.sourceNames.length; i++) {
                names.put(strings(movie.sourceEpisodeNames[i]));
                urls.put(strings(movie.sourceEpisodeUrls[i]));
            }
            root.put("sourceEpisodeNames", names);
            root.put("sourceEpisodeUrls", urls);
            SharedPreferences state = prefs(context);
            String ids = state.getString("external_ids", "");
            String current = String.valueOf(movie.id);
            // Wrapping both sides in commas makes the test match whole ids only: "10001" is not
            // found in "100012".
            if (!("," + ids + ",").contains("," + current + ",")) {
                ids = ids.length() == 0 ? current : ids + "," + current;
            }
            state.edit()
                    .putString("movie_" + movie.id, root.toString())
                    .putString("external_ids", ids)
                    .commit();
        } catch (Exception ignored) {
        }
    }

    private static Movie recalled(Context context, int id) {
        try {
            String raw = prefs(context).getString("movie_" + id, "");
            // No stored JSON means this id was never remembered.
            if (raw.length() == 0) {
                return null;
            }
            JSONObject root = new JSONObject(raw);
            Movie movie = new Movie();
            movie.id = root.getInt("id");
            // optString gives an empty string for a missing field, and posterRes falls back to a
            // bundled poster. The id and the three arrays are required: if any is missing, the
            // method throws internally and returns null.
            movie.title = root.optString("title");
            movie.category = root.optString("category");
            movie.remark = root.optString("remark");
            movie.year = root.optString("year");
            movie.area = root.optString("area");
            movie.actors = root.optString("actors");
            movie.summary = root.optString("summary");
            movie.posterRes = root.optInt("posterRes", R.drawable.poster_01);
            movie.posterUrl = root.optString("posterUrl");
            movie.sourceNames = array(root.getJSONArray("sourceNames"));
            JSONArray names = root.getJSONArray("sourceEpisodeNames");
            JSONArray urls = root.getJSONArray("sourceEpisodeUrls");
            movie.sourceEpisodeNames = new String[names.length()][];
            movie.sourceEpisodeUrls = new String[urls.length()][];
            for (int i = 0; i < names.length(); i++) {
                movie.sourceEpisodeNames[i] = array(names.getJSONArray(i));
            }
            for (int i = 0; i < urls.length(); i++) {
                movie.sourceEpisodeUrls[i] = array(urls.getJSONArray(i));
            }
            // The first source becomes the current one; an empty source list throws here and also
            // yields null.
            movie.sourceName = movie.sourceNames[0];
            movie.episodeNames = movie.sourceEpisodeNames[0];
            movie.episodeUrls = movie.sourceEpisodeUrls[0];
            return movie;
        } catch (Exception ignored) {
            return null;
        }
    }

    private static JSONArray strings(String[] values) {
        JSONArray array = new JSONArray();
        // A null array becomes an empty JSON array instead of failing.
        if (values == null) {
            return array;
        }
        for (int i = 0; i < values.length; i++) {
            array.put(values[i]);
        }
        return array;
    }

    private static String[] array(JSONArray values) throws Exception {
        String[] result = new String[values.length()];
        for (int i = 0; i < values.length(); i++) {
            result[i] = values.getString(i);
        }
        return result;
    }
}
