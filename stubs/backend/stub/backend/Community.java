package stub.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;

import stub.backend.Backend.Fail;
import stub.backend.Backend.Req;

/**
 * Part of the backend stand-in: boards, the post lists (board pages and the home feed), post detail
 * with paged comments, likes, bookmarks with folders, shares, publishing with images, polls and
 * attachments, cloud drafts, the review queue, user profiles, follows, blocks and reports.
 * Tables: posts (status approved|pending|rejected|deleted), comments (parent_id 0 = top level),
 * comment_likes, likes, bookmarks, attachments, poll_votes, helpful, hidden_posts, post_history,
 * post_views, drafts, follows {follower_id,followee_id}, blocks {user_id,blocked_user_id}, reports,
 * friend_requests {from_user_id,to_user_id,status pending|accepted|rejected} and events
 * {user_id,type,data} (what sync_v53 hands to the app).
 */
public final class Community {
    private Community() {}

    static void register(Backend b) {
        b.route("boards.php", r -> {
            JSONArray items = new JSONArray();
            for (JSONObject board : b.table("boards")) items.put(boardJson(b, board));
            return new JSONObject().put("items", items);
        });
        b.route("moments.php", r -> moments(b, r));
        b.route("post_detail.php", r -> detail(b, r));
        b.route("moment_like.php", r -> { JSONObject u = r.user(), p = readable(b, r.integer("moment_id", 0), u); boolean on = toggle(b, "likes", p, u, "like_count");
            if (on) event(b, p.optInt("user_id"), u, "moment_like", new JSONObject().put("name", name(u)).put("post_id", p.optInt("id")));
            return new JSONObject(); });
        b.route("post_bookmark.php", r -> { JSONObject u = r.user(), p = readable(b, r.integer("post_id", 0), u);
            return msg(toggle(b, "bookmarks", p, u, "bookmark_count") ? "已收藏" : "已取消收藏"); });
        b.route("post_share_create.php", r -> { JSONObject p = readable(b, r.integer("post_id", 0), r.user()); p.put("share_count", p.optInt("share_count") + 1);
            return new JSONObject().put("share_url", b.url() + "post/" + p.optInt("id")); });
        b.route("moment_comment.php", r -> comment(b, r));
        b.route("moment_create.php", r -> create(b, r));
        b.route("post_attachment.php", r -> attach(b, r));
        b.route("my_post_status.php", r -> { JSONObject u = r.user(); List<JSONObject> rows = new ArrayList<>();
            for (JSONObject p : newest(b.where("posts", "user_id", u.optInt("id")))) if (!"deleted".equals(p.optString("status"))) rows.add(p);
            return Backend.page(rows, r, p -> postJson(b, p, u, false)); });
        b.route("bookmarks.php", r -> { JSONObject u = r.user(); List<JSONObject> rows = b.where("bookmarks", "user_id", u.optInt("id")); rows.sort(Comparator.comparingInt((JSONObject k) -> k.optInt("id")).reversed());
            List<JSONObject> posts = new ArrayList<>();
            for (JSONObject k : rows) { JSONObject p = b.find("posts", k.optInt("post_id")); if (p != null && approved(p)) posts.add(p); }
            return Backend.page(posts, r, p -> { try { JSONObject k = mine(b, "bookmarks", p, u); return postJson(b, p, u, false).put("bookmarked_at", k.optString("created_at")); } catch (Exception e) { throw new RuntimeException(e); } }); });
        b.route("review_queue.php", r -> { JSONObject u = reviewer(r); List<JSONObject> rows = b.where("posts", "status", "pending");
            return Backend.page(rows, r, p -> postJson(b, p, u, true)); });
        b.route("review_action.php", r -> review(b, r));
        b.route("friend_request_send.php", r -> friendRequest(b, r));
        b.action("profile_v53.php", "profile", r -> profile(b, r));
        b.action("profile_v53.php", "follow", r -> follow(b, r));

        b.action("community_v4.php", "comment_like", r -> { JSONObject u = r.user(), c = comment(b, r, u); boolean on = toggleRow(b, "comment_likes", "comment_id", c.optInt("id"), u);
            c.put("like_count", Math.max(0, c.optInt("like_count") + (on ? 1 : -1))); return msg(on ? "已点赞" : "已取消点赞"); });
        b.action("community_v4.php", "comment_pin", r -> { JSONObject u = r.user(), c = comment(b, r, u);
            if (!manages(b.find("posts", c.optInt("post_id")), u) || c.optInt("parent_id") > 0) throw new Fail(403, "只有帖子作者或管理员可以置顶评论");
            c.put("pinned", r.bool("pinned")); return msg(r.bool("pinned") ? "评论已置顶" : "已取消置顶"); });
        b.action("community_v4.php", "comment_edit", r -> { JSONObject u = r.user(), c = comment(b, r, u);
            if (c.optInt("user_id") != u.optInt("id") && !u.optBoolean("is_admin")) throw new Fail(403, "只能编辑自己的评论");
            c.put("body", text(r, "body", "评论内容不能为空")).put("edited_at", Backend.now()); return msg("评论已修改"); });
        b.action("community_v4.php", "comment_delete", r -> { JSONObject u = r.user(), c = comment(b, r, u), p = b.find("posts", c.optInt("post_id"));
            if (c.optInt("user_id") != u.optInt("id") && !manages(p, u)) throw new Fail(403, "没有权限删除这条评论");
            int removed = 1; for (JSONObject reply : b.where("comments", "parent_id", c.optInt("id"))) { b.delete("comments", reply); removed++; }
            b.delete("comments", c); p.put("comment_count", Math.max(0, p.optInt("comment_count") - removed)); return msg("评论已删除"); });
        b.action("community_v4.php", "report", r -> { JSONObject u = r.user(); String reason = text(r, "reason", "请填写举报原因");
            b.insert("reports", new JSONObject().put("user_id", u.optInt("id")).put("target_type", r.str("target_type")).put("target_id", r.integer("target_id", 0))
                    .put("reason", reason).put("details", r.str("details")).put("status", "pending").put("created_at", Backend.now()));
            return msg("举报已提交，我们会尽快处理"); });
        b.action("community_v4.php", "attachment_delete", r -> { JSONObject u = r.user(), a = b.find("attachments", r.integer("attachment_id", 0));
            if (a == null) throw new Fail(404, "附件不存在"); managed(b, a.optInt("post_id"), u); b.delete("attachments", a); return msg("附件已删除"); });
        b.action("community_v4.php", "vote", r -> vote(b, r));
        b.action("community_v4.php", "update_post", r -> { JSONObject u = r.user(), p = managed(b, r.integer("post_id", 0), u); String title = text(r, "title", "标题不能为空");
            b.insert("post_history", new JSONObject().put("post_id", p.optInt("id")).put("captured_at", Backend.now()).put("title", p.optString("title")).put("text", p.optString("text")));
            p.put("title", title).put("text", r.str("body").trim()).put("tags", split(r.str("tags"))).put("edited_at", Backend.now()); return msg("帖子已更新"); });
        b.action("community_v4.php", "post_edit_history", r -> { JSONObject p = managed(b, r.integer("post_id", 0), r.user()); JSONArray items = new JSONArray();
            for (JSONObject h : newest(b.where("post_history", "post_id", p.optInt("id")))) items.put(h); return new JSONObject().put("items", items); });
        b.action("community_v4.php", "delete_post", r -> { JSONObject p = managed(b, r.integer("post_id", 0), r.user());
            p.put("status_before_delete", p.optString("status", "approved")).put("status", "deleted").put("deleted_at", Backend.now()); return msg("帖子已移入回收站"); });
        b.action("community_v4.php", "bookmark_meta", r -> { JSONObject u = r.user(), p = readable(b, r.integer("post_id", 0), u);
            if (mine(b, "bookmarks", p, u) == null) toggle(b, "bookmarks", p, u, "bookmark_count");
            String folder = r.str("folder").trim(); mine(b, "bookmarks", p, u).put("folder", folder.length() == 0 ? "默认收藏夹" : folder).put("note", r.str("note").trim()); return msg("收藏夹与备注已保存"); });
        b.action("community_v4.php", "block", r -> { JSONObject u = r.user(); int id = r.integer("user_id", 0);
            if (id == u.optInt("id")) throw new Fail(400, "不能屏蔽自己"); if (b.find("users", id) == null) throw new Fail(404, "用户不存在");
            JSONObject row = null; for (JSONObject k : b.where("blocks", "user_id", u.optInt("id"))) if (k.optInt("blocked_user_id") == id) row = k;
            if (row != null) { b.delete("blocks", row); return msg("已取消屏蔽"); }
            b.insert("blocks", new JSONObject().put("user_id", u.optInt("id")).put("blocked_user_id", id).put("created_at", Backend.now())); return msg("已屏蔽该用户，不会再看到 TA 的帖子"); });
        b.action("community_v4.php", "draft_save", r -> { JSONObject u = r.user(), d = new JSONObject(); int id = r.integer("draft_id", 0);
            if (id > 0) { d = b.find("drafts", id); if (d == null || d.optInt("user_id") != u.optInt("id")) throw new Fail(404, "草稿不存在"); }
            d.put("user_id", u.optInt("id")).put("title", r.str("title")).put("body", r.str("body")).put("board_id", r.integer("board_id", 0))
                    .put("tags", r.body.optJSONArray("tags") == null ? new JSONArray() : r.body.getJSONArray("tags")).put("updated_at", Backend.now());
            if (id <= 0) b.insert("drafts", d); return msg("草稿已保存到云端").put("item", new JSONObject().put("id", d.optInt("id"))); });

        b.action("ecosystem_v54.php", "post_meta_save", r -> { JSONObject u = r.user(), p = managed(b, r.integer("post_id", 0), u); int bounty = r.integer("bounty_points", 0);
            p.put("ecosystem_meta", new JSONObject().put("post_type", r.str("post_type")).put("flair", r.str("flair")).put("wiki", r.bool("wiki")));
            if (bounty > 0) Discover.bounty(b, u, p, bounty);
            return msg("已保存"); });
        b.action("ecosystem_v54.php", "helpful", r -> { JSONObject u = r.user(), p = readable(b, r.integer("post_id", 0), u); boolean on = toggle(b, "helpful", p, u, "helpful_count");
            return new JSONObject().put("state", new JSONObject().put("count", p.optInt("helpful_count")).put("active", on)); });
        b.action("ecosystem_v54.php", "hide", r -> { JSONObject u = r.user();
            b.insert("hidden_posts", new JSONObject().put("user_id", u.optInt("id")).put("post_id", r.integer("value", 0))); return msg("将减少此类内容的推荐"); });
        b.action("ecosystem_v54.php", "share_card", r -> new JSONObject().put("deep_link", "tiexin://post?post_id=" + readable(b, r.integer("post_id", 0), r.userOrNull()).optInt("id")));
    }

