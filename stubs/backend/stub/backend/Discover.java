package stub.backend;

import static stub.backend.Community.approved;
import static stub.backend.Community.msg;
import static stub.backend.Community.pair;
import static stub.backend.Store.newest;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stub.backend.Backend.Fail;
import stub.backend.Backend.Req;

/**
 * Part of the backend stand-in: search (search_v53.php with suggestions and hot words), the site's
 * announcement file (data/announcement.json, the admin's start-up announcement), the ecosystem
 * series, wiki, creator statistics, bounties and advanced search (ecosystem_v54.php), the V4 hub
 * and lists (community_v4.php: level, daily tasks, topics, hot posts, events, history, drafts,
 * trash, blocked users) and the ads (ads.php).
 * Tables: series {user_id,title,description,post_ids}, bounties {post_id,user_id,points,status
 * open|solved,comment_id}, community_events {title,description,reward,ends_at,status},
 * event_entries {event_id,user_id}, task_claims {user_id,task,day}, search_log {query,count}.
 */
public final class Discover {
    private Discover() {}

    /** The daily tasks: key, title, target, reward. */
    static final Object[][] TASKS = {{"view", "浏览 3 篇帖子", 3, 5}, {"comment", "发表 1 条评论", 1, 5}, {"post", "发布 1 篇帖子", 1, 10}};

