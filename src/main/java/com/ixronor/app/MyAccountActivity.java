/*
 * Shows the signed-in account as cards built from the session, then refreshes the session from the
 * server and builds them again. onResume draws the stored user at once and calls load, which runs
 * LoadUserTask on a worker thread. Its result goes into the session, and render runs again on the
 * UI thread. The loading flag is set in load and cleared by both result runnables, so only one
 * request is in flight. Row taps go through small listener classes that open another screen,
 * switch to a remembered account through switchTo, or forget one after a confirming dialog.
 */
package com.ixronor.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The signed-in account: its card (a tap edits the profile), membership and points, the bindings
 * that lead to account security and the payment password, and the remembered accounts to switch
 * to. The session copy is shown at once and refreshed from me.php on every resume.
 */
public class MyAccountActivity extends BaseActivity {
    /**
     * Built in onCreate; every render reads from it, and the background task reads the token from
     * it.
     */
    private SessionManager session;
    private LinearLayout content;
    private ProgressBar progress;
    /**
     * True from load until LoadedRunnable or LoadErrorRunnable runs. While set, further calls to
     * load return at once, so quick resumes start no second request.
     */
    private boolean loading;

    @Override protected void onCreate(Bundle b) { super.onCreate(b); setContentView(R.layout.activity_my_account); session = new SessionManager(this); content = findViewById(R.id.content); progress = findViewById(R.id.progress); findViewById(R.id.back).setOnClickListener(new BackClickListener()); UiUtil.liquidPress(findViewById(R.id.back)); }

    /**
     * A signed-out user is sent to the login flow and the screen closes, and the return skips
     * render and load. Otherwise the stored copy is drawn first, so the screen has content while
     * me.php loads.
     */
    @Override protected void onResume() { super.onResume(); if (!session.isLoggedIn()) { UiUtil.requireLogin(this, session, "登录后才能查看账号资料"); finish(); return; } render(); load(); }

    private void load() { if (loading) return; loading = true; progress.setVisibility(View.VISIBLE); new Thread(new LoadUserTask()).start(); }

    private int color(int id) { return getResources().getColor(id); }

    private void render() {
        // Each call starts from an empty container, so render can run after every load, removal or
        // failed switch without duplicating cards.
        content.removeAllViews();
        JSONObject user = session.currentUser();
        int text = color(R.color.text), muted = color(R.color.muted);
        LinearLayout card = UiUtil.card(this); card.setOrientation(LinearLayout.HORIZONTAL); card.setGravity(Gravity.CENTER_VERTICAL);
        card.addView(UiUtil.avatar(this, user, 64));
        LinearLayout info = new LinearLayout(this); info.setOrientation(LinearLayout.VERTICAL); info.setPadding(UiUtil.dp(this, 14), 0, UiUtil.dp(this, 8), 0);
        info.addView(UserBadgeView.compactNameLine(this, user, session.username(), 19, text, true));
        info.addView(UiUtil.text(this, "@" + session.username() + " · ID " + session.userId(), 13, muted));
        String status = session.customStatus();
        // The status is joined to the identity text only when it is non-empty; identity "X" with
        // status "busy" gives "X · busy", and an empty status leaves just "X".
        info.addView(UiUtil.text(this, UiUtil.identityText(user) + (status.length() > 0 ? " · " + status : ""), 13, muted));
        if (session.bio().length() > 0) info.addView(UiUtil.text(this, session.bio(), 13, text));
        // Zero width with weight 1 lets the info column take the space left between the avatar and
        // the edit hint.
        card.addView(info, new LinearLayout.LayoutParams(0, -2, 1));
        card.addView(UiUtil.text(this, "编辑 ›", 14, color(R.color.accent)));
        card.setOnClickListener(new OpenClickListener(ProfileEditActivity.class)); UiUtil.liquidPress(card);
        content.addView(card);

        LinearLayout member = section("会员与积分");
        String until = session.memberUntil();
        // A member sees "已开通", with the expiry added only when memberUntil is non-empty. A
        // non-member gets "未开通" whatever the date holds.
        member.addView(line("会员", session.isMember() ? "已开通" + (until.length() > 0 ? " · 有效期至 " + until : "") : "未开通", null));
        member.addView(line("积分", String.valueOf(session.points()), null));
        content.addView(member);

        LinearLayout bind = section("绑定与安全");
        // Three cases: not bound, bound and verified, bound and unverified. The address appears
        // only when the email is bound.
        String email = !session.emailBound() ? "未绑定" : session.email() + (session.emailVerified() ? " · 已验证" : " · 未验证");
        bind.addView(line("安全邮箱", email, AccountSecurityActivity.class));
        // A stored QQ number is shown first. Without one, a QQ login binding still reads as bound.
        String qq = session.qqNumber().length() > 0 ? session.qqNumber() : (session.qqBound() ? "已绑定 QQ 登录" : "未绑定");
        bind.addView(line("QQ", qq, AccountSecurityActivity.class));
        bind.addView(line("登录密码", session.hasLoginPassword() ? "已设置" : "未设置", AccountSecurityActivity.class));
        bind.addView(line("支付密码", session.hasPaymentPassword() ? "已设置" : "未设置", PaymentPasswordActivity.class));
        content.addView(bind);

        LinearLayout accounts = section("切换账号");
        JSONArray saved = session.savedAccounts();
        // Entries that are not JSON objects are skipped, so one bad entry does not stop the list.
        for (int i = 0; i < saved.length(); i++) { JSONObject item = saved.optJSONObject(i); if (item != null) accounts.addView(account(item)); }
        TextView add = UiUtil.text(this, "＋ 登录其他账号", 15, color(R.color.accent)); add.setGravity(Gravity.CENTER_VERTICAL); add.setPadding(0, UiUtil.dp(this, 12), 0, UiUtil.dp(this, 4));
        add.setOnClickListener(new OpenClickListener(LoginActivity.class)); UiUtil.liquidPress(add);
        // The add row is full width and 48dp tall. It is added after the saved accounts, so it
        // always sits last in the section.
        accounts.addView(add, new LinearLayout.LayoutParams(-1, UiUtil.dp(this, 48)));
        content.addView(accounts);
    }

