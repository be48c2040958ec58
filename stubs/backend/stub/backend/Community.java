package stub.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import stub.backend.Backend.Req;

/** Part of the backend stand-in: boards and the post lists (board pages and the home feed). */
public final class Community {
    private Community() {}

    static void register(Backend b) {
        b.route("boards.php", r -> {
            JSONArray items = new JSONArray();
            for (JSONObject board : b.table("boards")) items.put(boardJson(b, board));
            return new JSONObject().put("items", items);
        });
        b.route("moments.php", r -> moments(b, r));
    }

    public static JSONObject boardJson(Backend b, JSONObject board) throws Exception {
        int count = 0;
        for (JSONObject p : b.where("posts", "board_id", board.optInt("id"))) if ("approved".equals(p.optString("status", "approved"))) count++;
        return new JSONObject().put("id", board.optInt("id")).put("name", board.optString("name")).put("description", board.optString("description"))
                .put("image_url", board.optString("image_url")).put("review_enabled", board.optBoolean("review_enabled")).put("post_count", count);
    }

    /** Approved posts of a board (0: all boards), sorted by sort=latest (default), hot or featured. */
    static JSONObject moments(Backend b, Req r) throws Exception {
        int boardId = r.integer("board_id", 0);
        String sort = r.str("sort");
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject p : b.table("posts")) {
            if (!"approved".equals(p.optString("status", "approved"))) continue;
            if (boardId > 0 && p.optInt("board_id") != boardId) continue;
            if ("featured".equals(sort) && !p.optBoolean("is_featured")) continue;
            rows.add(p);
        }
        if ("hot".equals(sort)) rows.sort(Comparator.comparingInt((JSONObject p) -> p.optInt("view_count") + 5 * p.optInt("like_count") + 3 * p.optInt("comment_count")).reversed());
        else rows.sort(Comparator.comparing((JSONObject p) -> p.optString("created_at")).thenComparingInt(p -> p.optInt("id")).reversed());
        JSONObject viewer = r.userOrNull();
        return Backend.page(rows, r, p -> postJson(b, p, viewer, false));
    }

    /** A post as the app reads it; a list item carries the excerpt, a detail the full text. */
    public static JSONObject postJson(Backend b, JSONObject p, JSONObject viewer, boolean detail) {
        try {
            JSONObject o = new JSONObject();
            for (String k : new String[]{"id", "title", "created_at", "edited_at", "view_count", "like_count", "comment_count", "share_count", "bookmark_count",
                    "is_featured", "tags", "images", "last_reply_at", "status"}) if (p.has(k)) o.put(k, p.get(k));
            String text = p.optString("text");
            if (detail) o.put("text", text); else o.put("excerpt", text.length() > 180 ? text.substring(0, 180) : text);
            o.put("has_image", p.optJSONArray("images") != null && p.getJSONArray("images").length() > 0);
            JSONObject author = b.find("users", p.optInt("user_id"));
            if (author != null) o.put("author", authorJson(author));
            JSONObject board = b.find("boards", p.optInt("board_id"));
            if (board != null) o.put("board", boardJson(b, board));
            o.put("can_edit", viewer != null && (viewer.optInt("id") == p.optInt("user_id") || viewer.optBoolean("is_admin")));
            return o;
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    public static JSONObject authorJson(JSONObject u) throws Exception {
        JSONObject o = new JSONObject();
        for (String k : new String[]{"id", "username", "nickname", "avatar_url", "avatar_color", "badge_text", "title", "is_admin", "is_member", "avatar_frame_id", "cover_preset_id"})
            if (u.has(k)) o.put(k, u.get(k));
        if (!o.has("nickname")) o.put("nickname", u.optString("username"));
        return o;
    }
}