    static void register(Backend b) {
        b.route("/data/announcement.json", r -> { JSONObject a = new JSONObject(Admin.settings(b, "announcement").toString()); a.remove("id"); a.remove("name"); return a; });
        b.route("search_v53.php", r -> r.bool("suggest") ? suggest(b, r) : r.bool("hot") ? hot(b) : search(b, r));
        b.route("ads.php", r -> "POST".equals(r.method) ? adTrack(b, r) : ads(b, r));
        String eco = "ecosystem_v54.php";
        b.action(eco, "advanced_search", r -> advanced(b, r));
        b.action(eco, "series_list", r -> { JSONArray items = new JSONArray(); for (JSONObject s : b.where("series", "user_id", r.integer("user_id", 0))) items.put(s); return new JSONObject().put("items", items); });
        b.action(eco, "series_create", r -> { JSONObject u = r.user(); String title = r.str("title").trim();
            if (title.length() == 0) throw new Fail(400, "请填写专栏名称");
            b.insert("series", new JSONObject().put("user_id", u.getInt("id")).put("title", title).put("description", r.str("description").trim()).put("post_ids", new JSONArray()).put("created_at", Backend.now()));
            return msg("专栏已创建"); });
        b.action(eco, "series_add", r -> seriesAdd(b, r));
        b.action(eco, "wiki_save", r -> wikiSave(b, r));
        b.action(eco, "creator", r -> creator(b, r));
        b.action(eco, "bounty_list", r -> { JSONArray items = new JSONArray();
            for (JSONObject x : newest(b.table("bounties"))) { JSONObject p = b.find("posts", x.optInt("post_id"));
                items.put(new JSONObject().put("post_id", x.optInt("post_id")).put("post_title", p == null ? "" : p.optString("title")).put("status", x.optString("status")).put("points", x.optInt("points")).put("owner_user_id", x.optInt("user_id"))); }
            return new JSONObject().put("items", items); });
        b.action(eco, "bounty_create", r -> bountyCreate(b, r));
        b.action(eco, "bounty_accept", r -> bountyAccept(b, r));
        String v4 = "community_v4.php";
        b.action(v4, "home", r -> home(b, r));
        b.action(v4, "hot", r -> new JSONObject().put("items", posts(b, r.userOrNull(), hotPosts(b, r.userOrNull()), 20)));
        b.action(v4, "topic_posts", r -> { List<JSONObject> rows = new ArrayList<>();
            for (JSONObject p : newest(b.table("posts"))) if (approved(p) && contains(p.optJSONArray("tags"), r.str("tag"))) rows.add(p);
            return new JSONObject().put("items", posts(b, r.userOrNull(), rows, 50)); });
        b.action(v4, "history", r -> { JSONObject u = r.user(); List<JSONObject> views = b.where("post_views", "user_id", u.getInt("id")); JSONArray items = new JSONArray();
            views.sort(Comparator.comparing((JSONObject v) -> v.optString("viewed_at")).reversed());
            for (JSONObject v : views) { JSONObject p = b.find("posts", v.optInt("post_id")); if (p != null && approved(p)) items.put(Community.postJson(b, p, u, false).put("viewed_at", v.optString("viewed_at"))); }
            return new JSONObject().put("items", items); });
        b.action(v4, "drafts", r -> { List<JSONObject> rows = b.where("drafts", "user_id", r.user().getInt("id")); JSONArray items = new JSONArray();
            rows.sort(Comparator.comparing((JSONObject d) -> d.optString("updated_at")).reversed());
            for (JSONObject d : rows) { JSONObject o = new JSONObject(d.toString()); o.remove("user_id"); items.put(o); }
            return new JSONObject().put("items", items); });
        b.action(v4, "trash", r -> { JSONArray items = new JSONArray();
            for (JSONObject p : newest(b.where("posts", "user_id", r.user().getInt("id")))) if ("deleted".equals(p.optString("status")))
                items.put(new JSONObject().put("id", p.getInt("id")).put("title", p.optString("title")).put("excerpt", Community.excerpt(p)).put("deleted_at", p.optString("deleted_at")));
            return new JSONObject().put("items", items); });
        b.action(v4, "blocked", r -> { JSONArray items = new JSONArray();
            for (JSONObject k : b.where("blocks", "user_id", r.user().getInt("id"))) { JSONObject x = b.find("users", k.optInt("blocked_user_id")); if (x != null) items.put(Community.authorJson(x)); }
            return new JSONObject().put("items", items); });
        b.action(v4, "event_join", r -> eventJoin(b, r));
        b.action(v4, "task_claim", r -> { JSONObject u = r.user(); String key = r.str("task");
            JSONObject t = null; for (JSONObject x : tasks(b, u)) if (x.getString("key").equals(key)) t = x;
            if (t == null) throw new Fail(404, "任务不存在");
            if (t.getBoolean("claimed")) throw new Fail(400, "今天已经领取过这个任务的奖励");
            if (!t.getBoolean("completed")) throw new Fail(400, "任务还没有完成");
            claim(b, u, t);
            return msg("已领取 " + t.getInt("reward") + " 积分").put("user", Accounts.userJson(b, u)); });
        b.action(v4, "task_claim_all", r -> { JSONObject u = r.user(); int reward = 0;
            for (JSONObject t : tasks(b, u)) if (t.getBoolean("completed") && !t.getBoolean("claimed")) { claim(b, u, t); reward += t.getInt("reward"); }
            return msg(reward > 0 ? "已领取 " + reward + " 积分" : "没有可领取的奖励").put("reward", reward).put("user", Accounts.userJson(b, u)); });
        b.action(v4, "draft_delete", r -> { JSONObject u = r.user(), d = b.find("drafts", r.integer("draft_id", 0));
            if (d == null || d.optInt("user_id") != u.getInt("id")) throw new Fail(404, "草稿不存在");
            b.delete("drafts", d); return msg("草稿已删除"); });
        b.action(v4, "restore_post", r -> { JSONObject u = r.user(), p = b.find("posts", r.integer("post_id", 0));
            if (p == null || !"deleted".equals(p.optString("status")) || p.optInt("user_id") != u.getInt("id") && !u.optBoolean("is_admin")) throw new Fail(404, "回收站里没有这个帖子");
            p.put("status", p.optString("status_before_delete", "approved")); p.remove("status_before_delete"); p.remove("deleted_at");
            return msg("帖子已恢复"); });
        b.action(v4, "clear_history", r -> { for (JSONObject v : b.where("post_views", "user_id", r.user().getInt("id"))) b.delete("post_views", v); return msg("浏览记录已清空"); });
    }

    static boolean has(String text, String q) { return text.toLowerCase().contains(q.toLowerCase()); }

    static JSONArray posts(Backend b, JSONObject viewer, List<JSONObject> rows, int max) {
        JSONArray a = new JSONArray();
        for (int i = 0; i < rows.size() && i < max; i++) a.put(Community.postJson(b, rows.get(i), viewer, false));
        return a;
    }

    static boolean contains(JSONArray a, Object value) {
        for (int i = 0; a != null && i < a.length(); i++) if (String.valueOf(value).equals(String.valueOf(a.opt(i)))) return true;
        return false;
    }

    static String today() { return Backend.now().substring(0, 10); }

    // ---- search

