/*
 * Lists the logged-in user's favourite software, page by page, from software_v53.php with
 * favorites=1. Every onResume does a full reload from page 1; scrolling near the end appends the
 * next page. page, hasMore and loading are shared by both paths: page holds the next page to ask
 * for, hasMore stops appends, and loading blocks a second request. Each row opens
 * SoftwareDetailActivity for its id.
 */
package com.ixronor.app;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The user's favourite software, paged like the software centre. Reloads from page 1 on every
 * resume, so an entry un-favourited in the detail screen is gone on return.
 */
public class SoftwareFavoritesActivity extends BaseActivity {
    /**
     * page is the next page to request, not the last one shown. hasMore starts true so the first
     * scroll check may append.
     */
    private SessionManager session; private LinearLayout list; private ScrollView scroll; private ProgressBar progress; private boolean loading, hasMore = true; private int page = 1;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b); session = new SessionManager(this);
        // Without a login the screen closes before any view is built, so list stays null; onResume
        // checks for that before loading.
        if (!session.isLoggedIn()) { UiUtil.requireLogin(this, session, "登录后查看收藏的软件"); finish(); return; }
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(getResources().getColor(R.color.bg));
        LinearLayout top = new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL); top.setPadding(UiUtil.dp(this, 10), 0, UiUtil.dp(this, 12), 0); root.addView(top, new LinearLayout.LayoutParams(-1, UiUtil.dp(this, 60)));
        TextView back = UiUtil.text(this, "‹", 31, getResources().getColor(R.color.text)); back.setGravity(Gravity.CENTER); back.setOnClickListener(v -> finish()); top.addView(back, new LinearLayout.LayoutParams(UiUtil.dp(this, 44), UiUtil.dp(this, 44)));
        TextView title = UiUtil.text(this, "收藏的软件", 22, getResources().getColor(R.color.text)); title.setTypeface(null, Typeface.BOLD); top.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        // The frame lets the round spinner sit centred over the list instead of pushing it down.
        FrameLayout frame = new FrameLayout(this); root.addView(frame, new LinearLayout.LayoutParams(-1, 0, 1));
        scroll = new ScrollView(this); list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL); list.setPadding(UiUtil.dp(this, 12), UiUtil.dp(this, 8), UiUtil.dp(this, 12), UiUtil.dp(this, 30)); scroll.addView(list); frame.addView(scroll, new FrameLayout.LayoutParams(-1, -1));
        progress = new ProgressBar(this); progress.setVisibility(View.GONE); frame.addView(progress, new FrameLayout.LayoutParams(UiUtil.dp(this, 38), UiUtil.dp(this, 38), Gravity.CENTER));
        setContentView(root);
        // Appends only while scrolling down, and only when less than 220dp of content remains
        // below the viewport. For example, with a 3000px column, a 1800px view and y 1000, 200px
        // remain; at density 1 that is under 220, so the next page loads.
        scroll.setOnScrollChangeListener((View.OnScrollChangeListener) (v, x, y, ox, oy) -> { if (y > oy && !loading && hasMore && (scroll.getChildAt(0).getBottom() - (scroll.getHeight() + y)) < UiUtil.dp(this, 220)) load(true); });
    }

    /**
     * Reloads from page 1 on every return, so the list matches the server's current favourites.
     */
    @Override protected void onResume() { super.onResume(); if (list != null) load(false); }

    private void load(boolean append) {
        // A full reload is skipped too while a request is in flight; an append is skipped when no
        // page is left.
        if (loading || (append && !hasMore)) return;
        // A full reload restarts at page 1 and re-enables appends.
        if (!append) { page = 1; hasMore = true; }
        // requestPage freezes the page number for this request, so the thread and the later page
        // arithmetic use the page that was actually asked for.
        loading = true; progress.setVisibility(View.VISIBLE); final int requestPage = page;
        new Thread(() -> { try { JSONObject d = ApiClient.get("software_v53.php?favorites=1&page=" + requestPage + "&per_page=" + AppConfig.pageSize(this), session.token());
            // The list is cleared only when a full reload's response arrives, so old rows stay
            // visible during the fetch.
            runOnUiThread(() -> { loading = false; progress.setVisibility(View.GONE); if (!append) list.removeAllViews(); JSONArray items = d.optJSONArray("items"); for (int i = 0; items != null && i < items.length(); i++) addApp(items.optJSONObject(i));
                // With has_more true, the next page is the server's page plus one, falling back to
                // requestPage: a request for 2 moves page to 3. Without a pagination object
                // hasMore becomes false and page stays put.
                JSONObject p = d.optJSONObject("pagination"); hasMore = p != null && p.optBoolean("has_more"); page = hasMore ? p.optInt("page", requestPage) + 1 : requestPage;
                // Shown whenever no rows exist after the add, including when every item was null.
                if (list.getChildCount() == 0) UiStateViews.replace(list, R.drawable.img_holder_empty_style2, "暂无收藏", "在软件详情页点“收藏”，新版本发布时会收到提醒", null, null); });
        } catch (Exception e) { runOnUiThread(() -> { loading = false; progress.setVisibility(View.GONE); if (!UiUtil.handleApiError(this, session, e)) { if (!append) UiStateViews.replace(list, R.drawable.img_holder_empty_style2, "加载失败", UiUtil.safe(e), "重新加载", v -> load(false)); else Toast.makeText(this, "加载更多失败", Toast.LENGTH_SHORT).show(); } }); } }).start();
    }

    /**
     * optJSONObject yields null for an entry that is not an object; such entries add no row.
     */
    private void addApp(JSONObject item) {
        if (item == null) return; LinearLayout row = UiUtil.card(this); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL);
        ImageView icon = new ImageView(this); icon.setScaleType(ImageView.ScaleType.CENTER_CROP); icon.setBackgroundResource(R.drawable.bg_card); if (Build.VERSION.SDK_INT >= 21) icon.setClipToOutline(true); row.addView(icon, new LinearLayout.LayoutParams(UiUtil.dp(this, 60), UiUtil.dp(this, 60)));
        if (item.optString("icon_url").length() > 0) UiUtil.loadImage(icon, item.optString("icon_url"));
        LinearLayout info = new LinearLayout(this); info.setOrientation(LinearLayout.VERTICAL); info.setPadding(UiUtil.dp(this, 12), 0, 0, 0); row.addView(info, new LinearLayout.LayoutParams(0, -2, 1));
        TextView name = UiUtil.text(this, item.optString("name", "未命名软件"), 17, getResources().getColor(R.color.text)); name.setTypeface(null, Typeface.BOLD); name.setSingleLine(true); info.addView(name);
        info.addView(UiUtil.text(this, "v" + item.optString("version_name") + " · " + item.optString("size_text") + " · " + item.optInt("downloads") + " 下载", 12, getResources().getColor(R.color.muted)));
        info.addView(UiUtil.text(this, "★ " + item.optDouble("rating_average", 0) + " (" + item.optInt("rating_count") + ") · ♡ " + item.optInt("favorite_count") + " · " + MarketplacePresentation.softwareCategory(item.optString("category")), 12, getResources().getColor(R.color.accent)));
        // Opens the detail screen with the entry's id, which is 0 if the item has none.
        row.setOnClickListener(v -> startActivity(new Intent(this, SoftwareDetailActivity.class).putExtra("software_id", item.optInt("id")))); UiUtil.liquidPress(row); list.addView(row);
    }
}
