/*
 * Builds a community home screen: it fetches one JSON payload on a worker thread and lays it out
 * as a column of cards. The cards are a level card, a shortcut grid, topics, up to five hot posts,
 * events and daily tasks. load() and postAction() share the loading flag and the progress bar.
 * Each sets the flag before starting its thread, and the result is posted back to the UI thread,
 * where the flag is cleared and the screen renders, shows a toast or reloads. Row listeners keep
 * the JSON object of their row and either open another screen or send a POST action whose success
 * reloads the home.
 */
package com.ixronor.app;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

public class V4HubActivity extends BaseActivity {

    class BackClickListener implements View.OnClickListener { public void onClick(View view) { finish(); } }
    /**
     * load() ignores the tap while a request is still running, so repeated refresh taps do not
     * start extra threads.
     */
    class RefreshClickListener implements View.OnClickListener { public void onClick(View view) { load(); } }
    class LoadHomeTask implements Runnable {
        public void run() {
            try {
                // Runs off the UI thread. Any exception from reading the token or from the request
                // is sent to HomeErrorRunnable instead of ending the thread.
                JSONObject response = ApiClient.get("community_v4.php?action=home", session.token());
                // Views may only be changed on the main thread, so rendering is posted there with
                // runOnUiThread.
                runOnUiThread(new RenderHomeRunnable(response));
            } catch (Exception e) {
                runOnUiThread(new HomeErrorRunnable(e));
            }
        }

        class RenderHomeRunnable implements Runnable {
            private final JSONObject response;

            RenderHomeRunnable(JSONObject response) {
                this.response = response;
            }

            public void run() {
                // The flag is cleared before render so later load or postAction calls can proceed;
                // if it stayed set, every later request would be refused.
                V4HubActivity.this.loading = false;
                progress.setVisibility(View.GONE);
                render(response);
            }
        }

        class HomeErrorRunnable implements Runnable {
            private final Exception error;

            HomeErrorRunnable(Exception error) {
                this.error = error;
            }

            public void run() {
                V4HubActivity.this.loading = false;
                progress.setVisibility(View.GONE);
                // UiUtil.handleApiError gets the error first. A long toast with the error text
                // appears only when that call returns false.
                if (!UiUtil.handleApiError(V4HubActivity.this, session, error)) Toast.makeText(V4HubActivity.this, UiUtil.safe(error), Toast.LENGTH_LONG).show();
            }
        }
    }
    /**
     * Hot, history, drafts, trash and blocked all open the list screen with a mode string and an
     * empty second argument; only the topic listener fills that argument.
     */
    class OpenHotListListener implements View.OnClickListener { public void onClick(View view) { V4ListActivity.open(V4HubActivity.this, "hot", ""); } }
    class OpenHistoryListener implements View.OnClickListener { public void onClick(View view) { V4ListActivity.open(V4HubActivity.this, "history", ""); } }
    class OpenDraftsListener implements View.OnClickListener { public void onClick(View view) { V4ListActivity.open(V4HubActivity.this, "drafts", ""); } }
    class OpenTrashListener implements View.OnClickListener { public void onClick(View view) { V4ListActivity.open(V4HubActivity.this, "trash", ""); } }
    class OpenBookmarksListener implements View.OnClickListener { public void onClick(View view) { startActivity(new Intent(V4HubActivity.this, BookmarksActivity.class)); } }
    class OpenPrivacyListener implements View.OnClickListener { public void onClick(View view) { startActivity(new Intent(V4HubActivity.this, PrivacySettingsActivity.class)); } }
    class OpenSecurityListener implements View.OnClickListener { public void onClick(View view) { startActivity(new Intent(V4HubActivity.this, SecurityV4Activity.class)); } }
    class OpenAppearanceListener implements View.OnClickListener { public void onClick(View view) { startActivity(new Intent(V4HubActivity.this, AppearanceSettingsActivity.class)); } }
    class OpenBlockedListListener implements View.OnClickListener { public void onClick(View view) { V4ListActivity.open(V4HubActivity.this, "blocked", ""); } }
    class OpenAdminPanelListener implements View.OnClickListener { public void onClick(View view) { startActivity(new Intent(V4HubActivity.this, AdminPanelActivity.class)); } }
    class OpenTopicListener implements View.OnClickListener {
        private final JSONObject topic;