    static JSONObject search(Backend b, Req r) throws Exception {
        String q = r.str("q").trim(), type = r.str("type");
        if (q.length() == 0) throw new Fail(400, "请输入搜索内容");
        JSONObject viewer = r.userOrNull();
        if (r.integer("page", 1) == 1) { JSONObject log = b.first("search_log", "query", q); if (log == null) log = b.insert("search_log", new JSONObject().put("query", q)); log.put("count", log.optInt("count") + 1); }
        List<JSONObject> rows = new ArrayList<>();
        java.util.function.Function<JSONObject, JSONObject> view;
        if ("users".equals(type)) {
            for (JSONObject u : b.table("users")) if (!u.optBoolean("deleted") && (has(u.optString("username"), q) || has(u.optString("nickname"), q))) rows.add(u);
            view = u -> { try { return Community.authorJson(u).put("social", new JSONObject().put("followers", b.where("follows", "followee_id", u.getInt("id")).size())); } catch (Exception e) { throw new RuntimeException(e); } };
        } else if ("boards".equals(type)) {
            for (JSONObject x : b.table("boards")) if (has(x.optString("name"), q) || has(x.optString("description"), q)) rows.add(x);
            view = x -> { try { return Community.boardJson(b, x); } catch (Exception e) { throw new RuntimeException(e); } };
        } else if ("software".equals(type)) {
            for (JSONObject s : newest(b.table("software"))) if ("approved".equals(s.optString("status")) && (has(s.optString("name"), q) || has(s.optString("developer"), q) || has(s.optString("category"), q))) rows.add(s);
            view = s -> { try { return Store.softwareJson(b, s); } catch (Exception e) { throw new RuntimeException(e); } };
        } else if ("groups".equals(type)) {
            for (JSONObject g : b.table("groups")) if (has(g.optString("name"), q)) rows.add(g);
            view = g -> { try { boolean joined = false; List<JSONObject> members = b.where("group_members", "group_id", g.getInt("id"));
                for (JSONObject m : members) joined |= viewer != null && m.optInt("user_id") == viewer.getInt("id");
                return new JSONObject().put("id", g.getInt("id")).put("name", g.optString("name")).put("member_count", members.size()).put("joined", joined); } catch (Exception e) { throw new RuntimeException(e); } };
        } else {
            for (JSONObject p : newest(b.table("posts"))) if (approved(p) && !pair(b, "blocks", "user_id", viewer, "blocked_user_id", p.optInt("user_id")) && (has(p.optString("title"), q) || has(p.optString("text"), q))) rows.add(p);
            view = p -> Community.postJson(b, p, viewer, false);
        }
        return Backend.page(rows, r, view);
    }

    /** Up to six post titles, board names and nicknames that contain the typed text. */
    static JSONObject suggest(Backend b, Req r) throws Exception {
        String q = r.str("q").trim();
        java.util.LinkedHashSet<String> words = new java.util.LinkedHashSet<>();
        if (q.length() > 0) {
            for (JSONObject p : newest(b.table("posts"))) if (approved(p) && has(p.optString("title"), q)) words.add(p.optString("title"));
            for (JSONObject x : b.table("boards")) if (has(x.optString("name"), q)) words.add(x.optString("name"));
            for (JSONObject u : b.table("users")) if (!u.optBoolean("deleted") && has(u.optString("nickname"), q)) words.add(u.optString("nickname"));
        }
        JSONArray out = new JSONArray();
        for (String w : words) if (out.length() < 6) out.put(new JSONObject().put("text", w));
        return new JSONObject().put("suggestions", out);
    }

    /** The most searched queries. */
    static JSONObject hot(Backend b) throws Exception {
        List<JSONObject> rows = new ArrayList<>(b.table("search_log"));
        rows.sort(Comparator.comparingInt((JSONObject x) -> x.optInt("count")).reversed());
        JSONArray out = new JSONArray();
        for (int i = 0; i < rows.size() && i < 8; i++) out.put(new JSONObject().put("query", rows.get(i).optString("query")).put("count", rows.get(i).optInt("count")));
        return new JSONObject().put("keywords", out);
    }

