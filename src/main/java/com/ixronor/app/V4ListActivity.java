/*
 * Shows a server-provided list in one of several modes (hot, history, drafts, trash, blocked,
 * topic, or any other string passed in). It fetches the list from community_v4.php on a background
 * thread and rebuilds the content layout from the returned items. The mode chosen at launch picks
 * the title, the request URL, the card builder and the header button's job. Card taps either open
 * other screens or send a POST action through confirm and post, and a successful action reloads
 * the list. The shared loading flag is set on the UI thread before a thread starts and cleared in
 * the UI-thread callbacks, so one fetch or action runs at a time.
 */
package com.ixronor.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class V4ListActivity extends BaseActivity {
    private SessionManager session;
    private LinearLayout content;
    private ProgressBar progress;
    /**
     * Defaults to "hot" when the launching intent has none. Modes are compared as plain strings,
     * so an unknown mode gets the generic title and plain post cards.
     */
    private String mode;
    private String value;
    /**
     * True from the start of a fetch or action until its UI-thread callback runs. Both load and
     * post return early while it is set, so a tap during a request is dropped, not queued.
     */
    private boolean loading;

    /**
     * Either extra may be null; onCreate then substitutes "hot" for the mode and the empty string
     * for the value.
     */
    public static void open(Context context, String mode, String value) {
        Intent intent = new Intent(context, V4ListActivity.class);
        intent.putExtra("mode", mode);
        intent.putExtra("value", value);
        context.startActivity(intent);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_v4_list);
        session = new SessionManager(this);
        content = findViewById(R.id.content);
        progress = findViewById(R.id.progress);
        mode = getIntent().getStringExtra("mode");
        value = getIntent().getStringExtra("value");
        if (mode == null) mode = "hot";
        // Making value non-null keeps title() and url() from ever receiving null.
        if (value == null) value = "";
        ((TextView) findViewById(R.id.title)).setText(title());
        findViewById(R.id.back).setOnClickListener(new android.view.View.OnClickListener() { public void onClick(android.view.View v) { finish(); } });
        // The same header button does two things: in history mode it asks to clear the history, in
        // every other mode it reloads the list; its label (刷新 in the layout) says which.
        findViewById(R.id.action).setOnClickListener(new android.view.View.OnClickListener() { public void onClick(android.view.View v) { if ("history".equals(mode)) clearHistory(); else load(); } });
        // This only relabels the button; the click listener above reads mode on each click to
        // choose clear versus reload.
        if ("history".equals(mode)) ((TextView) findViewById(R.id.action)).setText("清空");
    }

    /**
     * This runs on every return to the screen, so the list also refreshes after coming back from a
     * post or the draft editor. Hot and topic lists load without a session; other modes need
     * login, and without it the user is prompted and this activity closes itself.
     */
    @Override protected void onResume() { super.onResume(); if (session.isLoggedIn() || "hot".equals(mode) || "topic".equals(mode)) load(); else { UiUtil.requireLogin(this, session, "登录后才能查看此页面"); finish(); } }

    private String title() {
        if ("hot".equals(mode)) return "热门帖子";
        if ("history".equals(mode)) return "浏览记录";
        if ("drafts".equals(mode)) return "云端草稿";
        if ("trash".equals(mode)) return "帖子回收站";
        if ("blocked".equals(mode)) return "黑名单";
        // For topic mode the title is the tag itself, so the value "news" gives "# news".
        if ("topic".equals(mode)) return "# " + value;
        return "功能列表";
    }

    /**
     * Topic mode sends the tag URL-encoded as a query parameter. Every other mode, unknown ones
     * included, is appended unchanged as the action name.
     */
    private String endpoint() {
        if ("topic".equals(mode)) return "community_v4.php?action=topic_posts&tag=" + url(value);
        return "community_v4.php?action=" + mode;
    }

    private void load() {
        if (loading) return;
        loading = true;
        progress.setVisibility(android.view.View.VISIBLE);
        // Runs the GET off the main thread, then posts either the result or the exception back to
        // the UI thread. The loading flag is cleared in both paths, so a failed request does not
        // block later loads.
        class LoadTask implements Runnable {
            private final V4ListActivity owner = V4ListActivity.this;
            public void run() {
                try {
                    JSONObject result = ApiClient.get(endpoint(), session.token());
                    owner.runOnUiThread(new LoadResultRunnable(result));
                } catch (Exception error) { owner.runOnUiThread(new LoadErrorRunnable(error)); }
            }
            class LoadResultRunnable implements Runnable {
                private final JSONObject result;
                LoadResultRunnable(JSONObject value) { result = value; }
                public void run() { loading = false; progress.setVisibility(android.view.View.GONE); render(items(result)); }
            }
            class LoadErrorRunnable implements Runnable {
                private final Exception error;
                LoadErrorRunnable(Exception value) { error = value; }
                /**
                 * handleApiError gets the first chance at the error; the exception text is shown
                 * as a toast only when it returns false.
                 */
                public void run() { loading = false; progress.setVisibility(android.view.View.GONE); if (!UiUtil.handleApiError(LoadTask.this.owner, session, error)) Toast.makeText(LoadTask.this.owner, UiUtil.safe(error), Toast.LENGTH_LONG).show(); }
            }
        }
        new Thread(new LoadTask()).start();
    }

    /**
     * Accepts the list either at top level under "items" or nested as data.items, preferring the
     * top level. Any other shape yields an empty array, so render shows its empty message instead
     * of throwing.
     */
    private JSONArray items(JSONObject object) {
        JSONArray items = object.optJSONArray("items");
        if (items == null) {
            JSONObject data = object.optJSONObject("data");
            if (data != null) items = data.optJSONArray("items");
        }
        return items == null ? new JSONArray() : items;
    }

    private void render(JSONArray items) {
        // Clearing first makes a reload replace the cards instead of appending a second copy.
        content.removeAllViews();
        if (items.length() == 0) {
            TextView empty = UiUtil.text(this, "这里暂时没有内容", 16, getResources().getColor(R.color.muted));
            empty.setPadding(0, UiUtil.dp(this, 80), 0, 0);
            content.addView(empty);
            return;
        }
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            // Entries that are not JSON objects are skipped. An array holding only such entries
            // renders blank, because the empty message checks the raw length.
            if (item == null) continue;
            // Hot, history, topic and unknown modes all fall through to addPost.
            if ("drafts".equals(mode)) addDraft(item);
            else if ("blocked".equals(mode)) addBlocked(item);
            else if ("trash".equals(mode)) addTrash(item);
            else addPost(item);
        }
    }

    /**
     * The body text falls back from excerpt to text to empty, and the viewed time is added only in
     * history mode. A tap opens the post detail with the item's id, which optInt turns into 0 when
     * the id is missing.
     */
    private void addPost(JSONObject item) {
        LinearLayout card = UiUtil.card(this);
        TextView title = UiUtil.text(this, item.optString("title", "未命名帖子"), 18, getResources().getColor(R.color.text)); title.setTypeface(null, android.graphics.Typeface.BOLD); card.addView(title);
        card.addView(UiUtil.text(this, item.optString("excerpt", item.optString("text", "")), 14, getResources().getColor(R.color.muted)));
        if ("history".equals(mode)) { TextView viewed = UiUtil.text(this, "浏览于 " + item.optString("viewed_at"), 11, getResources().getColor(R.color.muted)); viewed.setPadding(0, UiUtil.dp(this, 6), 0, 0); card.addView(viewed); }
        LinearLayout stats = UiUtil.postStatsRow(this, item); stats.setPadding(0, UiUtil.dp(this, 7), 0, 0); card.addView(stats);
        class PostClickListener implements android.view.View.OnClickListener {
            private final V4ListActivity owner = V4ListActivity.this;
            private final JSONObject item;
            PostClickListener(JSONObject value) { item = value; }
            public void onClick(android.view.View v) { Intent intent = new Intent(owner, PostDetailActivity.class); intent.putExtra("post_id", item.optInt("id")); owner.startActivity(intent); }
        }
        card.setOnClickListener(new PostClickListener(item));
        content.addView(card);
    }

    /**
     * The whole draft object is handed to the editor as a JSON string. A long press asks for
     * confirmation before sending draft_delete with the draft id.
     */
    private void addDraft(JSONObject item) {
        LinearLayout card = UiUtil.card(this);
        TextView title = UiUtil.text(this, item.optString("title", "未命名草稿"), 18, getResources().getColor(R.color.text)); title.setTypeface(null, android.graphics.Typeface.BOLD); card.addView(title);
        card.addView(UiUtil.text(this, item.optString("body"), 14, getResources().getColor(R.color.muted)));
        card.addView(UiUtil.text(this, "更新于 " + item.optString("updated_at") + " · 点按继续编辑，长按删除", 12, getResources().getColor(R.color.accent)));
        class DraftClickListener implements android.view.View.OnClickListener {
            private final V4ListActivity owner = V4ListActivity.this;
            private final JSONObject item;
            DraftClickListener(JSONObject value) { item = value; }
            public void onClick(android.view.View v) { Intent intent = new Intent(owner, MomentPublishActivity.class); intent.putExtra("draft_json", item.toString()); owner.startActivity(intent); }
        }
        class DraftLongClickListener implements android.view.View.OnLongClickListener {
            private final V4ListActivity owner = V4ListActivity.this;
            private final JSONObject item;
            DraftLongClickListener(JSONObject value) { item = value; }
            /**
             * Returning true consumes the long press, so the click listener does not also open the
             * editor.
             */
            public boolean onLongClick(android.view.View v) { owner.confirm("删除这篇云端草稿？", "draft_delete", "draft_id", Integer.valueOf(item.optInt("id"))); return true; }
        }
        card.setOnClickListener(new DraftClickListener(item));
        card.setOnLongClickListener(new DraftLongClickListener(item));
        content.addView(card);
    }

    /**
     * The restore link sends restore_post with the post id at once, with no confirmation dialog.
     */
    private void addTrash(JSONObject item) {
        LinearLayout card = UiUtil.card(this);
        TextView title = UiUtil.text(this, item.optString("title", "已删除帖子"), 18, getResources().getColor(R.color.text)); title.setTypeface(null, android.graphics.Typeface.BOLD); card.addView(title);
        card.addView(UiUtil.text(this, item.optString("excerpt") + "\n删除于 " + item.optString("deleted_at"), 13, getResources().getColor(R.color.muted)));
        TextView restore = UiUtil.text(this, "恢复帖子", 15, getResources().getColor(R.color.accent)); restore.setPadding(0, UiUtil.dp(this, 12), 0, 0);
        class RestoreClickListener implements android.view.View.OnClickListener {
            private final V4ListActivity owner = V4ListActivity.this;
            private final JSONObject item;
            RestoreClickListener(JSONObject value) { item = value; }
            public void onClick(android.view.View v) { owner.post("restore_post", "post_id", Integer.valueOf(item.optInt("id"))); }
        }
        restore.setOnClickListener(new RestoreClickListener(item));
        card.addView(restore);
        content.addView(card);
    }

    /**
     * The name falls back from nickname to username. A tap sends the block action with the user's
     * id at once, with no confirmation.
     */
    private void addBlocked(JSONObject item) {
        LinearLayout card = UiUtil.card(this); card.setOrientation(LinearLayout.HORIZONTAL); card.addView(UiUtil.avatar(this, item, 46));
        LinearLayout text = new LinearLayout(this); text.setOrientation(LinearLayout.VERTICAL); text.setPadding(UiUtil.dp(this, 12), 0, 0, 0);
        TextView name = UiUtil.text(this, item.optString("nickname", item.optString("username")), 17, getResources().getColor(R.color.text)); name.setTypeface(null, android.graphics.Typeface.BOLD); text.addView(name);
        // A zero width with weight 1 makes the text column fill the space right of the avatar.
        text.addView(UiUtil.text(this, "已屏蔽 · 点按移出黑名单", 12, getResources().getColor(R.color.muted))); card.addView(text, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        class BlockClickListener implements android.view.View.OnClickListener {
            private final V4ListActivity owner = V4ListActivity.this;
            private final JSONObject item;
            BlockClickListener(JSONObject value) { item = value; }
            public void onClick(android.view.View v) { owner.post("block", "user_id", Integer.valueOf(item.optInt("id"))); }
        }
        card.setOnClickListener(new BlockClickListener(item));
        content.addView(card);
    }

    /**
     * The empty key makes post send only the action field; the 0 value is never sent.
     */
    private void clearHistory() { confirm("确定清空全部浏览记录？", "clear_history", "", Integer.valueOf(0)); }

    /**
     * Only the positive button calls post; cancel just dismisses the dialog.
     */
    private void confirm(String message, String action, String key, Object value) {
        class ConfirmClickListener implements android.content.DialogInterface.OnClickListener {
            private final V4ListActivity owner = V4ListActivity.this;
            private final String action;
            private final String key;
            private final Object value;
            ConfirmClickListener(String action, String key, Object value) { this.action = action; this.key = key; this.value = value; }
            public void onClick(android.content.DialogInterface dialog, int which) { owner.post(action, key, value); }
        }
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton("确定", new ConfirmClickListener(action, key, value)).setNegativeButton("取消", null).show();
    }

    private void post(String action, String key, Object value) {
        // Like load, this is dropped if a load or another action is still running.
        if (loading) return;
        loading = true; progress.setVisibility(android.view.View.VISIBLE);
        class PostActionTask implements Runnable {
            private final V4ListActivity owner = V4ListActivity.this;
            private final String action;
            private final String key;
            private final Object value;
            PostActionTask(String action, String key, Object value) { this.action = action; this.key = key; this.value = value; }
            public void run() {
                try {
                    // A non-empty key adds one field, so deleting draft 12 sends
                    // {"action":"draft_delete","draft_id":12}.
                    JSONObject body = new JSONObject(); body.put("action", action); if (key.length() > 0) body.put(key, value);
                    JSONObject result = ApiClient.postJson("community_v4.php", body, session.token());
                    class ActionResultRunnable implements Runnable {
                        private final JSONObject result;
                        ActionResultRunnable(JSONObject value) { result = value; }
                        /**
                         * On success this shows the server's message or a default, then reloads so
                         * the list reflects the change. The flag is cleared first, or load would
                         * return at once.
                         */
                        public void run() { loading = false; progress.setVisibility(android.view.View.GONE); Toast.makeText(PostActionTask.this.owner, result.optString("message", "操作成功"), Toast.LENGTH_SHORT).show(); load(); }
                    }
                    owner.runOnUiThread(new ActionResultRunnable(result));
                } catch (Exception error) {
                    class ActionErrorRunnable implements Runnable {
                        private final Exception error;
                        ActionErrorRunnable(Exception value) { error = value; }
                        /**
                         * Unlike load errors, action errors skip handleApiError and always show
                         * the exception text.
                         */
                        public void run() { loading = false; progress.setVisibility(android.view.View.GONE); Toast.makeText(PostActionTask.this.owner, UiUtil.safe(error), Toast.LENGTH_LONG).show(); }
                    }
                    owner.runOnUiThread(new ActionErrorRunnable(error));
                }
            }
        }
        new Thread(new PostActionTask(action, key, value)).start();
    }

    /**
     * If encoding throws, this returns the empty string, which leaves the topic tag empty.
     */
    private String url(String value) { try { return URLEncoder.encode(value, "UTF-8"); } catch (Exception e) { return ""; } }
}