        OpenTopicListener(JSONObject topic) {
            this.topic = topic;
        }

        /**
         * optString yields an empty string when the topic has no name, so the list screen then
         * receives "".
         */
        public void onClick(View view) { V4ListActivity.open(V4HubActivity.this, "topic", topic.optString("name")); }
    }
    class OpenPostListener implements View.OnClickListener {
        private final JSONObject post;

        OpenPostListener(JSONObject post) {
            this.post = post;
        }

        public void onClick(View view) {
            Intent intent = new Intent(V4HubActivity.this, PostDetailActivity.class);
            // optInt gives 0 when the post has no usable id, so the detail screen receives 0 in
            // that case.
            intent.putExtra("post_id", post.optInt("id"));
            startActivity(intent);
        }
    }
    class JoinEventListener implements View.OnClickListener {
        private final JSONObject event;

        JoinEventListener(JSONObject event) {
            this.event = event;
        }

        /**
         * The event is sent by its numeric id under the body key "event_id".
         */
        public void onClick(View view) { postAction("event_join", "event_id", event.optInt("id")); }
    }
    class ClaimTaskListener implements View.OnClickListener {
        private final JSONObject task;

        ClaimTaskListener(JSONObject task) {
            this.task = task;
        }

        /**
         * Tasks are identified by their string "key" field, sent under the body key "task".
         */
        public void onClick(View view) { postAction("task_claim", "task", task.optString("key")); }
    }
    /**
     * Sends one POST whose body has two fields. For example, claiming a task whose key is k
     * produces {"action":"task_claim","task":k}.
     */
    class PostActionTask implements Runnable {
        private final String action;
        private final String key;
        private final Object value;

        PostActionTask(String action, String key, Object value) {
            this.action = action;
            this.key = key;
            this.value = value;
        }

        public void run() {
            try {
                JSONObject body = new JSONObject();
                body.put("action", action);
                // value is typed Object so that both int ids and string keys go into the JSON body
                // as they are.
                body.put(key, value);
                JSONObject response = ApiClient.postJson("community_v4.php", body, session.token());
                runOnUiThread(new PostActionSuccessRunnable(response));
            } catch (Exception e) {
                runOnUiThread(new PostActionErrorRunnable(e));
            }
        }

        class PostActionSuccessRunnable implements Runnable {
            private final JSONObject response;

            PostActionSuccessRunnable(JSONObject response) {
                this.response = response;
            }

            public void run() {
                V4HubActivity.this.loading = false;
                progress.setVisibility(View.GONE);
                // The server's message is shown if present; otherwise the built-in fallback text
                // is used.
                Toast.makeText(V4HubActivity.this, response.optString("message", "操作成功"), Toast.LENGTH_SHORT).show();
                // load() runs after loading was reset, so its guard lets it through. The home is
                // then fetched again and shows the new joined or claimed state.
                load();
            }
        }

        class PostActionErrorRunnable implements Runnable {
            private final Exception error;

            PostActionErrorRunnable(Exception error) {
                this.error = error;
            }