    /** Posts by keyword, post type and board; software by keyword and its community tests. */
    static JSONObject advanced(Backend b, Req r) throws Exception {
        String q = r.str("q").trim(), kind = r.str("kind"), type = r.str("post_type");
        int board = r.integer("board_id", 0);
        JSONArray items = new JSONArray();
        if (!"software".equals(kind)) for (JSONObject p : newest(b.table("posts"))) {
            JSONObject meta = p.optJSONObject("ecosystem_meta");
            String postType = meta == null || meta.optString("post_type").length() == 0 ? "discussion" : meta.optString("post_type");
            if (!approved(p) || q.length() > 0 && !has(p.optString("title") + "\n" + p.optString("text"), q) || board > 0 && p.optInt("board_id") != board || !"all".equals(type) && type.length() > 0 && !type.equals(postType)) continue;
            items.put(new JSONObject().put("kind", "post").put("item", new JSONObject().put("id", p.getInt("id")).put("title", p.optString("title")).put("view_count", p.optInt("view_count"))
                    .put("ecosystem_meta", new JSONObject().put("flair", meta == null || meta.optString("flair").length() == 0 ? "讨论" : meta.optString("flair")))));
        }
        if (!"post".equals(kind)) for (JSONObject s : newest(b.table("software"))) {
            JSONObject eco = Store.ecosystem(b, s);
            if (!"approved".equals(s.optString("status")) || q.length() > 0 && !has(s.optString("name") + "\n" + s.optString("developer"), q)
                    || r.bool("tested_only") && eco.getInt("test_count") == 0 || r.bool("valid_only") && (eco.getInt("test_count") == 0 || eco.getInt("positive_rate") < 60)) continue;
            items.put(new JSONObject().put("kind", "software").put("item", new JSONObject().put("id", s.getInt("id")).put("name", s.optString("name")).put("version_name", s.optString("version_name")).put("ecosystem", eco)));
        }
        return new JSONObject().put("items", items);
    }

    // ---- series, wiki, creator, bounties

    static JSONObject ownPost(Backend b, Req r, JSONObject u) throws Fail {
        JSONObject p = b.find("posts", r.integer("post_id", 0));
        if (p == null || "deleted".equals(p.optString("status"))) throw new Fail(404, "帖子不存在或已删除");
        if (p.optInt("user_id") != u.optInt("id")) throw new Fail(403, "只能操作自己的帖子");
        return p;
    }

    static JSONObject seriesAdd(Backend b, Req r) throws Exception {
        JSONObject u = r.user(), s = b.find("series", r.integer("series_id", 0));
        if (s == null || s.optInt("user_id") != u.getInt("id")) throw new Fail(404, "专栏不存在");
        int id = ownPost(b, r, u).getInt("id");
        JSONArray ids = s.getJSONArray("post_ids");
        if (contains(ids, id)) throw new Fail(400, "这个帖子已经在专栏里了");
        ids.put(id);
        return msg("已加入专栏");
    }

    /** Only a post marked as wiki takes a new body; the body it had goes into the post's history. */
    static JSONObject wikiSave(Backend b, Req r) throws Exception {
        JSONObject u = r.user(), p = b.find("posts", r.integer("post_id", 0));
        if (p == null || !approved(p)) throw new Fail(404, "帖子不存在或已删除");
        JSONObject meta = p.optJSONObject("ecosystem_meta");
        if (meta == null || !meta.optBoolean("wiki")) throw new Fail(400, "这个帖子不是 Wiki 帖");
        if (r.str("body").trim().length() == 0) throw new Fail(400, "Wiki 正文不能为空");
        b.insert("post_history", new JSONObject().put("post_id", p.getInt("id")).put("captured_at", Backend.now()).put("title", p.optString("title")).put("text", p.optString("text"))
                .put("user_id", u.getInt("id")).put("summary", r.str("summary").trim()));
        p.put("text", r.str("body").trim()).put("edited_at", Backend.now());
        return msg("Wiki 已更新，修改已记入历史");
    }

    static JSONObject creator(Backend b, Req r) throws Exception {
        JSONObject u = b.find("users", r.integer("user_id", 0));
        if (u == null || u.optBoolean("deleted")) throw new Fail(404, "用户不存在");
        int id = u.getInt("id"), posts = 0, views = 0, likes = 0, marks = 0, software = 0, downloads = 0;
        for (JSONObject p : b.where("posts", "user_id", id)) if (approved(p)) { posts++; views += p.optInt("view_count"); likes += p.optInt("like_count"); marks += p.optInt("bookmark_count"); }
        for (JSONObject s : b.where("software", "user_id", id)) if ("approved".equals(s.optString("status"))) { software++; downloads += s.optInt("downloads"); }
        return new JSONObject().put("user", Community.authorJson(u)).put("trust", Store.trust(b, u))
                .put("posts", posts).put("post_views", views).put("post_likes", likes).put("post_bookmarks", marks).put("software", software).put("downloads", downloads)
                .put("followers", b.where("follows", "followee_id", id).size()).put("series", b.where("series", "user_id", id).size());
    }

