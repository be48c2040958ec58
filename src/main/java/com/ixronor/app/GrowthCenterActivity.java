/*
 * Shows the user's community level and growth tasks, rebuilt from a fresh server read each time
 * the screen resumes. onCreate only checks log-in and builds the static frame; onResume calls
 * load, which fetches the home payload on a worker thread and passes its tasks object to render.
 * Each claim button posts task_claim through claim, which stores the returned user, drops the
 * cached profile and calls load again so the list shows the new state. The loading flag is shared
 * by load and claim, so only one request runs at a time.
 */
package com.ixronor.app;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Level, points and the growth tasks, from the "tasks" object of community_v4.php's home, with
 * claiming through task_claim. Opened by the task_reward notification; reloads on every resume.
 */
public class GrowthCenterActivity extends BaseActivity {
    /**
     * loading is set before a request starts and cleared on the UI thread when it ends; both load
     * and claim return early while it is set.
     */
    private SessionManager session; private LinearLayout content; private ProgressBar progress; private boolean loading;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b); session = new SessionManager(this);
        // Finishing here leaves content null, which onResume checks before loading.
        if (!session.isLoggedIn()) { UiUtil.requireLogin(this, session, "登录后查看成长任务"); finish(); return; }
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(getResources().getColor(R.color.bg));
        LinearLayout top = new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL); top.setPadding(UiUtil.dp(this, 8), 0, UiUtil.dp(this, 12), 0); root.addView(top, new LinearLayout.LayoutParams(-1, UiUtil.dp(this, 60)));
        TextView back = UiUtil.text(this, "‹", 32, getResources().getColor(R.color.text)); back.setGravity(Gravity.CENTER); back.setOnClickListener(v -> finish()); top.addView(back, new LinearLayout.LayoutParams(UiUtil.dp(this, 48), UiUtil.dp(this, 48)));
        TextView title = UiUtil.text(this, "成长中心", 21, getResources().getColor(R.color.text)); title.setTypeface(null, Typeface.BOLD); top.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        // Hidden until a request starts. It is the only sign of work, because the old content
        // stays on screen until the reply arrives.
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); progress.setIndeterminate(true); progress.setVisibility(View.GONE); root.addView(progress, new LinearLayout.LayoutParams(-1, UiUtil.dp(this, 2)));
        ScrollView scroll = new ScrollView(this); content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); content.setPadding(UiUtil.dp(this, 14), UiUtil.dp(this, 10), UiUtil.dp(this, 14), UiUtil.dp(this, 28)); scroll.addView(content, new FrameLayout.LayoutParams(-1, -2)); root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);
    }

    /**
     * content is null only when onCreate finished early for a logged-out user, and then no request
     * is made. Because this runs on every resume, returning from another screen re-reads the
     * figures.
     */
    @Override protected void onResume() { super.onResume(); if (content != null) load(); }

    private void load() {
        if (loading) return; loading = true; progress.setVisibility(View.VISIBLE);
        // Only the tasks object of the home reply is used; a missing one reaches render as null.
        new Thread(() -> { try { JSONObject r = ApiClient.get("community_v4.php?action=home", session.token()); runOnUiThread(() -> { loading = false; progress.setVisibility(View.GONE); render(r.optJSONObject("tasks")); }); }
            catch (Exception e) { runOnUiThread(() -> { loading = false; progress.setVisibility(View.GONE); if (!UiUtil.handleApiError(this, session, e)) Toast.makeText(this, UiUtil.safe(e), Toast.LENGTH_LONG).show(); }); } }).start();
    }

    private void render(JSONObject tasks) {
        content.removeAllViews();
        // A null tasks object or level falls back to the session's stored points, level 1 and a
        // target of zero.
        JSONObject level = tasks == null ? null : tasks.optJSONObject("level");
        LinearLayout card = UiUtil.card(this); card.setBackground(UiUtil.rounded(this, "#EEF4FF", 18));
        // next is the points total needed for the next level, not the amount still missing; the
        // label below subtracts points from it.
        int points = level == null ? session.points() : level.optInt("points"), next = level == null ? 0 : level.optInt("next_level_points");
        TextView lv = UiUtil.text(this, "社区等级 Lv." + (level == null ? 1 : level.optInt("level", 1)), 24, Color.parseColor("#2457A7")); lv.setTypeface(null, Typeface.BOLD); card.addView(lv);
        // Math.max keeps the remaining figure at zero once points reach or pass next. For example,
        // 120 points with next at 100 shows 0, not -20.
        card.addView(UiUtil.text(this, points + " 积分 · 距离下一级 " + Math.max(0, next - points) + " 积分", 13, getResources().getColor(R.color.muted)));
        // The bar's maximum is at least 1, so a zero or missing next still gives a valid range,
        // and progress is capped at that maximum. With next at 0, any positive points show a full
        // bar.
        ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); bar.setMax(Math.max(1, next)); bar.setProgress(Math.min(points, Math.max(1, next))); LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-1, UiUtil.dp(this, 8)); bp.setMargins(0, UiUtil.dp(this, 10), 0, 0); card.addView(bar, bp);
        JSONArray badges = level == null ? null : level.optJSONArray("badges");
        // Badges are joined with separators into one line; an absent or empty array adds nothing.
        if (badges != null && badges.length() > 0) { StringBuilder s = new StringBuilder("徽章："); for (int i = 0; i < badges.length(); i++) s.append(i > 0 ? " · " : "").append(badges.optString(i)); card.addView(UiUtil.text(this, s.toString(), 13, Color.parseColor("#6750A4"))); }
        content.addView(card);
        TextView heading = UiUtil.text(this, "成长任务", 20, getResources().getColor(R.color.text)); heading.setTypeface(null, Typeface.BOLD); heading.setPadding(UiUtil.dp(this, 2), UiUtil.dp(this, 18), 0, UiUtil.dp(this, 10)); content.addView(heading);
        JSONArray items = tasks == null ? null : tasks.optJSONArray("items");
        // Returns after the empty message, so the loop below never runs on a null array.
        if (items == null || items.length() == 0) { content.addView(UiUtil.text(this, "暂时没有成长任务", 14, getResources().getColor(R.color.muted))); return; }
        for (int i = 0; i < items.length(); i++) {
            // Entries that are not objects are skipped rather than shown as blank rows.
            JSONObject t = items.optJSONObject(i); if (t == null) continue;
            LinearLayout row = UiUtil.card(this); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout left = new LinearLayout(this); left.setOrientation(LinearLayout.VERTICAL); TextView name = UiUtil.text(this, t.optString("title"), 16, getResources().getColor(R.color.text)); name.setTypeface(null, Typeface.BOLD); left.addView(name);
            left.addView(UiUtil.text(this, t.optInt("progress") + " / " + t.optInt("target") + " · 奖励 " + t.optInt("reward") + " 积分", 12, getResources().getColor(R.color.muted)));
            row.addView(left, new LinearLayout.LayoutParams(0, -2, 1));
            // As in the hub: only a completed, unclaimed task can be claimed; the server checks both again.
            Button claim = new Button(this); claim.setText(t.optBoolean("claimed") ? "已领取" : t.optBoolean("completed") ? "领取" : "进行中"); claim.setEnabled(t.optBoolean("completed") && !t.optBoolean("claimed")); claim.setOnClickListener(v -> claim(t.optString("key")));
            row.addView(claim, new LinearLayout.LayoutParams(UiUtil.dp(this, 94), UiUtil.dp(this, 46))); content.addView(row);
        }
    }

    private void claim(String key) {
        // Shares the loading flag with load, so a claim cannot overlap a reload or another claim.
        if (loading) return; loading = true; progress.setVisibility(View.VISIBLE);
        new Thread(() -> { try { JSONObject body = new JSONObject(); body.put("action", "task_claim"); body.put("task", key); JSONObject r = ApiClient.postJson("community_v4.php", body, session.token());
            // The returned user is stored when present, so session points stay current, and the
            // cached profile entry is removed. load runs only after loading is cleared; otherwise
            // its own guard would skip the refresh.
            runOnUiThread(() -> { loading = false; progress.setVisibility(View.GONE); if (r.optJSONObject("user") != null) session.updateUser(r.optJSONObject("user")); MainDataCache.remove(getApplicationContext(), session.userId(), "profile"); Toast.makeText(this, r.optString("message", "奖励已领取"), Toast.LENGTH_SHORT).show(); load(); });
        } catch (Exception e) { runOnUiThread(() -> { loading = false; progress.setVisibility(View.GONE); if (!UiUtil.handleApiError(this, session, e)) Toast.makeText(this, UiUtil.safe(e), Toast.LENGTH_LONG).show(); }); } }).start();
    }
}
