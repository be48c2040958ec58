/*
 * Shows the referral page, built from one referral.php read: a code card with copy and share
 * actions, the reward rules with totals, and the list of invited users. onCreate, after the log-in
 * check, builds the page shell and calls load, and onNewIntent calls load again. load runs the
 * request on a worker thread and passes the reply to render, which clears and rebuilds all three
 * cards each time, using the bold and button helpers for headings and actions. The loading flag
 * keeps a second read from starting while one is running.
 */
package com.ixronor.app;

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
 * The referral screen: the user's own invite code and link, the reward rules and the invited
 * users with their rewards. An invite link (tiexin://invite?code=…) opened while logged out keeps
 * the code through ReferralManager and goes to registration, which fills it in.
 */
public class InviteActivity extends BaseActivity {
    private SessionManager session;
    private LinearLayout content;
    private ProgressBar progress;
    /**
     * Set on the UI thread before a read starts and cleared when its reply or error is handled.
     */
    private boolean loading;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        session = new SessionManager(this);
        if (!session.isLoggedIn()) {
            // Kept for the registration form, which fills in the pending code.
            ReferralManager.capture(this, getIntent());
            // Finishing here leaves content null, which onNewIntent checks before loading.
            UiUtil.requireLogin(this, session, "注册后即可领取邀请奖励");
            finish();
            return;
        }
        LinearLayout root = UiUtil.page(this, "邀请好友", new View.OnClickListener() { @Override public void onClick(View v) { finish(); } });
        progress = new ProgressBar(this);
        root.addView(progress, new LinearLayout.LayoutParams(-1, UiUtil.dp(this, 48)));
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        root.addView(content, new LinearLayout.LayoutParams(-1, -2));
        load();
    }

    /** Reward notifications reopen this screen (SINGLE_TOP|CLEAR_TOP); the figures are re-read. */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return the new intent rather than the one that
        // first created the screen.
        setIntent(intent);
        // content is null only in an instance that finished early for a logged-out user.
        if (content != null) load();
    }

    private void load() {
        if (loading) return;
        loading = true;
        progress.setVisibility(View.VISIBLE);
        new Thread(new Runnable() { @Override public void run() {
            try {
                final JSONObject r = ApiClient.get("referral.php", session.token());
                runOnUiThread(new Runnable() { @Override public void run() { loading = false; progress.setVisibility(View.GONE); render(r); } });
            } catch (final Exception e) {
                runOnUiThread(new Runnable() { @Override public void run() {
                    loading = false;
                    progress.setVisibility(View.GONE);
                    // handleApiError gets the error first, and the toast is shown only when it
                    // returns false; the previous content stays on screen.
                    if (!UiUtil.handleApiError(InviteActivity.this, session, e)) Toast.makeText(InviteActivity.this, UiUtil.safe(e), Toast.LENGTH_LONG).show();
                } });
            }
        } }).start();
    }

    private void render(JSONObject r) {
        // The whole content is rebuilt each time, so a reload from onNewIntent does not stack
        // duplicate cards.
        content.removeAllViews();
        final String code = r.optString("code");
        String rawLink = r.optString("link");
        final String link = rawLink.length() > 0 ? rawLink : "tiexin://invite?code=" + code;
        final int newUserPoints = r.optInt("new_user_points");

        LinearLayout codeCard = UiUtil.card(this);
        codeCard.addView(UiUtil.text(this, "我的邀请码", 14, getResources().getColor(R.color.muted)));
        // A missing code is shown as a dash.
        TextView codeText = UiUtil.text(this, code.length() > 0 ? code : "—", 30, getResources().getColor(R.color.accent));
        codeText.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        codeText.setPadding(0, UiUtil.dp(this, 6), 0, UiUtil.dp(this, 6));
        codeCard.addView(codeText);
        TextView linkText = UiUtil.text(this, link, 13, getResources().getColor(R.color.ink_soft));
        UiUtil.enableCopy(linkText, "邀请链接", link);
        codeCard.addView(linkText);
        LinearLayout actions = UiUtil.row(this);
        actions.setPadding(0, UiUtil.dp(this, 12), 0, 0);
        actions.addView(button("复制邀请码", false, new View.OnClickListener() { @Override public void onClick(View v) { UiUtil.copyText(InviteActivity.this, "邀请码", code); } }), new LinearLayout.LayoutParams(0, UiUtil.dp(this, 44), 1));
        LinearLayout.LayoutParams shareLp = new LinearLayout.LayoutParams(0, UiUtil.dp(this, 44), 1);
        // Only the second button gets a left margin, which gives the gap between the two
        // equal-weight buttons.
        shareLp.setMargins(UiUtil.dp(this, 9), 0, 0, 0);
        actions.addView(button("分享邀请链接", true, new View.OnClickListener() { @Override public void onClick(View v) {
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            // The points clause is added only when new_user_points is positive. For example, 50
            // inserts "，可得 50 积分" before the link.
            send.putExtra(Intent.EXTRA_TEXT, "来帖信社区一起玩！注册时填写我的邀请码 " + code + (newUserPoints > 0 ? "，可得 " + newUserPoints + " 积分" : "") + "：" + link);
            // createChooser asks the user to pick the target app for the plain-text share.
            startActivity(Intent.createChooser(send, "分享邀请链接"));
        } }), shareLp);
        codeCard.addView(actions);
        content.addView(codeCard);

        LinearLayout rules = UiUtil.card(this);
        rules.addView(bold("奖励规则"));
        // enabled defaults to true, so a reply without the field still lists the rules. When it is
        // false only the notice is shown, but the success totals below appear either way.
        if (r.optBoolean("enabled", true)) {
            rules.addView(UiUtil.text(this, "· 好友用你的邀请码注册并完成验证，你获得 " + r.optInt("reward_points") + " 积分\n· 新用户获得 " + newUserPoints + " 积分\n· 每天最多奖励 " + r.optInt("daily_limit") + " 人", 14, getResources().getColor(R.color.text)));
        } else {
            rules.addView(UiUtil.text(this, "邀请奖励暂未开启", 14, getResources().getColor(R.color.muted)));
        }
        rules.addView(UiUtil.text(this, "已成功邀请 " + r.optInt("success_count") + " 人 · 累计获得 " + r.optInt("rewarded_points") + " 积分", 13, getResources().getColor(R.color.success)));
        content.addView(rules);

        LinearLayout list = UiUtil.card(this);
        list.addView(bold("邀请记录"));
        JSONArray items = r.optJSONArray("items");
        // The empty message is added when items is missing or empty. The loop condition also
        // checks for null, so the loop is skipped in that case.
        if (items == null || items.length() == 0) list.addView(UiUtil.text(this, "还没有邀请记录", 14, getResources().getColor(R.color.muted)));
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            // Entries that are not objects are skipped.
            if (item == null) continue;
            JSONObject user = item.optJSONObject("user");
            LinearLayout row = UiUtil.row(this);
            row.setPadding(0, UiUtil.dp(this, 8), 0, 0);
            row.addView(UiUtil.avatar(this, user, 36));
            // A missing user or nickname falls back to 新用户, and created_at goes on a second line.
            TextView who = UiUtil.text(this, (user == null ? "新用户" : user.optString("nickname", "新用户")) + "\n" + item.optString("created_at"), 13, getResources().getColor(R.color.text));
            who.setPadding(UiUtil.dp(this, 10), 0, 0, 0);
            row.addView(who, new LinearLayout.LayoutParams(0, -2, 1));
            row.addView(UiUtil.text(this, "+" + item.optInt("points") + " 积分", 14, getResources().getColor(R.color.success)));
            list.addView(row);
        }
        content.addView(list);
    }

    private TextView bold(String value) {
        TextView t = UiUtil.text(this, value, 16, getResources().getColor(R.color.text));
        t.setTypeface(null, Typeface.BOLD);
        t.setPadding(0, 0, 0, UiUtil.dp(this, 8));
        return t;
    }

    /**
     * primary selects the filled button background with on-accent text; otherwise the button is a
     * chip with normal text colour.
     */
    private TextView button(String label, boolean primary, View.OnClickListener click) {
        TextView b = UiUtil.text(this, label, 14, getResources().getColor(primary ? R.color.on_accent : R.color.text));
        b.setGravity(Gravity.CENTER);
        b.setBackgroundResource(primary ? R.drawable.bg_button : R.drawable.bg_chip);
        b.setOnClickListener(click);
        UiUtil.liquidPress(b);
        return b;
    }
}