    static JSONObject bountyCreate(Backend b, Req r) throws Exception {
        JSONObject u = r.user();
        int points = r.integer("points", 0);
        bounty(b, u, ownPost(b, r, u), points);
        return msg("悬赏已创建，" + points + " 积分已进入悬赏池").put("user", Accounts.userJson(b, u));
    }

    /** The author puts at least 10 of their points into the post's bounty; they leave the account at once. */
    static void bounty(Backend b, JSONObject u, JSONObject p, int points) throws Exception {
        if (points < 10) throw new Fail(400, "悬赏积分最低10");
        for (JSONObject x : b.where("bounties", "post_id", p.getInt("id"))) if ("open".equals(x.optString("status"))) throw new Fail(400, "这个帖子已有进行中的悬赏");
        if (u.optInt("points") < points) throw new Fail(400, "积分不足，当前积分 " + u.optInt("points"));
        u.put("points", u.optInt("points") - points);
        b.insert("bounties", new JSONObject().put("post_id", p.getInt("id")).put("user_id", u.getInt("id")).put("points", points).put("status", "open").put("created_at", Backend.now()));
    }

    /** The owner of an open bounty picks another user's comment on that post; its author gets the points. */
    static JSONObject bountyAccept(Backend b, Req r) throws Exception {
        JSONObject u = r.user(), x = null;
        for (JSONObject k : b.where("bounties", "post_id", r.integer("post_id", 0))) if ("open".equals(k.optString("status"))) x = k;
        if (x == null) throw new Fail(404, "没有进行中的悬赏");
        if (x.optInt("user_id") != u.getInt("id")) throw new Fail(403, "只有楼主可以采纳");
        JSONObject c = b.find("comments", r.integer("comment_id", 0));
        if (c == null || c.optInt("post_id") != x.optInt("post_id")) throw new Fail(404, "这条评论不在该帖子下");
        JSONObject winner = b.find("users", c.optInt("user_id"));
        if (winner == null || winner.getInt("id") == u.getInt("id")) throw new Fail(400, "不能采纳自己的评论");
        winner.put("points", winner.optInt("points") + x.optInt("points"));
        x.put("status", "solved").put("comment_id", c.getInt("id"));
        return msg("已采纳，" + x.optInt("points") + " 积分已发给 " + Community.name(winner));
    }

    // ---- V4 hub: level, daily tasks, topics, hot posts, events

    static JSONObject home(Backend b, Req r) throws Exception {
        JSONObject u = r.userOrNull(), out = new JSONObject();
        if (u != null) {
            int points = u.optInt("points"), level = Admin.level(b, points);
            JSONArray badges = new JSONArray();
            if (u.optString("badge_text").length() > 0) badges.put(u.optString("badge_text"));
            if (u.optBoolean("is_member")) badges.put("会员");
            JSONArray items = new JSONArray(); for (JSONObject t : tasks(b, u)) items.put(t);
            out.put("tasks", new JSONObject().put("level", new JSONObject().put("level", level).put("points", points).put("next_level_points", Admin.nextLevelPoints(b, points)).put("badges", badges)).put("items", items));
        }
        Map<String, Integer> tags = new LinkedHashMap<>();
        for (JSONObject p : newest(b.table("posts"))) if (approved(p)) for (int i = 0; p.optJSONArray("tags") != null && i < p.getJSONArray("tags").length(); i++) tags.merge(p.getJSONArray("tags").optString(i), 1, Integer::sum);
        List<Map.Entry<String, Integer>> sorted = new ArrayList<>(tags.entrySet());
        sorted.sort(Map.Entry.<String, Integer>comparingByValue().reversed());
        JSONArray topics = new JSONArray();
        for (int i = 0; i < sorted.size() && i < 10; i++) topics.put(new JSONObject().put("name", sorted.get(i).getKey()).put("post_count", sorted.get(i).getValue()));
        JSONArray events = new JSONArray();
        for (JSONObject e : newest(b.table("community_events"))) {
            List<JSONObject> entries = b.where("event_entries", "event_id", e.getInt("id"));
            boolean joined = false; for (JSONObject x : entries) joined |= u != null && x.optInt("user_id") == u.getInt("id");
            events.put(new JSONObject().put("id", e.getInt("id")).put("title", e.optString("title")).put("description", e.optString("description")).put("reward", e.optString("reward"))
                    .put("entry_count", entries.size()).put("joined", joined).put("ended", ended(e)));
        }
        return out.put("topics", topics).put("hot", posts(b, u, hotPosts(b, u), 5)).put("events", events);
    }

