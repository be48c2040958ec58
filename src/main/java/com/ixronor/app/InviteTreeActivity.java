/*
 * Shows the invite tree from a single ecosystem_v54.php invite_tree read made as the screen opens.
 * render fills a header card with the user's code, the inviter and the total and valid counts,
 * then hands each top-level item to addNode. addNode adds a row and calls itself for the item's
 * children one level deeper. All rows go flat into the same content column, so nesting shows only
 * through indentation, a smaller avatar and a corner mark. There is no refresh: each screen
 * instance reads the tree once.
 */
package com.ixronor.app;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The user's invite relations as the server counts them: who invited the user, the users the user
 * invited and theirs in turn, each marked valid (a real, verified account) or not.
 */
public class InviteTreeActivity extends BaseActivity {
    private SessionManager session; private LinearLayout content; private ProgressBar progress;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b); session = new SessionManager(this);
        // When requireLogin returns false, the screen finishes before any view or request exists.
        if (!UiUtil.requireLogin(this, session, "登录后查看邀请关系")) { finish(); return; }
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(getResources().getColor(R.color.bg));
        LinearLayout top = new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL); top.setPadding(UiUtil.dp(this, 8), 0, UiUtil.dp(this, 12), 0); root.addView(top, new LinearLayout.LayoutParams(-1, UiUtil.dp(this, 60)));
        TextView back = UiUtil.text(this, "‹", 32, getResources().getColor(R.color.text)); back.setGravity(Gravity.CENTER); back.setOnClickListener(v -> finish()); top.addView(back, new LinearLayout.LayoutParams(UiUtil.dp(this, 48), UiUtil.dp(this, 48)));
        TextView title = UiUtil.text(this, "邀请关系", 21, getResources().getColor(R.color.text)); title.setTypeface(null, Typeface.BOLD); top.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        // Starts visible, because the request below starts right away.
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); progress.setIndeterminate(true); root.addView(progress, new LinearLayout.LayoutParams(-1, UiUtil.dp(this, 2)));
        ScrollView scroll = new ScrollView(this); content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); content.setPadding(UiUtil.dp(this, 14), UiUtil.dp(this, 10), UiUtil.dp(this, 14), UiUtil.dp(this, 28)); scroll.addView(content, new FrameLayout.LayoutParams(-1, -2)); root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);
        // The bar is hidden on success and on failure alike.
        new Thread(() -> { try { JSONObject d = ApiClient.get("ecosystem_v54.php?action=invite_tree", session.token()); runOnUiThread(() -> { progress.setVisibility(View.GONE); render(d); }); }
            catch (Exception e) { runOnUiThread(() -> { progress.setVisibility(View.GONE); if (!UiUtil.handleApiError(this, session, e)) Toast.makeText(this, UiUtil.safe(e), Toast.LENGTH_LONG).show(); }); } }).start();
    }

    private void render(JSONObject d) {
        content.removeAllViews();
        LinearLayout head = UiUtil.card(this); String code = d.optString("invite_code");
        TextView codeView = UiUtil.text(this, "我的邀请码：" + (code.length() > 0 ? code : "暂无"), 18, getResources().getColor(R.color.accent)); codeView.setTypeface(null, Typeface.BOLD); head.addView(codeView);
        // The code is copyable only when it is present, so the 暂无 placeholder cannot be copied.
        if (code.length() > 0) codeView.setOnClickListener(v -> UiUtil.copyText(this, "邀请码", code));
        JSONObject inviter = d.optJSONObject("inviter"); JSONObject stats = d.optJSONObject("stats");
        // The inviter's name falls back from nickname to username, and missing stats count as
        // zero.
        head.addView(UiUtil.text(this, (inviter == null ? "你不是通过邀请注册的" : "邀请你的人：" + inviter.optString("nickname", inviter.optString("username"))) + "\n已邀请 " + (stats == null ? 0 : stats.optInt("total")) + " 人 · 有效 " + (stats == null ? 0 : stats.optInt("valid")) + " 人", 13, getResources().getColor(R.color.muted)));
        content.addView(head);
        JSONArray items = d.optJSONArray("items");
        // With no items, the empty message is shown and no rows are built.
        if (items == null || items.length() == 0) { TextView e = UiUtil.text(this, "还没有邀请记录。新用户使用你的邀请码注册并完成验证后会显示在这里。", 14, getResources().getColor(R.color.muted)); e.setGravity(Gravity.CENTER); e.setPadding(0, UiUtil.dp(this, 40), 0, UiUtil.dp(this, 40)); content.addView(e); return; }
        for (int i = 0; i < items.length(); i++) addNode(items.optJSONObject(i), 0);
    }

    private void addNode(JSONObject node, int depth) {
        if (node == null) return;
        // Left padding grows by 28 dp per level from a base of 4: depth 0 gives 4 dp and depth 2
        // gives 60 dp.
        LinearLayout row = UiUtil.row(this); row.setPadding(UiUtil.dp(this, 4 + depth * 28), UiUtil.dp(this, 8), 0, UiUtil.dp(this, 8));
        // Top-level invitees get a 40 dp avatar, deeper ones 32 dp.
        JSONObject user = node.optJSONObject("user"); row.addView(UiUtil.avatar(this, user, depth == 0 ? 40 : 32));
        LinearLayout col = new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL); col.setPadding(UiUtil.dp(this, 10), 0, 0, 0);
        // A missing user object shows 已注销用户, and rows below the top level get a corner mark before
        // the name.
        TextView name = UiUtil.text(this, (depth > 0 ? "└ " : "") + (user == null ? "已注销用户" : user.optString("nickname", user.optString("username"))), 15, getResources().getColor(R.color.text)); name.setTypeface(null, Typeface.BOLD); col.addView(name);
        col.addView(UiUtil.text(this, node.optString("created_at") + " 注册", 12, getResources().getColor(R.color.subtle)));
        row.addView(col, new LinearLayout.LayoutParams(0, -2, 1));
        boolean valid = node.optBoolean("valid");
        // The server's status_text is shown when present; otherwise the valid flag picks the
        // label. The valid flag always picks the colour.
        row.addView(UiUtil.text(this, node.optString("status_text", valid ? "有效" : "未生效"), 12, getResources().getColor(valid ? R.color.success : R.color.muted)));
        content.addView(row);
        JSONArray children = node.optJSONArray("children");
        // Recursion goes as deep as the children nesting in the reply. Each child is added right
        // after its parent, so rows appear in depth-first order.
        for (int i = 0; children != null && i < children.length(); i++) addNode(children.optJSONObject(i), depth + 1);
    }
}
