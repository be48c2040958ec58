package stub.backend;

import static stub.backend.Community.msg;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;

import stub.backend.Backend.Fail;
import stub.backend.Backend.Req;

/**
 * Part of the backend stand-in: the admin endpoints admin_native.php, admin_settings.php,
 * store_points_rate.php and admin_v4.php. Every call needs an admin session (others get 401/403),
 * and every change is written to the audit log. Single-row settings live in the table "settings",
 * one row per name.
 */
public final class Admin {
    private Admin() {}

    static void register(Backend b) {
        get(b, "dashboard", r -> dashboard(b, r));
        get(b, "users", r -> users(b, r));
        get(b, "posts", r -> posts(b, r));
        get(b, "boards", r -> { JSONArray items = new JSONArray(); for (JSONObject x : sorted(b, "boards")) items.put(board(b, x)); return new JSONObject().put("items", items); });
        get(b, "announcement_get", r -> new JSONObject().put("item", settings(b, "announcement")).put("community_items", rows(sorted(b, "community_announcements"))));
        get(b, "sponsors", r -> sponsors(b));
        get(b, "security_get", r -> security(b));
        get(b, "remote_categories", r -> new JSONObject().put("items", rows(sorted(b, "remote_categories"))));
        b.route("remote_lan_categories.php", r -> { JSONArray items = new JSONArray();
            for (JSONObject c : sorted(b, "remote_categories")) if (c.optBoolean("active")) items.put(new JSONObject().put("id", c.getInt("id")).put("name", c.optString("name")).put("description", c.optString("description")).put("icon_url", c.optString("icon_url")));
            return new JSONObject().put("items", items); });
        get(b, "lotteries", r -> { JSONArray items = new JSONArray(); for (JSONObject l : newest(b, "lotteries")) items.put(lottery(b, l)); return new JSONObject().put("items", items); });
        get(b, "store_products", r -> store(b));
        post(b, "admin_native.php", "user_update", r -> userUpdate(b, r));
        post(b, "admin_native.php", "user_ban", r -> userBan(b, r));
        post(b, "admin_native.php", "user_unban", r -> { JSONObject u = user(b, r); u.remove("banned_until"); u.remove("ban_reason"); return msg("已解除封禁"); });
        post(b, "admin_native.php", "user_logout", r -> { Accounts.endSessions(b, user(b, r).getInt("id"), null); return msg("该用户的全部设备已退出"); });
        post(b, "admin_native.php", "user_delete", r -> userDelete(b, r));
        post(b, "admin_native.php", "post_action", r -> postAction(b, r));
        post(b, "admin_native.php", "board_save", r -> boardSave(b, r));
        post(b, "admin_native.php", "board_delete", r -> boardDelete(b, r));
        post(b, "admin_native.php", "announcement_save", r -> announcementSave(b, r));
        post(b, "admin_native.php", "community_announcement_save", r -> save(b, r, "community_announcements", "badge title summary content", "sort_order", "active", null));
        post(b, "admin_native.php", "community_announcement_delete", r -> remove(b, r, "community_announcements"));
        post(b, "admin_native.php", "remote_category_save", r -> save(b, r, "remote_categories", "name description", "sort_order", "active", "icon"));
        post(b, "admin_native.php", "remote_category_delete", r -> remove(b, r, "remote_categories"));
        post(b, "admin_native.php", "sponsor_settings_save", r -> sponsorSettings(b, r));
        post(b, "admin_native.php", "sponsor_manual_add", r -> sponsorManual(b, r));
        post(b, "admin_native.php", "sponsor_review", r -> sponsorReview(b, r));
        post(b, "admin_native.php", "security_save", r -> securitySave(b, r));
        post(b, "admin_native.php", "lottery_save", r -> lotterySave(b, r));
        post(b, "admin_native.php", "lottery_toggle", r -> { JSONObject l = row(b, "lotteries", r.integer("id", 0)); if ("drawn".equals(l.optString("status"))) throw new Fail(400, "已开奖的抽奖不能再开关"); l.put("status", r.bool("active") ? "active" : "closed"); return msg(r.bool("active") ? "抽奖已开启" : "抽奖已关闭"); });
        post(b, "admin_native.php", "lottery_draw", r -> lotteryDraw(b, r));
        post(b, "admin_native.php", "lottery_delete", r -> { JSONObject l = row(b, "lotteries", r.integer("id", 0)); for (JSONObject e : b.where("lottery_entries", "lottery_id", l.getInt("id"))) b.delete("lottery_entries", e); b.delete("lotteries", l); return msg("抽奖已删除"); });
        post(b, "admin_native.php", "store_product_save", r -> productSave(b, r));
        post(b, "admin_native.php", "store_product_delete", r -> remove(b, r, "store_products"));
        post(b, "admin_native.php", "store_order_fulfill", r -> { JSONObject o = order(b, r, "paid"); if (r.str("delivery_content").trim().length() == 0) throw new Fail(400, "请填写发货内容"); deliver(o, r.str("delivery_content")); return msg("已发货"); });
        post(b, "admin_native.php", "store_order_cancel", r -> { order(b, r, "pending").put("status", "cancelled"); return msg("订单已取消"); });
        post(b, "admin_native.php", "store_order_mark_paid", r -> markPaid(b, order(b, r, "pending")));
        b.route("admin_settings.php", r -> { r.admin(); return "POST".equals(r.method) ? settingsSave(b, r) : new JSONObject().put("item", siteSettings(b)); });
        b.route("store_points_rate.php", r -> { r.admin(); return "POST".equals(r.method) ? rateSave(b, r) : new JSONObject().put("points_per_yuan", rate(b)); });
        b.action("admin_v4.php", "overview", r -> { r.admin(); return overview(b); });
        post(b, "admin_v4.php", "ad_save", r -> adSave(b, r));
        post(b, "admin_v4.php", "ad_toggle", r -> { row(b, "ads", r.integer("id", 0)).put("enabled", r.bool("enabled")); return msg(r.bool("enabled") ? "广告已启用" : "广告已停用"); });
        post(b, "admin_v4.php", "ad_delete", r -> remove(b, r, "ads"));
        post(b, "admin_v4.php", "report_review", r -> reportReview(b, r));
        post(b, "admin_v4.php", "content_filter", r -> contentFilter(b, r));
        post(b, "admin_v4.php", "backup", r -> backup(b));
        post(b, "admin_v4.php", "event_create", r -> eventCreate(b, r));
        post(b, "admin_v4.php", "qq_login_save", r -> qqSave(b, r));
        post(b, "admin_v4.php", "software_delete", r -> remove(b, r, "software"));
    }