    static List<JSONObject> hotPosts(Backend b, JSONObject viewer) {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject p : b.table("posts")) if (approved(p) && !pair(b, "blocks", "user_id", viewer, "blocked_user_id", p.optInt("user_id"))) rows.add(p);
        rows.sort(Community.HOT);
        return rows;
    }


    static boolean ended(JSONObject e) { String end = e.optString("ends_at"); return !"active".equals(e.optString("status", "active")) || end.length() > 0 && end.compareTo(Backend.now()) < 0; }

    static JSONObject eventJoin(Backend b, Req r) throws Exception {
        JSONObject u = r.user(), e = b.find("community_events", r.integer("event_id", 0));
        if (e == null) throw new Fail(404, "活动不存在");
        if (ended(e)) throw new Fail(400, "活动已结束");
        for (JSONObject x : b.where("event_entries", "event_id", e.getInt("id"))) if (x.optInt("user_id") == u.getInt("id")) throw new Fail(400, "你已经报名过这个活动");
        b.insert("event_entries", new JSONObject().put("event_id", e.getInt("id")).put("user_id", u.getInt("id")).put("created_at", Backend.now()));
        return msg("报名成功");
    }

    /** Today's tasks of a user, counted from what the user did today. */
    static List<JSONObject> tasks(Backend b, JSONObject u) throws Exception {
        String day = today(); int id = u.getInt("id");
        int views = 0, comments = 0, posts = 0;
        for (JSONObject v : b.where("post_views", "user_id", id)) if (v.optString("viewed_at").startsWith(day)) views++;
        for (JSONObject c : b.where("comments", "user_id", id)) if (c.optString("created_at").startsWith(day)) comments++;
        for (JSONObject p : b.where("posts", "user_id", id)) if (p.optString("created_at").startsWith(day)) posts++;
        int[] done = {views, comments, posts};
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < TASKS.length; i++) {
            int target = (Integer) TASKS[i][2];
            boolean claimed = false; for (JSONObject c : b.where("task_claims", "user_id", id)) claimed |= TASKS[i][0].equals(c.optString("task")) && day.equals(c.optString("day"));
            out.add(new JSONObject().put("key", TASKS[i][0]).put("title", TASKS[i][1]).put("progress", Math.min(done[i], target)).put("target", target)
                    .put("reward", TASKS[i][3]).put("completed", done[i] >= target).put("claimed", claimed));
        }
        return out;
    }

    static void claim(Backend b, JSONObject u, JSONObject t) throws Exception {
        b.insert("task_claims", new JSONObject().put("user_id", u.getInt("id")).put("task", t.getString("key")).put("day", today()));
        u.put("points", u.optInt("points") + t.getInt("reward"));
        Community.event(b, u.getInt("id"), null, "task_reward", new JSONObject().put("body", t.getString("title") + " · +" + t.getInt("reward") + " 积分"));
    }

    // ---- ads

    static JSONObject ads(Backend b, Req r) throws Exception {
        String place = r.str("placement");
        JSONArray items = new JSONArray();
        for (JSONObject a : b.table("ads")) if (a.optBoolean("enabled", true) && (place.equals(a.optString("placement")) || "all".equals(a.optString("placement", "all"))))
            items.put(new JSONObject().put("id", a.getInt("id")).put("image_url", a.optString("image_url")).put("title", a.optString("title")).put("description", a.optString("description"))
                    .put("link_url", a.optString("link_url")).put("button_text", a.optString("button_text", "了解详情")));
        return new JSONObject().put("items", items);
    }

    static JSONObject adTrack(Backend b, Req r) throws Exception {
        JSONObject a = b.find("ads", r.integer("ad_id", 0));
        if (a == null) throw new Fail(404, "广告不存在");
        String key = r.bool("click") ? "clicks" : "impressions";
        a.put(key, a.optInt(key) + 1);
        return msg("已记录");
    }
}
