/*
 * Turns a one-based avatar frame id into a drawable and a display name, and treats any id outside
 * 1..count() as 0, meaning no frame. The id is read from JSON objects, either directly or inside
 * nested user-like objects. selected(Context, JSONObject) also caches the id per user in
 * SharedPreferences, so a later object with no frame field can reuse it. decorate(JSONObject)
 * resolves the id that way, and decorate(int) overlays the matching drawable on an avatar
 * container.
 */
package com.ixronor.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.json.JSONObject;

public final class AvatarFrameCatalog {
    /**
     * Preferences file with one entry per user, keyed "u" plus the user id, holding an
     * already-normalized frame id.
     */
    private static final String CACHE_NAME = "avatar_frame_cache_v2";
    /**
     * Entry i is the drawable for frame id i + 1, so count() is 53 and id 0 has no drawable.
     */
    private static final int[] RES = {
        R.drawable.avatar_frame_01, R.drawable.avatar_frame_02, R.drawable.avatar_frame_03, R.drawable.avatar_frame_04,
        R.drawable.avatar_frame_05, R.drawable.avatar_frame_06, R.drawable.avatar_frame_07, R.drawable.avatar_frame_08,
        R.drawable.avatar_frame_09, R.drawable.avatar_frame_10, R.drawable.avatar_frame_11, R.drawable.avatar_frame_12,
        R.drawable.avatar_frame_13, R.drawable.avatar_frame_14, R.drawable.avatar_frame_15, R.drawable.avatar_frame_16,
        R.drawable.avatar_frame_17, R.drawable.avatar_frame_18, R.drawable.avatar_frame_19, R.drawable.avatar_frame_20,
        R.drawable.avatar_frame_21, R.drawable.avatar_frame_22, R.drawable.avatar_frame_23, R.drawable.avatar_frame_24,
        R.drawable.avatar_frame_25, R.drawable.avatar_frame_26, R.drawable.avatar_frame_27, R.drawable.avatar_frame_28,
        R.drawable.avatar_frame_29, R.drawable.avatar_frame_30, R.drawable.avatar_frame_31, R.drawable.avatar_frame_32,
        R.drawable.avatar_frame_33, R.drawable.avatar_frame_34, R.drawable.avatar_frame_35, R.drawable.avatar_frame_36,
        R.drawable.avatar_frame_37, R.drawable.avatar_frame_38, R.drawable.avatar_frame_39, R.drawable.avatar_frame_40,
        R.drawable.avatar_frame_41, R.drawable.avatar_frame_42, R.drawable.avatar_frame_43, R.drawable.avatar_frame_44,
        R.drawable.avatar_frame_45, R.drawable.avatar_frame_46, R.drawable.avatar_frame_47, R.drawable.avatar_frame_48,
        R.drawable.avatar_frame_49, R.drawable.avatar_frame_50, R.drawable.avatar_frame_51, R.drawable.avatar_frame_52,
        R.drawable.avatar_frame_53
    };

    /**
     * Parallel to RES; name() checks NAMES.length, so both arrays must stay the same length for
     * the two lookups to agree.
     */
    private static final String[] NAMES = {
        "头像装扮 01", "头像装扮 02", "头像装扮 03", "头像装扮 04",
        "头像装扮 05", "头像装扮 06", "头像装扮 07", "头像装扮 08",
        "头像装扮 09", "头像装扮 10", "头像装扮 11", "头像装扮 12",
        "头像装扮 13", "头像装扮 14", "头像装扮 15", "头像装扮 16",
        "头像装扮 17", "头像装扮 18", "头像装扮 19", "头像装扮 20",
        "头像装扮 21", "头像装扮 22", "头像装扮 23", "头像装扮 24",
        "头像装扮 25", "头像装扮 26", "头像装扮 27", "头像装扮 28",
        "头像装扮 29", "头像装扮 30", "头像装扮 31", "头像装扮 32",
        "头像装扮 33", "头像装扮 34", "头像装扮 35", "头像装扮 36",
        "头像装扮 37", "头像装扮 38", "头像装扮 39", "头像装扮 40",
        "头像装扮 41", "头像装扮 42", "头像装扮 43", "头像装扮 44",
        "头像装扮 45", "头像装扮 46", "头像装扮 47", "头像装扮 48",
        "头像装扮 49", "头像装扮 50", "头像装扮 51", "头像装扮 52",
        "头像装扮 53"
    };

    /**
     * Tried in this order, and the first present non-null key wins even if its value fails to
     * parse: {"frame_id":"x","frameId":5} yields 0.
     */
    private static final String[] FRAME_KEYS = {
        "avatar_frame_id", "avatarFrameId", "frame_id", "frameId", "equipped_frame_id"
    };

    /**
     * Searched in this order by both finders once an object has no direct match.
     */
    private static final String[] NESTED_KEYS = {
        "user", "author", "sender", "friend", "profile"
    };

    AvatarFrameCatalog() {}

    public static int count() {
        return RES.length;
    }

    public static int resource(int frameId) {
        // Example: id 1 gives RES[0] and 53 gives RES[52]; 0, 54 or negatives give 0.
        return frameId >= 1 && frameId <= RES.length ? RES[frameId - 1] : 0;
    }