    // ---- plumbing: admin check, audit log, settings rows

    static void get(Backend b, String action, Backend.Handler h) { b.action("admin_native.php", action, r -> { r.admin(); return h.handle(r); }); }

    /** A change: admins only, then logged with the code the app's audit labels know. */
    static void post(Backend b, String endpoint, String action, Backend.Handler h) {
        b.action(endpoint, action, r -> {
            JSONObject admin = r.admin();
            if (!"POST".equals(r.method)) throw new Fail(405, "请使用 POST");
            JSONObject out = h.handle(r);
            String code = "post_action".equals(action) ? "post_" + r.str("operation") : "security_save".equals(action) ? "email_security_save"
                    : "backup".equals(action) ? "backup_create" : "content_filter".equals(action) ? "content_filter_update" : action;
            JSONObject details = new JSONObject(r.body.toString());
            for (String k : new String[]{"action", "smtp_password", "app_key", "image_base64", "icon_base64", "wechat_base64", "alipay_base64", "delivery_content"}) details.remove(k);
            audit(b, r, admin, code, details);
            return out;
        });
    }

    static void audit(Backend b, Req r, JSONObject admin, String code, JSONObject details) throws Exception {
        b.insert("audit", new JSONObject().put("action", code).put("details", details).put("created_at", Backend.now()).put("user_id", admin.getInt("id"))
                .put("ip", r.ex.getRemoteAddress().getAddress().getHostAddress()));
    }

    static JSONObject row(Backend b, String table, int id) throws Fail {
        JSONObject x = b.find(table, id);
        if (x == null) throw new Fail(404, "记录不存在");
        return x;
    }

    static JSONObject user(Backend b, Req r) throws Fail { return row(b, "users", r.integer("user_id", 0)); }

    /** The settings row of this name, created empty the first time. */
    public static JSONObject settings(Backend b, String name) throws Exception {
        JSONObject s = b.first("settings", "name", name);
        return s != null ? s : b.insert("settings", new JSONObject().put("name", name));
    }

    static List<JSONObject> sorted(Backend b, String table) {
        List<JSONObject> out = new ArrayList<>(b.table(table));
        out.sort(Comparator.comparingInt((JSONObject x) -> x.optInt("sort_order", 100)).thenComparingInt(x -> x.optInt("id")));
        return out;
    }

    static List<JSONObject> newest(Backend b, String table) { return Store.newest(b.table(table)); }

    static JSONArray rows(List<JSONObject> list) { JSONArray a = new JSONArray(); for (JSONObject x : list) a.put(x); return a; }

    static JSONArray latest(Backend b, String table, int max) { List<JSONObject> all = newest(b, table); return rows(all.subList(0, Math.min(max, all.size()))); }

    static String image(Backend b, Req r, String field) {
        return b.saveFile(Base64.getDecoder().decode(r.str(field)), field.replace("_base64", "") + ".jpg", "image/jpeg");
    }

