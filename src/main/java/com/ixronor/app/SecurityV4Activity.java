/*
 * Shows an account security screen: an overview is fetched from account_v4.php on a worker thread,
 * and the content list is then rebuilt from it as a community level card, a TOTP status card and
 * one card per login session. Each action (enable or disable TOTP, revoke a session) posts a JSON
 * body with an "action" field to the same endpoint through postBody. postBody shares the loading
 * flag with load, so only one request runs at a time. Results come back on the UI thread, where a
 * toast is shown and either a follow-up handler runs or the overview reloads.
 */
package com.ixronor.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

public class SecurityV4Activity extends BaseActivity {
    private SessionManager session;
    private LinearLayout content;
    private ProgressBar progress;
    /**
     * Guard shared by load and postBody. It is set before a worker thread starts and cleared on
     * the UI thread by the result or error task. While it is true, new loads and posts are
     * dropped, not queued.
     */
    private boolean loading;
    /**
     * Cached from the last render. The toggle listener reads it at click time to choose between
     * the enable and disable flows.
     */
    private boolean totpEnabled;

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_security_v4);
        session = new SessionManager(this);
        content = findViewById(R.id.content);
        progress = findViewById(R.id.progress);
        findViewById(R.id.back).setOnClickListener(new BackClickListener());
        findViewById(R.id.refresh).setOnClickListener(new RefreshClickListener());
    }

    class BackClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            finish();
        }
    }

    class RefreshClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            load();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate and again whenever the screen returns to the foreground, so the
        // first load and later refreshes both start here.
        load();
    }

    private void load() {
        // A refresh tap during a request in flight is ignored.
        if (loading) return;
        loading = true;
        progress.setVisibility(View.VISIBLE);
        new Thread(new OverviewLoader()).start();
    }

    class OverviewLoader implements Runnable {
        @Override
        public void run() {
            try {
                // Network call off the main thread. Any exception goes to error, which hops back
                // to the UI thread and clears the flag.
                JSONObject r = ApiClient.get("account_v4.php?action=overview", session.token());
                runOnUiThread(new OverviewResultUpdater(r));
            } catch (Exception e) { error(e); }
        }

        class OverviewResultUpdater implements Runnable {
            private final JSONObject r;

            OverviewResultUpdater(JSONObject result) {
                this.r = result;
            }

            @Override
            public void run() {
                // The flag is cleared before render, so clicks made on the new cards can start
                // requests.
                loading = false;
                progress.setVisibility(View.GONE);
                render(r);
            }
        }
    }

    private void render(JSONObject r) {
        // Each load does a full rebuild, so repeated loads never stack duplicate cards.
        content.removeAllViews();
        JSONObject level = r.optJSONObject("level");
        // The level card is skipped when "level" is absent. A missing level number shows as Lv.1,
        // and missing counts show as 0.
        if (level != null) {
            LinearLayout card = UiUtil.card(this);
            TextView title = UiUtil.text(this, "社区等级 Lv." + level.optInt("level", 1), 20, getResources().getColor(R.color.text));
            title.setTypeface(null, Typeface.BOLD);
            card.addView(title);
            card.addView(UiUtil.text(this, level.optInt("points") + " 积分 · 帖子 " + level.optInt("post_count") + " · 评论 " + level.optInt("comment_count"), 13, getResources().getColor(R.color.muted)));
            content.addView(card);
        }

        // optBoolean yields false when the key is missing, so the card then reads as off and the
        // button starts the enable flow.
        totpEnabled = r.optBoolean("totp_enabled");
        addAction("两步验证（TOTP）", totpEnabled ? "已开启。登录时需要身份验证器动态码" : "未开启。推荐开启以保护账号", totpEnabled ? "关闭两步验证" : "开启两步验证", new TotpToggleListener());

        TextView h = heading("登录设备");
        content.addView(h);
        JSONArray sessions = r.optJSONArray("sessions");
        // A missing or empty array shows a single placeholder line instead of cards.
        if (sessions == null || sessions.length() == 0) {
            content.addView(UiUtil.text(this, "没有找到登录设备", 14, getResources().getColor(R.color.muted)));
        } else {
            for (int i = 0; i < sessions.length(); i++) addSession(sessions.optJSONObject(i));
        }
    }

    class TotpToggleListener implements View.OnClickListener {
        @Override public void onClick(View v) {
            if (totpEnabled) disableTotp(); else beginTotp();
        }
    }

    private TextView heading(String v) {
        TextView t = UiUtil.text(this, v, 20, getResources().getColor(R.color.text));
        t.setTypeface(null, Typeface.BOLD);
        t.setPadding(0, UiUtil.dp(this, 18), 0, UiUtil.dp(this, 10));
        return t;
    }

    private void addAction(String title, String desc, String button, View.OnClickListener click) {
        LinearLayout card = UiUtil.card(this);
        TextView t = UiUtil.text(this, title, 18, getResources().getColor(R.color.text));
        t.setTypeface(null, Typeface.BOLD);
        card.addView(t);
        card.addView(UiUtil.text(this, desc, 13, getResources().getColor(R.color.muted)));
        TextView b = UiUtil.text(this, button, 15, getResources().getColor(R.color.accent));
        b.setPadding(0, UiUtil.dp(this, 14), 0, 0);
        b.setOnClickListener(click);
        card.addView(b);
        content.addView(card);
    }

    private void addSession(JSONObject x) {
        LinearLayout card = UiUtil.card(this);
        // The current device gets a suffix and no revoke button (see the check below), so this
        // session cannot be revoked from here.
        String current = x.optBoolean("current") ? "（当前设备）" : "";
        // The title falls back from device_name to user_agent to a fixed label.
        TextView title = UiUtil.text(this, x.optString("device_name", x.optString("user_agent", "登录设备")) + current, 16, getResources().getColor(R.color.text));
        title.setTypeface(null, Typeface.BOLD);
        card.addView(title);
        // "Last used" falls back to updated_at when last_used_at is absent.
        card.addView(UiUtil.text(this, "登录：" + x.optString("created_at") + "\n最近使用：" + x.optString("last_used_at", x.optString("updated_at")), 12, getResources().getColor(R.color.muted)));
        if (!x.optBoolean("current")) {
            TextView revoke = UiUtil.text(this, "下线此设备", 14, getResources().getColor(R.color.danger));
            revoke.setPadding(0, UiUtil.dp(this, 12), 0, 0);
            revoke.setOnClickListener(new RevokeSessionListener(x));
            card.addView(revoke);
        }
        content.addView(card);
    }

    class RevokeSessionListener implements View.OnClickListener {
        private final JSONObject x;

        RevokeSessionListener(JSONObject session) {
            x = session;
        }

        @Override
        public void onClick(View c) {
            // Posts with no follow-up handler, so a successful response triggers load and the list
            // is redrawn from the server's current sessions.
            post("session_revoke", "session_id", x.optString("session_id"));
        }
    }

    private EditText input(String hint, boolean password) {
        EditText e = new EditText(this);
        e.setHint(hint);
        e.setTextColor(getResources().getColor(R.color.text));
        e.setHintTextColor(getResources().getColor(R.color.muted));
        e.setBackgroundResource(R.drawable.bg_input);
        e.setPadding(UiUtil.dp(this, 14), 0, UiUtil.dp(this, 14), 0);
        // 129 = text class with password variation
        if (password) e.setInputType(129);
        return e;
    }

    /**
     * Step one of enabling TOTP: a password dialog, then totp_begin, then a secret dialog, then
     * totp_confirm, then a reload.
     */
    private void beginTotp() {
        EditText pass = input("请输入当前密码", true);
        new AlertDialog.Builder(this).setTitle("开启两步验证").setView(pass)
                .setPositiveButton("下一步", new BeginTotpConfirmListener(pass))
                .setNegativeButton("取消", null).show();
    }

    class BeginTotpConfirmListener implements DialogInterface.OnClickListener {
        private final EditText pass;

        BeginTotpConfirmListener(EditText password) {
            pass = password;
        }

        @Override
        public void onClick(DialogInterface d, int w) {
            postBegin(pass.getText().toString());
        }
    }

    private void postBegin(String password) {
        // Passing a handler means the response goes to TotpSecretHandler instead of triggering a
        // reload. totpEnabled therefore stays false until the confirm step reloads.
        postRaw("totp_begin", "current_password", password, new TotpSecretHandler());
    }

    class TotpSecretHandler implements ResultHandler {
        @Override
        public void handle(JSONObject r) {
            // optString gives an empty string if the server sent no secret, and that empty text is
            // what gets shown and copied.
            final String secret = r.optString("secret");
            EditText code = input("输入身份验证器中的6位动态码", false);
            LinearLayout box = new LinearLayout(SecurityV4Activity.this);
            box.setOrientation(LinearLayout.VERTICAL);
            box.setPadding(UiUtil.dp(SecurityV4Activity.this, 24), 0, UiUtil.dp(SecurityV4Activity.this, 24), 0);
            TextView tip = UiUtil.text(SecurityV4Activity.this, "请把下面密钥添加到身份验证器，然后输入动态码：\n\n" + secret, 14, getResources().getColor(R.color.text));
            // Lets the user copy the secret instead of retyping it into an authenticator app.
            UiUtil.enableCopy(tip, "两步验证密钥", secret);
            box.addView(tip);
            // -1 is MATCH_PARENT for the width. The height is a fixed 54dp, the same as the
            // disable dialog's fields.
            box.addView(code, new LinearLayout.LayoutParams(-1, UiUtil.dp(SecurityV4Activity.this, 54)));
            new AlertDialog.Builder(SecurityV4Activity.this).setTitle("绑定身份验证器").setView(box)
                    .setPositiveButton("确认开启", new TotpCodeConfirmListener(code))
                    .setNegativeButton("取消", null).show();
        }

        class TotpCodeConfirmListener implements DialogInterface.OnClickListener {
            private final EditText code;

            TotpCodeConfirmListener(EditText v) {
                code = v;
            }

            @Override
            public void onClick(DialogInterface d, int w) {
                // The code is trimmed, while the password sent in the begin step is not. Stray
                // spaces around the code therefore never reach the server.
                post("totp_confirm", "code", code.getText().toString().trim());
            }
        }
    }

    /**
     * The disable dialog asks for both the password and a current code, and sends them in one
     * request.
     */
    private void disableTotp() {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(UiUtil.dp(this, 24), 0, UiUtil.dp(this, 24), 0);
        EditText pass = input("当前密码", true);
        EditText code = input("6位动态码", false);
        box.addView(pass, new LinearLayout.LayoutParams(-1, UiUtil.dp(this, 54)));
        box.addView(code, new LinearLayout.LayoutParams(-1, UiUtil.dp(this, 54)));
        new AlertDialog.Builder(this).setTitle("关闭两步验证").setView(box)
                .setPositiveButton("关闭", new DisableTotpListener(pass, code))
                .setNegativeButton("取消", null).show();
    }

    class DisableTotpListener implements DialogInterface.OnClickListener {
        private final EditText pass;
        private final EditText code;

        DisableTotpListener(EditText password, EditText verificationCode) {
            pass = password;
            code = verificationCode;
        }

        @Override
        public void onClick(DialogInterface d, int w) {
            // The body is built by hand because it carries three fields, and postRaw accepts only
            // one key/value pair.
            try {
                JSONObject b = new JSONObject();
                b.put("action", "totp_disable");
                b.put("current_password", pass.getText().toString());
                b.put("code", code.getText().toString().trim());
                postBody(b);
            } catch (Exception ignore) {}
        }
    }

    private void post(String action, String key, Object value) {
        postRaw(action, key, value, null);
    }

    /**
     * Wraps a single key/value into an action body. A JSONException from put goes to error like a
     * network failure.
     */
    private void postRaw(String action, String key, Object value, ResultHandler after) {
        try {
            JSONObject b = new JSONObject();
            b.put("action", action);
            b.put(key, value);
            postBody(b, after);
        } catch (Exception e) { error(e); }
    }

    private void postBody(JSONObject b) {
        postBody(b, null);
    }

    private void postBody(JSONObject b, final ResultHandler after) {
        // Same guard as load. A post made while the overview is loading returns with no message,
        // and the dialog that started it has already closed.
        if (loading) return;
        loading = true;
        progress.setVisibility(View.VISIBLE);
        new Thread(new PostBodyTask(b, after)).start();
    }

    class PostBodyTask implements Runnable {
        private final JSONObject body;
        private final ResultHandler after;

        PostBodyTask(JSONObject payload, ResultHandler next) {
            body = payload;
            after = next;
        }

        @Override
        public void run() {
            try {
                // Every action goes to the same endpoint. The session token is attached the same
                // way as for the overview GET.
                JSONObject r = ApiClient.postJson("account_v4.php", body, session.token());
                runOnUiThread(new PostResultUpdater(r, after));
            } catch (Exception e) { error(e); }
        }

        class PostResultUpdater implements Runnable {
            private final JSONObject r;
            private final ResultHandler after;

            PostResultUpdater(JSONObject result, ResultHandler next) {
                r = result;
                after = next;
            }

            @Override
            public void run() {
                loading = false;
                progress.setVisibility(View.GONE);
                // The server's "message" is shown when present, and a generic success text
                // otherwise. This runs for every response that arrives without an exception.
                Toast.makeText(SecurityV4Activity.this, r.optString("message", "操作成功"), Toast.LENGTH_SHORT).show();
                // A follow-up handler replaces the reload. Only the TOTP begin step uses one;
                // every other action refreshes the overview.
                if (after != null) after.handle(r); else load();
            }
        }
    }

    /**
     * Callback run on the UI thread with the parsed response, used to chain a second dialog after
     * a POST.
     */
    private interface ResultHandler { void handle(JSONObject result); }

    /**
     * Called from worker threads and from the UI thread alike. It always posts to the UI thread,
     * so views are touched only there.
     */
    private void error(Exception e) { runOnUiThread(new ErrorDisplayTask(e)); }

    class ErrorDisplayTask implements Runnable {
        private final Exception e;

        ErrorDisplayTask(Exception exception) {
            e = exception;
        }

        @Override
        public void run() {
            // Clearing the flag here keeps the screen usable after a failure; otherwise every
            // later load and post would be dropped.
            loading = false;
            progress.setVisibility(View.GONE);
            // When handleApiError returns false, the exception is shown through UiUtil.safe as a
            // long toast.
            if (!UiUtil.handleApiError(SecurityV4Activity.this, session, e)) Toast.makeText(SecurityV4Activity.this, UiUtil.safe(e), Toast.LENGTH_LONG).show();
        }
    }
}
