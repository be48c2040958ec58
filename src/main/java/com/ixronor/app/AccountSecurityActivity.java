/*
 * Shows an account-security screen. It loads the user and a security overview from the server,
 * then builds cards for the login password, security email, sessions, trusted devices and QQ
 * binding, and each card starts a server action. Every request runs on a new Thread inside a
 * Runnable inner class. Results come back through runOnUiThread to a matching result Runnable, and
 * exceptions go to showError, except a failed overview fetch. The user and overview fields are
 * written only by ApplyOverviewRunnable and read by render and showPasswordDialog. Password change
 * and logout-all clear the session and open login; other finished actions reload.
 */
package com.ixronor.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountSecurityActivity extends BaseActivity {
    private SessionManager session;
    private LinearLayout content;
    private ProgressBar progress;
    /**
     * Holds the "user" object of me.php from the latest load. It is null before the first load
     * finishes, or when the response has no "user"; render then leaves the content empty.
     */
    private JSONObject user;
    /**
     * Holds the security_overview.php response, or an empty object when that request failed. The
     * session and trusted-device cards then show their empty-state text instead of failing the
     * whole screen.
     */
    private JSONObject overview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_security);
        session = new SessionManager(this);
        content = findViewById(R.id.content);
        progress = findViewById(R.id.progress);
        findViewById(R.id.back).setOnClickListener(v -> finish());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading here rather than in onCreate refreshes the screen each time it returns to the
        // front. This includes coming back from EmailCodeActivity, which the email bind result
        // starts without reloading itself.
        load();
    }

    private void load() {
        // The bar is shown here on the UI thread and hidden again by ApplyOverviewRunnable or by
        // ErrorRunnable.
        setLoading(true);
        new Thread(new LoadOverviewTask()).start();
    }

    private void render() {
        // Clearing first means each reload replaces every card instead of appending a second set
        // below the old one.
        content.removeAllViews();
        if (user == null) { return; }
        int text = getResources().getColor(R.color.text), muted = getResources().getColor(R.color.muted);

        // A missing key counts as ready, so only an explicit false marks an account without a
        // local password. For example, {"has_login_password":false} gives false and {} gives true.
        // showPasswordDialog applies the same test in reverse.
        boolean localPasswordReady = !user.has("has_login_password") || user.optBoolean("has_login_password");
        // The setup card is added only for that case, and it sits above every other card.
        if (!localPasswordReady) {
            LinearLayout passwordCard = UiUtil.card(this);
            TextView title = UiUtil.text(this, "先设置登录密码", 19, text);
            title.setTypeface(null, Typeface.BOLD);
            passwordCard.addView(title);
            passwordCard.addView(UiUtil.text(this, "此账号由 QQ 直接创建，还没有你本人知道的登录密码。设置后可用于安全验证、绑定邮箱和设置支付密码。", 14, muted));
            Button button = makeButton("设置登录密码");
            button.setOnClickListener(v -> showPasswordDialog());
            passwordCard.addView(button, params());
            content.addView(passwordCard);
        }

        LinearLayout emailCard = UiUtil.card(this);
        TextView emailTitle = UiUtil.text(this, "安全邮箱", 19, text);
        emailTitle.setTypeface(null, Typeface.BOLD);
        emailCard.addView(emailTitle);
        String emailText;
        if (!user.optBoolean("email_bound")) { emailText = "尚未绑定邮箱。绑定并验证后，新设备登录会发送验证码。"; }
        else if (user.optBoolean("email_verified")) { emailText = "当前邮箱：" + user.optString("email") + " · 已验证"; }
        else { emailText = "当前邮箱：" + user.optString("email") + " · 尚未验证"; }
        emailCard.addView(UiUtil.text(this, emailText, 14, muted));
        // The label follows email_bound, while the text above also checks email_verified. A bound
        // but unverified address therefore offers the change label.
        Button emailButton = makeButton(user.optBoolean("email_bound") ? "更换并验证邮箱" : "绑定并验证邮箱");
        // The email dialog asks for the current login password, so without one the tap opens the
        // password dialog instead. localPasswordReady is fixed when the card is built and changes
        // only after a reload.
        emailButton.setOnClickListener(v -> { if (localPasswordReady) { showEmailDialog(); } else { showPasswordDialog(); } });
        emailCard.addView(emailButton, params());
        content.addView(emailCard);

        renderSessions(text, muted);
        renderTrustedDevices(text, muted);

        LinearLayout qqCard = UiUtil.card(this);
        TextView qqTitle = UiUtil.text(this, "QQ 账号", 19, text);
        qqTitle.setTypeface(null, Typeface.BOLD);
        qqCard.addView(qqTitle);
        // The text depends on qq_bound, but the button label depends on whether qq_number is
        // non-empty. A bound QQ login with no stored number shows the bound text next to the plain
        // "绑定 QQ 号" label.
        qqCard.addView(UiUtil.text(this, user.optBoolean("qq_bound") ? "当前已绑定 QQ 登录。绑定具体 QQ 号后，也可用于账号找回。" : "尚未绑定。绑定后可使用用户名和 QQ 号找回密码。", 14, muted));
        Button button = makeButton(user.optString("qq_number").length() > 0 ? "更换绑定 QQ 号" : "绑定 QQ 号");
        button.setOnClickListener(v -> { if (localPasswordReady) { showBindDialog(); } else { showPasswordDialog(); } });
        qqCard.addView(button, params());
        content.addView(qqCard);

        LinearLayout password = UiUtil.card(this);
        TextView passwordTitle = UiUtil.text(this, "登录密码", 19, text);
        passwordTitle.setTypeface(null, Typeface.BOLD);
        password.addView(passwordTitle);
        password.addView(UiUtil.text(this, localPasswordReady ? "用于账号登录和敏感操作验证；修改后所有设备需要重新登录。" : "QQ 登录本身不需要密码，但支付等敏感操作前需要先补设登录密码。", 14, muted));
        Button change = makeButton(localPasswordReady ? "修改登录密码" : "设置登录密码");
        change.setOnClickListener(v -> showPasswordDialog());
        password.addView(change, params());
        // Logout-all lives in the password card as a chip-style button with danger-coloured text.
        // It asks for confirmation through confirmLogoutAll before anything is sent.
        Button logoutAll = makeDangerButton("退出所有设备");
        logoutAll.setOnClickListener(v -> confirmLogoutAll());
        password.addView(logoutAll, params());
        content.addView(password);
    }

    private void renderSessions(int text, int muted) {
        LinearLayout card = UiUtil.card(this);
        TextView title = UiUtil.text(this, "登录设备", 19, text);
        title.setTypeface(null, Typeface.BOLD);
        card.addView(title);
        // Two cases end as an empty array: no overview at all, or an overview without a "sessions"
        // array, for which optJSONArray gives null on the next line.
        JSONArray sessions = overview == null ? new JSONArray() : overview.optJSONArray("sessions");
        if (sessions == null) { sessions = new JSONArray(); }
        if (sessions.length() == 0) { card.addView(UiUtil.text(this, "服务器暂未返回登录会话。部署安全服务端后会显示。", 14, muted)); }
        for (int i = 0; i < sessions.length(); i++) {
            JSONObject row = sessions.optJSONObject(i);
            // Entries that are not JSON objects are skipped, so one malformed row does not hide
            // the rows after it.
            if (row == null) { continue; }
            LinearLayout item = new LinearLayout(this);
            item.setOrientation(LinearLayout.VERTICAL);
            item.setPadding(0, UiUtil.dp(this, 12), 0, UiUtil.dp(this, 8));
            TextView name = UiUtil.text(this, row.optString("device_name", "旧版设备") + (row.optBoolean("current") ? " · 当前设备" : ""), 16, text); name.setTypeface(null, Typeface.BOLD); item.addView(name);
            item.addView(UiUtil.text(this, "最近使用：" + row.optString("last_used_at") + "\nIP：" + row.optString("last_ip"), 13, muted));
            // Only non-current sessions get a revoke button, so the current one can be ended only
            // through logout-all. The lambda captures row, and session_id is read from it at tap
            // time.
            if (!row.optBoolean("current")) { Button revoke = smallButton("退出此设备"); revoke.setOnClickListener(v -> revokeSession(row.optString("session_id"))); item.addView(revoke, smallParams()); }
            card.addView(item);
        }
        content.addView(card);
    }

    private void renderTrustedDevices(int text, int muted) {
        LinearLayout card = UiUtil.card(this);
        TextView title = UiUtil.text(this, "可信设备", 19, text);
        title.setTypeface(null, Typeface.BOLD);
        card.addView(title);
        card.addView(UiUtil.text(this, "可信设备在有效期内切换网络通常不再要求邮箱验证码。移除后，对应登录会话也会退出。", 13, muted));
        // Uses the same null and missing-array fallbacks as renderSessions.
        JSONArray devices = overview == null ? new JSONArray() : overview.optJSONArray("trusted_devices");
        if (devices == null) { devices = new JSONArray(); }
        if (devices.length() == 0) { card.addView(UiUtil.text(this, "暂无可信设备。", 14, muted)); }
        for (int i = 0; i < devices.length(); i++) {
            JSONObject row = devices.optJSONObject(i);
            if (row == null) { continue; }
            LinearLayout item = new LinearLayout(this);
            item.setOrientation(LinearLayout.VERTICAL);
            item.setPadding(0, UiUtil.dp(this, 12), 0, UiUtil.dp(this, 8));
            TextView name = UiUtil.text(this, row.optString("device_name", "设备"), 16, text); name.setTypeface(null, Typeface.BOLD); item.addView(name);
            item.addView(UiUtil.text(this, "最近使用：" + row.optString("last_used_at") + "\n信任至：" + row.optString("trusted_until"), 13, muted));
            // Unlike sessions, every trusted-device row gets a remove button, with no
            // current-device check. Its "id" is posted as device_id by RevokeTrustedTask.
            Button remove = smallButton("移除可信设备"); remove.setOnClickListener(v -> revokeTrusted(row.optString("id"))); item.addView(remove, smallParams()); card.addView(item);
        }
        content.addView(card);
    }

    /**
     * makeButton builds the full-width primary button with white text. smallButton is the chip
     * variant, and makeDangerButton recolours that chip's text with R.color.danger.
     */
    private Button makeButton(String value) { Button button = new Button(this); button.setAllCaps(false); button.setText(value); button.setTextColor(Color.WHITE); button.setBackgroundResource(R.drawable.bg_button); UiUtil.liquidPress(button); return button; }
    private Button makeDangerButton(String value) { Button button = smallButton(value); button.setTextColor(getResources().getColor(R.color.danger)); return button; }
    private Button smallButton(String value) { Button button = new Button(this); button.setAllCaps(false); button.setText(value); button.setTextColor(getResources().getColor(R.color.text)); button.setBackgroundResource(R.drawable.bg_chip); UiUtil.liquidPress(button); return button; }
    /**
     * Main buttons are 52dp tall with a 14dp top gap; row buttons from smallParams are 46dp with
     * an 8dp gap.
     */
    private LinearLayout.LayoutParams params() { LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, UiUtil.dp(this, 52)); p.setMargins(0, UiUtil.dp(this, 14), 0, 0); return p; }
    private LinearLayout.LayoutParams smallParams() { LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, UiUtil.dp(this, 46)); p.setMargins(0, UiUtil.dp(this, 8), 0, 0); return p; }

    /**
     * Every dialog field comes from this factory. The type argument sets the keyboard and masking;
     * for example, TYPE_TEXT_VARIATION_PASSWORD hides the typed characters.
     */
    private EditText input(String hint, int type) { EditText value = new EditText(this); value.setHint(hint); value.setSingleLine(true); value.setTextColor(getResources().getColor(R.color.text)); value.setHintTextColor(getResources().getColor(R.color.muted)); value.setBackgroundResource(R.drawable.bg_input); value.setPadding(UiUtil.dp(this, 14), UiUtil.dp(this, 12), UiUtil.dp(this, 14), UiUtil.dp(this, 12)); value.setInputType(type); return value; }

    private void showEmailDialog() {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(UiUtil.dp(this, 20), 0, UiUtil.dp(this, 20), 0);
        EditText mail = input("邮箱地址", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        EditText password = input("当前登录密码", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        box.addView(mail, new LinearLayout.LayoutParams(-1, UiUtil.dp(this, 54)));
        LinearLayout.LayoutParams passwordLp = new LinearLayout.LayoutParams(-1, UiUtil.dp(this, 54));
        passwordLp.setMargins(0, UiUtil.dp(this, 12), 0, 0);
        box.addView(password, passwordLp);
        // An AlertDialog closes after its button listener runs, whatever the listener does. An
        // invalid address therefore shows a toast, and the dialog has to be opened again. The
        // password is passed on without a local check.
        new AlertDialog.Builder(this).setTitle("绑定并验证邮箱").setView(box).setNegativeButton("取消", null).setPositiveButton("发送验证码", (dialog, which) -> {
            String address = mail.getText().toString().trim();
            if (!Patterns.EMAIL_ADDRESS.matcher(address).matches()) {
                Toast.makeText(this, "请填写有效邮箱地址", Toast.LENGTH_LONG).show();
                return;
            }
            bindEmail(address, password.getText().toString());
        }).show();
    }

    private void bindEmail(String address, String currentPassword) {
        setLoading(true);
        new Thread(new EmailBindTask(address, currentPassword)).start();
    }

    private void showBindDialog() {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(UiUtil.dp(this, 20), 0, UiUtil.dp(this, 20), 0);
        // The hint names 5–12 digits, but the length is not checked before sending. Only the
        // number keyboard limits what can be typed, and the trimmed text goes to bindQq unchanged.
        EditText qq = input("QQ号（5–12位数字）", InputType.TYPE_CLASS_NUMBER);
        EditText password = input("当前登录密码", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        box.addView(qq, new LinearLayout.LayoutParams(-1, UiUtil.dp(this, 54)));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, UiUtil.dp(this, 54));
        lp.setMargins(0, UiUtil.dp(this, 12), 0, 0);
        box.addView(password, lp);
        new AlertDialog.Builder(this).setTitle("绑定 QQ 号").setView(box).setNegativeButton("取消", null).setPositiveButton("确认绑定", (d, w) -> bindQq(qq.getText().toString().trim(), password.getText().toString())).show();
    }

    private void bindQq(String qqNumber, String currentPassword) {
        setLoading(true);
        new Thread(new QqBindTask(qqNumber, currentPassword)).start();
    }

    private void showPasswordDialog() {
        // initialSetup needs the key present and false, which is the exact negation of
        // localPasswordReady in render. While user is still null, the dialog falls back to the
        // change form.
        boolean initialSetup = user != null && user.has("has_login_password") && !user.optBoolean("has_login_password");
        // In setup mode there is no current-password field, so current stays null. It is read only
        // in the else branch of the click handler, so that mode never dereferences it.
        EditText current = initialSetup ? null : input("当前密码", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        EditText next = input("新密码（至少8位）", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        EditText repeat = input("再次输入新密码", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // The setup layout is new plus repeat. The change layout is current plus new, and repeat
        // is then appended with the same 12dp top margin as dialogBox, giving three fields.
        LinearLayout fields = initialSetup ? dialogBox(next, repeat) : dialogBox(current, next);
        if (!initialSetup) {
            LinearLayout.LayoutParams nextLp = new LinearLayout.LayoutParams(-1, UiUtil.dp(this, 54));
            nextLp.setMargins(0, UiUtil.dp(this, 12), 0, 0);
            fields.addView(repeat, nextLp);
        }
        new AlertDialog.Builder(this).setTitle(initialSetup ? "设置登录密码" : "修改登录密码").setMessage(initialSetup ? "以后仍可用 QQ 一键登录；此密码用于账号安全验证。" : null).setView(fields).setNegativeButton("取消", null).setPositiveButton(initialSetup ? "设置" : "修改", (d, w) -> {
            String password = next.getText().toString();
            String confirm = repeat.getText().toString();
            // Both modes apply this check: fewer than 8 characters, or a mismatch, is rejected.
            // "abcd1234" twice passes, while "abc1234" fails on length. Only the length is
            // counted, with no rules on characters.
            if (password.length() < 8 || !password.equals(confirm)) {
                Toast.makeText(this, "新密码至少8位，并且两次输入必须一致", Toast.LENGTH_LONG).show();
                return;
            }
            // Setup posts both the new password and its confirmation, while change posts only the
            // current and new ones, since the repeat was already compared here.
            if (initialSetup) {
                setupPassword(password, confirm);
            } else {
                changePassword(current.getText().toString(), password);
            }
        }).show();
    }

    private void setupPassword(String password, String confirm) {
        setLoading(true);
        new Thread(new PasswordSetupTask(password, confirm)).start();
    }

    private void changePassword(String current, String next) {
        setLoading(true);
        new Thread(new PasswordChangeTask(current, next)).start();
    }

    private void revokeSession(String id) {
        confirmAction("退出此设备", "确定让这个登录设备立即退出吗？", new RevokeSessionTask(id));
    }

    private void revokeTrusted(String id) {
        confirmAction("移除可信设备", "移除后该设备下次登录需要邮箱验证码，并退出对应会话。", new RevokeTrustedTask(id));
    }

    private void confirmLogoutAll() {
        confirmAction("退出所有设备", "当前设备也会退出，全部可信设备同时清除。确定继续吗？", new LogoutAllTask());
    }

    /**
     * The given Runnable runs on the UI thread when "确定" is tapped. Each task passed here only
     * calls postAction, which starts the worker thread.
     */
    private void confirmAction(String title, String message, Runnable action) { new AlertDialog.Builder(this).setTitle(title).setMessage(message).setNegativeButton("取消", null).setPositiveButton("确定", (dialog, which) -> action.run()).show(); }

    /**
     * key and id become a one-field body {key: id}; with a null key, as for logout-all, an empty
     * object is posted. The logout flag decides whether the result opens login or reloads.
     */
    private void postAction(String endpoint, String key, String id, boolean logout) {
        setLoading(true);
        new Thread(new PostActionTask(endpoint, key, id, logout)).start();
    }

    /**
     * NEW_TASK together with CLEAR_TASK drops the whole back stack, so Back from login cannot
     * reach screens of the signed-out account. finish also closes this instance.
     */
    private void goLogin() { Intent intent = new Intent(this, LoginActivity.class); intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK); startActivity(intent); finish(); }
    /**
     * Worker threads call this, so the error is posted to the UI thread, where views and toasts
     * must be used.
     */
    private void showError(Exception error) { runOnUiThread(new ErrorRunnable(error)); }
    /**
     * Must be called on the UI thread, because it changes a view.
     */
    private void setLoading(boolean show) { progress.setVisibility(show ? View.VISIBLE : View.GONE); }

    /**
     * Stacks two 54dp fields with a 12dp gap and 20dp side padding. showEmailDialog and
     * showBindDialog build the same layout inline.
     */
    private LinearLayout dialogBox(EditText first, EditText second) {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(UiUtil.dp(this, 20), 0, UiUtil.dp(this, 20), 0);
        box.addView(first, new LinearLayout.LayoutParams(-1, UiUtil.dp(this, 54)));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, UiUtil.dp(this, 54));
        lp.setMargins(0, UiUtil.dp(this, 12), 0, 0);
        box.addView(second, lp);
        return box;
    }

    /**
     * Each of these three tasks only supplies postAction's arguments: the endpoint, the body key
     * and the id captured when the row was drawn.
     */
    private class RevokeSessionTask implements Runnable { private final String id; RevokeSessionTask(String id) { this.id = id; } public void run() { postAction("session_revoke.php", "session_id", id, false); } }
    private class RevokeTrustedTask implements Runnable { private final String id; RevokeTrustedTask(String id) { this.id = id; } public void run() { postAction("trusted_device_revoke.php", "device_id", id, false); } }
    private class LogoutAllTask implements Runnable { public void run() { postAction("logout_all.php", null, null, true); } }

    private class LoadOverviewTask implements Runnable {
        /**
         * A me.php failure aborts the load through showError. A security_overview.php failure is
         * swallowed and replaced by an empty object, so the account cards still render.
         */
        public void run() { try { JSONObject me = ApiClient.get("me.php", session.token()); JSONObject security; try { security = ApiClient.get("security_overview.php", session.token()); } catch (Exception ignored) { security = new JSONObject(); } runOnUiThread(new ApplyOverviewRunnable(me, security)); } catch (Exception error) { showError(error); } }
        /**
         * Runs on the UI thread, which keeps all writes to user and overview on the same thread as
         * render. The returned user is also stored in the session when present.
         */
        private class ApplyOverviewRunnable implements Runnable { private final JSONObject me; private final JSONObject security; ApplyOverviewRunnable(JSONObject me, JSONObject security) { this.me = me; this.security = security; } public void run() { setLoading(false); user = me.optJSONObject("user"); overview = security; if (user != null) { session.updateUser(user); } render(); } }
    }

    private class EmailBindTask implements Runnable {
        private final String address, currentPassword;
        EmailBindTask(String address, String currentPassword) { this.address = address; this.currentPassword = currentPassword; }
        public void run() { try { JSONObject body = new JSONObject(); body.put("email", address); body.put("current_password", currentPassword); JSONObject response = ApiClient.postJson("email_bind.php", body, session.token()); runOnUiThread(new EmailBindResultRunnable(response)); } catch (Exception error) { showError(error); } }
        /**
         * When verification_required is set, the whole response goes to EmailCodeActivity and
         * reloading is left to onResume. Otherwise the returned user is cached, the server message
         * is toasted and the screen reloads.
         */
        private class EmailBindResultRunnable implements Runnable { private final JSONObject response; EmailBindResultRunnable(JSONObject response) { this.response = response; } public void run() { setLoading(false); if (response.optBoolean("verification_required")) { startActivity(EmailCodeActivity.fromResponse(AccountSecurityActivity.this, response, true)); } else { JSONObject returned = response.optJSONObject("user"); if (returned != null) { session.updateUser(returned); } Toast.makeText(AccountSecurityActivity.this, response.optString("message"), Toast.LENGTH_SHORT).show(); load(); } } }
    }

    private class QqBindTask implements Runnable {
        private final String qqNumber, currentPassword;
        QqBindTask(String qqNumber, String currentPassword) { this.qqNumber = qqNumber; this.currentPassword = currentPassword; }
        /**
         * Unlike the email bind, the cached user is updated on the worker thread, before the
         * result is posted.
         */
        public void run() { try { JSONObject body = new JSONObject(); body.put("qq_number", qqNumber); body.put("current_password", currentPassword); JSONObject response = ApiClient.postJson("qq_bind.php", body, session.token()); JSONObject returned = response.optJSONObject("user"); if (returned != null) { session.updateUser(returned); } runOnUiThread(new QqBindResultRunnable(response)); } catch (Exception error) { showError(error); } }
        /**
         * The progress bar is not hidden here. load shows it again, and ApplyOverviewRunnable
         * hides it when the reload finishes.
         */
        private class QqBindResultRunnable implements Runnable { private final JSONObject response; QqBindResultRunnable(JSONObject response) { this.response = response; } public void run() { Toast.makeText(AccountSecurityActivity.this, response.optString("message"), Toast.LENGTH_SHORT).show(); load(); } }
    }

    private class PasswordSetupTask implements Runnable {
        private final String password, confirm;
        PasswordSetupTask(String password, String confirm) { this.password = password; this.confirm = confirm; }
        public void run() { try { JSONObject body = new JSONObject(); body.put("new_password", password); body.put("confirm_password", confirm); JSONObject response = ApiClient.postJson("password_setup.php", body, session.token()); JSONObject returned = response.optJSONObject("user"); if (returned != null) { session.updateUser(returned); } runOnUiThread(new PasswordSetupResultRunnable(response)); } catch (Exception error) { showError(error); } }
        /**
         * If the server sends no message, the toast falls back to "登录密码已设置". The reload then drops
         * the setup card once has_login_password is true.
         */
        private class PasswordSetupResultRunnable implements Runnable { private final JSONObject response; PasswordSetupResultRunnable(JSONObject response) { this.response = response; } public void run() { setLoading(false); Toast.makeText(AccountSecurityActivity.this, response.optString("message", "登录密码已设置"), Toast.LENGTH_LONG).show(); load(); } }
    }

    private class PasswordChangeTask implements Runnable {
        private final String current, password;
        PasswordChangeTask(String current, String password) { this.current = current; this.password = password; }
        public void run() { try { JSONObject body = new JSONObject(); body.put("current_password", current); body.put("new_password", password); JSONObject response = ApiClient.postJson("password_change.php", body, session.token()); runOnUiThread(new PasswordChangeResultRunnable(response)); } catch (Exception error) { showError(error); } }
        /**
         * Any successful change ends the local session. The session is cleared, then polling is
         * stopped without switching background receiving off for the next log-in, and the activity
         * finishes in goLogin, so the progress bar is never hidden.
         */
        private class PasswordChangeResultRunnable implements Runnable { private final JSONObject response; PasswordChangeResultRunnable(JSONObject response) { this.response = response; } public void run() { session.clear(); stopService(new Intent(AccountSecurityActivity.this, MessagePollService.class)); Toast.makeText(AccountSecurityActivity.this, response.optString("message"), Toast.LENGTH_LONG).show(); goLogin(); } }
    }

    private class PostActionTask implements Runnable {
        private final String endpoint, key, id;
        private final boolean logout;
        PostActionTask(String endpoint, String key, String id, boolean logout) { this.endpoint = endpoint; this.key = key; this.id = id; this.logout = logout; }
        /**
         * With a null key the body stays empty. Either way the current session token goes with the
         * request, and the logout flag passes through to the result runnable.
         */
        public void run() { try { JSONObject body = new JSONObject(); if (key != null) { body.put(key, id); } JSONObject response = ApiClient.postJson(endpoint, body, session.token()); runOnUiThread(new PostActionResultRunnable(response, logout)); } catch (Exception error) { showError(error); } }
        /**
         * For logout, the order is: clear the session, stop polling (the background flag stays for
         * the next log-in), then go to login. Other actions just reload the lists.
         */
        private class PostActionResultRunnable implements Runnable { private final JSONObject response; private final boolean logout; PostActionResultRunnable(JSONObject response, boolean logout) { this.response = response; this.logout = logout; } public void run() { Toast.makeText(AccountSecurityActivity.this, response.optString("message"), Toast.LENGTH_LONG).show(); if (logout) { session.clear(); stopService(new Intent(AccountSecurityActivity.this, MessagePollService.class)); goLogin(); } else { load(); } } }
    }

    /**
     * Hides the progress bar first. handleApiError reports whether it dealt with the error, and
     * only when it returns false is a toast built from UiUtil.safe(error).
     */
    private class ErrorRunnable implements Runnable { private final Exception error; ErrorRunnable(Exception error) { this.error = error; } public void run() { setLoading(false); if (!UiUtil.handleApiError(AccountSecurityActivity.this, session, error)) { Toast.makeText(AccountSecurityActivity.this, UiUtil.safe(error), Toast.LENGTH_LONG).show(); } } }
}
