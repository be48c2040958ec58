package stub.backend;

import org.json.JSONObject;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import stub.backend.Backend.Fail;
import stub.backend.Backend.Req;

/**
 * Part of the backend stand-in: accounts, sessions, log-in with new-device and two-step checks,
 * registration and password recovery, each mailed code going to the outbox.
 */
public final class Accounts {
    private static final SecureRandom RANDOM = new SecureRandom();

    private Accounts() {}

    static void register(Backend b) throws Exception {
        for (JSONObject u : b.table("users")) if (u.has("password")) setPassword(u, (String) u.remove("password"));
        b.route("app_config.php", r -> new JSONObject().put("config", b.config));
        b.route("me.php", r -> new JSONObject().put("user", userJson(b, r.user())));
        b.route("login_secure.php", r -> AccountCenter.captchaGuard(b, r, x -> login(b, x, true)));
        b.route("login_verify.php", r -> verifyLogin(b, r, "login"));
        b.route("login_verify_secure.php", r -> verifyLogin(b, r, "login"));
        b.route("login_resend.php", r -> resend(b, r));
        b.route("login_resend_secure.php", r -> resend(b, r));
        b.route("login_email_enroll_send.php", r -> enrollSend(b, r));
        b.route("login_email_enroll_send_secure.php", r -> enrollSend(b, r));
        b.route("login_email_enroll_verify.php", r -> verifyLogin(b, r, "email_enroll_code"));
        b.route("login_email_enroll_verify_secure.php", r -> verifyLogin(b, r, "email_enroll_code"));
        b.route("login_email_enroll_resend.php", r -> resend(b, r));
        b.route("login_email_enroll_resend_secure.php", r -> resend(b, r));
        b.route("register.php", r -> register(b, r));
        b.route("register_verify.php", r -> registerVerify(b, r));
        b.route("register_resend.php", r -> resend(b, r));
        b.route("password_recover_request.php", r -> recoverRequest(b, r));
        b.route("password_recover_resend.php", r -> resend(b, r));
        b.route("password_recover_verify.php", r -> recoverVerify(b, r));
        b.route("qq_login_native.php", r -> qqLogin(b, r));
        b.route("qq_login_link_request.php", r -> qqLinkRequest(b, r));
        b.route("qq_login_link_resend.php", r -> resend(b, r));
        b.route("qq_login_link_verify.php", r -> qqLinkVerify(b, r));
    }

    // ---- the user object the app keeps (SessionManager.putUser)

    public static JSONObject userJson(Backend b, JSONObject u) throws Exception {
        JSONObject o = new JSONObject();
        String[] keys = {"id", "username", "nickname", "bio", "avatar_color", "avatar_url", "profile_cover_url", "custom_status", "title", "badge_text",
                "points", "is_member", "member_until", "email", "qq_number", "can_review_posts", "is_admin", "avatar_frame_id", "cover_preset_id"};
        for (String k : keys) if (u.has(k)) o.put(k, u.get(k));
        if (!o.has("nickname")) o.put("nickname", u.optString("username"));
        o.put("has_payment_password", u.has("payment_hash"));
        o.put("has_login_password", u.has("password_hash"));
        o.put("qq_bound", u.optString("qq_openid").length() > 0);
        o.put("email_bound", u.optString("email").length() > 0);
        o.put("email_verified", u.optBoolean("email_verified"));
        return o;
    }

    /** Banned: a ban without an end, or one that ends later. */
    static boolean banned(JSONObject u) { return u.has("banned_until") && (u.optString("banned_until").length() == 0 || u.optString("banned_until").compareTo(Backend.now()) > 0); }

    public static void refuseBanned(JSONObject u) throws Fail {
        if (!banned(u)) return;
        String until = u.optString("banned_until");
        throw new Fail(403, "account_banned", "账号已被封禁" + (until.length() == 0 ? "" : "至 " + until) + (u.optString("ban_reason").length() > 0 ? "：" + u.optString("ban_reason") : ""));
    }

    // ---- passwords and two-step codes

    public static void setPassword(JSONObject u, String password) throws Exception { setSecret(u, "password", password); }

