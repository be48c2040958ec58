/*
 * Registers handlers on a Backend for store, sponsor, lottery, software-centre, ecosystem and
 * avatar-gallery requests; every handler reads and changes in-memory JSON rows through Backend's
 * table, find, where, first, insert and delete helpers. media runs first and turns "#RRGGBB" or
 * "file:" seed values into saved files, but only in rows that exist when register is called. The
 * store.php and software_v53.php routes pick a list, detail or order view by which request
 * parameters are non-empty. buy and lotteryJoin lock on the Backend, so their stock, points and
 * single-entry checks happen together with their inserts. Which software rows a caller may see is
 * decided by visible, and approved passes that check on to the download, rate, favourite,
 * subscribe, resource-test and takeover actions.
 */
package stub.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import stub.backend.Backend.Fail;
import stub.backend.Backend.Req;

/**
 * Part of the backend stand-in: the store (products, orders, points), sponsors, lotteries, the
 * software centre, the ecosystem screens (resource tests, follow feed, invite tree, decorations,
 * highlights, board templates, takeovers) and the avatar gallery. The billing side is a plain
 * stand-in page per money order that answers unpaid; only an admin mark (or test code) pays one.
 */
public final class Store {
    private Store() {}

    static void register(Backend b) throws Exception {
        media(b, "store_products", "image_url");
        media(b, "sponsor_settings", "wechat_qr_url", "alipay_qr_url");
        media(b, "software", "icon_url", "download_url");
        media(b, "avatar_categories", "image");
        media(b, "avatars", "image");
        b.route("store.php", r -> r.str("orders").length() > 0 ? orders(b, r) : r.str("id").length() > 0 ? product(b, r) : products(b, r));
        b.action("store.php", "buy", r -> buy(b, r));
        b.action("store.php", "clear_pending_orders", r -> clearPending(b, r));
        b.route("sponsor.php", r -> sponsors(b, r));
        b.route("sponsor_submit.php", r -> sponsorSubmit(b, r));
        b.route("lottery.php", r -> lotteries(b, r));
        b.action("lottery.php", "join", r -> lotteryJoin(b, r));
        b.route("software_v53.php", r -> r.str("id").length() > 0 ? softwareDetail(b, r) : softwareList(b, r));
        b.action("software_v53.php", "download", r -> softwareDownload(b, r));
        b.action("software_v53.php", "rate", r -> softwareRate(b, r));
        b.action("software_v53.php", "favorite", r -> softwareFavorite(b, r));
        b.action("software_v53.php", "delete", r -> softwareDelete(b, r));
        b.action("software_v53.php", "publish", r -> softwarePublish(b, r, false));
        b.action("software_v53.php", "update", r -> softwarePublish(b, r, true));
        String eco = "ecosystem_v54.php";
        b.action(eco, "home", r -> home(b, r));
        b.action(eco, "resources", r -> resources(b, r));
        b.action(eco, "resource_test", r -> resourceTest(b, r));
        b.action(eco, "resource_subscribe", r -> new JSONObject().put("subscribed", Community.toggleRow(b, "software_subscriptions", "software_id", approved(b, r, r.user()).getInt("id"), r.user())).put("message", "已更新订阅"));
        b.action(eco, "takeover_request", r -> takeoverRequest(b, r));
        b.action(eco, "takeover_list", r -> takeoverList(b, r));
        b.action(eco, "takeover_review", r -> takeoverReview(b, r));
        b.action(eco, "follow_feed", r -> followFeed(b, r));
        b.action(eco, "invite_tree", r -> inviteTree(b, r));
        b.action(eco, "decoration", r -> { JSONObject u = r.user(); return new JSONObject().put("avatar_frame_id", u.optInt("avatar_frame_id")).put("cover_preset_id", u.optInt("cover_preset_id")); });
        b.action(eco, "decoration_save", r -> decorationSave(b, r));
        b.action(eco, "highlight_set", r -> highlightSet(b, r));
        b.action(eco, "board_template_save", r -> templateSave(b, r));
        b.action(eco, "board_template", r -> { JSONObject t = b.first("board_templates", "board_id", r.integer("board_id", 0)); return t == null ? new JSONObject() : new JSONObject().put("item", new JSONObject().put("post_type", t.optString("post_type")).put("template", t.optString("template"))); });
        b.action("avatar_gallery.php", "categories", r -> avatarCategories(b));
        b.action("avatar_gallery.php", "list", r -> avatarList(b, r));
    }

    // ---- seed media: "#RRGGBB" becomes a plain PNG of that colour, "file:name" a stand-in file, both served by the backend

