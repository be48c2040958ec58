/*
 * Lists the server's notifications page by page, under two fixed cards that open the friend
 * request and group invite screens. refresh clears the list, adds the fixed cards back and asks
 * loadPage for page one. loadPage fetches on a worker thread and passes the JSON to render on the
 * UI thread. render appends cards, updates page and hasMore from the pagination object, and
 * fetches again while the list is still shorter than the screen. The scroll listener fetches the
 * next page near the bottom. The loading flag guards all these paths, so only one request runs at
 * a time.
 */
package com.ixronor.app;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The notices the server keeps (20 per page), under two entries to the friend requests and group
 * invites. Tapping a notice opens its screen. Reloads on every onResume.
 */
public class NotificationCenterActivity extends BaseActivity {
    private SessionManager session;
    private LinearLayout content;
    private ProgressBar progress;
    private ScrollView scroll;
    /**
     * The page the next request asks for. render moves it forward only while the server reports
     * more.
     */
    private int page = 1;
    private boolean loading;
    private boolean hasMore = true;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_notification_center);
        session = new SessionManager(this);
        content = findViewById(R.id.content);
        progress = findViewById(R.id.progress);
        scroll = findViewById(R.id.notificationScroll);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { finish(); } });
        findViewById(R.id.refresh).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { refresh(); } });
        scroll.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override public void onScrollChange(View v, int x, int y, int oldX, int oldY) {
                // Only downward scrolls count. Nothing is fetched while a request runs, once the
                // last page is known, or before the scroll view has a child.
                if (y <= oldY || loading || !hasMore || scroll.getChildCount() == 0) return;
                // Fetches the next page once the part below the viewport is at most 180dp. For
                // example, content 3000px tall in a 1200px viewport scrolled to 1700 leaves 3000 -
                // (1200 + 1700) = 100px, so it loads.
                if (scroll.getChildAt(0).getBottom() - (scroll.getHeight() + y) <= UiUtil.dp(NotificationCenterActivity.this, 180)) loadPage(true);
            }
        });
    }

    @Override protected void onResume() {
        super.onResume();
        // A lost session goes through the shared auth-expired handling instead of loading. A valid
        // one reloads from page one each time the screen returns.
        if (!session.isLoggedIn()) UiUtil.handleApiError(this, session, new ApiClient.AuthExpiredException("登录已失效"));
        else refresh();
    }

    private void refresh() {
        // A refresh during a running load is dropped, not queued, so the list is not cleared under
        // a response that is still coming.
        if (loading) return;
        page = 1;
        hasMore = true;
        content.removeAllViews();
        content.addView(entry("好友申请", "查看收到和已发出的好友申请", FriendRequestsActivity.class));
        content.addView(entry("群聊邀请", "同意后才会加入群聊", GroupInvitesActivity.class));
        // Scrolled back to the top so the new first page is what shows.
        scroll.scrollTo(0, 0);
        loadPage(false);
    }

    private View entry(String name, String hint, final Class<?> screen) {
        LinearLayout card = UiUtil.card(this);
        TextView t = UiUtil.text(this, name + "  ›", 17, getResources().getColor(R.color.text));
        t.setTypeface(null, Typeface.BOLD);
        card.addView(t);
        card.addView(UiUtil.text(this, hint, 13, getResources().getColor(R.color.muted)));
        card.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { startActivity(new Intent(NotificationCenterActivity.this, screen)); } });
        UiUtil.liquidPress(card);
        return card;
    }

    private void loadPage(final boolean append) {
        // Appends stop after the last known page; a first-page load (append false) only waits for
        // a running request.
        if (loading || (append && !hasMore)) return;
        loading = true;
        progress.setVisibility(View.VISIBLE);
        // Copied before the thread starts, so the request asks for the page that was current at
        // the time of the call.
        final int requestPage = page;
        new Thread(new Runnable() { @Override public void run() {
            try {
                final JSONObject r = ApiClient.get("notifications.php?page=" + requestPage + "&per_page=20", session.token());
                runOnUiThread(new Runnable() { @Override public void run() {
                    loading = false;
                    progress.setVisibility(View.GONE);
                    render(r, append);
                } });
            } catch (final Exception e) {
                runOnUiThread(new Runnable() { @Override public void run() {
                    loading = false;
                    progress.setVisibility(View.GONE);
                    if (!UiUtil.handleApiError(NotificationCenterActivity.this, session, e)) Toast.makeText(NotificationCenterActivity.this, UiUtil.safe(e), Toast.LENGTH_LONG).show();
                } });
            }
        } }).start();
    }

    private void render(JSONObject r, boolean append) {
        JSONArray items = r.optJSONArray("items");
        // An empty first page shows a placeholder; an empty appended page adds nothing.
        if (items == null || items.length() == 0) {
            if (!append) {
                TextView empty = UiUtil.text(this, "暂无通知", 15, getResources().getColor(R.color.muted));
                empty.setGravity(Gravity.CENTER);
                empty.setPadding(0, UiUtil.dp(this, 50), 0, UiUtil.dp(this, 50));
                content.addView(empty);
            }
        } else {
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item != null) addNotice(item);
            }
        }
        JSONObject pg = r.optJSONObject("pagination");
        // A missing pagination object ends paging.
        hasMore = pg != null && pg.optBoolean("has_more");
        int current = pg == null ? page : pg.optInt("page", page);
        // A response for page 2 with has_more true sets page to 3. With has_more false, page stays
        // 2 and hasMore blocks further appends. Without a page field, the number last requested is
        // kept.
        page = hasMore ? current + 1 : current;
        // Seen once the first page is shown, so the unread badge elsewhere clears.
        if (!append && r.optInt("unread_count") > 0) new Thread(new MarkReadTask()).start();
        // Posted so it runs after layout. If the content is no taller than the viewport plus 80dp,
        // no scroll can happen to trigger the listener, so the next page is fetched directly.
        scroll.post(new Runnable() { @Override public void run() {
            if (!loading && hasMore && scroll.getChildCount() > 0 && scroll.getChildAt(0).getMeasuredHeight() <= scroll.getHeight() + UiUtil.dp(NotificationCenterActivity.this, 80)) loadPage(true);
        } });
    }

    private void addNotice(JSONObject item) {
        LinearLayout card = UiUtil.card(this);
        // A notice without a read field counts as unread and gets the accent title colour.
        boolean unread = !item.optBoolean("read");
        TextView title = UiUtil.text(this, item.optString("title", "通知"), 16, getResources().getColor(unread ? R.color.accent : R.color.text));
        title.setTypeface(null, Typeface.BOLD);
        card.addView(title);
        String body = item.optString("body");
        if (body.length() > 0) card.addView(UiUtil.text(this, body, 14, getResources().getColor(R.color.ink_soft)));
        card.addView(UiUtil.text(this, item.optString("created_at"), 12, getResources().getColor(R.color.muted)));
        final Intent target = target(item.optString("type"), item.optJSONObject("data"));
        // Notices with no known target get no listener.
        if (target != null) card.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { startActivity(target); } });
        content.addView(card);
    }

    /** The screen a notice leads to, as the background notifications do; null when none. */
    private Intent target(String type, JSONObject data) {
        // An absent data object is treated as empty, so every id read from it falls back to 0.
        if (data == null) data = new JSONObject();
        int groupId = data.optInt("group_id");
        if ("friend_request".equals(type) || "friend_reject".equals(type)) return new Intent(this, FriendRequestsActivity.class);
        if ("group_invite".equals(type) || "group_invite_rejected".equals(type)) return new Intent(this, GroupInvitesActivity.class);
        // Group types need a positive group_id. Without one they match no later branch and the
        // method returns null.
        if (groupId > 0 && ("group_join_request".equals(type) || "group_admin_changed".equals(type) || "group_notice".equals(type))) {
            return new Intent(this, GroupManageActivity.class).putExtra("group_id", groupId);
        }
        if (groupId > 0 && "group_invite_accepted".equals(type)) {
            return new Intent(this, ChatActivity.class).putExtra("group_id", groupId).putExtra("group_name", data.optString("group_name", "群聊"));
        }
        if ("referral_reward".equals(type) || "referral_new_user_bonus".equals(type)) return new Intent(this, InviteActivity.class);
        if ("sponsor_review".equals(type)) return new Intent(this, SponsorActivity.class);
        if ("lottery_win".equals(type)) return new Intent(this, LotteryActivity.class);
        if ("software_update".equals(type)) return new Intent(this, SoftwareDetailActivity.class).putExtra("software_id", data.optInt("software_id"));
        if ("task_reward".equals(type)) return new Intent(this, GrowthCenterActivity.class);
        if ("user_follow".equals(type)) return new Intent(this, UserProfileActivity.class).putExtra("user_id", data.optInt("user_id"));
        if ("mention".equals(type) || "moment_like".equals(type) || "moment_comment".equals(type) || "moment_comment_reply".equals(type) || "post_review".equals(type)) {
            // moment_id is used when present, and post_id otherwise, both read from data.
            return new Intent(this, PostDetailActivity.class).putExtra("post_id", data.optInt("moment_id", data.optInt("post_id")));
        }
        return null;
    }

    class MarkReadTask implements Runnable {
        /**
         * The request runs without waiting for its outcome; errors are swallowed and the list
         * already shown stays as it is.
         */
        public void run() {
            try {
                JSONObject b = new JSONObject();
                b.put("action", "read_all");
                ApiClient.postJson("notifications.php", b, session.token());
            } catch (Exception ignored) {}
        }
    }
}