    public static boolean checkPassword(JSONObject u, String password) throws Exception { return checkSecret(u, "password", password); }

    /** A secret (kind "password" or "payment") kept as a salted hash under kind_salt and kind_hash. */
    static void setSecret(JSONObject u, String kind, String secret) throws Exception {
        byte[] salt = new byte[16]; RANDOM.nextBytes(salt);
        u.put(kind + "_salt", Base64.getEncoder().encodeToString(salt)).put(kind + "_hash", hash(secret, salt));
    }

    static boolean checkSecret(JSONObject u, String kind, String secret) throws Exception {
        if (!u.has(kind + "_hash") || secret == null) return false;
        return hash(secret, Base64.getDecoder().decode(u.getString(kind + "_salt"))).equals(u.getString(kind + "_hash"));
    }

    static String hash(String password, byte[] salt) throws Exception {
        SecretKeyFactory f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
        return Base64.getEncoder().encodeToString(f.generateSecret(new PBEKeySpec(password.toCharArray(), salt, 10000, 256)).getEncoded());
    }

    /** RFC 6238 with 30-second steps and six digits, one step either side accepted. */
    public static boolean checkTotp(String base32Secret, String code) throws Exception {
        if (code == null || !code.matches("[0-9]{6}")) return false;
        long step = System.currentTimeMillis() / 30000L;
        for (long s = step - 1; s <= step + 1; s++) if (totp(base32Secret, s).equals(code)) return true;
        return false;
    }

