package stub.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import stub.backend.Backend.Fail;
import stub.backend.Backend.Req;

/**
 * Part of the backend stand-in: the signed-in account's own endpoints (email and QQ binding,
 * passwords, payment password, sessions and trusted devices, two-step codes, privacy, profile,
 * trust score) and the captcha that repeated failed log-ins must pass.
 */
public final class AccountCenter {
    private static final SecureRandom RANDOM = new SecureRandom();

    private AccountCenter() {}

    static void register(Backend b) {
        b.route("security_overview.php", r -> securityOverview(b, r));
        b.route("email_bind.php", r -> emailBind(b, r));
        b.route("email_bind_verify.php", r -> emailBindVerify(b, r));
        b.route("email_bind_resend.php", r -> { r.user(); return Accounts.resend(b, r); });
        b.route("qq_bind.php", r -> qqBind(b, r));
        b.route("password_setup.php", r -> passwordSetup(b, r));
        b.route("password_change.php", r -> passwordChange(b, r));
        b.route("payment_password.php", r -> paymentPassword(b, r));
        b.route("session_revoke.php", r -> revokeSession(b, r));
        b.route("trusted_device_revoke.php", r -> revokeTrusted(b, r));
        b.route("logout_all.php", r -> logoutAll(b, r));
        b.action("account_v4.php", "overview", r -> v4Overview(b, r));
        b.action("account_v4.php", "session_revoke", r -> revokeSession(b, r));
        b.action("account_v4.php", "totp_begin", r -> totpBegin(b, r));
        b.action("account_v4.php", "totp_confirm", r -> totpConfirm(b, r));
        b.action("account_v4.php", "totp_disable", r -> totpDisable(b, r));
        b.action("account_v4.php", "privacy", r -> new JSONObject().put("settings", privacy(b, r.user().getInt("id"))));
        b.action("account_v4.php", "privacy_save", r -> privacySave(b, r));
        b.route("profile_update.php", r -> profileUpdate(b, r));
        b.route("profile_cover_update.php", r -> coverUpdate(b, r));
        b.action("ecosystem_v54.php", "trust", r -> trust(b, r));
    }

    static JSONObject done(Backend b, JSONObject u, String message) throws Exception {
        return new JSONObject().put("user", Accounts.userJson(b, u)).put("message", message);
    }

    /** The signed-in user, after the current password given under this key was checked. */
    static JSONObject withPassword(Req r, String key) throws Exception {
        JSONObject u = r.user();
        if (!u.has("password_hash")) throw new Fail(400, "请先设置登录密码");
        if (!Accounts.checkPassword(u, r.str(key))) throw new Fail(400, "当前密码不正确");
        return u;
    }

    // ---- sessions and trusted devices

    static JSONObject securityOverview(Backend b, Req r) throws Exception {
        JSONObject u = r.user();
        b.first("sessions", "token", r.token()).put("last_ip", r.ex.getRemoteAddress().getAddress().getHostAddress());
        JSONArray sessions = new JSONArray(), devices = new JSONArray();
        for (JSONObject s : b.where("sessions", "user_id", u.getInt("id")))
            sessions.put(session(s, r));
        for (JSONObject d : b.where("trusted_devices", "user_id", u.getInt("id")))
            devices.put(new JSONObject().put("id", d.getInt("id")).put("device_name", d.optString("device_name")).put("last_used_at", d.optString("last_used_at")).put("trusted_until", d.optString("trusted_until")));
        return new JSONObject().put("sessions", sessions).put("trusted_devices", devices);
    }

    /** A session as both device lists show it; current is the caller's own. */
    static JSONObject session(JSONObject s, Req r) throws Exception {
        return new JSONObject().put("session_id", s.optString("session_id")).put("device_name", s.optString("device_name")).put("current", s.optString("token").equals(r.token()))
                .put("last_used_at", s.optString("last_used_at")).put("last_ip", s.optString("last_ip")).put("created_at", s.optString("created_at"));
    }

    static JSONObject revokeSession(Backend b, Req r) throws Exception {
        JSONObject u = r.user(), s = b.first("sessions", "session_id", r.str("session_id"));
        if (s == null || s.optInt("user_id") != u.getInt("id")) throw new Fail(404, "登录设备不存在或已退出");
        b.delete("sessions", s);
        return new JSONObject().put("message", "该设备已退出登录");
    }

    static JSONObject revokeTrusted(Backend b, Req r) throws Exception {
        JSONObject u = r.user(), d = b.find("trusted_devices", r.integer("device_id", 0));
        if (d == null || d.optInt("user_id") != u.getInt("id")) throw new Fail(404, "可信设备不存在");
        b.delete("trusted_devices", d);
        for (JSONObject s : b.where("sessions", "user_id", u.getInt("id"))) if (s.optString("device_id").equals(d.optString("device_id"))) b.delete("sessions", s);
        return new JSONObject().put("message", "已移除可信设备");
    }