    /**
     * Each section is a card whose first child is its bold title; callers append rows to the
     * returned card.
     */
    private LinearLayout section(String title) { LinearLayout card = UiUtil.card(this); TextView t = UiUtil.text(this, title, 16, color(R.color.text)); t.setTypeface(null, Typeface.BOLD); t.setPadding(0, 0, 0, UiUtil.dp(this, 4)); card.addView(t); return card; }

    /**
     * One label and value row. With a target the row shows a chevron and opens it.
     */
    private View line(String label, String value, Class<?> target) {
        LinearLayout row = UiUtil.row(this); row.setPadding(0, UiUtil.dp(this, 10), 0, UiUtil.dp(this, 10));
        // The label takes the spare width, which pushes the value, and the chevron when present,
        // to the end of the row.
        row.addView(UiUtil.text(this, label, 15, color(R.color.text)), new LinearLayout.LayoutParams(0, -2, 1));
        TextView v = UiUtil.text(this, value, 14, color(R.color.muted)); v.setGravity(Gravity.END); row.addView(v);
        // Rows without a target get no listener and no press effect, so they do nothing when
        // tapped.
        if (target != null) { row.addView(UiUtil.text(this, "  ›", 20, color(R.color.subtle))); row.setOnClickListener(new OpenClickListener(target)); UiUtil.liquidPress(row); }
        return row;
    }

    /**
     * A remembered account. The current one is only marked; another switches on a tap and is
     * forgotten through its remove chip.
     */
    private View account(JSONObject item) {
        // A missing user object becomes an empty one, so the avatar and name line still draw, with
        // the saved username as the name.
        JSONObject user = item.optJSONObject("user"); if (user == null) user = new JSONObject();
        // An entry without user_id reads as 0. It counts as current only when that number equals
        // session.userId().
        int id = item.optInt("user_id", 0); boolean current = id == session.userId();
        LinearLayout row = UiUtil.row(this); row.setPadding(0, UiUtil.dp(this, 8), 0, UiUtil.dp(this, 8));
        row.addView(UiUtil.avatar(this, user, 40));
        LinearLayout text = new LinearLayout(this); text.setOrientation(LinearLayout.VERTICAL); text.setPadding(UiUtil.dp(this, 12), 0, UiUtil.dp(this, 8), 0);
        text.addView(UserBadgeView.compactNameLine(this, user, item.optString("username", ""), 15, color(R.color.text), false));
        text.addView(UiUtil.text(this, "@" + item.optString("username", ""), 12, color(R.color.muted)));
        row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        // The current account returns here, so it gets neither a remove chip nor a switch tap.
        if (current) { row.addView(UiUtil.text(this, "当前账号", 13, color(R.color.success))); return row; }
        TextView remove = UiUtil.text(this, "移除", 13, color(R.color.danger)); remove.setBackgroundResource(R.drawable.bg_chip); remove.setPadding(UiUtil.dp(this, 12), UiUtil.dp(this, 6), UiUtil.dp(this, 12), UiUtil.dp(this, 6));
        // The dialog names the account by its nickname, or by the saved username when the user
        // object has none.
        remove.setOnClickListener(new RemoveClickListener(id, user.optString("nickname", item.optString("username", "")))); UiUtil.liquidPress(remove);
        row.addView(remove);
        row.setOnClickListener(new SwitchClickListener(id)); UiUtil.liquidPress(row);
        return row;
    }