    /** Generic save of a sortable row: text fields, sort order, active flag and an optional image ("icon" → icon_base64/icon_url/remove_icon). */
    static JSONObject save(Backend b, Req r, String table, String texts, String sortKey, String activeKey, String img) throws Exception {
        JSONObject x = r.integer("id", 0) > 0 ? row(b, table, r.integer("id", 0)) : new JSONObject();
        String first = texts.contains("title") ? "title" : "name";
        if (r.str(first).trim().length() == 0) throw new Fail(400, "请填写" + (first.equals("name") ? "名称" : "标题"));
        for (String k : texts.split(" ")) x.put(k, r.str(k).trim());
        x.put(sortKey, r.integer(sortKey, 100)).put(activeKey, r.bool(activeKey)).put("updated_at", Backend.now());
        if (img != null) {
            if (r.bool("remove_" + img)) x.put(img + "_url", "");
            if (r.str(img + "_base64").length() > 0) x.put(img + "_url", image(b, r, img + "_base64"));
        }
        if (!x.has("id")) b.insert(table, x);
        return msg("已保存");
    }

    static JSONObject remove(Backend b, Req r, String table) throws Exception { b.delete(table, row(b, table, r.integer("id", 0))); return msg("已删除"); }

    /** Data checks: every post has its author and board, every session its user. */
    static boolean integrity(Backend b) {
        for (JSONObject p : b.table("posts")) if (b.find("users", p.optInt("user_id")) == null || b.find("boards", p.optInt("board_id")) == null) return false;
        for (JSONObject s : b.table("sessions")) if (b.find("users", s.optInt("user_id")) == null) return false;
        return true;
    }

    static int count(Backend b, String table, String key, String value) { int n = 0; for (JSONObject x : b.table(table)) if (value == null ? !x.optBoolean(key) : value.equals(x.optString(key, "approved"))) n++; return n; }

    static JSONObject dashboard(Backend b, Req r) throws Exception {
        JSONObject stats = new JSONObject().put("users", count(b, "users", "deleted", null)).put("posts", b.table("posts").size() - count(b, "posts", "status", "deleted"))
                .put("pending_posts", count(b, "posts", "status", "pending")).put("pending_reports", count(b, "reports", "status", "pending"));
        return new JSONObject().put("stats", stats).put("integrity", new JSONObject().put("ok", integrity(b))).put("audit", latest(b, "audit", 20));
    }

    // ---- users

