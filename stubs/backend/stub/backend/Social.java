/*
 * register maps each endpoint or endpoint action on the Backend to a handler here, and the
 * handlers change the rows they get from the Backend's tables with put() and no save call, taking
 * the caller from r.user(). Group handlers go through group() to check membership, or through
 * managed() to require an owner or admin role, before touching a group; private chat goes through
 * the friends check in chat(). Changes that concern another user are recorded by emit() as events.
 * sync() long-polls those events using their growing id as a cursor, and notices() lists the
 * non-chat ones, worded by text(). Chat read positions live in chat_reads under keys "u<id>" or
 * "g<id>": history() moves a position to the newest message, and conversations() counts unread
 * messages past it. referral() is not bound to a route; it takes the inviter and invitee user
 * rows.
 */
package stub.backend;

import static stub.backend.Community.name;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import stub.backend.Backend.Fail;
import stub.backend.Backend.Req;

/**
 * Part of the backend stand-in: friends and friend requests, groups with invites, management and
 * share links, chat (chat_v4.php), the event stream (sync_v53.php) with the notices kept from it,
 * and referral rewards. Only the recipient answers a request or invite, only members invite, read
 * or write a group, only friends chat privately; the privacy settings of AccountCenter are honoured.
 * Friends are Community's accepted friend_requests {from_user_id,to_user_id,status}; events
 * {user_id,type,data,read} are Community's too (Community.event). Tables here: groups,
 * group_members {group_id,user_id,role}, group_invites, group_join_requests, messages, chat_reads.
 */
public final class Social {
    private Social() {}

    static void register(Backend b) {
        b.route("friends.php", r -> { JSONObject me = r.user(); List<JSONObject> rows = friendsOf(b, me.getInt("id"));
            return r.bool("all") ? new JSONObject().put("items", list(rows, u -> person(b, u))) : Backend.page(rows, r, fn(u -> person(b, u))); });
        b.route("users_search.php", r -> search(b, r));
        b.route("friend_requests.php", r -> requests(b, r));
        b.route("friend_request_action.php", r -> answerRequest(b, r));
        b.route("group_create.php", r -> createGroup(b, r));
        b.route("group_invitable_friends.php", r -> invitable(b, r));
        b.route("group_invite_send.php", r -> { JSONObject me = r.user(); JSONObject g = group(b, r.integer("group_id", 0), me);
            if (invite(b, me, g, r.body.optJSONArray("member_ids")) == 0) throw new Fail(400, "没有可邀请的好友");
            return new JSONObject().put("message", "邀请已发送"); });
        b.route("group_invites.php", r -> invites(b, r));
        b.route("group_invite_action.php", r -> answerInvite(b, r));
        b.route("group_manage.php", r -> manage(b, r));
        b.action("group_manage.php", "update", r -> update(b, r));
        b.action("group_manage.php", "avatar", r -> { JSONObject g = managed(b, r, r.user()); byte[] f = r.files.get("avatar");
            if (f == null || f.length == 0) throw new Fail(400, "请选择图片");
            g.put("avatar_url", b.saveFile(f, "group_" + g.getInt("id") + ".jpg", "image/jpeg")); return new JSONObject().put("message", "群头像已更新"); });
        b.action("group_manage.php", "join_request", r -> joinRequest(b, r));
        b.action("group_manage.php", "set_admin", r -> setAdmin(b, r));
        b.action("group_manage.php", "remove_member", r -> removeMember(b, r));
        b.route("group_share.php", r -> share(b, r, false));
        b.action("group_share.php", "join", r -> share(b, r, true));
        b.action("chat_v4.php", "conversations", r -> conversations(b, r));
        b.action("chat_v4.php", "history", r -> history(b, r));
        b.action("chat_v4.php", "send", r -> send(b, r));
        b.action("chat_v4.php", "search", r -> find(b, r, false));
        b.action("chat_v4.php", "media", r -> find(b, r, true));
        b.route("sync_v53.php", r -> sync(b, r));
        b.route("notifications.php", r -> notices(b, r));
        b.action("notifications.php", "read_all", r -> { for (JSONObject n : b.where("events", "user_id", r.user().getInt("id"))) n.put("read", true); return new JSONObject(); });
        b.route("referral.php", r -> referralInfo(b, r));
    }

    interface View { JSONObject of(JSONObject row) throws Exception; }

    static JSONArray list(List<JSONObject> rows, View v) throws Exception { JSONArray a = new JSONArray(); for (JSONObject row : rows) a.put(v.of(row)); return a; }

    static java.util.function.Function<JSONObject, JSONObject> fn(View v) { return row -> { try { return v.of(row); } catch (Exception e) { throw new RuntimeException(e); } }; }