    static JSONObject logoutAll(Backend b, Req r) throws Exception {
        JSONObject u = r.user();
        Accounts.endSessions(b, u.getInt("id"), null);
        for (JSONObject d : b.where("trusted_devices", "user_id", u.getInt("id"))) b.delete("trusted_devices", d);
        return new JSONObject().put("message", "已退出所有设备");
    }

    // ---- bindings and passwords

    static JSONObject emailBind(Backend b, Req r) throws Exception {
        JSONObject u = withPassword(r, "current_password");
        String email = r.str("email").trim();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail(400, "邮箱格式不正确");
        JSONObject other = Accounts.findByIdentifier(b, email);
        if (other != null && other != u) throw new Fail(400, "该邮箱已被其他账号使用");
        JSONObject c = Accounts.challenge(b, "email_bind", email, new JSONObject().put("user_id", u.getInt("id")));
        return Accounts.challengeReply(c, false, "验证码已发送到 " + Accounts.mask(email));
    }

    static JSONObject emailBindVerify(Backend b, Req r) throws Exception {
        JSONObject u = r.user();
        JSONObject c = b.first("challenges", "challenge_id", r.str("challenge_id"));
        if (c == null || c.getJSONObject("data").optInt("user_id") != u.getInt("id")) throw new Fail(400, "验证已过期，请重新获取验证码");
        Accounts.takeChallenge(b, r, "email_bind");
        u.put("email", c.getString("email")).put("email_verified", true);
        return done(b, u, "邮箱已绑定并验证");
    }

    static JSONObject qqBind(Backend b, Req r) throws Exception {
        JSONObject u = withPassword(r, "current_password");
        String qq = r.str("qq_number").trim();
        if (!qq.matches("[1-9][0-9]{4,11}")) throw new Fail(400, "QQ号格式不正确");
        JSONObject other = b.first("users", "qq_number", qq);
        if (other != null && other != u) throw new Fail(400, "该QQ号已绑定其他账号");
        u.put("qq_number", qq);
        return done(b, u, "QQ号已绑定");
    }

    static JSONObject passwordSetup(Backend b, Req r) throws Exception {
        JSONObject u = r.user();
        if (u.has("password_hash")) throw new Fail(400, "已设置登录密码，请使用修改密码");
        Accounts.checkNewPassword(r);
        Accounts.setPassword(u, r.str("new_password"));
        return done(b, u, "登录密码已设置");
    }

    static JSONObject passwordChange(Backend b, Req r) throws Exception {
        JSONObject u = withPassword(r, "current_password");
        if (r.str("new_password").length() < 8) throw new Fail(400, "新密码至少8位");
        Accounts.setPassword(u, r.str("new_password"));
        Accounts.endSessions(b, u.getInt("id"), null);
        return new JSONObject().put("message", "密码已修改，请重新登录");
    }

    static JSONObject paymentPassword(Backend b, Req r) throws Exception {
        JSONObject u = withPassword(r, "login_password");
        String pay = r.str("new_payment_password");
        if (!pay.matches("[0-9]{6}")) throw new Fail(400, "支付密码必须是6位数字");
        if (!pay.equals(r.str("confirm_payment_password"))) throw new Fail(400, "两次支付密码不一致");
        Accounts.setSecret(u, "payment", pay);
        return done(b, u, "支付密码已更新");
    }

    // ---- account_v4: level, two-step codes (RFC 6238), sessions

    static JSONObject v4Overview(Backend b, Req r) throws Exception {
        JSONObject u = r.user();
        int id = u.getInt("id"), points = u.optInt("points");
        JSONObject level = new JSONObject().put("level", Admin.level(b, points)).put("points", points)
                .put("post_count", b.where("posts", "user_id", id).size()).put("comment_count", b.where("comments", "user_id", id).size());
        JSONArray sessions = new JSONArray();
        for (JSONObject s : b.where("sessions", "user_id", id))
            sessions.put(session(s, r));
        return new JSONObject().put("level", level).put("totp_enabled", u.optBoolean("totp_enabled")).put("sessions", sessions);
    }

    static JSONObject totpBegin(Backend b, Req r) throws Exception {
        JSONObject u = withPassword(r, "current_password");
        if (u.optBoolean("totp_enabled")) throw new Fail(400, "两步验证已开启");
        byte[] key = new byte[20]; RANDOM.nextBytes(key);
        String secret = base32(key);
        u.put("totp_pending", secret);
        return new JSONObject().put("secret", secret).put("message", "请把密钥添加到身份验证器");
    }