    static void media(Backend b, String table, String... keys) throws Exception {
        for (JSONObject row : b.table(table)) for (String k : keys) {
            String v = row.optString(k);
            if (v.startsWith("#")) row.put(k, b.saveFile(png(Integer.parseInt(v.substring(1), 16)), table + "-" + row.optInt("id") + ".png", "image/png"));
            else if (v.startsWith("file:")) row.put(k, b.saveFile(("stand-in file " + v.substring(5)).getBytes(StandardCharsets.UTF_8), v.substring(5), "application/octet-stream"));
        }
    }

    static byte[] png(int rgb) throws Exception {
        BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 96; x++) for (int y = 0; y < 96; y++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream(); ImageIO.write(img, "png", out); return out.toByteArray();
    }

    static int userId(JSONObject u) { return u == null ? 0 : u.optInt("id"); }

    // ---- store: products, buying, orders

    static String money(double v) { return String.format("%.2f", v); }

    static JSONObject productJson(JSONObject p) throws Exception {
        JSONObject o = new JSONObject();
        for (String k : new String[]{"id", "title", "subtitle", "category", "description", "image_url", "points_price", "sales"}) if (p.has(k)) o.put(k, p.get(k));
        return o.put("price_text", "¥" + money(p.optDouble("price", 0))).put("allow_points", p.optBoolean("allow_points")).put("stock", p.optInt("stock", -1));
    }

    static JSONObject products(Backend b, Req r) throws Exception {
        String cat = r.str("category").trim();
        JSONArray cats = new JSONArray().put("全部"), items = new JSONArray();
        List<String> seen = new ArrayList<>();
        for (JSONObject p : b.table("store_products")) {
            if (!p.optBoolean("active")) continue;
            String c = p.optString("category");
            if (c.length() > 0 && !seen.contains(c)) { seen.add(c); cats.put(c); }
            if (cat.length() == 0 || "全部".equals(cat) || cat.equals(c)) items.put(productJson(p));
        }
        return new JSONObject().put("categories", cats).put("items", items);
    }

    static JSONObject product(Backend b, Req r) throws Exception {
        JSONObject p = b.find("store_products", r.integer("id", 0));
        return p == null || !p.optBoolean("active") ? new JSONObject() : new JSONObject().put("item", productJson(p));
    }

    static JSONObject buy(Backend b, Req r) throws Exception {
        JSONObject u = r.user();
        String payType = r.str("pay_type");
        synchronized (b) {
            JSONObject p = b.find("store_products", r.integer("product_id", 0));
            if (p == null || !p.optBoolean("active")) throw new Fail(404, "商品不存在或已下架");
            if (p.optInt("stock", -1) == 0) throw new Fail(400, "商品已售罄");
            boolean points = "points".equals(payType);
            if (!points && !payType.matches("alipay|wechat|qq")) throw new Fail(400, "不支持的支付方式");
            if (points && !p.optBoolean("allow_points")) throw new Fail(400, "该商品不支持积分兑换");
            if (points && u.has("payment_hash") && !Accounts.checkSecret(u, "payment", r.str("payment_password"))) throw new Fail(400, "支付密码错误");
            int cost = p.optInt("points_price");
            if (points && (cost <= 0 || u.optInt("points") < cost)) throw new Fail(400, "积分不足，当前积分 " + u.optInt("points"));
            JSONObject order = new JSONObject().put("user_id", userId(u)).put("product_id", p.getInt("id")).put("product_title", p.optString("title"))
                    .put("pay_type", payType).put("points_amount", points ? cost : 0).put("amount", money(p.optDouble("price", 0))).put("created_at", Backend.now());
            b.insert("store_orders", order);
            order.put("order_no", Backend.now().replaceAll("[^0-9]", "") + String.format("%04d", order.getInt("id")));
            if (!points) {
                order.put("status", "pending");
                String page = "<!doctype html><meta charset=\"utf-8\"><title>收银台</title><h2>订单 " + order.getString("order_no") + "</h2><p>" + p.optString("title") + " · ¥" + order.getString("amount")
                        + "</p><p>支付状态：未支付</p><p>这是支付服务的替身页面，不会收款；订单保持待支付，直到管理员确认到账。</p>";
                String payUrl = b.saveFile(page.getBytes(StandardCharsets.UTF_8), "pay-" + order.getString("order_no") + ".html", "text/html; charset=utf-8");
                return new JSONObject().put("message", "订单已创建，请完成支付").put("order_no", order.getString("order_no")).put("pay_url", payUrl).put("user", Accounts.userJson(b, u));
            }
            u.put("points", u.optInt("points") - cost);
            paid(p, order);
            return new JSONObject().put("message", "兑换成功").put("order_no", order.getString("order_no")).put("user", Accounts.userJson(b, u));
        }
    }