            public void run() {
                V4HubActivity.this.loading = false;
                progress.setVisibility(View.GONE);
                // Unlike the home load error, this path skips UiUtil.handleApiError and always
                // shows the toast.
                Toast.makeText(V4HubActivity.this, UiUtil.safe(error), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * loading is set and cleared only from UI-thread code (click handlers, onResume and the posted
     * runnables), so it needs no locking.
     */
    private SessionManager session; private LinearLayout content; private ProgressBar progress; private boolean loading;
    /**
     * onCreate only wires the views and buttons. The first fetch happens in onResume, which also
     * runs after onCreate.
     */
    @Override protected void onCreate(Bundle s){super.onCreate(s);setContentView(R.layout.activity_v4_hub);session=new SessionManager(this);content=findViewById(R.id.content);progress=findViewById(R.id.progress);findViewById(R.id.back).setOnClickListener(new BackClickListener());findViewById(R.id.refresh).setOnClickListener(new RefreshClickListener());}
    /**
     * Reloads each time the screen comes back to the foreground, so changes made in screens opened
     * from here appear. Without a login nothing is fetched and the content stays empty.
     */
    @Override protected void onResume(){super.onResume();if(session.isLoggedIn())load();}

    /**
     * Returns at once while a load or post action is in flight, so only one background request
     * runs at a time.
     */
    private void load(){if(loading)return;loading=true;progress.setVisibility(View.VISIBLE);new Thread(new LoadHomeTask()).start();}

    /**
     * Clears all views first, so each reload replaces the content instead of appending to it. The
     * call order fixes the top-to-bottom order of the sections. The "tasks" object feeds both the
     * level card and the task list.
     */
    private void render(JSONObject d) {
        content.removeAllViews();
        AdHelper.addBanner(this, content, "discover", session);
        renderLevel(d.optJSONObject("tasks"));
        renderShortcuts();
        renderTopics(d.optJSONArray("topics"));
        renderHot(d.optJSONArray("hot"));
        renderEvents(d.optJSONArray("events"));
        renderTasks(d.optJSONObject("tasks"));
    }

    /**
     * Section headings get extra top padding (20dp) to separate them from the cards above.
     */
    private TextView heading(String t) { TextView v = UiUtil.text(this, t, 20, getResources().getColor(R.color.text)); v.setTypeface(null, Typeface.BOLD); v.setPadding(UiUtil.dp(this,2), UiUtil.dp(this,20), 0, UiUtil.dp(this,10)); return v; }

    private void renderLevel(JSONObject tasks) {
        // level is nested inside tasks. If either is missing, the whole card is skipped, and this
        // section has no heading.
        JSONObject level = tasks == null ? null : tasks.optJSONObject("level");
        if (level == null) return;
        LinearLayout card = UiUtil.card(this);
        card.setBackground(UiUtil.rounded(this, "#EEF4FF", 18));
        TextView title = UiUtil.text(this, "社区等级 Lv." + level.optInt("level", 1), 21, Color.parseColor("#2457A7"));
        title.setTypeface(null, Typeface.BOLD);
        card.addView(title);
        // The points still needed are clamped at zero and missing fields count as 0. Points 80
        // with next_level_points 200 show 120; points 120 with 100 show 0 instead of -20.
        card.addView(UiUtil.text(this, level.optInt("points") + " 积分 · 距离下一级 " + Math.max(0, level.optInt("next_level_points") - level.optInt("points")) + " 积分", 13, getResources().getColor(R.color.muted)));
        JSONArray badges = level.optJSONArray("badges");
        // The badge line is added only when at least one badge exists. join puts separators
        // between badges.
        if (badges != null && badges.length() > 0) card.addView(UiUtil.text(this, "徽章：" + join(badges, " · "), 13, Color.parseColor("#6750A4")));
        content.addView(card);
    }

    private void renderShortcuts() {
        content.addView(heading("常用功能"));
        // Two columns. Cards fill the grid row by row in the order they are added below.
        GridLayout grid = new GridLayout(this); grid.setColumnCount(2);
        addShortcut(grid, R.drawable.ic_profile_rank, R.drawable.bg_feature_gold, "热门榜", "按互动热度排序", new OpenHotListListener());
        addShortcut(grid, R.drawable.ic_profile_history, R.drawable.bg_feature_blue, "浏览记录", "最近看过的帖子", new OpenHistoryListener());
        addShortcut(grid, R.drawable.ic_profile_drafts, R.drawable.bg_feature_gold, "草稿中心", "管理多篇云端草稿", new OpenDraftsListener());
        addShortcut(grid, R.drawable.ic_profile_trash, R.drawable.bg_feature_red, "帖子回收站", "恢复误删帖子", new OpenTrashListener());
        addShortcut(grid, R.drawable.ic_profile_bookmark, R.drawable.bg_feature_purple, "收藏夹", "分类与备注", new OpenBookmarksListener());
        addShortcut(grid, R.drawable.ic_profile_privacy, R.drawable.bg_feature_blue, "隐私通知", "联系权限与免打扰", new OpenPrivacyListener());
        addShortcut(grid, R.drawable.ic_profile_security, R.drawable.bg_feature_red, "账号安全", "两步验证与设备", new OpenSecurityListener());
        addShortcut(grid, R.drawable.ic_profile_appearance, R.drawable.bg_feature_gold, "显示设置", "白色主题、字体与缓存", new OpenAppearanceListener());
        addShortcut(grid, R.drawable.ic_profile_blocked, R.drawable.bg_feature_red, "黑名单", "管理已拉黑用户", new OpenBlockedListListener());
        // The admin shortcut is added last and only for admins. That makes nine or ten cells, and
        // with nine the last row holds a single card.
        if (session.isAdmin()) addShortcut(grid, R.drawable.ic_profile_admin, R.drawable.bg_feature_purple, "管理员面板", "原生管理全部后台功能", new OpenAdminPanelListener());
        content.addView(grid);
    }

    private void addShortcut(GridLayout grid, int iconRes, int bgRes, String title, String subtitle, View.OnClickListener click) {
        LinearLayout card = UiUtil.card(this);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setOrientation(LinearLayout.HORIZONTAL);
        ImageView icon = new ImageView(this);
        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        icon.setImageResource(iconRes);
        icon.setBackgroundResource(bgRes);
        icon.setPadding(UiUtil.dp(this,11), UiUtil.dp(this,11), UiUtil.dp(this,11), UiUtil.dp(this,11));
        // The icon is a fixed 44dp square, with 11dp padding on each side around the drawable.
        card.addView(icon, new LinearLayout.LayoutParams(UiUtil.dp(this,44), UiUtil.dp(this,44)));
        LinearLayout textColumn = new LinearLayout(this);
        textColumn.setOrientation(LinearLayout.VERTICAL);
        textColumn.setPadding(UiUtil.dp(this,10), 0, 0, 0);
        TextView titleView = UiUtil.text(this, title, 16, getResources().getColor(R.color.text));
        titleView.setTypeface(null, Typeface.BOLD);
        textColumn.addView(titleView);
        textColumn.addView(UiUtil.text(this, subtitle, 11, getResources().getColor(R.color.muted)));
        // Weight 1 with zero width lets the text column take whatever width the icon leaves.
        card.addView(textColumn, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        card.setOnClickListener(click);
        UiUtil.liquidPress(card);
        GridLayout.LayoutParams params = new GridLayout.LayoutParams();
        // Zero width plus column weight 1f makes the two columns share the grid width equally,
        // however long the titles are.
        params.width = 0; params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
        params.setMargins(UiUtil.dp(this,4), UiUtil.dp(this,4), UiUtil.dp(this,4), UiUtil.dp(this,4));
        grid.addView(card, params);
    }

    private void renderTopics(JSONArray topics) {
        content.addView(heading("热门话题"));
        LinearLayout panel = UiUtil.card(this);
        // A missing or empty array shows a hint instead. Null entries are skipped, and each chip
        // opens the list filtered by that topic's name.
        if (topics == null || topics.length() == 0) panel.addView(UiUtil.text(this, "帖子中加入 #话题# 后会显示在这里", 14, getResources().getColor(R.color.muted)));
        else for (int i = 0; i < topics.length(); i++) { JSONObject t = topics.optJSONObject(i); if (t == null) continue; TextView chip = UiUtil.text(this, "# " + t.optString("name") + "  " + t.optInt("post_count") + "篇", 14, getResources().getColor(R.color.accent)); chip.setPadding(UiUtil.dp(this,12), UiUtil.dp(this,10), UiUtil.dp(this,12), UiUtil.dp(this,10)); chip.setBackgroundResource(R.drawable.bg_chip); chip.setOnClickListener(new OpenTopicListener(t)); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); lp.setMargins(0, UiUtil.dp(this,4), 0, UiUtil.dp(this,4)); panel.addView(chip, lp); }
        content.addView(panel);
    }

    private void renderHot(JSONArray hot) {
        content.addView(heading("正在热门"));
        if (hot == null || hot.length() == 0) { content.addView(UiUtil.text(this, "暂时没有热门帖子", 14, getResources().getColor(R.color.muted))); return; }
        // Shows at most five posts, ranked from 1. A null entry is skipped inside addPost but
        // still uses up its rank, so a null at index 1 leads to ranks 1, 3, 4 and so on.
        for (int i = 0; i < Math.min(5, hot.length()); i++) addPost(hot.optJSONObject(i), i + 1);
    }

    private void addPost(JSONObject post, int rank) {
        if (post == null) return;
        LinearLayout card = UiUtil.card(this);
        // A post with no title gets the default placeholder title.
        TextView title = UiUtil.text(this, rank + "  " + post.optString("title", "未命名帖子"), 18, getResources().getColor(R.color.text));
        title.setTypeface(null, Typeface.BOLD);
        card.addView(title);
        card.addView(UiUtil.text(this, post.optString("excerpt"), 14, getResources().getColor(R.color.muted)));
        // The stats row is built from the same post object by UiUtil.postStatsRow.
        LinearLayout stats = UiUtil.postStatsRow(this, post);
        stats.setPadding(0, UiUtil.dp(this,7), 0, 0);
        card.addView(stats);
        card.setOnClickListener(new OpenPostListener(post));
        UiUtil.liquidPress(card);
        content.addView(card);
    }

    private void renderEvents(JSONArray events) {
        content.addView(heading("社区活动"));
        // With no events, a message replaces the cards and nothing more is added to this section.
        if (events == null || events.length() == 0) { content.addView(UiUtil.text(this, "管理员还没有发布活动", 14, getResources().getColor(R.color.muted))); return; }
        for (int i = 0; i < events.length(); i++) {
            JSONObject ev = events.optJSONObject(i); if (ev == null) continue;
            LinearLayout card = UiUtil.card(this);
            TextView title = UiUtil.text(this, ev.optString("title"), 18, getResources().getColor(R.color.text));
            title.setTypeface(null, Typeface.BOLD);
            card.addView(title);
            card.addView(UiUtil.text(this, ev.optString("description") + "\n奖品：" + ev.optString("reward") + " · 已报名 " + ev.optInt("entry_count"), 13, getResources().getColor(R.color.muted)));
            // The label shows only whether the user has joined. The button is disabled when the
            // user has joined or the event has ended, so an ended event not joined keeps the join
            // label but cannot be tapped.
            Button join = new Button(this); join.setText(ev.optBoolean("joined") ? "已报名" : "立即报名"); join.setEnabled(!ev.optBoolean("joined") && !ev.optBoolean("ended")); join.setBackgroundResource(R.drawable.bg_button); join.setTextColor(getResources().getColor(R.color.on_accent));
            join.setOnClickListener(new JoinEventListener(ev)); card.addView(join, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiUtil.dp(this, 48))); content.addView(card);
        }
    }

    private void renderTasks(JSONObject tasks) {
        content.addView(heading("每日任务"));
        // Unlike renderLevel, the heading is always added; when tasks or items is missing the
        // section shows the heading alone.
        JSONArray items = tasks == null ? null : tasks.optJSONArray("items"); if (items == null) return;
        for (int i = 0; i < items.length(); i++) {
            JSONObject t = items.optJSONObject(i); if (t == null) continue;
            LinearLayout card = UiUtil.card(this); card.setOrientation(LinearLayout.HORIZONTAL); card.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout left = new LinearLayout(this); left.setOrientation(LinearLayout.VERTICAL); TextView title = UiUtil.text(this, t.optString("title"), 16, getResources().getColor(R.color.text)); title.setTypeface(null, Typeface.BOLD); left.addView(title); left.addView(UiUtil.text(this, t.optInt("progress") + " / " + t.optInt("target") + " · 奖励 " + t.optInt("reward") + " 积分", 12, getResources().getColor(R.color.muted))); card.addView(left, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            // The label checks claimed first, then completed, otherwise in progress. The button is
            // enabled only for completed, unclaimed tasks; the listener is attached to every
            // button, but disabled ones cannot be tapped.
            Button b = new Button(this); b.setText(t.optBoolean("claimed") ? "已领取" : t.optBoolean("completed") ? "领取" : "进行中"); b.setEnabled(t.optBoolean("completed") && !t.optBoolean("claimed")); b.setOnClickListener(new ClaimTaskListener(t)); card.addView(b, new LinearLayout.LayoutParams(UiUtil.dp(this,94), UiUtil.dp(this,46))); content.addView(card);
        }
    }

    /**
     * Shares the loading flag with load(), so an action tapped during a home load is dropped
     * silently, and a refresh during an action is dropped too.
     */
    private void postAction(String action, String key, Object value){if(loading)return;loading=true;progress.setVisibility(View.VISIBLE);new Thread(new PostActionTask(action, key, value)).start();}
    /**
     * Separators go only between items, so ["A","B"] with " · " becomes "A · B", and an empty
     * array gives an empty string.
     */
    private String join(JSONArray a,String sep){StringBuilder b=new StringBuilder();for(int i=0;i<a.length();i++){if(i>0)b.append(sep);b.append(a.optString(i));}return b.toString();}
}