    public static String totp(String base32Secret, long step) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(base32(base32Secret), "HmacSHA1"));
        byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
        int o = h[h.length - 1] & 0xf;
        int bin = ((h[o] & 0x7f) << 24) | ((h[o + 1] & 0xff) << 16) | ((h[o + 2] & 0xff) << 8) | (h[o + 3] & 0xff);
        return String.format("%06d", bin % 1000000);
    }

    static byte[] base32(String s) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
        String clean = s.toUpperCase().replaceAll("[^A-Z2-7]", "");
        ByteBuffer out = ByteBuffer.allocate(clean.length() * 5 / 8);
        int buffer = 0, bits = 0;
        for (char c : clean.toCharArray()) {
            buffer = (buffer << 5) | alphabet.indexOf(c); bits += 5;
            if (bits >= 8) { out.put((byte) (buffer >> (bits - 8))); bits -= 8; }
        }
        return out.array();
    }

    public static String randomHex(int bytes) { byte[] b = new byte[bytes]; RANDOM.nextBytes(b); StringBuilder s = new StringBuilder(); for (byte x : b) s.append(String.format("%02x", x)); return s.toString(); }

    // ---- sessions

    /** A new session on this device: {token, user, message}. */
    public static JSONObject session(Backend b, JSONObject u, String deviceId, String deviceName, String message) throws Exception {
        String token = randomHex(32);
        b.insert("sessions", new JSONObject().put("token", token).put("session_id", randomHex(8)).put("user_id", u.getInt("id"))
                .put("device_id", deviceId).put("device_name", deviceName).put("created_at", Backend.now()).put("last_used_at", Backend.now()));
        JSONObject out = new JSONObject().put("token", token).put("user", userJson(b, u));
        if (message != null) out.put("message", message);
        return out;
    }

    /** Ends every session of the user, or all but the one with the given token. */
    public static void endSessions(Backend b, int userId, String keepToken) {
        for (JSONObject s : b.where("sessions", "user_id", userId)) if (!s.optString("token").equals(keepToken)) b.delete("sessions", s);
    }

    static void trust(Backend b, JSONObject u, String deviceId, String deviceName) throws Exception {
        if (deviceId.length() == 0) return;
        for (JSONObject d : b.where("trusted_devices", "user_id", u.getInt("id"))) if (d.optString("device_id").equals(deviceId)) return;
        b.insert("trusted_devices", new JSONObject().put("user_id", u.getInt("id")).put("device_id", deviceId).put("device_name", deviceName)
                .put("last_used_at", Backend.now()).put("trusted_until", ""));
    }

    /** A device is new when the account already trusts other devices and not this one; the first device is trusted on first log-in. */
    static boolean isNewDevice(Backend b, JSONObject u, String deviceId) {
        List<JSONObject> trusted = b.where("trusted_devices", "user_id", u.optInt("id"));
        if (trusted.isEmpty()) return false;
        for (JSONObject d : trusted) if (d.optString("device_id").equals(deviceId)) return false;
        return true;
    }

    // ---- mailed codes bound to a challenge

    static JSONObject challenge(Backend b, String flow, String email, JSONObject data) throws Exception {
        JSONObject c = new JSONObject().put("challenge_id", randomHex(12)).put("flow", flow).put("email", email)
                .put("code", String.format("%06d", RANDOM.nextInt(1000000))).put("data", data).put("attempts", 0);
        b.insert("challenges", c);
        b.mail(email, "帖信社区验证码", c.getString("code"));
        return c;
    }

    static JSONObject challengeReply(JSONObject c, boolean secure, String message) throws Exception {
        return new JSONObject().put("verification_required", true).put("flow", c.getString("flow")).put("challenge_id", c.getString("challenge_id"))
                .put("masked_email", mask(c.getString("email"))).put("secure_login", secure).put("message", message);
    }

    static String mask(String email) {
        int at = email.indexOf('@');
        if (at <= 1) return email;
        return email.charAt(0) + "****" + email.substring(at - 1);
    }

    /** The challenge the code answers; a wrong code counts, and five wrong codes end the challenge. */
    static JSONObject takeChallenge(Backend b, Req r, String... flows) throws Exception {
        JSONObject c = b.first("challenges", "challenge_id", r.str("challenge_id"));
        boolean flowOk = false;
        for (String f : flows) if (c != null && f.equals(c.optString("flow"))) flowOk = true;
        if (!flowOk) throw new Fail(400, "验证已过期，请重新获取验证码");
        if (!c.getString("code").equals(r.str("code").trim())) {
            c.put("attempts", c.optInt("attempts") + 1);
            if (c.optInt("attempts") >= 5) b.delete("challenges", c);
            throw new Fail(400, "验证码不正确");
        }
        b.delete("challenges", c);
        return c;
    }

    static JSONObject resend(Backend b, Req r) throws Exception {
        JSONObject c = b.first("challenges", "challenge_id", r.str("challenge_id"));
        if (c == null) throw new Fail(400, "验证已过期，请重新开始");
        c.put("code", String.format("%06d", RANDOM.nextInt(1000000))).put("attempts", 0);
        b.mail(c.getString("email"), "帖信社区验证码", c.getString("code"));
        return new JSONObject().put("masked_email", mask(c.getString("email"))).put("message", "验证码已重新发送");
    }

    // ---- log-in

    static JSONObject login(Backend b, Req r, boolean secure) throws Exception {
        JSONObject u = findByIdentifier(b, r.str("username").trim());
        if (u == null || !checkPassword(u, r.str("password"))) throw new Fail(400, "用户名或密码错误");
        refuseBanned(u);
        if (u.optString("totp_secret").length() > 0 && u.optBoolean("totp_enabled")) {
            if (r.str("totp_code").length() == 0) return new JSONObject().put("totp_required", true).put("message", "请输入两步验证动态码");
            if (!checkTotp(u.getString("totp_secret"), r.str("totp_code"))) throw new Fail(400, "动态码不正确");
        }
        JSONObject device = new JSONObject().put("user_id", u.getInt("id")).put("device_id", r.str("device_id")).put("device_name", r.str("device_name"));
        if (u.optString("email").length() == 0) return challengeReply(b.insert("challenges", new JSONObject().put("challenge_id", randomHex(12))
                .put("flow", "email_enroll").put("email", "").put("code", "").put("data", device)), secure, "请先绑定邮箱");
        if (isNewDevice(b, u, r.str("device_id")))
            return challengeReply(challenge(b, "login", u.getString("email"), device), secure, "新设备登录，验证码已发送到邮箱");
        trust(b, u, r.str("device_id"), r.str("device_name"));
        return session(b, u, r.str("device_id"), r.str("device_name"), "登录成功");
    }

    static JSONObject enrollSend(Backend b, Req r) throws Exception {
        JSONObject c = b.first("challenges", "challenge_id", r.str("challenge_id"));
        if (c == null || !"email_enroll".equals(c.optString("flow"))) throw new Fail(400, "验证已过期，请重新登录");
        String email = r.str("email").trim();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail(400, "邮箱格式不正确");
        b.delete("challenges", c);
        JSONObject next = challenge(b, "email_enroll_code", email, c.getJSONObject("data"));
        return new JSONObject().put("challenge_id", next.getString("challenge_id")).put("masked_email", mask(email)).put("message", "验证码已发送");
    }

    static JSONObject verifyLogin(Backend b, Req r, String flow) throws Exception {
        JSONObject c = takeChallenge(b, r, flow);
        JSONObject d = c.getJSONObject("data");
        JSONObject u = b.find("users", d.getInt("user_id"));
        if (u == null) throw new Fail(400, "账号不存在");
        if ("email_enroll_code".equals(flow)) u.put("email", c.getString("email")).put("email_verified", true);
        trust(b, u, d.optString("device_id"), d.optString("device_name"));
        return session(b, u, d.optString("device_id"), d.optString("device_name"), "登录成功");
    }

    static JSONObject findByIdentifier(Backend b, String id) {
        if (id.length() == 0) return null;
        for (JSONObject u : b.table("users"))
            if (id.equalsIgnoreCase(u.optString("username")) || id.equals(u.optString("qq_number")) || id.equalsIgnoreCase(u.optString("email"))) return u;
        return null;
    }

    // ---- registration

    static JSONObject register(Backend b, Req r) throws Exception {
        String name = r.str("username").trim(), qq = r.str("qq_number").trim(), email = r.str("email").trim();
        if (!name.matches("[A-Za-z0-9_\u4e00-\u9fa5]{1,10}")) throw new Fail(400, "用户名格式不正确");
        if (!qq.matches("[1-9][0-9]{4,11}") || !email.equalsIgnoreCase(qq + "@qq.com")) throw new Fail(400, "QQ号格式不正确");
        if (findByIdentifier(b, name) != null) throw new Fail(400, "用户名已被使用");
        if (b.first("users", "qq_number", qq) != null) throw new Fail(400, "该QQ号已注册");
        String invite = r.str("invite_code").trim().toUpperCase();
        if (invite.length() > 0 && b.first("users", "invite_code", invite) == null) throw new Fail(400, "邀请码不存在");
        JSONObject data = new JSONObject().put("username", name).put("qq_number", qq).put("email", email).put("invite_code", invite)
                .put("device_id", r.str("device_id")).put("device_name", r.str("device_name"));
        return challengeReply(challenge(b, "register", email, data), false, "验证码已发送到 " + mask(email));
    }

    static void checkNewPassword(Req r) throws Fail {
        if (r.str("new_password").length() < 8) throw new Fail(400, "密码至少8位");
        if (!r.str("new_password").equals(r.str("confirm_password"))) throw new Fail(400, "两次输入的密码不一致");
    }

    static JSONObject registerVerify(Backend b, Req r) throws Exception {
        checkNewPassword(r);
        JSONObject d = takeChallenge(b, r, "register").getJSONObject("data");
        if (findByIdentifier(b, d.getString("username")) != null) throw new Fail(400, "用户名已被使用");
        JSONObject u = createUser(b, d.getString("username"), d.getString("qq_number"), d.getString("email"), r.str("new_password"));
        applyInvite(b, u, d.optString("invite_code"));
        trust(b, u, d.optString("device_id"), d.optString("device_name"));
        return session(b, u, d.optString("device_id"), d.optString("device_name"), "注册成功");
    }

    static JSONObject createUser(Backend b, String username, String qq, String email, String password) throws Exception {
        JSONObject u = new JSONObject().put("username", username).put("nickname", username).put("qq_number", qq).put("email", email)
                .put("email_verified", email.length() > 0).put("avatar_color", "#0A84FF").put("points", 0).put("created_at", Backend.now())
                .put("invite_code", randomHex(4).toUpperCase());
        if (password != null) setPassword(u, password);
        return b.insert("users", u);
    }

    /** The inviter of a new account and the account itself earn the referral rewards (Social.referral). */
    static void applyInvite(Backend b, JSONObject invitee, String code) throws Exception {
        JSONObject inviter = code.length() == 0 ? null : b.first("users", "invite_code", code);
        if (inviter == null || inviter == invitee) return;
        Social.referral(b, inviter, invitee);
    }

    // ---- password recovery

    static JSONObject recoverRequest(Backend b, Req r) throws Exception {
        JSONObject u = findByIdentifier(b, r.str("identifier").trim());
        if (u == null || u.optString("email").length() == 0) throw new Fail(400, "未找到绑定邮箱的账号");
        JSONObject c = challenge(b, "recover", u.getString("email"), new JSONObject().put("user_id", u.getInt("id")));
        return new JSONObject().put("challenge_id", c.getString("challenge_id")).put("message", "验证码已发送到 " + mask(u.getString("email")));
    }

    static JSONObject recoverVerify(Backend b, Req r) throws Exception {
        checkNewPassword(r);
        JSONObject u = b.find("users", takeChallenge(b, r, "recover").getJSONObject("data").getInt("user_id"));
        setPassword(u, r.str("new_password"));
        endSessions(b, u.getInt("id"), null);
        return new JSONObject().put("message", "密码已重置，请重新登录");
    }

    // ---- QQ: the token is checked against the QQ accounts this stand-in knows (table qq_tokens)

    static JSONObject qqLogin(Backend b, Req r) throws Exception {
        JSONObject t = b.first("qq_tokens", "access_token", r.str("access_token"));
        if (t == null || !t.optString("openid").equals(r.str("openid"))) throw new Fail(400, "QQ授权无效，请重试");
        JSONObject u = b.first("users", "qq_openid", t.getString("openid"));
        if (u != null) { refuseBanned(u); return session(b, u, r.str("device_id"), r.str("device_name"), "登录成功"); }
        JSONObject ticket = b.insert("qq_tickets", new JSONObject().put("ticket", randomHex(12)).put("openid", t.getString("openid"))
                .put("invite_code", r.str("invite_code")).put("device_id", r.str("device_id")).put("device_name", r.str("device_name")));
        return new JSONObject().put("link_required", true).put("qq_link_ticket", ticket.getString("ticket"));
    }

    static JSONObject qqLinkRequest(Backend b, Req r) throws Exception {
        JSONObject t = b.first("qq_tickets", "ticket", r.str("qq_link_ticket"));
        if (t == null) throw new Fail(400, "QQ授权已过期，请重新登录");
        String qq = r.str("qq_number").trim();
        if (!qq.matches("[1-9][0-9]{4,11}")) throw new Fail(400, "QQ号格式不正确");
        String email = qq + "@qq.com";
        boolean existing = findByIdentifier(b, email) != null || b.first("users", "qq_number", qq) != null;
        JSONObject c = challenge(b, existing ? "qq_link_existing" : "qq_link_register", email, new JSONObject(t.toString()).put("qq_number", qq));
        return challengeReply(c, false, "验证码已发送到 " + mask(email));
    }

    static JSONObject qqLinkVerify(Backend b, Req r) throws Exception {
        JSONObject c = takeChallenge(b, r, "qq_link_existing", "qq_link_register");
        JSONObject d = c.getJSONObject("data");
        JSONObject u;
        if ("qq_link_existing".equals(c.getString("flow"))) {
            u = b.first("users", "qq_number", d.getString("qq_number"));
            if (u == null) u = findByIdentifier(b, c.getString("email"));
        } else {
            checkNewPassword(r);
            u = createUser(b, "qq" + d.getString("qq_number"), d.getString("qq_number"), c.getString("email"), r.str("new_password"));
            applyInvite(b, u, d.optString("invite_code"));
        }
        u.put("qq_openid", d.getString("openid"));
        return session(b, u, d.optString("device_id"), d.optString("device_name"), "QQ已绑定");
    }
}