    /** A paid order takes one unit of stock; an automatic product hands out its next card key at once. */
    static void paid(JSONObject p, JSONObject order) throws Exception {
        order.put("status", "paid");
        if (p.optInt("stock", -1) > 0) p.put("stock", p.optInt("stock") - 1);
        p.put("sales", p.optInt("sales") + 1);
        if ("auto".equals(p.optString("delivery_type"))) {
            String[] keys = p.optString("delivery_content").split("\n", 2);
            if (keys[0].trim().length() > 0) { order.put("delivery_content", keys[0].trim()).put("status", "fulfilled"); p.put("delivery_content", keys.length > 1 ? keys[1] : ""); }
        }
    }

    static JSONObject orders(Backend b, Req r) throws Exception {
        JSONObject u = r.user();
        List<JSONObject> rows = b.where("store_orders", "user_id", userId(u));
        rows.sort(Comparator.comparingInt((JSONObject o) -> o.optInt("id")).reversed());
        JSONArray items = new JSONArray();
        for (JSONObject o : rows) {
            JSONObject v = new JSONObject();
            for (String k : new String[]{"order_no", "product_title", "status", "pay_type", "points_amount", "amount", "created_at"}) v.put(k, o.opt(k));
            texts(v, o);
            boolean delivered = "paid".equals(o.optString("status")) || "fulfilled".equals(o.optString("status"));
            v.put("delivery_content", delivered ? o.optString("delivery_content") : "");
            items.put(v);
        }
        return new JSONObject().put("items", items);
    }

    /** The order's status and payment kind in words, put on its view. */
    static JSONObject texts(JSONObject v, JSONObject o) throws Exception {
        Map<String, String> status = Map.of("pending", "待支付", "paid", "已付款", "fulfilled", "已发货", "cancelled", "已取消");
        Map<String, String> pay = Map.of("points", "积分兑换", "alipay", "支付宝", "wechat", "微信支付", "qq", "QQ钱包");
        return v.put("status_text", status.getOrDefault(o.optString("status"), o.optString("status"))).put("pay_type_text", pay.getOrDefault(o.optString("pay_type"), o.optString("pay_type")));
    }

    static JSONObject clearPending(Backend b, Req r) throws Exception {
        int n = 0;
        for (JSONObject o : b.where("store_orders", "user_id", userId(r.user()))) if ("pending".equals(o.optString("status"))) { b.delete("store_orders", o); n++; }
        return new JSONObject().put("message", n == 0 ? "没有待支付订单" : "已清除 " + n + " 个待支付订单");
    }

    // ---- sponsors: a submission stays pending until an admin approves it

    static JSONObject sponsors(Backend b, Req r) throws Exception {
        JSONObject u = r.userOrNull();
        JSONObject s = Admin.sponsorPage(b);
        Map<Integer, JSONObject> byUser = new LinkedHashMap<>();
        double total = 0, mine = 0; int pending = 0;
        List<JSONObject> rows = new ArrayList<>(b.table("sponsors"));
        rows.sort(Comparator.comparing((JSONObject x) -> x.optString("created_at")).reversed());
        for (JSONObject x : rows) {
            if (u != null && x.optInt("user_id") == userId(u) && "pending".equals(x.optString("status"))) pending++;
            if (!"approved".equals(x.optString("status"))) continue;
            double amount = x.optDouble("amount", 0); total += amount;
            if (u != null && x.optInt("user_id") == userId(u)) mine += amount;
            JSONObject g = byUser.get(x.optInt("user_id"));
            if (g == null) {
                JSONObject who = b.find("users", x.optInt("user_id"));
                g = new JSONObject().put("user", who == null ? JSONObject.NULL : Community.authorJson(who)).put("channel", x.optString("channel")).put("created_at", x.optString("created_at"))
                        .put("message", x.optString("message")).put("record_count", 0).put("amount", 0.0);
                byUser.put(x.optInt("user_id"), g);
            }
            g.put("record_count", g.getInt("record_count") + 1).put("amount", g.getDouble("amount") + amount);
        }
        List<JSONObject> list = new ArrayList<>(byUser.values());
        list.sort(Comparator.comparingDouble((JSONObject g) -> g.optDouble("amount")).reversed());
        JSONObject out = Backend.page(list, r, g -> g);
        JSONObject settings = new JSONObject();
        for (String k : new String[]{"title", "description", "wechat_qr_url", "alipay_qr_url"}) settings.put(k, s.optString(k));
        return out.put("settings", settings).put("stats", new JSONObject().put("total_amount", total).put("sponsor_count", byUser.size()))
                .put("my_total", mine).put("my_pending_count", pending);
    }