    static JSONObject users(Backend b, Req r) throws Exception {
        String q = r.str("q").trim().toLowerCase(), status = r.str("status");
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject u : b.table("users")) {
            String hay = (u.optString("username") + "\n" + u.optString("nickname") + "\n" + u.optString("email") + "\n" + u.optInt("id") + "\n" + u.optString("title") + "\n" + u.optString("qq_number")).toLowerCase();
            if (q.length() > 0 && !hay.contains(q)) continue;
            boolean deleted = u.optBoolean("deleted");
            boolean keep = "normal".equals(status) ? !deleted && !Accounts.banned(u) : "banned".equals(status) ? !deleted && Accounts.banned(u) : "admin".equals(status) ? u.optBoolean("is_admin")
                    : "reviewer".equals(status) ? u.optBoolean("can_review_posts") : "unbound_email".equals(status) ? u.optString("email").length() == 0
                    : "unverified_email".equals(status) ? u.optString("email").length() > 0 && !u.optBoolean("email_verified") : "deleted".equals(status) ? deleted : true;
            if (keep) rows.add(u);
        }
        return Backend.page(rows, r, u -> {
            try {
                JSONObject o = Accounts.userJson(b, u);
                return o.put("is_banned", Accounts.banned(u)).put("deleted", u.optBoolean("deleted")).put("vip_badge_manual", u.optBoolean("vip_badge_manual"));
            } catch (Exception e) { throw new RuntimeException(e); }
        });
    }

    static JSONObject userUpdate(Backend b, Req r) throws Exception {
        JSONObject u = user(b, r);
        u.put("title", r.str("title").trim()).put("points", r.integer("points", u.optInt("points"))).put("vip_badge_manual", r.bool("vip_badge"));
        if (!u.optBoolean("is_admin")) u.put("can_review_posts", r.bool("can_review_posts"));
        u.put("level", level(b, u.optInt("points")));
        return msg("用户资料已保存");
    }

    /** The level of a points balance: the last of the site's level thresholds it reaches. */
    public static int level(Backend b, int points) throws Exception {
        int level = 0;
        String[] t = siteSettings(b).optString("level_thresholds_text").split(",");
        for (int i = 0; i < t.length; i++) if (points >= Integer.parseInt(t[i].trim())) level = i;
        return level;
    }

    /** The threshold of the next level (the first above the balance; the admin saves them rising), or the balance itself at the top level. */
    static int nextLevelPoints(Backend b, int points) throws Exception {
        for (String t : siteSettings(b).optString("level_thresholds_text").split(",")) if (Integer.parseInt(t.trim()) > points) return Integer.parseInt(t.trim());
        return points;
    }

    static JSONObject userBan(Backend b, Req r) throws Exception {
        JSONObject u = user(b, r);
        if (u.optBoolean("is_admin")) throw new Fail(400, "不能封禁管理员");
        int days = r.integer("days", 7);
        u.put("banned_until", days <= 0 ? "" : new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date(System.currentTimeMillis() + days * 86400000L)))
                .put("ban_reason", r.str("reason").trim());
        Accounts.endSessions(b, u.getInt("id"), null);
        return msg(days <= 0 ? "已永久封禁" : "已封禁 " + days + " 天");
    }

    static JSONObject userDelete(Backend b, Req r) throws Exception {
        JSONObject u = user(b, r);
        if (u.optBoolean("is_admin")) throw new Fail(400, "不能删除管理员");
        if (!u.optString("username").equals(r.str("confirmation").trim())) throw new Fail(400, "输入的用户名不一致，未删除");
        for (String k : new String[]{"password_hash", "password_salt", "email", "qq_openid", "totp_secret"}) u.remove(k);
        u.put("deleted", true);
        Accounts.endSessions(b, u.getInt("id"), null);
        return msg("账号已删除");
    }

    // ---- posts and boards

    static JSONObject posts(Backend b, Req r) throws Exception {
        String q = r.str("q").trim().toLowerCase(), status = r.str("status");
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject p : newest(b, "posts")) {
            JSONObject author = b.find("users", p.optInt("user_id")), board = b.find("boards", p.optInt("board_id"));
            String hay = (p.optString("title") + "\n" + p.optString("text") + "\n" + p.optInt("id") + "\n" + (author == null ? "" : author.optString("nickname") + "\n" + author.optString("username"))
                    + "\n" + (board == null ? "" : board.optString("name"))).toLowerCase();
            if (q.length() > 0 && !hay.contains(q)) continue;
            if (status.length() == 0 || "all".equals(status) || status.equals(p.optString("status", "approved"))) rows.add(p);
        }
        return Backend.page(rows, r, p -> {
            try {
                JSONObject o = Community.postJson(b, p, null, true);
                return o.put("status", p.optString("status", "approved")).put("is_featured", p.optBoolean("is_featured")).put("featured_override", p.optInt("featured_override"))
                        .put("review_note", p.optString("review_note"));
            } catch (Exception e) { throw new RuntimeException(e); }
        });
    }

    static JSONObject postAction(Backend b, Req r) throws Exception {
        JSONObject p = row(b, "posts", r.integer("post_id", 0));
        String op = r.str("operation");
        if ("approve".equals(op)) p.put("status", "approved").put("review_note", "");
        else if ("reject".equals(op)) p.put("status", "rejected").put("review_note", r.str("note").trim());
        else if ("feature".equals(op) || "unfeature".equals(op)) p.put("featured_override", "feature".equals(op) ? 1 : 0).put("is_featured", "feature".equals(op));
        else if ("delete".equals(op)) p.put("status", "deleted");
        else throw new Fail(400, "未知操作");
        return msg("approve".equals(op) ? "已通过" : "reject".equals(op) ? "已驳回" : "feature".equals(op) ? "已设为精华" : "unfeature".equals(op) ? "已取消精华" : "帖子已删除");
    }

    static int postCount(Backend b, JSONObject board) { int n = 0; for (JSONObject p : b.where("posts", "board_id", board.optInt("id"))) if (!"deleted".equals(p.optString("status"))) n++; return n; }

    static JSONObject board(Backend b, JSONObject x) throws Exception {
        int views = 0;
        for (JSONObject p : b.where("posts", "board_id", x.optInt("id"))) views += p.optInt("view_count");
        return new JSONObject(x.toString()).put("category", x.optString("category", "综合讨论区")).put("active", x.optBoolean("active", true))
                .put("sort_order", x.optInt("sort_order", 100)).put("post_count", postCount(b, x)).put("view_count", views);
    }

    static JSONObject boardSave(Backend b, Req r) throws Exception {
        JSONObject x = r.integer("id", 0) > 0 ? row(b, "boards", r.integer("id", 0)) : new JSONObject();
        if (r.str("name").trim().length() == 0) throw new Fail(400, "请填写板块名称");
        x.put("category", r.str("category").trim()).put("name", r.str("name").trim()).put("description", r.str("description").trim())
                .put("sort_order", r.integer("sort_order", 100)).put("active", r.bool("active")).put("review_enabled", r.bool("review_enabled"));
        if (r.bool("remove_image")) x.put("image_url", "");
        if (r.str("image_base64").length() > 0) x.put("image_url", image(b, r, "image_base64"));
        if (!x.has("id")) b.insert("boards", x);
        return msg("板块已保存");
    }

    static JSONObject boardDelete(Backend b, Req r) throws Exception {
        JSONObject x = row(b, "boards", r.integer("id", 0));
        if (postCount(b, x) > 0) throw new Fail(400, "该板块还有帖子，不能删除");
        b.delete("boards", x);
        return msg("板块已删除");
    }

    // ---- announcements, sponsors, security

    static JSONObject announcementSave(Backend b, Req r) throws Exception {
        JSONObject a = settings(b, "announcement");
        a.put("title", r.str("title")).put("text", r.str("text")).put("remind_interval_hours", Math.max(0, r.integer("remind_interval_hours", 24))).put("updated_at", Backend.now());
        for (String side : new String[]{"positive", "negative"})
            a.put(side + "_button", new JSONObject().put("text", r.str(side + "_text")).put("action", r.str(side + "_action")).put("value", r.str(side + "_value")));
        return msg("启动公告已保存");
    }

    static JSONObject sponsors(Backend b) throws Exception {
        double total = 0; LinkedHashSet<Integer> people = new LinkedHashSet<>();
        JSONArray items = new JSONArray();
        for (JSONObject s : newest(b, "sponsors")) {
            if ("approved".equals(s.optString("status"))) { total += s.optDouble("amount"); people.add(s.optInt("user_id")); }
            JSONObject u = b.find("users", s.optInt("user_id"));
            items.put(new JSONObject(s.toString()).put("user", u == null ? new JSONObject().put("nickname", "未知用户") : Community.authorJson(u)));
        }
        JSONObject stats = new JSONObject().put("total_amount", total).put("sponsor_count", people.size()).put("record_count", b.table("sponsors").size());
        return new JSONObject().put("settings", sponsorPage(b)).put("stats", stats).put("items", items);
    }

    /** The sponsor page's settings: the one row of Store's table sponsor_settings. */
    static JSONObject sponsorPage(Backend b) throws Exception { return b.table("sponsor_settings").isEmpty() ? b.insert("sponsor_settings", new JSONObject()) : b.table("sponsor_settings").get(0); }

    static JSONObject sponsorSettings(Backend b, Req r) throws Exception {
        JSONObject s = sponsorPage(b).put("enabled", r.bool("enabled")).put("title", r.str("title").trim()).put("description", r.str("description"));
        if (r.str("wechat_base64").length() > 0) s.put("wechat_qr_url", image(b, r, "wechat_base64"));
        if (r.str("alipay_base64").length() > 0) s.put("alipay_qr_url", image(b, r, "alipay_base64"));
        return msg("赞助页面已保存");
    }

    static JSONObject sponsorManual(Backend b, Req r) throws Exception {
        String who = r.str("user").trim();
        JSONObject u = Accounts.findByIdentifier(b, who);
        if (u == null && who.matches("[0-9]+")) u = b.find("users", Integer.parseInt(who));
        if (u == null) throw new Fail(400, "找不到该用户");
        double amount;
        try { amount = Double.parseDouble(r.str("amount").trim()); } catch (Exception e) { amount = 0; }
        if (amount <= 0) throw new Fail(400, "请填写正确的金额");
        String channel = r.str("channel");
        b.insert("sponsors", new JSONObject().put("user_id", u.getInt("id")).put("amount", amount).put("channel", channel.matches("wechat|alipay") ? channel : "other")
                .put("message", r.str("message")).put("status", "approved").put("created_at", Backend.now()));
        return msg("赞助已登记并公开");
    }

    static JSONObject sponsorReview(Backend b, Req r) throws Exception {
        JSONObject s = row(b, "sponsors", r.integer("id", 0));
        String op = r.str("operation");
        if ("delete".equals(op)) { b.delete("sponsors", s); return msg("赞助记录已删除"); }
        if (!"approve".equals(op) && !"reject".equals(op)) throw new Fail(400, "未知操作");
        s.put("status", "approve".equals(op) ? "approved" : "rejected");
        Community.event(b, s.optInt("user_id"), null, "sponsor_review", new JSONObject().put("status", s.getString("status")).put("amount", String.format("%.2f", s.optDouble("amount"))).put("note", r.str("note").trim()));
        return msg("approve".equals(op) ? "已确认到账" : "已驳回");
    }

    static JSONObject security(Backend b) throws Exception {
        JSONObject s = new JSONObject(settings(b, "security").toString());
        s.put("smtp_password_saved", s.optString("smtp_password").length() > 0);
        s.remove("smtp_password");
        return new JSONObject().put("settings", s).put("events", latest(b, "security_events", 30));
    }

    static JSONObject securitySave(Backend b, Req r) throws Exception {
        JSONObject s = settings(b, "security");
        String enc = r.str("smtp_encryption");
        s.put("smtp_enabled", r.bool("smtp_enabled")).put("smtp_host", r.str("smtp_host").trim()).put("smtp_port", r.integer("smtp_port", 587))
                .put("smtp_encryption", enc.matches("tls|ssl|none") ? enc : "tls").put("smtp_username", r.str("smtp_username").trim())
                .put("smtp_from_email", r.str("smtp_from_email").trim()).put("smtp_from_name", r.str("smtp_from_name").trim())
                .put("trusted_device_days", Math.max(1, r.integer("trusted_device_days", 30))).put("email_code_expiry_minutes", Math.max(1, r.integer("email_code_expiry_minutes", 5)))
                .put("email_security_enabled", r.bool("email_security_enabled"));
        if (r.str("smtp_password").length() > 0) s.put("smtp_password", r.str("smtp_password"));
        return msg("邮箱安全设置已保存");
    }

    // ---- lotteries

    static JSONObject lottery(Backend b, JSONObject l) throws Exception {
        JSONObject o = new JSONObject(l.toString());
        JSONArray winners = new JSONArray();
        for (JSONObject e : b.where("lottery_entries", "lottery_id", l.optInt("id"))) { JSONObject u = e.optBoolean("won") ? b.find("users", e.optInt("user_id")) : null; if (u != null) winners.put(Community.authorJson(u)); }
        return o.put("status", Store.lotteryStatus(l)).put("entry_count", b.where("lottery_entries", "lottery_id", l.optInt("id")).size()).put("winners", winners);
    }

    static JSONObject lotterySave(Backend b, Req r) throws Exception {
        JSONObject l = r.integer("id", 0) > 0 ? row(b, "lotteries", r.integer("id", 0)) : new JSONObject().put("created_at", Backend.now());
        if ("drawn".equals(l.optString("status"))) throw new Fail(400, "已开奖的抽奖不能再编辑");
        if (r.str("title").trim().length() == 0 || r.str("prize").trim().length() == 0) throw new Fail(400, "请填写标题和奖品");
        String ends = r.str("ends_at").trim();
        if (ends.length() > 0 && !ends.matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}(:\\d{2})?)?")) throw new Fail(400, "结束时间格式应为 YYYY-MM-DD HH:mm:ss");
        l.put("title", r.str("title").trim()).put("prize", r.str("prize").trim()).put("winner_count", Math.max(1, r.integer("winner_count", 1))).put("ends_at", ends)
                .put("description", r.str("description")).put("status", r.bool("active") ? "active" : "closed");
        if (!l.has("id")) b.insert("lotteries", l);
        return msg("抽奖已保存");
    }

    static JSONObject lotteryDraw(Backend b, Req r) throws Exception {
        JSONObject l = row(b, "lotteries", r.integer("id", 0));
        if ("drawn".equals(l.optString("status"))) throw new Fail(400, "该抽奖已经开奖");
        List<JSONObject> entries = b.where("lottery_entries", "lottery_id", l.getInt("id"));
        if (entries.isEmpty()) throw new Fail(400, "还没有人参与，不能开奖");
        Collections.shuffle(entries, new java.security.SecureRandom());
        int won = Math.min(l.optInt("winner_count", 1), entries.size());
        for (int i = 0; i < entries.size(); i++) {
            entries.get(i).put("won", i < won);
            if (i < won) Community.event(b, entries.get(i).optInt("user_id"), null, "lottery_win", new JSONObject().put("title", l.optString("title")).put("prize", l.optString("prize")));
        }
        l.put("status", "drawn");
        return msg("已开奖，" + won + " 位用户中奖");
    }

    // ---- store

    public static int rate(Backend b) throws Exception { return settings(b, "store").optInt("points_per_yuan", 100); }

    static int pointsPrice(Backend b, String price) throws Exception { return (int) Math.ceil(new java.math.BigDecimal(price).doubleValue() * rate(b)); }

    static JSONObject rateSave(Backend b, Req r) throws Exception {
        int rate = r.integer("points_per_yuan", 0);
        if (rate < 1) throw new Fail(400, "比例至少为 1");
        settings(b, "store").put("points_per_yuan", rate);
        for (JSONObject p : b.table("store_products")) p.put("points_price", pointsPrice(b, p.optString("price", "0")));
        audit(b, r, r.admin(), "store_points_rate_save", new JSONObject().put("points_per_yuan", rate));
        return msg("积分比例已保存");
    }

    static JSONObject store(Backend b) throws Exception {
        JSONArray orders = new JSONArray();
        for (JSONObject o : newest(b, "store_orders")) {
            JSONObject u = b.find("users", o.optInt("user_id"));
            orders.put(Store.texts(new JSONObject(o.toString()).put("user", u == null ? JSONObject.NULL : Community.authorJson(u)), o));
        }
        return new JSONObject().put("items", rows(sorted(b, "store_products"))).put("orders", orders);
    }

    static JSONObject productSave(Backend b, Req r) throws Exception {
        JSONObject p = r.integer("id", 0) > 0 ? row(b, "store_products", r.integer("id", 0)) : new JSONObject().put("sales", 0);
        if (r.str("title").trim().length() == 0) throw new Fail(400, "请填写商品名称");
        String price = r.str("price").trim();
        try { if (new java.math.BigDecimal(price).signum() < 0) throw new NumberFormatException(); } catch (NumberFormatException e) { throw new Fail(400, "价格格式不正确"); }
        price = new java.math.BigDecimal(price).setScale(2, java.math.RoundingMode.HALF_UP).toPlainString();
        boolean auto = "auto".equals(r.str("delivery_type"));
        LinkedHashSet<String> keys = new LinkedHashSet<>();
        for (String line : r.str("delivery_content").replace("\r", "\n").split("\n")) if (line.trim().length() > 0) keys.add(line.trim());
        p.put("title", r.str("title").trim()).put("subtitle", r.str("subtitle").trim()).put("category", r.str("category").trim()).put("price", price)
                .put("sort_order", r.integer("sort_order", 100)).put("description", r.str("description")).put("delivery_type", auto ? "auto" : "manual")
                .put("allow_points", r.bool("allow_points")).put("active", r.bool("active")).put("points_price", pointsPrice(b, price))
                .put("delivery_content", auto ? String.join("\n", keys) : r.str("delivery_content"))
                .put("stock", auto ? keys.size() : r.integer("stock", -1));
        if (r.str("image_base64").length() > 0) p.put("image_url", image(b, r, "image_base64"));
        if (!p.has("id")) b.insert("store_products", p);
        return msg("商品已保存");
    }

    static JSONObject order(Backend b, Req r, String status) throws Exception {
        JSONObject o = b.first("store_orders", "order_no", r.str("order_no"));
        if (o == null) throw new Fail(404, "订单不存在");
        if (!status.equals(o.optString("status"))) throw new Fail(400, "订单状态已变化，请刷新");
        return o;
    }

    static void deliver(JSONObject o, String content) throws Exception { o.put("status", "fulfilled").put("delivery_content", content); }

    /** Payment confirmed by hand, as a verified payment would: Store.paid takes the stock and hands out an automatic product's next key. */
    static JSONObject markPaid(Backend b, JSONObject o) throws Exception {
        JSONObject p = b.find("store_products", o.optInt("product_id"));
        if (p != null) Store.paid(p, o); else o.put("status", "paid");
        return msg("已确认到账");
    }

    // ---- site settings

    static final String[][] SITE = {{"daily_checkin_points", "10"}, {"member_cost", "300"}, {"member_days", "30"}, {"referral_reward_points", "20"}, {"referral_new_user_points", "20"},
            {"referral_daily_limit", "20"}, {"rich_top_count", "10"}, {"new_post_hours", "72"}, {"hot_view_threshold", "100"}, {"hot_like_threshold", "10"},
            {"featured_score_threshold", "300"}, {"app_version_code", "1"}};

    static JSONObject siteSettings(Backend b) throws Exception {
        JSONObject s = settings(b, "site"), o = new JSONObject(s.toString());
        for (String[] kv : SITE) if (!o.has(kv[0])) o.put(kv[0], Integer.parseInt(kv[1]));
        if (!o.has("level_thresholds_text")) o.put("level_thresholds_text", "0,50,120,250,500,900,1500,2500,4000,6500");
        if (!o.has("referral_enabled")) o.put("referral_enabled", true);
        int rewarded = 0;
        for (JSONObject x : b.table("referrals")) rewarded += x.optInt("reward");
        return o.put("referral_success_count", b.table("referrals").size()).put("referral_rewarded_points", rewarded)
                .put("referral_click_count", s.optInt("referral_click_count")).put("referral_download_count", s.optInt("referral_download_count"));
    }

    static JSONObject settingsSave(Backend b, Req r) throws Exception {
        if (!"settings_save".equals(r.str("action"))) throw new Fail(400, "未知操作");
        String[] levels = r.str("level_thresholds").split(",");
        if (levels.length != 10) throw new Fail(400, "等级门槛需要10个数字");
        int last = -1; StringBuilder text = new StringBuilder();
        for (String l : levels) {
            int v; try { v = Integer.parseInt(l.trim()); } catch (Exception e) { throw new Fail(400, "等级门槛只能填写数字"); }
            if (v <= last) throw new Fail(400, "等级门槛必须从小到大");
            last = v; text.append(text.length() > 0 ? "," : "").append(v);
        }
        JSONObject s = settings(b, "site").put("level_thresholds_text", text.toString());
        for (String[] kv : SITE) s.put(kv[0], Math.max(0, r.integer(kv[0], Integer.parseInt(kv[1]))));
        for (String k : new String[]{"app_version_name", "app_update_message", "app_apk_url"}) s.put(k, r.str(k).trim());
        for (String k : new String[]{"referral_enabled", "app_update_enabled", "app_force_update"}) s.put(k, r.bool(k));
        b.config.put("invite_reward_points", s.getBoolean("referral_enabled") ? s.getInt("referral_reward_points") : 0);
        audit(b, r, r.admin(), "settings_save", new JSONObject().put("app_version_code", s.getInt("app_version_code")));
        return msg("设置已保存");
    }

    // ---- operations centre (admin_v4.php)

    static JSONObject overview(Backend b) throws Exception {
        JSONObject qq = settings(b, "qq_login");
        boolean ready = qq.optBoolean("enabled") && qq.optString("app_id").length() > 0 && qq.optString("app_key").length() > 0;
        JSONObject login = new JSONObject().put("enabled", qq.optBoolean("enabled")).put("app_id", qq.optString("app_id")).put("app_key_saved", qq.optString("app_key").length() > 0)
                .put("callback_url", b.url() + "api/v1/qq_login_callback.php").put("ready", ready)
                .put("status_text", ready ? "已启用，登录页已开放QQ登录" : qq.optBoolean("enabled") ? "已启用，但 AppID 或 AppKey 未填写" : "等待配置");
        JSONArray reports = new JSONArray(), software = new JSONArray();
        for (JSONObject x : b.where("reports", "status", "pending")) reports.put(x);
        for (JSONObject s : newest(b, "software")) { JSONObject u = b.find("users", s.optInt("user_id")); software.put(new JSONObject(s.toString()).put("publisher", u == null ? JSONObject.NULL : Community.authorJson(u))); }
        JSONObject d = dashboard(b, null);
        return new JSONObject().put("stats", d.getJSONObject("stats")).put("integrity", d.getJSONObject("integrity")).put("qq_login", login)
                .put("ads", rows(b.table("ads"))).put("reports", reports).put("software", software).put("audit", latest(b, "audit", 15));
    }

    static JSONObject adSave(Backend b, Req r) throws Exception {
        JSONObject a = r.integer("id", 0) > 0 ? row(b, "ads", r.integer("id", 0)) : new JSONObject().put("impressions", 0).put("clicks", 0);
        if (r.str("title").trim().length() == 0) throw new Fail(400, "请填写广告标题");
        if (!a.has("id") && r.str("image_base64").length() == 0) throw new Fail(400, "请上传广告图片");
        String place = r.str("placement");
        a.put("title", r.str("title").trim()).put("description", r.str("description").trim()).put("link_url", r.str("link_url").trim())
                .put("placement", place.matches("all|home|boards|discover|profile|post|chat") ? place : "all").put("enabled", r.bool("enabled"));
        if (r.str("image_base64").length() > 0) a.put("image_url", image(b, r, "image_base64"));
        if (!a.has("id")) b.insert("ads", a);
        return msg("广告已保存");
    }

    static JSONObject reportReview(Backend b, Req r) throws Exception {
        JSONObject x = row(b, "reports", r.integer("report_id", 0));
        String status = r.str("status");
        if (!status.matches("resolved|rejected")) throw new Fail(400, "未知处理结果");
        x.put("status", status).put("note", r.str("note"));
        return msg("resolved".equals(status) ? "举报已处理" : "举报已驳回");
    }

    static JSONObject contentFilter(Backend b, Req r) throws Exception {
        JSONArray words = new JSONArray();
        for (String w : r.str("words").split("[,，\\s]+")) if (w.trim().length() > 0) words.put(w.trim());
        if (r.bool("enabled") && words.length() == 0) throw new Fail(400, "请填写至少一个敏感词");
        settings(b, "content_filter").put("enabled", r.bool("enabled")).put("words", words).put("replacement", r.str("replacement").length() > 0 ? r.str("replacement") : "***");
        return msg(r.bool("enabled") ? "已启用内容过滤，共 " + words.length() + " 个词" : "内容过滤已关闭");
    }

    /** A copy of every table but the sessions and mailed challenges, with two-step secrets left out. */
    static JSONObject backup(Backend b) throws Exception {
        JSONObject data = new JSONObject(); int count = 0;
        for (String t : b.tableNames()) {
            if (t.equals("sessions") || t.equals("challenges") || t.equals("backups")) continue;
            JSONArray rows = new JSONArray();
            for (JSONObject x : b.table(t)) { JSONObject c = new JSONObject(x.toString()); c.remove("totp_secret"); rows.put(c); count++; }
            data.put(t, rows);
        }
        byte[] bytes = data.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
        b.insert("backups", new JSONObject().put("url", b.saveFile(bytes, "backup.json", "application/json")).put("size", bytes.length).put("created_at", Backend.now()));
        return msg("备份已创建，共 " + count + " 条记录");
    }

    static JSONObject eventCreate(Backend b, Req r) throws Exception {
        if (r.str("title").trim().length() == 0) throw new Fail(400, "请填写活动标题");
        b.insert("community_events", new JSONObject().put("title", r.str("title").trim()).put("description", r.str("description")).put("ends_at", r.str("ends_at").trim())
                .put("reward", r.str("reward").trim()).put("status", "active").put("created_at", Backend.now()));
        return msg("活动已发布");
    }

    static JSONObject qqSave(Backend b, Req r) throws Exception {
        JSONObject qq = settings(b, "qq_login");
        if (r.str("app_id").length() > 0 && !r.str("app_id").matches("[0-9]+")) throw new Fail(400, "AppID 只能是数字");
        qq.put("enabled", r.bool("enabled")).put("app_id", r.str("app_id"));
        if (r.str("app_key").length() > 0) qq.put("app_key", r.str("app_key"));
        return msg("QQ登录设置已保存");
    }
}