    public static String name(int frameId) {
        return frameId >= 1 && frameId <= NAMES.length ? NAMES[frameId - 1] : "无头像框";
    }

    public static int normalize(int frameId) {
        return frameId >= 1 && frameId <= count() ? frameId : 0;
    }

    public static boolean hasFrameField(JSONObject obj) {
        // A present field counts even if its value parses to 0 or is out of range.
        return findRawFrameId(obj, 0) != Integer.MIN_VALUE;
    }

    /**
     * Reads only the JSON and never touches the cache.
     */
    public static int selected(JSONObject obj) {
        int value = findRawFrameId(obj, 0);
        return value == Integer.MIN_VALUE ? 0 : normalize(value);
    }

    /**
     * userId and raw are searched separately, so they can come from different nesting levels.
     * Example: {"user_id":7,"frame_id":60} stores u7=0 and returns 0. A later {"user_id":7} then
     * reads that 0 back.
     */
    public static int selected(Context context, JSONObject obj) {
        int userId = findUserId(obj, 0);
        int raw = findRawFrameId(obj, 0);
        SharedPreferences prefs = context == null ? null : context.getApplicationContext().getSharedPreferences(CACHE_NAME, Context.MODE_PRIVATE);
        if (raw != Integer.MIN_VALUE) {
            int frameId = normalize(raw);
            if (prefs != null && userId > 0) {
                prefs.edit().putInt("u" + userId, frameId).apply();
            }
            return frameId;
        }
        if (prefs != null && userId > 0) {
            // Cached values are normalized again, so an out-of-range stored number still yields 0.
            return normalize(prefs.getInt("u" + userId, 0));
        }
        return 0;
    }

    public static void remember(Context context, JSONObject obj) {
        // Called only for its cache write; the returned id is dropped.
        selected(context, obj);
    }

    public static void decorate(Context context, FrameLayout avatarFrame, JSONObject user, int sizeDp) {
        decorate(context, avatarFrame, selected(context, user), sizeDp);
    }

    public static void decorate(Context context, FrameLayout avatarFrame, int frameId, int sizeDp) {
        // Ids outside 1..53 normalize to 0, whose resource is 0, so the method returns without
        // touching the layout.
        int finalId = normalize(frameId);
        int res = resource(finalId);
        if (context == null || avatarFrame == null || res == 0) return;
        // With clipping off, the border and its shadow may draw past the parent's bounds.
        avatarFrame.setClipChildren(false);
        avatarFrame.setClipToPadding(false);
        // Each call adds another ImageView; nothing here removes one added earlier.
        ImageView border = new ImageView(context);
        border.setScaleType(ImageView.ScaleType.FIT_CENTER);
        border.setAdjustViewBounds(false);
        border.setImageResource(res);
        border.setAlpha(1f);
        border.setVisibility(View.VISIBLE);
        border.setContentDescription(name(finalId));
        if (Build.VERSION.SDK_INT >= 21) border.setElevation(UiUtil.dp(context, 3));
        // The frame fills the avatar-sized parent and is centered over it.
        avatarFrame.addView(border, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        // Moving the border last in child order makes it draw over the avatar image.
        border.bringToFront();
    }

    private static int findRawFrameId(JSONObject obj, int depth) {
        // Depths 0 to 2 are searched: the object itself plus two nested levels. Integer.MIN_VALUE
        // marks "no field found".
        if (obj == null || depth > 2) return Integer.MIN_VALUE;
        for (String key : FRAME_KEYS) {
            if (obj.has(key) && !obj.isNull(key)) return parseInt(obj.opt(key), 0);
        }
        for (String key : NESTED_KEYS) {
            // Depth-first: the first nested key whose subtree holds a frame field decides the
            // result.
            int nested = findRawFrameId(obj.optJSONObject(key), depth + 1);
            if (nested != Integer.MIN_VALUE) return nested;
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Checks "user_id" before "id", as an object that names its user (a post, a message) has an
     * id of its own; then the nested objects. Ids of zero or below are skipped so the search
     * continues.
     */
    private static int findUserId(JSONObject obj, int depth) {
        if (obj == null || depth > 2) return 0;
        if (obj.has("user_id") && !obj.isNull("user_id")) {
            int id = parseInt(obj.opt("user_id"), 0);
            if (id > 0) return id;
        }
        if (obj.has("id") && !obj.isNull("id")) {
            int id = parseInt(obj.opt("id"), 0);
            if (id > 0) return id;
        }
        for (String key : NESTED_KEYS) {
            int nested = findUserId(obj.optJSONObject(key), depth + 1);
            if (nested > 0) return nested;
        }
        return 0;
    }

    private static int parseInt(Object value, int fallback) {
        if (value == null || value == JSONObject.NULL) return fallback;
        // Numbers are truncated: 7.9 gives 7.
        if (value instanceof Number) return ((Number) value).intValue();
        try {
            String s = String.valueOf(value).trim();
            if (s.length() == 0) return fallback;
            int dot = s.indexOf('.');
            // "12.5" becomes "12", which gives 12. ".5" keeps its dot because dot is 0, so it
            // fails to parse and returns the fallback.
            if (dot > 0) s = s.substring(0, dot);
            return Integer.parseInt(s);
        } catch (Exception ignored) { return fallback; }
    }
}