    static JSONObject sponsorSubmit(Backend b, Req r) throws Exception {
        JSONObject u = r.user();
        double amount;
        try { amount = Double.parseDouble(r.str("amount").trim()); } catch (Exception e) { amount = 0; }
        if (!(amount > 0) || amount > 100000) throw new Fail(400, "赞助金额无效");
        if (!r.str("channel").matches("wechat|alipay|other")) throw new Fail(400, "请选择付款方式");
        if (r.str("message").length() > 100) throw new Fail(400, "留言最多100字");
        JSONObject row = new JSONObject().put("user_id", userId(u)).put("amount", amount).put("channel", r.str("channel")).put("message", r.str("message").trim())
                .put("status", "pending").put("created_at", Backend.now());
        byte[] proof = r.files.get("proof");
        if (proof != null) {
            if (proof.length > 2 * 1024 * 1024) throw new Fail(400, "付款截图不能超过2MB");
            row.put("proof_url", b.saveFile(proof, "proof.jpg", "image/jpeg"));
        }
        b.insert("sponsors", row);
        return new JSONObject().put("message", "赞助记录已提交，管理员确认后显示");
    }

    // ---- lotteries: one entry per user while active; the admin draws

    static String lotteryStatus(JSONObject l) {
        String s = l.optString("status", "active");
        return "active".equals(s) && l.optString("ends_at").length() > 0 && l.optString("ends_at").compareTo(Backend.now()) <= 0 ? "ended" : s;
    }

    static JSONObject lotteries(Backend b, Req r) throws Exception {
        JSONObject u = r.userOrNull();
        JSONArray items = new JSONArray();
        List<JSONObject> rows = new ArrayList<>(b.table("lotteries"));
        rows.sort(Comparator.comparingInt((JSONObject l) -> l.optInt("id")).reversed());
        for (JSONObject l : rows) {
            List<JSONObject> entries = b.where("lottery_entries", "lottery_id", l.getInt("id"));
            JSONArray winners = new JSONArray(); boolean joined = false;
            for (JSONObject e : entries) {
                if (e.optInt("user_id") == userId(u)) joined = true;
                JSONObject w = e.optBoolean("won") ? b.find("users", e.optInt("user_id")) : null;
                if (w != null) winners.put(new JSONObject().put("nickname", Community.name(w)));
            }
            JSONObject o = new JSONObject();
            for (String k : new String[]{"id", "title", "prize", "description", "ends_at", "winner_count"}) if (l.has(k)) o.put(k, l.get(k));
            items.put(o.put("status", lotteryStatus(l)).put("entry_count", entries.size()).put("winners", winners).put("joined", joined));
        }
        return new JSONObject().put("items", items);
    }

    static JSONObject lotteryJoin(Backend b, Req r) throws Exception {
        JSONObject u = r.user();
        synchronized (b) {
            JSONObject l = b.find("lotteries", r.integer("lottery_id", 0));
            if (l == null) throw new Fail(404, "抽奖活动不存在");
            if (!"active".equals(lotteryStatus(l))) throw new Fail(400, "抽奖活动已结束");
            if (Community.pairRow(b, "lottery_entries", "lottery_id", l.getInt("id"), u) != null) throw new Fail(400, "你已经参与过这个抽奖");
            b.insert("lottery_entries", new JSONObject().put("lottery_id", l.getInt("id")).put("user_id", userId(u)).put("won", false).put("created_at", Backend.now()));
        }
        return new JSONObject().put("message", "参与成功，等待开奖");
    }

    // ---- software centre: approved entries are public, pending and rejected ones only their publisher's (and admins')

    static boolean canEdit(JSONObject s, JSONObject u) { return u != null && (s.optInt("user_id") == userId(u) || u.optBoolean("is_admin")); }

    static JSONObject softwareJson(Backend b, JSONObject s) throws Exception {
        JSONObject o = new JSONObject();
        for (String k : new String[]{"id", "name", "icon_url", "version_name", "size_text", "downloads", "category", "developer"}) o.put(k, s.opt(k) == null ? "" : s.get(k));
        List<JSONObject> ratings = b.where("software_ratings", "software_id", s.getInt("id"));
        double sum = 0; for (JSONObject x : ratings) sum += x.optInt("rating");
        o.put("downloads", s.optInt("downloads")).put("rating_count", ratings.size()).put("rating_average", ratings.isEmpty() ? 0 : Math.round(sum * 10 / ratings.size()) / 10.0)
                .put("favorite_count", b.where("software_favorites", "software_id", s.getInt("id")).size());
        JSONObject pub = b.find("users", s.optInt("user_id"));
        if (pub != null) o.put("publisher", new JSONObject().put("id", pub.getInt("id")).put("nickname", Community.name(pub)));
        return o;
    }