    public static JSONObject boardJson(Backend b, JSONObject board) throws Exception {
        int count = 0;
        for (JSONObject p : b.where("posts", "board_id", board.optInt("id"))) if (approved(p)) count++;
        return new JSONObject().put("id", board.optInt("id")).put("name", board.optString("name")).put("description", board.optString("description"))
                .put("image_url", board.optString("image_url")).put("review_enabled", board.optBoolean("review_enabled")).put("post_count", count);
    }

    /**
     * Approved posts of a board (0: all boards), sorted by sort=latest (default), hot, featured or
     * following (authors the caller follows); posts the caller hid or whose author the caller
     * blocked are left out.
     */
    static JSONObject moments(Backend b, Req r) throws Exception {
        int boardId = r.integer("board_id", 0);
        String sort = r.str("sort");
        JSONObject viewer = r.userOrNull();
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject p : b.table("posts")) {
            if (!approved(p)) continue;
            if (boardId > 0 && p.optInt("board_id") != boardId) continue;
            if ("featured".equals(sort) && !p.optBoolean("is_featured")) continue;
            if ("following".equals(sort) && !pair(b, "follows", "follower_id", viewer, "followee_id", p.optInt("user_id"))) continue;
            if (pair(b, "blocks", "user_id", viewer, "blocked_user_id", p.optInt("user_id")) || pair(b, "hidden_posts", "user_id", viewer, "post_id", p.optInt("id"))) continue;
            rows.add(p);
        }
        if ("hot".equals(sort)) rows.sort(HOT);
        else rows = newest(rows);
        return Backend.page(rows, r, p -> postJson(b, p, viewer, false));
    }

    /**
     * A post as the app reads it; a list item carries the excerpt, a detail the full text. While a
     * comment-to-view post is locked for the viewer, its text, images, attachments and poll are left out.
     */
    public static JSONObject postJson(Backend b, JSONObject p, JSONObject viewer, boolean detail) {
        try {
            JSONObject o = new JSONObject();
            for (String k : new String[]{"id", "title", "created_at", "edited_at", "view_count", "like_count", "comment_count", "share_count", "bookmark_count",
                    "is_featured", "tags", "images", "last_reply_at", "status", "review_note", "ecosystem_meta", "comment_to_view"}) if (p.has(k)) o.put(k, p.get(k));
            boolean open = unlocked(b, p, viewer);
            String text = p.optString("text");
            if (!open) { o.remove("images"); o.put("content_unlocked", false).put("content_locked_message", viewer == null ? "登录并发表评论后即可查看完整内容" : "发表评论后即可查看完整内容"); }
            else if (detail) o.put("text", text).put("content_unlocked", true); else o.put("excerpt", excerpt(p));
            o.put("has_image", o.optJSONArray("images") != null && o.getJSONArray("images").length() > 0);
            String status = p.optString("status", "approved");
            o.put("status_text", "approved".equals(status) ? "已通过" : "rejected".equals(status) ? "未通过" : "deleted".equals(status) ? "已删除" : "待审核");
            JSONObject author = b.find("users", p.optInt("user_id"));
            if (author != null) o.put("author", authorJson(author).put("following", pair(b, "follows", "follower_id", viewer, "followee_id", author.optInt("id"))));
            JSONObject board = b.find("boards", p.optInt("board_id"));
            if (board != null) o.put("board", boardJson(b, board));
            o.put("can_edit", manages(p, viewer)).put("helpful", new JSONObject().put("count", p.optInt("helpful_count")));
            JSONObject mark = viewer == null ? null : mine(b, "bookmarks", p, viewer);
            o.put("liked_by_me", viewer != null && mine(b, "likes", p, viewer) != null).put("bookmarked_by_me", mark != null);
            if (mark != null) o.put("bookmark_folder", mark.optString("folder", "默认收藏夹")).put("bookmark_note", mark.optString("note"));
            if (!detail || !open) return o;
            JSONArray files = new JSONArray();
            for (JSONObject a : b.where("attachments", "post_id", p.optInt("id"))) files.put(new JSONObject(a.toString()));
            o.put("attachments", files);
            if (p.has("poll")) o.put("poll", pollJson(b, p, viewer));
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

    // ---- post detail and comments

    /** The post, one page of its top-level comments (pinned first, then oldest first) with their replies, and related posts. */
    static JSONObject detail(Backend b, Req r) throws Exception {
        JSONObject viewer = r.userOrNull(), p = readable(b, r.integer("id", 0), viewer);
        if (!"0".equals(r.str("record_view"))) {
            p.put("view_count", p.optInt("view_count") + 1);
            if (viewer != null) { JSONObject v = mine(b, "post_views", p, viewer); if (v == null) v = b.insert("post_views", new JSONObject().put("user_id", viewer.optInt("id")).put("post_id", p.optInt("id"))); v.put("viewed_at", Backend.now()); }
        }
        List<JSONObject> top = new ArrayList<>();
        for (JSONObject c : b.where("comments", "post_id", p.optInt("id"))) if (c.optInt("parent_id") == 0) top.add(c);
        top.sort(Comparator.comparing((JSONObject c) -> !c.optBoolean("pinned")).thenComparingInt(c -> c.optInt("id")));
        JSONObject page = Backend.page(top, r, c -> commentJson(b, c, p, viewer, true));
        JSONObject item = postJson(b, p, viewer, true).put("comments", page.getJSONArray("items"));
        JSONArray related = new JSONArray();
        for (JSONObject o : newest(b.table("posts"))) {
            if (related.length() >= 5 || o == p || !approved(o)) continue;
            boolean near = o.optInt("board_id") == p.optInt("board_id");
            JSONArray tags = p.optJSONArray("tags"), other = o.optJSONArray("tags");
            for (int i = 0; tags != null && other != null && i < other.length(); i++) near |= tags.toString().contains(JSONObject.quote(other.optString(i)));
            if (near) related.put(postJson(b, o, viewer, false));
        }
        return new JSONObject().put("item", item).put("comment_pagination", page.getJSONObject("pagination")).put("related", related);
    }

    static JSONObject commentJson(Backend b, JSONObject c, JSONObject p, JSONObject viewer, boolean withReplies) {
        try {
            JSONObject u = b.find("users", c.optInt("user_id")), to = b.find("users", c.optInt("reply_to_user_id"));
            boolean own = viewer != null && viewer.optInt("id") == c.optInt("user_id");
            JSONObject o = new JSONObject().put("id", c.optInt("id")).put("body", c.optString("body")).put("created_at", c.optString("created_at"))
                    .put("pinned", c.optBoolean("pinned")).put("like_count", c.optInt("like_count")).put("can_pin", manages(p, viewer))
                    .put("can_edit", own || viewer != null && viewer.optBoolean("is_admin")).put("can_delete", own || manages(p, viewer));
            if (viewer != null) o.put("liked_by_me", pairRow(b, "comment_likes", "comment_id", c.optInt("id"), viewer) != null);
            if (u != null) o.put("user", authorJson(u));
            if (to != null) o.put("reply_to_user", authorJson(to));
            if (!withReplies) return o;
            JSONArray replies = new JSONArray();
            for (JSONObject reply : b.where("comments", "parent_id", c.optInt("id"))) replies.put(commentJson(b, reply, p, viewer, false));
            return o.put("replies", replies);
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    /** A comment, or a reply to a comment or to a reply (kept under its top-level comment, naming whom it answers). */
    static JSONObject comment(Backend b, Req r) throws Exception {
        JSONObject u = r.user(), p = readable(b, r.integer("moment_id", 0), u);
        String body = text(r, "body", "评论内容不能为空");
        JSONObject c = new JSONObject().put("post_id", p.optInt("id")).put("user_id", u.optInt("id")).put("body", body).put("created_at", Backend.now()).put("parent_id", 0);
        JSONObject parent = r.integer("parent_comment_id", 0) > 0 ? b.find("comments", r.integer("parent_comment_id", 0)) : null;
        if (r.integer("parent_comment_id", 0) > 0 && (parent == null || parent.optInt("post_id") != p.optInt("id"))) throw new Fail(404, "要回复的评论不存在");
        if (parent != null) {
            c.put("parent_id", parent.optInt("parent_id") > 0 ? parent.optInt("parent_id") : parent.optInt("id"));
            if (parent.optInt("parent_id") > 0) c.put("reply_to_user_id", parent.optInt("user_id"));
            event(b, parent.optInt("user_id"), u, "moment_comment_reply", new JSONObject().put("name", name(u)).put("body", body).put("post_id", p.optInt("id")));
        } else event(b, p.optInt("user_id"), u, "moment_comment", new JSONObject().put("name", name(u)).put("body", body).put("post_id", p.optInt("id")));
        b.insert("comments", c);
        p.put("comment_count", p.optInt("comment_count") + 1).put("last_reply_at", Backend.now());
        return msg("评论成功").put("item", commentJson(b, c, p, u, false));
    }

    static JSONObject comment(Backend b, Req r, JSONObject u) throws Exception {
        JSONObject c = b.find("comments", r.integer("comment_id", 0));
        if (c == null) throw new Fail(404, "评论不存在");
        readable(b, c.optInt("post_id"), u);
        return c;
    }

    /** Single choice takes exactly one option; a new vote replaces the caller's earlier one. */
    static JSONObject vote(Backend b, Req r) throws Exception {
        JSONObject u = r.user(), p = readable(b, r.integer("post_id", 0), u), poll = p.optJSONObject("poll");
        if (poll == null || !unlocked(b, p, u)) throw new Fail(404, "这个帖子没有投票");
        if (poll.optBoolean("closed")) throw new Fail(400, "投票已结束");
        JSONArray ids = r.body.optJSONArray("option_ids");
        if (ids == null || ids.length() == 0 || !poll.optBoolean("multiple") && ids.length() > 1) throw new Fail(400, poll.optBoolean("multiple") ? "请至少选择一项" : "单选投票只能选择一项");
        for (int i = 0; i < ids.length(); i++) if (ids.optInt(i) < 1 || ids.optInt(i) > poll.getJSONArray("options").length()) throw new Fail(400, "投票选项不存在");
        for (JSONObject v : b.where("poll_votes", "post_id", p.optInt("id"))) if (v.optInt("user_id") == u.optInt("id")) b.delete("poll_votes", v);
        for (int i = 0; i < ids.length(); i++) b.insert("poll_votes", new JSONObject().put("post_id", p.optInt("id")).put("user_id", u.optInt("id")).put("option_id", ids.optInt(i)));
        return msg("投票成功");
    }

    static JSONObject pollJson(Backend b, JSONObject p, JSONObject viewer) throws Exception {
        JSONObject poll = p.getJSONObject("poll"), o = new JSONObject(poll.toString());
        List<JSONObject> votes = b.where("poll_votes", "post_id", p.optInt("id"));
        java.util.Set<Integer> voters = new java.util.HashSet<>();
        for (JSONObject v : votes) voters.add(v.optInt("user_id"));
        JSONArray options = new JSONArray(), texts = poll.getJSONArray("options");
        for (int i = 0; i < texts.length(); i++) {
            int count = 0; boolean selected = false;
            for (JSONObject v : votes) if (v.optInt("option_id") == i + 1) { count++; selected |= viewer != null && v.optInt("user_id") == viewer.optInt("id"); }
            options.put(new JSONObject().put("id", i + 1).put("text", texts.optString(i)).put("count", count).put("selected", selected)
                    .put("percent", votes.isEmpty() ? 0.0 : Math.round(count * 1000.0 / votes.size()) / 10.0));
        }
        return o.put("options", options).put("total_votes", voters.size());
    }

    // ---- publishing, attachments and review

    /** A new post: pending when its board is reviewed, else public at once; an opened cloud draft is used up. */
    static JSONObject create(Backend b, Req r) throws Exception {
        JSONObject u = r.user();
        String title = text(r, "title", "请输入帖子标题");
        JSONObject board = b.find("boards", r.integer("board_id", 0));
        if (board == null) throw new Fail(400, "请选择板块");
        JSONArray encoded = r.body.optJSONArray("images_base64"), images = new JSONArray();
        if (encoded != null && encoded.length() > 3) throw new Fail(400, "一次最多上传 3 张图片");
        for (int i = 0; encoded != null && i < encoded.length(); i++) images.put(b.saveFile(Base64.getDecoder().decode(encoded.getString(i)), "moment_" + i + ".jpg", "image/jpeg"));
        String status = board.optBoolean("review_enabled") ? "pending" : "approved";
        JSONObject p = new JSONObject().put("board_id", board.optInt("id")).put("user_id", u.optInt("id")).put("title", title).put("text", r.str("text").trim())
                .put("status", status).put("tags", r.body.optJSONArray("tags") == null ? new JSONArray() : r.body.getJSONArray("tags")).put("images", images)
                .put("comment_to_view", r.bool("comment_to_view")).put("created_at", Backend.now())
                .put("ecosystem_meta", new JSONObject().put("post_type", r.str("post_type")).put("flair", r.str("flair")).put("wiki", r.bool("wiki")));
        if (r.str("poll_question").trim().length() > 0) {
            JSONArray options = r.body.optJSONArray("poll_options");
            if (options == null || options.length() < 2) throw new Fail(400, "投票需要填写问题和至少2个选项");
            p.put("poll", new JSONObject().put("question", r.str("poll_question").trim()).put("options", options).put("multiple", r.bool("poll_multiple")).put("anonymous", r.bool("poll_anonymous")).put("closed", false));
        }
        b.insert("posts", p);
        JSONObject draft = b.find("drafts", r.integer("draft_id", 0));
        if (draft != null && draft.optInt("user_id") == u.optInt("id")) b.delete("drafts", draft);
        return msg("pending".equals(status) ? "已提交，审核通过后公开" : "发帖成功").put("id", p.optInt("id")).put("image_count", images.length()).put("status", status);
    }

    /** A video (≤100 MB) or file (≤20 MB) kept and served for a post its caller manages. */
    static JSONObject attach(Backend b, Req r) throws Exception {
        JSONObject p = managed(b, r.integer("post_id", 0), r.user());
        String kind = "video".equals(r.str("kind")) ? "video" : "file";
        byte[] bytes = r.files.get(kind);
        if (bytes == null) throw new Fail(400, "请选择文件");
        if (bytes.length > ("video".equals(kind) ? 100 : 20) * 1024 * 1024) throw new Fail(400, "video".equals(kind) ? "视频不能超过100MB" : "文件不能超过20MB");
        String name = r.fileNames.getOrDefault(kind, kind);
        String url = b.saveFile(bytes, name, URLConnection.guessContentTypeFromName(name));
        b.insert("attachments", new JSONObject().put("post_id", p.optInt("id")).put("kind", kind).put("name", name).put("size", bytes.length).put("url", url));
        return msg("附件已添加");
    }

    static JSONObject review(Backend b, Req r) throws Exception {
        reviewer(r);
        JSONObject p = b.find("posts", r.integer("post_id", 0));
        if (p == null || !"pending".equals(p.optString("status"))) throw new Fail(400, "这个帖子不在待审队列中");
        String action = r.str("action");
        if (!"approve".equals(action) && !"reject".equals(action)) throw new Fail(400, "未知的审核操作");
        String status = "approve".equals(action) ? "approved" : "rejected";
        p.put("status", status).put("review_note", r.str("note").trim());
        event(b, p.optInt("user_id"), null, "post_review", new JSONObject().put("status", status).put("title", p.optString("title")).put("note", r.str("note").trim()).put("post_id", p.optInt("id")));
        return msg("approved".equals(status) ? "已通过，帖子已公开" : "已驳回");
    }

    static JSONObject reviewer(Req r) throws Exception {
        JSONObject u = r.user();
        if (!u.optBoolean("is_admin") && !u.optBoolean("can_review_posts")) throw new Fail(403, "没有审核帖子的权限");
        return u;
    }

    // ---- profiles, follows and friend requests

    static JSONObject profile(Backend b, Req r) throws Exception {
        JSONObject viewer = r.userOrNull(), u = b.find("users", r.integer("user_id", 0));
        if (u == null || u.optBoolean("deleted")) throw new Fail(404, "用户不存在或已注销");
        int id = u.optInt("id");
        List<JSONObject> posts = new ArrayList<>();
        for (JSONObject p : newest(b.where("posts", "user_id", id))) if (approved(p)) posts.add(p);
        int following = b.where("follows", "follower_id", id).size();
        JSONObject user = authorJson(u);
        for (String k : new String[]{"profile_cover_url", "bio", "custom_status"}) if (u.has(k)) user.put(k, u.get(k));
        user.put("online", Social.online(b, id)).put("following", pair(b, "follows", "follower_id", viewer, "followee_id", id)).put("friend_status", viewer == null ? "none" : friendStatus(b, viewer.optInt("id"), id))
                .put("social", new JSONObject().put("followers", b.where("follows", "followee_id", id).size()).put("following", following).put("posts", posts.size()));
        return Backend.page(posts, r, p -> postJson(b, p, viewer, false)).put("user", user);
    }

    static JSONObject follow(Backend b, Req r) throws Exception {
        JSONObject u = r.user(), target = b.find("users", r.integer("user_id", 0));
        if (target == null) throw new Fail(404, "用户不存在");
        if (target.optInt("id") == u.optInt("id")) throw new Fail(400, "不能关注自己");
        JSONObject row = pairRow(b, "follows", "followee_id", target.optInt("id"), u);
        if (row != null) b.delete("follows", row);
        else {
            b.insert("follows", new JSONObject().put("follower_id", u.optInt("id")).put("followee_id", target.optInt("id")).put("created_at", Backend.now()));
            event(b, target.optInt("id"), u, "user_follow", new JSONObject().put("name", name(u)).put("user_id", u.optInt("id")));
        }
        return new JSONObject().put("following", row == null).put("followers", b.where("follows", "followee_id", target.optInt("id")).size()).put("message", row == null ? "已关注" : "已取消关注");
    }

    static JSONObject friendRequest(Backend b, Req r) throws Exception {
        JSONObject u = r.user(), target = b.find("users", r.integer("user_id", 0));
        if (target == null) throw new Fail(404, "用户不存在");
        if (target.optInt("id") == u.optInt("id")) throw new Fail(400, "不能添加自己为好友");
        String status = friendStatus(b, u.optInt("id"), target.optInt("id"));
        if ("friend".equals(status)) throw new Fail(400, "你们已经是好友了");
        if (!"none".equals(status)) throw new Fail(400, "已有待处理的好友申请");
        if ("nobody".equals(AccountCenter.privacy(b, target.optInt("id")).optString("friend_mode"))) throw new Fail(403, "对方不接受好友申请");
        b.insert("friend_requests", new JSONObject().put("from_user_id", u.optInt("id")).put("to_user_id", target.optInt("id")).put("status", "pending").put("created_at", Backend.now()));
        event(b, target.optInt("id"), u, "friend_request", new JSONObject().put("from_name", name(u)));
        return msg("好友申请已发送");
    }

    /** friend, outgoing (me → other pending), incoming (other → me pending) or none. */
    public static String friendStatus(Backend b, int me, int other) {
        String out = "none";
        for (JSONObject f : b.table("friend_requests")) {
            boolean mine = f.optInt("from_user_id") == me && f.optInt("to_user_id") == other, theirs = f.optInt("from_user_id") == other && f.optInt("to_user_id") == me;
            if ((mine || theirs) && "accepted".equals(f.optString("status"))) return "friend";
            if ((mine || theirs) && "pending".equals(f.optString("status"))) out = mine ? "outgoing" : "incoming";
        }
        return out;
    }

    /** A sync event for a user (never for the actor themself). */
    public static void event(Backend b, int userId, JSONObject actor, String type, JSONObject data) throws Exception {
        if (userId > 0 && (actor == null || actor.optInt("id") != userId)) b.insert("events", new JSONObject().put("user_id", userId).put("type", type).put("data", data).put("created_at", Backend.now()));
    }

    // ---- rules and helpers

    static boolean approved(JSONObject p) { return "approved".equals(p.optString("status", "approved")); }

    /** Only the author or an admin manages a post; a reviewer only reviews. */
    static boolean manages(JSONObject p, JSONObject u) { return p != null && u != null && (u.optInt("id") == p.optInt("user_id") || u.optBoolean("is_admin")); }

    /** A comment-to-view post opens for its author, admins, reviewers and whoever has commented on it. */
    static boolean unlocked(Backend b, JSONObject p, JSONObject viewer) {
        if (!p.optBoolean("comment_to_view") || manages(p, viewer) || viewer != null && viewer.optBoolean("can_review_posts")) return true;
        if (viewer == null) return false;
        for (JSONObject c : b.where("comments", "post_id", p.optInt("id"))) if (c.optInt("user_id") == viewer.optInt("id")) return true;
        return false;
    }

    /** A post the viewer may see: approved ones for all, one's own and the queue for reviewers; deleted ones for nobody. */
    static JSONObject readable(Backend b, int id, JSONObject viewer) throws Fail {
        JSONObject p = b.find("posts", id);
        boolean reviewer = viewer != null && (viewer.optBoolean("is_admin") || viewer.optBoolean("can_review_posts"));
        if (p == null || "deleted".equals(p.optString("status")) || !approved(p) && !manages(p, viewer) && !reviewer) throw new Fail(404, "帖子不存在或已删除");
        return p;
    }

    static JSONObject managed(Backend b, int id, JSONObject u) throws Fail {
        JSONObject p = readable(b, id, u);
        if (!manages(p, u)) throw new Fail(403, "只有作者或管理员可以管理这个帖子");
        return p;
    }

    /** Toggles the caller's row in a post table (likes, bookmarks, helpful) and the post's counter; true when now on. */
    static boolean toggle(Backend b, String table, JSONObject p, JSONObject u, String counter) throws Exception {
        boolean on = toggleRow(b, table, "post_id", p.optInt("id"), u);
        p.put(counter, Math.max(0, p.optInt(counter) + (on ? 1 : -1)));
        return on;
    }

    static boolean toggleRow(Backend b, String table, String key, int id, JSONObject u) throws Exception {
        JSONObject row = pairRow(b, table, key, id, u);
        if (row != null) { b.delete(table, row); return false; }
        b.insert(table, new JSONObject().put(key, id).put("user_id", u.optInt("id")).put("created_at", Backend.now()));
        return true;
    }

    static JSONObject mine(Backend b, String table, JSONObject p, JSONObject u) { return pairRow(b, table, "post_id", p.optInt("id"), u); }

    static JSONObject pairRow(Backend b, String table, String key, int id, JSONObject u) {
        String who = "follows".equals(table) ? "follower_id" : "user_id";
        for (JSONObject row : b.where(table, key, id)) if (u != null && row.optInt(who) == u.optInt("id")) return row;
        return null;
    }

    /** Whether the viewer has a row in the table pointing at the value (follows, blocks, hidden posts). */
    static boolean pair(Backend b, String table, String who, JSONObject viewer, String key, int value) {
        if (viewer == null) return false;
        for (JSONObject row : b.where(table, who, viewer.optInt("id"))) if (row.optInt(key) == value) return true;
        return false;
    }

    static List<JSONObject> newest(List<JSONObject> rows) {
        List<JSONObject> out = new ArrayList<>(rows);
        out.sort(Comparator.comparing((JSONObject p) -> p.optString("created_at", p.optString("captured_at"))).thenComparingInt(p -> p.optInt("id")).reversed());
        return out;
    }

    static String text(Req r, String key, String emptyMessage) throws Fail {
        String s = r.str(key).trim();
        if (s.length() == 0) throw new Fail(400, emptyMessage);
        return s;
    }

    static JSONArray split(String tags) { JSONArray out = new JSONArray(); for (String t : tags.split("[,，\\n]")) if (t.trim().length() > 0) out.put(t.trim()); return out; }

    static String name(JSONObject u) { return u == null ? "用户" : u.optString("nickname", u.optString("username")); }

    static String excerpt(JSONObject p) { String t = p.optString("text"); return t.length() > 180 ? t.substring(0, 180) : t; }

    /** The hot order: views, likes (×5) and comments (×3), highest first. */
    static final Comparator<JSONObject> HOT = Comparator.comparingInt((JSONObject p) -> p.optInt("view_count") + 5 * p.optInt("like_count") + 3 * p.optInt("comment_count")).reversed();

    static JSONObject msg(String message) throws Exception { return new JSONObject().put("message", message); }
}