    /**
     * The saved token becomes the session, the poll service follows it, and the app restarts at
     * the home screen as after a login.
     */
    private void switchTo(int userId) {
        // When the session cannot switch, the toast asks for a new login and the list is redrawn
        // from the session; the screen stays open.
        if (!session.switchAccount(userId)) { Toast.makeText(this, "该账号的登录信息不可用，请重新登录", Toast.LENGTH_LONG).show(); render(); return; }
        // Started only after a successful switch, so the poll service follows the new account.
        MessagePollService.start(this);
        Toast.makeText(this, "已切换到 " + session.nickname(), Toast.LENGTH_SHORT).show();
        // NEW_TASK together with CLEAR_TASK drops the whole back stack, so no screen of the
        // previous account can be returned to.
        Intent main = new Intent(this, MainActivity.class); main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(main); finish();
    }

    class BackClickListener implements View.OnClickListener { @Override public void onClick(View v) { finish(); } }

    class OpenClickListener implements View.OnClickListener { private final Class<?> target; OpenClickListener(Class<?> target) { this.target = target; } @Override public void onClick(View v) { startActivity(new Intent(MyAccountActivity.this, target)); } }

    class SwitchClickListener implements View.OnClickListener { private final int userId; SwitchClickListener(int userId) { this.userId = userId; } @Override public void onClick(View v) { switchTo(userId); } }

    class RemoveClickListener implements View.OnClickListener, DialogInterface.OnClickListener {
        private final int userId; private final String name;
        RemoveClickListener(int userId, String name) { this.userId = userId; this.name = name; }
        /**
         * Cancel only closes the dialog; only the positive button calls back into this listener.
         */
        @Override public void onClick(View v) { new AlertDialog.Builder(MyAccountActivity.this).setTitle("移除账号").setMessage("从本机移除“" + name + "”的登录信息？之后需要重新登录才能切换到它。").setNegativeButton("取消", null).setPositiveButton("移除", this).show(); }
        /**
         * The saved entry is removed from the session and the list is redrawn at once; no server
         * call is made here.
         */
        @Override public void onClick(DialogInterface dialog, int which) { session.removeSavedAccount(userId); render(); }
    }

    /**
     * me.php brings the current bindings, membership and points; they go into the session first,
     * so the other account screens see the same state.
     */
    class LoadUserTask implements Runnable {
        /**
         * Runs on a worker thread. Any failure, in the request or in the session update, goes to
         * LoadErrorRunnable, and both outcomes move to the UI thread before they touch views.
         */
        @Override public void run() { try { JSONObject r = ApiClient.get("me.php", session.token()); session.updateUser(r.optJSONObject("user")); runOnUiThread(new LoadedRunnable()); } catch (Exception e) { runOnUiThread(new LoadErrorRunnable(e)); } }

        /**
         * render is skipped once the activity is finishing. The flag and spinner are reset either
         * way, so a later resume can load again.
         */
        class LoadedRunnable implements Runnable { @Override public void run() { loading = false; progress.setVisibility(View.GONE); if (!isFinishing()) render(); } }

        class LoadErrorRunnable implements Runnable {
            private final Exception error;
            LoadErrorRunnable(Exception error) { this.error = error; }
            /**
             * handleApiError gets the error first; only an error it does not handle becomes a long
             * toast.
             */
            @Override public void run() { loading = false; progress.setVisibility(View.GONE); if (!UiUtil.handleApiError(MyAccountActivity.this, session, error)) Toast.makeText(MyAccountActivity.this, UiUtil.safe(error), Toast.LENGTH_LONG).show(); }
        }
    }
}