    static List<JSONObject> newest(List<JSONObject> rows) { List<JSONObject> out = new ArrayList<>(rows); out.sort(Comparator.comparingInt((JSONObject s) -> s.optInt("id")).reversed()); return out; }

    static JSONObject softwareList(Backend b, Req r) throws Exception {
        if (r.str("favorites").length() > 0) {
            JSONObject u = r.user(); List<JSONObject> rows = new ArrayList<>();
            for (JSONObject f : newest(b.where("software_favorites", "user_id", userId(u)))) { JSONObject s = b.find("software", f.optInt("software_id")); if (s != null && "approved".equals(s.optString("status"))) rows.add(s); }
            return page(b, rows, r);
        }
        boolean own = r.str("mine").length() > 0;
        JSONObject u = own ? r.user() : r.userOrNull();
        String q = r.str("q").trim().toLowerCase();
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject s : newest(b.table("software"))) {
            if (own ? s.optInt("user_id") != userId(u) : !"approved".equals(s.optString("status"))) continue;
            if (q.length() > 0 && !(s.optString("name") + "\n" + s.optString("developer") + "\n" + s.optString("category")).toLowerCase().contains(q)) continue;
            rows.add(s);
        }
        return page(b, rows, r);
    }

    static JSONObject page(Backend b, List<JSONObject> rows, Req r) throws Exception {
        return Backend.page(rows, r, s -> { try { return softwareJson(b, s); } catch (Exception e) { throw new RuntimeException(e); } });
    }

    /** The entry the caller may see: approved, or their own (admins see all); else null. */
    static JSONObject visible(Backend b, int id, JSONObject u) {
        JSONObject s = b.find("software", id);
        return s != null && ("approved".equals(s.optString("status")) || canEdit(s, u)) ? s : null;
    }

    static JSONObject softwareDetail(Backend b, Req r) throws Exception {
        JSONObject u = r.userOrNull(), s = visible(b, r.integer("id", 0), u);
        if (s == null) return new JSONObject();
        JSONObject o = softwareJson(b, s);
        JSONObject rating = Community.pairRow(b, "software_ratings", "software_id", s.getInt("id"), u);
        o.put("description", s.optString("description")).put("screenshots", s.optJSONArray("screenshots") == null ? new JSONArray() : s.getJSONArray("screenshots"))
                .put("status", s.optString("status")).put("status_text", Map.of("approved", "已上架", "pending", "审核中", "rejected", "未通过审核").getOrDefault(s.optString("status"), s.optString("status")))
                .put("favorited", Community.pairRow(b, "software_favorites", "software_id", s.getInt("id"), u) != null).put("my_rating", rating == null ? 0 : rating.optInt("rating"))
                .put("can_edit", canEdit(s, u));
        if (canEdit(s, u)) o.put("download_url", s.optString("download_url"));
        return new JSONObject().put("item", o);
    }

    static JSONObject approved(Backend b, Req r, JSONObject u) throws Exception {
        JSONObject s = visible(b, r.integer("software_id", 0), u);
        if (s == null) throw new Fail(404, "软件不存在或仍在审核中");
        return s;
    }

    static JSONObject softwareDownload(Backend b, Req r) throws Exception {
        JSONObject s = approved(b, r, r.userOrNull());
        s.put("downloads", s.optInt("downloads") + 1);
        return new JSONObject().put("download_url", s.optString("download_url")).put("message", "开始下载");
    }

    static JSONObject softwareRate(Backend b, Req r) throws Exception {
        JSONObject u = r.user(), s = approved(b, r, u);
        int rating = r.integer("rating", 0);
        if (rating < 1 || rating > 5) throw new Fail(400, "评分必须是1到5星");
        JSONObject row = Community.pairRow(b, "software_ratings", "software_id", s.getInt("id"), u);
        if (row == null) b.insert("software_ratings", new JSONObject().put("software_id", s.getInt("id")).put("user_id", userId(u)).put("rating", rating));
        else row.put("rating", rating);
        return new JSONObject().put("message", "评分已保存");
    }

    static JSONObject softwareFavorite(Backend b, Req r) throws Exception {
        JSONObject u = r.user();
        boolean on = Community.toggleRow(b, "software_favorites", "software_id", approved(b, r, u).getInt("id"), u);
        return new JSONObject().put("favorited", on).put("message", on ? "已收藏，新版本发布时会提醒你" : "已取消收藏");
    }

    static JSONObject softwareDelete(Backend b, Req r) throws Exception {
        JSONObject u = r.user(), s = b.find("software", r.integer("software_id", 0));
        if (s == null || !canEdit(s, u)) throw new Fail(403, "只能删除自己发布的软件");
        b.delete("software", s);
        for (String t : new String[]{"software_ratings", "software_favorites", "software_subscriptions", "resource_tests", "takeovers"})
            for (JSONObject x : b.where(t, "software_id", s.getInt("id"))) b.delete(t, x);
        return new JSONObject().put("message", "软件已删除");
    }

    static JSONObject softwarePublish(Backend b, Req r, boolean update) throws Exception {
        JSONObject u = r.user();
        if (!b.config.optBoolean("software_publish_enabled", true)) throw new Fail(403, "软件发布暂时关闭");
        String name = r.str("name").trim(), url = r.str("download_url").trim();
        if (name.length() == 0) throw new Fail(400, "请填写软件名称");
        if (!url.matches("(?i)https?://\\S+")) throw new Fail(400, "请填写有效的下载链接");
        JSONObject s;
        if (update) { s = b.find("software", r.integer("software_id", 0)); if (s == null || !canEdit(s, u)) throw new Fail(403, "只能编辑自己发布的软件"); }
        else s = b.insert("software", new JSONObject().put("user_id", userId(u)).put("downloads", 0).put("created_at", Backend.now()));
        String before = s.optString("version_name");
        for (String k : new String[]{"version_name", "category", "developer", "size_text", "description"}) s.put(k, r.str(k).trim());
        if (update && !before.equals(s.getString("version_name")))
            for (JSONObject f : b.where("software_favorites", "software_id", s.getInt("id")))
                Community.event(b, f.optInt("user_id"), u, "software_update", new JSONObject().put("software_id", s.getInt("id")).put("body", name + " 发布了新版本 " + s.getString("version_name")));
        s.put("name", name).put("download_url", url).put("status", "pending").put("updated_at", Backend.now());
        byte[] icon = r.files.get("icon");
        if (icon != null) { if (icon.length > 2 * 1024 * 1024) throw new Fail(400, "图标不能超过2MB"); s.put("icon_url", b.saveFile(icon, "icon.jpg", "image/jpeg")); }
        return new JSONObject().put("id", s.getInt("id")).put("message", "已提交审核，通过后会出现在软件中心");
    }

    // ---- ecosystem

    /** Trust from the account's age, approved posts and resource tests: score 0-100 and a level. */
    public static JSONObject trust(Backend b, JSONObject u) throws Exception {
        int posts = 0; for (JSONObject p : b.where("posts", "user_id", userId(u))) if (Community.approved(p)) posts++;
        int tests = b.where("resource_tests", "user_id", userId(u)).size();
        int score = (int) Math.min(100, 10 + Math.min(30, days(u) / 10) + Math.min(40, 4 * posts) + Math.min(20, 5 * tests));
        return new JSONObject().put("score", score).put("level", score >= 80 ? "社区骨干" : score >= 50 ? "可信用户" : score >= 25 ? "活跃用户" : "新用户");
    }

    /** Whole days since the account was made. */
    static long days(JSONObject u) {
        try { return Math.max(0, (System.currentTimeMillis() - new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(u.optString("created_at")).getTime()) / 86400000L); } catch (Exception e) { return 0; }
    }

    static JSONObject home(Backend b, Req r) throws Exception {
        JSONObject u = r.userOrNull(), out = new JSONObject();
        if (u != null) out.put("trust", trust(b, u));
        List<JSONObject> hs = new ArrayList<>(b.table("highlights"));
        hs.sort(Comparator.comparingInt((JSONObject h) -> h.optInt("sort")));
        JSONArray highlights = new JSONArray();
        for (JSONObject h : hs) { JSONObject p = b.find("posts", h.optInt("post_id")); if (p != null && Community.approved(p)) highlights.put(Community.postJson(b, p, u, false)); }
        JSONArray curated = new JSONArray(); for (JSONObject c : b.table("ecosystem_curated")) curated.put(c);
        return out.put("highlights", highlights).put("curated", curated);
    }

    static JSONObject resources(Backend b, Req r) throws Exception {
        JSONObject u = r.userOrNull();
        String q = r.str("q").trim().toLowerCase();
        JSONArray items = new JSONArray();
        for (JSONObject s : newest(b.table("software"))) {
            if (!"approved".equals(s.optString("status")) || (q.length() > 0 && !s.optString("name").toLowerCase().contains(q))) continue;
            JSONArray dup = new JSONArray();
            for (JSONObject o : b.table("software"))
                if (o != s && "approved".equals(o.optString("status")) && key(o).equals(key(s))) dup.put(new JSONObject().put("id", o.getInt("id")).put("name", o.optString("name")));
            JSONObject pub = b.find("users", s.optInt("user_id"));
            items.put(new JSONObject().put("id", s.getInt("id")).put("name", s.optString("name")).put("version_name", s.optString("version_name"))
                    .put("publisher", new JSONObject().put("nickname", pub == null ? "" : pub.optString("nickname"))).put("ecosystem", ecosystem(b, s))
                    .put("subscribed", Community.pairRow(b, "software_subscriptions", "software_id", s.getInt("id"), u) != null).put("duplicates", dup));
        }
        return new JSONObject().put("items", items);
    }

    static String key(JSONObject s) { return s.optString("name").replaceAll("\\s+", "").toLowerCase(); }

    /** The tests of an entry: {label, positive_rate 0-100, test_count}. */
    public static JSONObject ecosystem(Backend b, JSONObject s) throws Exception {
        List<JSONObject> tests = b.where("resource_tests", "software_id", s.getInt("id"));
        int works = 0; for (JSONObject t : tests) if (t.optBoolean("works")) works++;
        int rate = tests.isEmpty() ? 0 : Math.round(works * 100f / tests.size());
        return new JSONObject().put("test_count", tests.size()).put("positive_rate", rate).put("label", tests.isEmpty() ? "暂无实测" : rate >= 60 ? "实测可用" : "兼容性存疑");
    }

    static JSONObject resourceTest(Backend b, Req r) throws Exception {
        JSONObject u = r.user(), s = approved(b, r, u);
        JSONObject row = Community.pairRow(b, "resource_tests", "software_id", s.getInt("id"), u);
        if (row == null) row = b.insert("resource_tests", new JSONObject().put("software_id", s.getInt("id")).put("user_id", userId(u)));
        row.put("works", r.bool("works")).put("device", r.str("device").trim()).put("note", r.str("note").trim()).put("created_at", Backend.now());
        return new JSONObject().put("message", "实测反馈已提交");
    }

    static JSONObject takeoverRequest(Backend b, Req r) throws Exception {
        JSONObject u = r.user(), s = approved(b, r, u);
        if (r.str("reason").trim().length() == 0) throw new Fail(400, "请填写申请理由");
        if (s.optInt("user_id") == userId(u)) throw new Fail(400, "这是你自己发布的资源");
        for (JSONObject t : b.where("takeovers", "software_id", s.getInt("id")))
            if (t.optInt("user_id") == userId(u) && "pending".equals(t.optString("status"))) throw new Fail(400, "你已提交过接管申请，请等待审核");
        b.insert("takeovers", new JSONObject().put("software_id", s.getInt("id")).put("user_id", userId(u)).put("reason", r.str("reason").trim()).put("status", "pending").put("created_at", Backend.now()));
        return new JSONObject().put("message", "接管申请已提交，等待管理员审核");
    }

    static JSONObject takeoverList(Backend b, Req r) throws Exception {
        r.admin();
        JSONArray items = new JSONArray();
        for (JSONObject t : newest(b.table("takeovers"))) {
            JSONObject s = b.find("software", t.optInt("software_id")), u = b.find("users", t.optInt("user_id"));
            items.put(new JSONObject().put("id", t.getInt("id")).put("status", t.optString("status")).put("reason", t.optString("reason"))
                    .put("software", new JSONObject().put("name", s == null ? "" : s.optString("name"))).put("requester", new JSONObject().put("nickname", u == null ? "" : u.optString("nickname"))));
        }
        return new JSONObject().put("items", items);
    }

    static JSONObject takeoverReview(Backend b, Req r) throws Exception {
        r.admin();
        JSONObject t = b.find("takeovers", r.integer("id", 0));
        if (t == null || !"pending".equals(t.optString("status"))) throw new Fail(400, "申请不存在或已处理");
        boolean approve = r.bool("approve");
        t.put("status", approve ? "approved" : "rejected");
        JSONObject s = b.find("software", t.optInt("software_id"));
        if (approve && s != null) s.put("user_id", t.optInt("user_id"));
        return new JSONObject().put("message", approve ? "已批准，申请人成为维护者" : "已拒绝申请");
    }

    /** Approved posts by authors the caller follows (table follows {follower_id, followee_id}), newest first. */
    static JSONObject followFeed(Backend b, Req r) throws Exception {
        JSONObject u = r.user();
        List<Integer> authors = new ArrayList<>();
        for (JSONObject f : b.where("follows", "follower_id", userId(u))) authors.add(f.optInt("followee_id"));
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject p : b.table("posts")) if (authors.contains(p.optInt("user_id")) && Community.approved(p)) rows.add(p);
        rows.sort(Comparator.comparing((JSONObject p) -> p.optString("created_at")).thenComparingInt(p -> p.optInt("id")).reversed());
        return Backend.page(rows, r, p -> { try { return Community.postJson(b, p, u, false).put("follow_reason", "关注的作者"); } catch (Exception e) { throw new RuntimeException(e); } });
    }

    /** The caller's invite relations (table referrals), two levels down; valid = verified and not banned. */
    static JSONObject inviteTree(Backend b, Req r) throws Exception {
        JSONObject u = r.user();
        JSONObject up = b.first("referrals", "invitee_id", userId(u));
        JSONObject inviter = up == null ? null : b.find("users", up.optInt("inviter_id"));
        JSONArray items = invitees(b, userId(u), 2);
        int valid = 0; for (int i = 0; i < items.length(); i++) if (items.getJSONObject(i).optBoolean("valid")) valid++;
        return new JSONObject().put("invite_code", u.optString("invite_code")).put("inviter", inviter == null ? JSONObject.NULL : Community.authorJson(inviter))
                .put("stats", new JSONObject().put("total", items.length()).put("valid", valid)).put("items", items);
    }

    static JSONArray invitees(Backend b, int inviterId, int depth) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject ref : b.where("referrals", "inviter_id", inviterId)) {
            JSONObject v = b.find("users", ref.optInt("invitee_id"));
            if (v == null) continue;
            boolean banned = Accounts.banned(v);
            boolean valid = v.optBoolean("email_verified") && !banned;
            JSONObject node = new JSONObject().put("user", Community.authorJson(v)).put("created_at", ref.optString("created_at")).put("valid", valid)
                    .put("status_text", valid ? "有效" : banned ? "已封禁" : "未验证");
            if (depth > 1) node.put("children", invitees(b, v.getInt("id"), depth - 1));
            out.put(node);
        }
        return out;
    }

    static JSONObject decorationSave(Backend b, Req r) throws Exception {
        JSONObject u = r.user();
        int frame = r.integer("avatar_frame_id", -1), cover = r.integer("cover_preset_id", -1);
        if (frame < 0 || frame > 53 || cover < 0 || cover > 12) throw new Fail(400, "装扮不存在");
        u.put("avatar_frame_id", frame).put("cover_preset_id", cover);
        return new JSONObject().put("message", "装扮已保存").put("user", Accounts.userJson(b, u));
    }

    static JSONObject highlightSet(Backend b, Req r) throws Exception {
        r.admin();
        int postId = r.integer("post_id", 0);
        if (b.find("posts", postId) == null) throw new Fail(400, "帖子不存在");
        JSONObject h = b.first("highlights", "post_id", postId);
        if (!r.bool("active")) { if (h != null) b.delete("highlights", h); return new JSONObject().put("message", "已取消精选"); }
        if (h == null) h = b.insert("highlights", new JSONObject().put("post_id", postId));
        h.put("sort", r.integer("sort", 0));
        return new JSONObject().put("message", "已加入社区精选");
    }

    static JSONObject templateSave(Backend b, Req r) throws Exception {
        r.admin();
        int boardId = r.integer("board_id", 0);
        if (b.find("boards", boardId) == null) throw new Fail(400, "板块不存在");
        if (!r.str("post_type").matches("discussion|resource|tutorial|help|share|announcement|wiki")) throw new Fail(400, "帖子类型无效");
        JSONObject t = b.first("board_templates", "board_id", boardId);
        if (t == null) t = b.insert("board_templates", new JSONObject().put("board_id", boardId));
        t.put("post_type", r.str("post_type")).put("template", r.str("template"));
        return new JSONObject().put("message", "板块模板已保存");
    }

    // ---- avatar gallery: categories and images, newest first

    static JSONObject avatarCategories(Backend b) throws Exception {
        JSONArray items = new JSONArray();
        for (JSONObject c : b.table("avatar_categories"))
            items.put(new JSONObject().put("_id", String.valueOf(c.getInt("id"))).put("name", c.optString("name")).put("thumb_url", c.optString("image")).put("url", c.optString("image")));
        return new JSONObject().put("items", items);
    }

    static JSONObject avatarList(Backend b, Req r) throws Exception {
        String cat = r.str("category_id");
        int skip = Math.max(0, r.integer("skip", 0)), limit = Math.max(1, Math.min(60, r.integer("limit", 24)));
        JSONArray items = new JSONArray(); int i = 0;
        for (JSONObject a : newest(b.table("avatars"))) {
            if (cat.length() > 0 && !cat.equals(String.valueOf(a.optInt("category_id")))) continue;
            if (i++ >= skip && items.length() < limit) items.put(new JSONObject().put("_id", String.valueOf(a.getInt("id"))).put("thumb_url", a.optString("image")).put("url", a.optString("image")));
        }
        return new JSONObject().put("items", items);
    }
}