    /** Online: a session of the user was used in the last five minutes, unless the user hides it. */
    static boolean online(Backend b, int userId) throws Exception {
        if (!AccountCenter.privacy(b, userId).optBoolean("show_online")) return false;
        String since = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - 300000L));
        for (JSONObject s : b.where("sessions", "user_id", userId)) if (s.optString("last_used_at").compareTo(since) >= 0) return true;
        return false;
    }

    static JSONObject person(Backend b, JSONObject u) throws Exception {
        return Community.authorJson(u).put("online", online(b, u.getInt("id"))).put("custom_status", u.optString("custom_status"));
    }

    // ---- events and the notices kept from them

    static void emit(Backend b, int userId, String type, JSONObject data) throws Exception { Community.event(b, userId, null, type, data); }

    /** The notification kind a user may switch off (AccountCenter.notifies). */
    static String kind(String type) {
        if (type.endsWith("message")) return "messages";
        if (type.startsWith("friend_") || type.startsWith("group_")) return "social";
        return type.startsWith("moment_") || type.equals("mention") || type.equals("user_follow") || type.equals("post_review") ? "forum" : "system";
    }

    /** The caller's events after the cursor, waiting up to `wait` seconds (at most 25) for one; bootstrap only gives the cursor. Kinds switched off are passed over. */
    static JSONObject sync(Backend b, Req r) throws Exception {
        int me = r.user().getInt("id");
        long after = Math.max(0, (long) r.integer("after", 0));
        long until = System.currentTimeMillis() + 1000L * Math.min(25, Math.max(0, r.integer("wait", 0)));
        // A cursor of 0 means "bootstrap again" to the app, so an empty stream first gets a marker event for nobody.
        if (b.table("events").isEmpty()) b.insert("events", new JSONObject().put("user_id", 0).put("type", "start").put("data", new JSONObject()).put("created_at", Backend.now()));
        while (true) {
            JSONArray events = new JSONArray(); long cursor = after;
            List<JSONObject> all;
            synchronized (b) { all = new ArrayList<>(b.table("events")); }
            for (JSONObject e : all) {
                cursor = Math.max(cursor, e.getLong("id"));
                if (!r.bool("bootstrap") && after > 0 && e.getLong("id") > after && e.getInt("user_id") == me && AccountCenter.notifies(b, me, kind(e.getString("type"))))
                    events.put(new JSONObject().put("id", e.getLong("id")).put("type", e.getString("type")).put("data", e.getJSONObject("data")));
            }
            if (events.length() > 0 || after == 0 || System.currentTimeMillis() >= until) return new JSONObject().put("cursor", cursor).put("events", events);
            Thread.sleep(150);
        }
    }

    /** A notice's title and text, as the background notification words it. */
    static String[] text(String type, JSONObject d) {
        String group = "「" + d.optString("group_name", "群聊") + "」";
        switch (type) {
            case "friend_request": return new String[]{"新的好友申请", d.optString("from_name") + " 请求添加你为好友"};
            case "friend_accept": return new String[]{"好友申请已通过", d.optString("name") + " 已成为你的好友"};
            case "friend_reject": return new String[]{"好友申请未通过", d.optString("name") + " 拒绝了好友申请"};
            case "group_invite": return new String[]{"新的群聊邀请", d.optString("from_name") + " 邀请你加入" + group};
            case "group_invite_accepted": return new String[]{"成员已加入群聊", d.optString("name") + " 已加入" + group};
            case "group_invite_rejected": return new String[]{"群聊邀请未接受", d.optString("name") + " 未加入" + group};
            case "group_join_request": return new String[]{d.optString("name") + " 申请加入群聊", d.optString("body")};
            case "group_admin_changed": return new String[]{d.optBoolean("enabled") ? "你已被设为群管理员" : "管理员身份已取消", "群聊：" + d.optString("group_name")};
            case "group_kicked": return new String[]{"你已被移出群聊", "群聊：" + d.optString("group_name")};
            case "group_notice": return new String[]{d.optString("group_name"), d.optString("message")};
            case "referral_reward": return new String[]{"邀请奖励已到账", d.optString("invitee_name") + " 完成注册，你获得 " + d.optInt("points") + " 积分"};
            case "referral_new_user_bonus": return new String[]{"新用户奖励已到账", "通过邀请注册获得 " + d.optInt("points") + " 积分"};
            case "user_follow": return new String[]{d.optString("name") + " 关注了你", "点击查看对方主页"};
            case "mention": return new String[]{d.optString("name") + " @了你", d.optString("body")};
            case "moment_like": return new String[]{"论坛帖子收到点赞", d.optString("name") + " 赞了你的帖子"};
            case "moment_comment": case "moment_comment_reply": return new String[]{"moment_comment".equals(type) ? "论坛帖子收到评论" : "论坛评论收到回复", d.optString("name") + "：" + d.optString("body")};
            case "post_review": return new String[]{"approved".equals(d.optString("status")) ? "帖子审核已通过" : "帖子审核未通过", d.optString("title", "你的帖子") + note(d)};
            case "sponsor_review": return new String[]{"approved".equals(d.optString("status")) ? "赞助记录已确认" : "赞助记录未通过", "金额 ¥" + d.optString("amount", "0.00") + note(d)};
            case "lottery_win": return new String[]{"恭喜抽中奖品", d.optString("title", "社区抽奖") + " · " + d.optString("prize", "奖品")};
            case "software_update": return new String[]{"收藏的软件有新版本", d.optString("body", "软件已更新")};
            case "task_reward": return new String[]{"成长任务奖励", d.optString("body", "积分已到账")};
            default: return new String[]{d.optString("title", "帖信社区"), d.optString("body", d.optString("message", "你有一条新通知"))};
        }
    }

    static String note(JSONObject d) { return d.optString("note").length() > 0 ? " · " + d.optString("note") : ""; }

    /** Every event but chat messages, newest first, as the caller's notices. */
    static JSONObject notices(Backend b, Req r) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject e : b.where("events", "user_id", r.user().getInt("id"))) if (!"messages".equals(kind(e.getString("type")))) rows.add(0, e);
        int unread = 0;
        for (JSONObject n : rows) if (!n.optBoolean("read")) unread++;
        return Backend.page(rows, r, fn(n -> { String[] t = text(n.getString("type"), n.getJSONObject("data"));
            return new JSONObject().put("id", n.getInt("id")).put("type", n.getString("type")).put("title", t[0]).put("body", t[1])
                .put("created_at", n.getString("created_at")).put("read", n.optBoolean("read")).put("data", n.getJSONObject("data")); })).put("unread_count", unread);
    }

    // ---- friends

    static List<JSONObject> friendsOf(Backend b, int userId) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject f : b.where("friend_requests", "status", "accepted")) {
            int other = f.optInt("from_user_id") == userId ? f.optInt("to_user_id") : f.optInt("to_user_id") == userId ? f.optInt("from_user_id") : 0;
            JSONObject u = other > 0 ? b.find("users", other) : null;
            if (u != null) out.add(u);
        }
        return out;
    }

    static boolean friends(Backend b, int a, int c) { return "friend".equals(Community.friendStatus(b, a, c)); }

    static JSONObject search(Backend b, Req r) throws Exception {
        JSONObject me = r.user(); String q = r.str("q").trim().toLowerCase();
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject u : b.table("users"))
            if (q.length() > 0 && u.getInt("id") != me.getInt("id") && (name(u).toLowerCase().contains(q) || u.optString("username").toLowerCase().contains(q))) rows.add(u);
        return Backend.page(rows, r, fn(u -> person(b, u).put("friend_status", Community.friendStatus(b, me.getInt("id"), u.getInt("id")))));
    }

    static JSONObject requests(Backend b, Req r) throws Exception {
        int me = r.user().getInt("id");
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject q : b.where("friend_requests", "to_user_id", me)) if ("pending".equals(q.optString("status"))) rows.add(q);
        for (JSONObject q : b.where("friend_requests", "from_user_id", me)) if ("pending".equals(q.optString("status"))) rows.add(q);
        return Backend.page(rows, r, fn(q -> { boolean in = q.getInt("to_user_id") == me;
            return new JSONObject().put("id", q.getInt("id")).put("kind", in ? "incoming" : "outgoing").put("created_at", q.getString("created_at"))
                    .put("user", person(b, b.find("users", in ? q.getInt("from_user_id") : q.getInt("to_user_id")))); }));
    }

    static JSONObject answerRequest(Backend b, Req r) throws Exception {
        JSONObject me = r.user(); JSONObject q = b.find("friend_requests", r.integer("request_id", 0));
        if (q == null) throw new Fail(404, "好友申请不存在");
        if (q.getInt("to_user_id") != me.getInt("id")) throw new Fail(403, "只有收到申请的人可以处理");
        if (!"pending".equals(q.optString("status"))) throw new Fail(400, "这条申请已经处理过了");
        boolean accept = "accept".equals(r.str("action"));
        if (!accept && !"reject".equals(r.str("action"))) throw new Fail(400, "未知操作");
        q.put("status", accept ? "accepted" : "rejected");
        emit(b, q.getInt("from_user_id"), accept ? "friend_accept" : "friend_reject", new JSONObject().put("name", name(me)));
        return new JSONObject().put("message", accept ? "已添加为好友" : "已拒绝");
    }

    // ---- groups

    static JSONObject member(Backend b, int groupId, int userId) {
        for (JSONObject m : b.where("group_members", "group_id", groupId)) if (m.optInt("user_id") == userId) return m;
        return null;
    }

    /** The group, for one of its members only. */
    static JSONObject group(Backend b, int groupId, JSONObject me) throws Fail {
        JSONObject g = b.find("groups", groupId);
        if (g == null) throw new Fail(404, "群聊不存在");
        if (member(b, groupId, me.optInt("id")) == null) throw new Fail(403, "你不是该群成员");
        return g;
    }

    static JSONObject managed(Backend b, Req r, JSONObject me) throws Exception {
        JSONObject g = group(b, r.integer("group_id", 0), me);
        if ("member".equals(member(b, g.getInt("id"), me.getInt("id")).optString("role"))) throw new Fail(403, "只有群主或管理员可以操作");
        return g;
    }

    static JSONObject groupJson(JSONObject g) throws Exception {
        JSONObject o = new JSONObject();
        for (String k : new String[]{"id", "name", "avatar_url", "avatar_color", "announcement", "announcement_enabled", "announcement_popup_on_join"}) o.put(k, g.opt(k));
        return o;
    }

    static JSONObject createGroup(Backend b, Req r) throws Exception {
        JSONObject me = r.user(); String name = r.str("name").trim();
        if (name.length() == 0) throw new Fail(400, "请输入群聊名称");
        JSONObject g = b.insert("groups", new JSONObject().put("name", name).put("owner_id", me.getInt("id")).put("avatar_color", "#0A84FF").put("avatar_url", "")
                .put("announcement", "").put("announcement_enabled", false).put("announcement_popup_on_join", false).put("share_token", Accounts.randomHex(8)).put("created_at", Backend.now()));
        b.insert("group_members", new JSONObject().put("group_id", g.getInt("id")).put("user_id", me.getInt("id")).put("role", "owner"));
        if (invite(b, me, g, r.body.optJSONArray("member_ids")) == 0) { b.delete("groups", g); b.delete("group_members", member(b, g.getInt("id"), me.getInt("id"))); throw new Fail(400, "请至少选择一位好友"); }
        return new JSONObject().put("group", groupJson(g)).put("message", "群聊已创建");
    }

    /** Pending invites from a member to those of their friends not in the group and not yet invited; gives the number sent. */
    static int invite(Backend b, JSONObject me, JSONObject g, JSONArray ids) throws Exception {
        int sent = 0;
        for (int i = 0; ids != null && i < ids.length(); i++) {
            int id = ids.optInt(i);
            if (!friends(b, me.getInt("id"), id) || member(b, g.getInt("id"), id) != null || pendingInvite(b, g.getInt("id"), id) != null
                    || "nobody".equals(AccountCenter.privacy(b, id).optString("group_mode"))) continue;
            b.insert("group_invites", new JSONObject().put("group_id", g.getInt("id")).put("inviter_id", me.getInt("id")).put("invitee_id", id).put("status", "pending").put("created_at", Backend.now()));
            emit(b, id, "group_invite", new JSONObject().put("from_name", name(me)).put("group_name", g.getString("name")));
            sent++;
        }
        return sent;
    }

    static JSONObject pendingInvite(Backend b, int groupId, int userId) {
        for (JSONObject i : b.where("group_invites", "invitee_id", userId)) if (i.optInt("group_id") == groupId && "pending".equals(i.optString("status"))) return i;
        return null;
    }

    static JSONObject invitable(Backend b, Req r) throws Exception {
        JSONObject me = r.user(); JSONObject g = group(b, r.integer("group_id", 0), me);
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject u : friendsOf(b, me.getInt("id"))) if (member(b, g.getInt("id"), u.getInt("id")) == null) rows.add(u);
        return Backend.page(rows, r, fn(u -> person(b, u).put("invite_status", pendingInvite(b, g.getInt("id"), u.getInt("id")) == null ? "none" : "pending")));
    }

    static JSONObject invites(Backend b, Req r) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject i : b.where("group_invites", "invitee_id", r.user().getInt("id"))) if ("pending".equals(i.optString("status")) && b.find("groups", i.getInt("group_id")) != null) rows.add(0, i);
        return Backend.page(rows, r, fn(i -> { JSONObject g = b.find("groups", i.getInt("group_id")), from = b.find("users", i.getInt("inviter_id"));
            return new JSONObject().put("id", i.getInt("id")).put("created_at", i.getString("created_at")).put("group", new JSONObject().put("id", g.getInt("id")).put("name", g.getString("name")))
                    .put("inviter", new JSONObject().put("id", i.getInt("inviter_id")).put("nickname", name(from))); }));
    }

    static JSONObject answerInvite(Backend b, Req r) throws Exception {
        JSONObject me = r.user(); JSONObject i = b.find("group_invites", r.integer("invite_id", 0));
        if (i == null || b.find("groups", i.getInt("group_id")) == null) throw new Fail(404, "邀请不存在");
        if (i.getInt("invitee_id") != me.getInt("id")) throw new Fail(403, "只有被邀请的人可以处理");
        if (!"pending".equals(i.optString("status"))) throw new Fail(400, "这条邀请已经处理过了");
        JSONObject g = b.find("groups", i.getInt("group_id"));
        boolean accept = "accept".equals(r.str("action"));
        if (!accept && !"reject".equals(r.str("action"))) throw new Fail(400, "未知操作");
        i.put("status", accept ? "accepted" : "rejected");
        JSONObject data = new JSONObject().put("name", name(me)).put("group_id", g.getInt("id")).put("group_name", g.getString("name"));
        if (!accept) { emit(b, i.getInt("inviter_id"), "group_invite_rejected", data); return new JSONObject().put("message", "已拒绝邀请"); }
        if (member(b, g.getInt("id"), me.getInt("id")) == null) b.insert("group_members", new JSONObject().put("group_id", g.getInt("id")).put("user_id", me.getInt("id")).put("role", "member"));
        emit(b, i.getInt("inviter_id"), "group_invite_accepted", data);
        return new JSONObject().put("message", "已加入群聊").put("group", groupJson(g));
    }

    static JSONObject manage(Backend b, Req r) throws Exception {
        JSONObject me = r.user(); JSONObject g = group(b, r.integer("group_id", 0), me);
        String role = member(b, g.getInt("id"), me.getInt("id")).optString("role");
        JSONArray members = new JSONArray(), requests = new JSONArray();
        for (JSONObject m : b.where("group_members", "group_id", g.getInt("id"))) { JSONObject u = b.find("users", m.getInt("user_id")); if (u != null) members.put(person(b, u).put("role", m.getString("role"))); }
        if (!"member".equals(role)) for (JSONObject q : b.where("group_join_requests", "group_id", g.getInt("id")))
            if ("pending".equals(q.optString("status"))) requests.put(new JSONObject().put("id", q.getInt("id")).put("message", q.optString("message")).put("created_at", q.getString("created_at")).put("user", person(b, b.find("users", q.getInt("user_id")))));
        return new JSONObject().put("group", groupJson(g)).put("my_role", role).put("members", members).put("join_requests", requests);
    }

    static void notifyGroup(Backend b, JSONObject g, int userId, String message) throws Exception {
        emit(b, userId, "group_notice", new JSONObject().put("group_id", g.getInt("id")).put("group_name", g.getString("name")).put("message", message));
    }

    static JSONObject update(Backend b, Req r) throws Exception {
        JSONObject me = r.user(); JSONObject g = managed(b, r, me);
        if (r.body.has("name")) { if (r.str("name").trim().length() == 0) throw new Fail(400, "群聊名称不能为空"); g.put("name", r.str("name").trim()); }
        for (String flag : new String[]{"announcement_enabled", "announcement_popup_on_join"}) if (r.body.has(flag)) g.put(flag, r.bool(flag));
        if (r.body.has("announcement")) {
            g.put("announcement", r.str("announcement").trim());
            for (JSONObject m : b.where("group_members", "group_id", g.getInt("id"))) if (m.getInt("user_id") != me.getInt("id")) notifyGroup(b, g, m.getInt("user_id"), "群公告已更新：" + g.getString("announcement"));
        }
        return new JSONObject().put("message", "已保存");
    }

    static JSONObject joinRequest(Backend b, Req r) throws Exception {
        JSONObject g = managed(b, r, r.user()); JSONObject q = b.find("group_join_requests", r.integer("request_id", 0));
        if (q == null || q.getInt("group_id") != g.getInt("id") || !"pending".equals(q.optString("status"))) throw new Fail(400, "入群申请不存在或已处理");
        boolean approve = "approve".equals(r.str("decision"));
        q.put("status", approve ? "approved" : "rejected");
        if (approve && member(b, g.getInt("id"), q.getInt("user_id")) == null) b.insert("group_members", new JSONObject().put("group_id", g.getInt("id")).put("user_id", q.getInt("user_id")).put("role", "member"));
        notifyGroup(b, g, q.getInt("user_id"), approve ? "你的入群申请已通过" : "你的入群申请未通过");
        return new JSONObject().put("message", approve ? "已同意入群" : "已拒绝申请");
    }

    static JSONObject setAdmin(Backend b, Req r) throws Exception {
        JSONObject me = r.user(); JSONObject g = group(b, r.integer("group_id", 0), me);
        if (g.getInt("owner_id") != me.getInt("id")) throw new Fail(403, "只有群主可以设置管理员");
        JSONObject m = member(b, g.getInt("id"), r.integer("user_id", 0));
        if (m == null || "owner".equals(m.optString("role"))) throw new Fail(400, "只能设置群成员为管理员");
        m.put("role", r.bool("enabled") ? "admin" : "member");
        emit(b, m.getInt("user_id"), "group_admin_changed", new JSONObject().put("group_id", g.getInt("id")).put("group_name", g.getString("name")).put("enabled", r.bool("enabled")));
        return new JSONObject().put("message", r.bool("enabled") ? "已设为管理员" : "已取消管理员");
    }

    static JSONObject removeMember(Backend b, Req r) throws Exception {
        JSONObject me = r.user(); JSONObject g = managed(b, r, me);
        JSONObject m = member(b, g.getInt("id"), r.integer("user_id", 0));
        if (m == null || m.getInt("user_id") == me.getInt("id") || "owner".equals(m.optString("role"))) throw new Fail(400, "不能移出该成员");
        if (g.getInt("owner_id") != me.getInt("id") && !"member".equals(m.optString("role"))) throw new Fail(403, "管理员只能移出普通成员");
        b.delete("group_members", m);
        emit(b, m.getInt("user_id"), "group_kicked", new JSONObject().put("group_id", g.getInt("id")).put("group_name", g.getString("name")));
        return new JSONObject().put("message", "已移出群聊");
    }

    /** A share link: its group preview, or (join) a pending join request for the owner and admins to answer. */
    static JSONObject share(Backend b, Req r, boolean join) throws Exception {
        JSONObject me = r.user(); JSONObject g = b.first("groups", "share_token", r.str("token").trim());
        if (g == null || r.str("token").trim().length() == 0) throw new Fail(404, "群聊链接无效或已失效");
        int id = g.getInt("id"); boolean joined = member(b, id, me.getInt("id")) != null;
        JSONObject pending = null;
        for (JSONObject q : b.where("group_join_requests", "user_id", me.getInt("id"))) if (q.getInt("group_id") == id && "pending".equals(q.optString("status"))) pending = q;
        String message = joined ? "你已在群聊中" : "已提交入群申请，等待管理员同意";
        if (join && !joined && pending == null) {
            pending = b.insert("group_join_requests", new JSONObject().put("group_id", id).put("user_id", me.getInt("id")).put("message", "通过分享链接申请加入").put("status", "pending").put("created_at", Backend.now()));
            for (JSONObject m : b.where("group_members", "group_id", id)) if (!"member".equals(m.optString("role")))
                emit(b, m.getInt("user_id"), "group_join_request", new JSONObject().put("group_id", id).put("name", name(me)).put("body", "申请加入「" + g.getString("name") + "」"));
        }
        JSONObject out = new JSONObject().put("group", new JSONObject().put("id", id).put("name", g.getString("name")).put("member_count", b.where("group_members", "group_id", id).size()))
                .put("joined", joined).put("request_status", !joined && pending != null ? "pending" : "none");
        return join ? out.put("message", message) : out;
    }

    // ---- chat

    /** The messages of the caller's chat with friend T or group T (members only), oldest first. */
    static List<JSONObject> chat(Backend b, JSONObject me, Req r) throws Exception {
        int target = r.integer("target_id", 0), id = me.getInt("id");
        boolean group = r.integer("group_mode", 0) == 1;
        if (group) group(b, target, me);
        else if (!friends(b, id, target)) throw new Fail(403, "只能和好友聊天");
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject m : b.where("messages", "group_id", group ? target : 0))
            if (group || (m.getInt("sender_id") == id && m.getInt("to_id") == target) || (m.getInt("sender_id") == target && m.getInt("to_id") == id)) out.add(m);
        return out;
    }

    static JSONObject messageJson(Backend b, JSONObject m) throws Exception {
        JSONObject o = new JSONObject();
        for (String k : new String[]{"id", "type", "body", "url", "name", "duration", "created_at"}) if (m.has(k)) o.put(k, m.get(k));
        JSONObject u = b.find("users", m.getInt("sender_id"));
        return u == null ? o : o.put("sender", Community.authorJson(u));
    }

    static String preview(JSONObject m) {
        String type = m.optString("type");
        return "image".equals(type) ? "[图片]" : "voice".equals(type) ? "[语音]" : "video".equals(type) ? "[视频]" : "file".equals(type) ? "[文件]" : m.optString("body");
    }

    static JSONObject read(Backend b, int userId, String key) throws Exception {
        for (JSONObject x : b.where("chat_reads", "user_id", userId)) if (key.equals(x.optString("chat"))) return x;
        return b.insert("chat_reads", new JSONObject().put("user_id", userId).put("chat", key).put("last_id", 0));
    }

    static JSONObject history(Backend b, Req r) throws Exception {
        JSONObject me = r.user(); List<JSONObject> rows = chat(b, me, r);
        int target = r.integer("target_id", 0), after = r.integer("after_id", -1); boolean group = r.integer("group_mode", 0) == 1;
        JSONArray items = new JSONArray();
        for (int i = after >= 0 ? 0 : Math.max(0, rows.size() - 1200); i < rows.size(); i++) if (rows.get(i).getInt("id") > after) items.put(messageJson(b, rows.get(i)));
        if (!rows.isEmpty()) read(b, me.getInt("id"), (group ? "g" : "u") + target).put("last_id", rows.get(rows.size() - 1).getInt("id"));
        JSONObject out = new JSONObject().put("items", items);
        if (group) { JSONObject g = b.find("groups", target); return out.put("group", groupJson(g).put("member_count", b.where("group_members", "group_id", target).size())); }
        JSONObject peer = b.find("users", target);
        return out.put("peer", new JSONObject().put("id", target).put("nickname", name(peer)).put("online", online(b, target)));
    }

    static JSONObject send(Backend b, Req r) throws Exception {
        JSONObject me = r.user(); chat(b, me, r);
        int target = r.integer("target_id", 0); boolean group = r.integer("group_mode", 0) == 1;
        if (!group && "nobody".equals(AccountCenter.privacy(b, target).optString("message_mode"))) throw new Fail(403, "对方已关闭私信");
        String type = r.str("type").length() == 0 ? "text" : r.str("type");
        JSONObject m = new JSONObject().put("sender_id", me.getInt("id")).put("group_id", group ? target : 0).put("to_id", group ? 0 : target).put("type", type).put("created_at", Backend.now());
        if ("text".equals(type)) {
            if (r.str("body").trim().length() == 0) throw new Fail(400, "消息不能为空");
            m.put("body", r.str("body").trim());
        } else {
            String field = "voice".equals(type) ? "audio" : type;
            if (!java.util.Arrays.asList("image", "voice", "video", "file").contains(type)) throw new Fail(400, "不支持的消息类型");
            if ("voice".equals(type) && !b.config.optBoolean("voice_message_enabled", true)) throw new Fail(403, "语音消息暂未开放");
            if (("video".equals(type) || "file".equals(type)) && !b.config.optBoolean("file_message_enabled", true)) throw new Fail(403, "文件消息暂未开放");
            byte[] data = r.files.get(field);
            if (data == null || data.length == 0) throw new Fail(400, "请选择要发送的文件");
            String name = r.fileNames.get(field);
            String mime = "image".equals(type) ? "image/jpeg" : "voice".equals(type) ? "audio/mp4" : "video".equals(type) ? "video/mp4" : "application/octet-stream";
            m.put("url", b.saveFile(data, name, mime)).put("name", name).put("body", "");
            if ("voice".equals(type)) m.put("duration", r.integer("duration", 0));
        }
        b.insert("messages", m);
        if (!group) emit(b, target, "message", new JSONObject().put("sender_id", me.getInt("id")).put("sender_name", name(me)).put("body", preview(m)));
        else { JSONObject g = b.find("groups", target);
            for (JSONObject x : b.where("group_members", "group_id", target)) if (x.getInt("user_id") != me.getInt("id"))
                emit(b, x.getInt("user_id"), "group_message", new JSONObject().put("group_id", target).put("group_name", g.getString("name")).put("sender_name", name(me)).put("body", preview(m))); }
        return new JSONObject().put("item", messageJson(b, m));
    }

    /** search: text messages containing q; media: kind=all every media message, else that type; newest first. */
    static JSONObject find(Backend b, Req r, boolean media) throws Exception {
        List<JSONObject> rows = chat(b, r.user(), r);
        String q = r.str("q").trim().toLowerCase(), kind = r.str("kind").length() == 0 ? "all" : r.str("kind");
        JSONArray items = new JSONArray();
        for (int i = rows.size() - 1; i >= 0; i--) {
            JSONObject m = rows.get(i); String type = m.optString("type", "text");
            if (media ? !"text".equals(type) && ("all".equals(kind) || kind.equals(type)) : "text".equals(type) && q.length() > 0 && m.optString("body").toLowerCase().contains(q)) items.put(messageJson(b, m));
        }
        return new JSONObject().put("items", items);
    }

    /** The caller's chats: friends with messages and every group of theirs, newest message first. */
    static JSONObject conversations(Backend b, Req r) throws Exception {
        int me = r.user().getInt("id");
        List<JSONObject> out = new ArrayList<>();
        List<String> seen = new ArrayList<>();
        List<JSONObject> all = b.table("messages");
        synchronized (b) { all = new ArrayList<>(all); }
        for (JSONObject x : b.where("group_members", "user_id", me)) seen.add("g" + x.getInt("group_id"));
        for (int i = all.size() - 1; i >= 0; i--) { JSONObject m = all.get(i);
            if (m.getInt("group_id") == 0 && (m.getInt("sender_id") == me || m.getInt("to_id") == me)) { String k = "u" + (m.getInt("sender_id") == me ? m.getInt("to_id") : m.getInt("sender_id")); if (!seen.contains(k)) seen.add(0, k); } }
        for (String k : seen) {
            boolean group = k.startsWith("g"); int id = Integer.parseInt(k.substring(1));
            JSONObject last = null; int unread = 0, lastRead = read(b, me, k).optInt("last_id");
            for (JSONObject m : all) if (group ? m.getInt("group_id") == id : m.getInt("group_id") == 0 && ((m.getInt("sender_id") == me && m.getInt("to_id") == id) || (m.getInt("sender_id") == id && m.getInt("to_id") == me))) {
                last = m; if (m.getInt("id") > lastRead && m.getInt("sender_id") != me) unread++; }
            JSONObject face = group ? b.find("groups", id) : b.find("users", id);
            if (face == null) continue;
            out.add(new JSONObject().put("group_mode", group).put("target_id", id).put("name", group ? face.getString("name") : name(face)).put("nickname", group ? face.getString("name") : name(face))
                    .put("avatar_url", face.optString("avatar_url")).put("avatar_color", face.optString("avatar_color", "#0A84FF")).put("last_message", last == null ? "" : preview(last))
                    .put("unread", unread).put("last_id", last == null ? 0 : last.getInt("id")));
        }
        out.sort((x, y) -> y.optInt("last_id") - x.optInt("last_id"));
        return new JSONObject().put("items", new JSONArray(out));
    }

    // ---- referral

    /** Registration with an inviter's code: the admin's referral settings reward both while enabled, the inviter at most daily_limit times a day. */
    static void referral(Backend b, JSONObject inviter, JSONObject invitee) throws Exception {
        JSONObject set = Admin.siteSettings(b);
        boolean enabled = set.optBoolean("referral_enabled");
        int today = 0;
        for (JSONObject x : b.where("referrals", "inviter_id", inviter.getInt("id"))) if (x.optInt("reward") > 0 && x.optString("created_at").startsWith(Backend.now().substring(0, 10))) today++;
        int reward = enabled && today < set.optInt("referral_daily_limit") ? set.optInt("referral_reward_points") : 0, bonus = enabled ? set.optInt("referral_new_user_points") : 0;
        b.insert("referrals", new JSONObject().put("inviter_id", inviter.getInt("id")).put("invitee_id", invitee.getInt("id")).put("reward", reward).put("created_at", Backend.now()));
        if (reward > 0) { inviter.put("points", inviter.optInt("points") + reward);
            emit(b, inviter.getInt("id"), "referral_reward", new JSONObject().put("invitee_name", name(invitee)).put("points", reward)); }
        if (bonus > 0) { invitee.put("points", invitee.optInt("points") + bonus);
            emit(b, invitee.getInt("id"), "referral_new_user_bonus", new JSONObject().put("points", bonus)); }
    }

    static JSONObject referralInfo(Backend b, Req r) throws Exception {
        JSONObject me = r.user(); int points = 0;
        JSONArray items = new JSONArray();
        for (JSONObject x : b.where("referrals", "inviter_id", me.getInt("id"))) {
            JSONObject u = b.find("users", x.getInt("invitee_id")); points += x.optInt("reward");
            items.put(new JSONObject().put("user", u == null ? null : Community.authorJson(u)).put("points", x.optInt("reward")).put("created_at", x.getString("created_at")));
        }
        String code = me.optString("invite_code"); JSONObject set = Admin.siteSettings(b);
        return new JSONObject().put("code", code).put("link", "tiexin://invite?code=" + code).put("enabled", set.optBoolean("referral_enabled"))
                .put("reward_points", set.optInt("referral_reward_points")).put("new_user_points", set.optInt("referral_new_user_points")).put("daily_limit", set.optInt("referral_daily_limit"))
                .put("success_count", items.length()).put("rewarded_points", points).put("items", items);
    }
}