    static JSONObject totpConfirm(Backend b, Req r) throws Exception {
        JSONObject u = r.user();
        if (u.optString("totp_pending").length() == 0) throw new Fail(400, "请先验证密码并获取密钥");
        if (!Accounts.checkTotp(u.getString("totp_pending"), r.str("code"))) throw new Fail(400, "动态码不正确");
        u.put("totp_secret", u.remove("totp_pending")).put("totp_enabled", true);
        return new JSONObject().put("message", "两步验证已开启");
    }

    static JSONObject totpDisable(Backend b, Req r) throws Exception {
        JSONObject u = withPassword(r, "current_password");
        if (!u.optBoolean("totp_enabled")) throw new Fail(400, "两步验证未开启");
        if (!Accounts.checkTotp(u.getString("totp_secret"), r.str("code"))) throw new Fail(400, "动态码不正确");
        u.remove("totp_secret"); u.put("totp_enabled", false);
        return new JSONObject().put("message", "两步验证已关闭");
    }

    static String base32(byte[] bytes) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"; StringBuilder out = new StringBuilder();
        int buffer = 0, bits = 0;
        for (byte x : bytes) { buffer = (buffer << 8) | (x & 0xff); bits += 8; while (bits >= 5) { out.append(alphabet.charAt((buffer >> (bits - 5)) & 31)); bits -= 5; } }
        if (bits > 0) out.append(alphabet.charAt((buffer << (5 - bits)) & 31));
        return out.toString();
    }

    // ---- privacy: stored per user; the endpoints that honour it read privacy() and notifies()

    static final String[] PRIVACY_BOOLS = {"show_online", "show_posts", "notify_forum", "notify_messages", "notify_social", "notify_system", "quiet_enabled"};

    /** The user's stored privacy settings, or the defaults for one who never saved. */
    public static JSONObject privacy(Backend b, int userId) throws Exception {
        JSONObject row = b.first("privacy", "user_id", userId);
        JSONObject s = new JSONObject().put("friend_mode", "everyone").put("message_mode", "friends").put("group_mode", "friends")
                .put("quiet_start", "22:00").put("quiet_end", "07:00");
        for (String k : PRIVACY_BOOLS) s.put(k, !"quiet_enabled".equals(k));
        if (row != null) for (java.util.Iterator<String> k = s.keys(); k.hasNext();) { String name = k.next(); s.put(name, row.get(name)); }
        return s;
    }

    /** Whether the sync feed raises a notification of this kind (forum, messages, social, system) for the user now. */
    public static boolean notifies(Backend b, int userId, String kind) throws Exception {
        JSONObject s = privacy(b, userId);
        if (!s.optBoolean("notify_" + kind, true)) return false;
        if (!s.optBoolean("quiet_enabled")) return true;
        String now = new SimpleDateFormat("HH:mm").format(Calendar.getInstance().getTime()), from = s.getString("quiet_start"), to = s.getString("quiet_end");
        boolean quiet = from.compareTo(to) <= 0 ? now.compareTo(from) >= 0 && now.compareTo(to) < 0 : now.compareTo(from) >= 0 || now.compareTo(to) < 0;
        return !quiet;
    }

    static JSONObject privacySave(Backend b, Req r) throws Exception {
        JSONObject u = r.user();
        JSONObject row = new JSONObject().put("user_id", u.getInt("id"));
        if (!r.str("friend_mode").matches("everyone|nobody") || !r.str("message_mode").matches("friends|nobody") || !r.str("group_mode").matches("friends|nobody"))
            throw new Fail(400, "联系权限设置无效");
        if (!r.str("quiet_start").matches("([01][0-9]|2[0-3]):[0-5][0-9]") || !r.str("quiet_end").matches("([01][0-9]|2[0-3]):[0-5][0-9]"))
            throw new Fail(400, "免打扰时间格式应为 HH:mm");
        for (String k : new String[]{"friend_mode", "message_mode", "group_mode", "quiet_start", "quiet_end"}) row.put(k, r.str(k));
        for (String k : PRIVACY_BOOLS) row.put(k, r.bool(k));
        JSONObject old = b.first("privacy", "user_id", u.getInt("id"));
        if (old != null) b.delete("privacy", old);
        b.insert("privacy", row);
        return new JSONObject().put("settings", privacy(b, u.getInt("id"))).put("message", "设置已保存");
    }

    // ---- profile

    static JSONObject profileUpdate(Backend b, Req r) throws Exception {
        JSONObject u = r.user();
        String nickname = r.str("nickname").trim(), color = r.str("avatar_color").trim();
        if (nickname.length() == 0 || nickname.length() > 20) throw new Fail(400, "昵称需为1到20个字");
        if (color.length() > 0 && !color.matches("#[0-9A-Fa-f]{6}")) throw new Fail(400, "头像颜色格式应为 #RRGGBB");
        byte[] avatar = r.files.get("avatar");
        if (avatar != null && avatar.length > 2 * 1024 * 1024) throw new Fail(400, "头像不能超过2MB");
        u.put("nickname", nickname).put("bio", r.str("bio").trim()).put("custom_status", r.str("custom_status").trim());
        if (color.length() > 0) u.put("avatar_color", color.toUpperCase());
        if (avatar != null) u.put("avatar_url", b.saveFile(avatar, "avatar-" + u.getInt("id") + ".jpg", "image/jpeg"));
        return done(b, u, "资料已保存");
    }

    static JSONObject coverUpdate(Backend b, Req r) throws Exception {
        JSONObject u = r.user();
        byte[] cover = r.files.get("cover");
        if (r.bool("remove")) u.put("profile_cover_url", "");
        else if (cover == null || cover.length == 0) throw new Fail(400, "请选择背景图");
        else u.put("profile_cover_url", b.saveFile(cover, "cover-" + u.getInt("id") + ".jpg", "image/jpeg"));
        return done(b, u, "背景图已更新");
    }

    // ---- trust: the score and level of Store.trust (the ecosystem card), with what it is made of

    static JSONObject trust(Backend b, Req r) throws Exception {
        r.user();
        JSONObject u = b.find("users", r.integer("user_id", 0));
        if (u == null) throw new Fail(404, "用户不存在");
        int id = u.getInt("id"), approved = 0, helpful = 0, solved = 0;
        for (JSONObject p : b.where("posts", "user_id", id)) if (Community.approved(p)) { approved++; helpful += b.where("helpful", "post_id", p.getInt("id")).size(); }
        for (JSONObject c : b.where("comments", "user_id", id)) if (c.optBoolean("accepted")) solved++;
        JSONObject details = new JSONObject().put("account_days", Store.days(u)).put("approved_posts", approved).put("helpful_received", helpful).put("solved_answers", solved)
                .put("resource_tests", b.where("resource_tests", "user_id", id).size());
        return Store.trust(b, u).put("details", details);
    }

    // ---- captcha: three failed log-ins of one account ask for a captcha before the next try

    /** Runs a log-in; after three failures the next try needs a pass from the captcha page (header X-Nova-Captcha-Pass), used once. */
    static JSONObject captchaGuard(Backend b, Req r, Backend.Handler login) throws Exception {
        String key = r.str("username").trim().toLowerCase();
        JSONObject failures = b.first("login_failures", "key", key);
        if (failures != null && failures.optInt("count") >= 3) {
            JSONObject pass = b.first("captchas", "pass", r.header("X-Nova-Captcha-Pass"));
            if (pass == null || !key.equals(pass.optString("key"))) return captchaRequired(b, key);
            b.delete("captchas", pass);
        }
        try {
            JSONObject out = login.handle(r);
            if (failures != null) b.delete("login_failures", failures);
            return out;
        } catch (Fail f) {
            if (f.status != 400) throw f;
            if (failures == null) failures = b.insert("login_failures", new JSONObject().put("key", key).put("count", 0));
            failures.put("count", failures.optInt("count") + 1);
            throw f;
        }
    }

    /** A captcha page on the site: a sum to solve, each answer a link that hands its token to the app; only the right one is a pass. */
    static JSONObject captchaRequired(Backend b, String key) throws Exception {
        int x = 2 + RANDOM.nextInt(8), y = 2 + RANDOM.nextInt(8), right = RANDOM.nextInt(4);
        JSONObject c = b.insert("captchas", new JSONObject().put("key", key).put("pass", Accounts.randomHex(16)));
        StringBuilder html = new StringBuilder("<!doctype html><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>安全验证</title>")
                .append("<p>登录失败次数过多，请完成验证：").append(x).append(" + ").append(y).append(" = ?</p>");
        for (int i = 0; i < 4; i++)
            html.append("<p><a href=\"novachat://captcha/success?token=").append(i == right ? c.getString("pass") : Accounts.randomHex(16)).append("\">").append(x + y - right + i).append("</a></p>");
        String url = b.saveFile(html.toString().getBytes(StandardCharsets.UTF_8), "captcha.html", "text/html; charset=utf-8");
        return new JSONObject().put("ok", false).put("code", "captcha_required").put("captcha_url", url).put("message", "请先完成人机验证");
    }
}
