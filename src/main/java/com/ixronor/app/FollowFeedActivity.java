/*
 * Shows a paged list of posts from the authors, boards and topics the user follows. load fetches
 * one page of 20 on a worker thread. On the UI thread it then either appends cards through addPost
 * or, for a refresh, clears the list first. The refresh button, the scroll listener and load share
 * three fields: page, hasMore and loading. A refresh starts again at page 1. Scrolling near the
 * bottom asks for the next page only when no request is running and the server reported more
 * pages. Each card opens the post detail for its id.
 */
package com.ixronor.app;

import android.content.Intent;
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
 * Posts from the boards, topics and authors the user follows only, newest first, paged on scroll.
 */
public class FollowFeedActivity extends BaseActivity {
    /**
     * page holds the next page to request, not the last page shown.
     */
    private SessionManager session; private LinearLayout list; private ScrollView scroll; private ProgressBar progress; private boolean loading, hasMore = true; private int page = 1;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b); session = new SessionManager(this);
        if (!UiUtil.requireLogin(this, session, "登录后查看关注流")) { finish(); return; }
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(getResources().getColor(R.color.bg));
        LinearLayout top = new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL); top.setPadding(UiUtil.dp(this, 8), 0, UiUtil.dp(this, 12), 0); root.addView(top, new LinearLayout.LayoutParams(-1, UiUtil.dp(this, 60)));
        TextView back = UiUtil.text(this, "‹", 32, getResources().getColor(R.color.text)); back.setGravity(Gravity.CENTER); back.setOnClickListener(v -> finish()); top.addView(back, new LinearLayout.LayoutParams(UiUtil.dp(this, 48), UiUtil.dp(this, 48)));
        TextView title = UiUtil.text(this, "我的关注流", 21, getResources().getColor(R.color.text)); title.setTypeface(null, Typeface.BOLD); top.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        TextView refresh = UiUtil.text(this, "刷新", 14, getResources().getColor(R.color.accent)); refresh.setGravity(Gravity.CENTER); refresh.setOnClickListener(v -> load(false)); top.addView(refresh, new LinearLayout.LayoutParams(UiUtil.dp(this, 58), UiUtil.dp(this, 40)));
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); progress.setIndeterminate(true); progress.setVisibility(View.GONE); root.addView(progress, new LinearLayout.LayoutParams(-1, UiUtil.dp(this, 2)));
        scroll = new ScrollView(this); list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL); list.setPadding(UiUtil.dp(this, 14), UiUtil.dp(this, 10), UiUtil.dp(this, 14), UiUtil.dp(this, 28)); scroll.addView(list, new FrameLayout.LayoutParams(-1, -2)); root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);
        // Fires only while scrolling down (y > oy). The remaining distance is the content's bottom
        // minus (window height + y). For example, bottom 3000, height 1800 and y 1000 leave 200
        // px, and the next page loads once that distance drops under 220dp.
        scroll.setOnScrollChangeListener((View.OnScrollChangeListener) (v, x, y, ox, oy) -> { if (y > oy && !loading && hasMore && (scroll.getChildAt(0).getBottom() - (scroll.getHeight() + y)) < UiUtil.dp(this, 220)) load(true); });
        load(false);
    }

    private void load(boolean append) {
        // Any call made while a request runs is dropped, including a refresh tap. An append is
        // also dropped once the server has reported no more pages.
        if (loading || (append && !hasMore)) return;
        if (!append) { page = 1; hasMore = true; }
        // requestPage freezes the page number for this request. page itself changes only when the
        // response arrives.
        loading = true; progress.setVisibility(View.VISIBLE); final int requestPage = page;
        new Thread(() -> { try { JSONObject d = ApiClient.get("ecosystem_v54.php?action=follow_feed&page=" + requestPage + "&per_page=20", session.token());
            // On refresh the old cards are removed only after the new page has arrived, so a
            // failed refresh leaves the previous list in place.
            runOnUiThread(() -> { loading = false; progress.setVisibility(View.GONE); if (!append) list.removeAllViews(); JSONArray items = d.optJSONArray("items"); for (int i = 0; items != null && i < items.length(); i++) addPost(items.optJSONObject(i));
                // When has_more is true, the next page is the server's page + 1; for example,
                // requesting page 2 and getting has_more true sets page to 3. A missing pagination
                // object counts as no more pages, and page then stays at the requested number.
                JSONObject p = d.optJSONObject("pagination"); hasMore = p != null && p.optBoolean("has_more"); page = hasMore ? p.optInt("page", requestPage) + 1 : requestPage;
                // The empty state is shown only when the list has no cards at all after the
                // response. An empty later page keeps the cards already shown.
                if (list.getChildCount() == 0) UiStateViews.replace(list, R.drawable.img_holder_empty_style2, "关注流还是空的", "关注作者、板块或话题后，相关的新帖子会出现在这里", null, null); });
        } catch (Exception e) { runOnUiThread(() -> { loading = false; progress.setVisibility(View.GONE); if (!UiUtil.handleApiError(this, session, e)) Toast.makeText(this, UiUtil.safe(e), Toast.LENGTH_LONG).show(); }); } }).start();
    }

    private void addPost(JSONObject post) {
        if (post == null) return; LinearLayout card = UiUtil.card(this);
        JSONObject author = post.optJSONObject("author"), board = post.optJSONObject("board");
        String reason = post.optString("follow_reason");
        // Header line: the author's nickname (社区 when absent), then the board name, the follow
        // reason and the creation time. The parts are joined with " · ", and a missing board or
        // empty reason is skipped.
        card.addView(UiUtil.text(this, (author == null ? "社区" : author.optString("nickname", "社区")) + (board == null ? "" : " · " + board.optString("name")) + (reason.length() > 0 ? " · " + reason : "") + " · " + post.optString("created_at"), 12, getResources().getColor(R.color.muted)));
        TextView title = UiUtil.text(this, post.optString("title", "未命名帖子"), 17, getResources().getColor(R.color.text)); title.setTypeface(null, Typeface.BOLD); title.setPadding(0, UiUtil.dp(this, 4), 0, 0); card.addView(title);
        // The excerpt is added only when it is non-empty, and is capped at three lines.
        if (post.optString("excerpt").length() > 0) { TextView ex = UiUtil.text(this, post.optString("excerpt"), 14, getResources().getColor(R.color.muted)); ex.setMaxLines(3); card.addView(ex); }
        LinearLayout stats = UiUtil.postStatsRow(this, post); stats.setPadding(0, UiUtil.dp(this, 7), 0, 0); card.addView(stats);
        card.setOnClickListener(v -> startActivity(new Intent(this, PostDetailActivity.class).putExtra("post_id", post.optInt("id")))); UiUtil.liquidPress(card); list.addView(card);
    }
}
