/*
 * Shows one software entry fetched from software_v53.php and posts actions on it. onCreate builds
 * a fixed shell once (top bar, thin progress bar, scrolling content column); load starts a
 * DetailLoader thread whose response is rendered on the UI thread, and render rebuilds everything
 * inside content. load and act both return early while the loading flag is set, so a tap or a
 * resume during a request starts nothing new. Every action except delete reloads the entry when it
 * finishes; delete closes the screen. item holds the last rendered entry, and act does nothing
 * while it is null.
 */
package com.ixronor.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One software entry (extra software_id): download, rating, favourite, and for its publisher edit
 * and delete. Reloads on every resume, so an edit made in SoftwarePublishActivity shows at once.
 */
public class SoftwareDetailActivity extends BaseActivity {
    /**
     * softwareId is 0 when the extra is missing. item stays null until render receives an entry,
     * and a null item blocks every action. loading is set before each request starts and cleared
     * on the UI thread when its response or error arrives.
     */
    private SessionManager session; private LinearLayout content; private ProgressBar progress; private int softwareId; private boolean loading; private JSONObject item;

    /**
     * build runs here, before the first onResume, so progress and content exist by the time load
     * touches them.
     */
    @Override protected void onCreate(Bundle b) { super.onCreate(b); session = new SessionManager(this); softwareId = getIntent().getIntExtra("software_id", 0); build(); }
    /**
     * Runs on first show as well, so this is the first fetch too, not only a refresh after
     * returning from another screen.
     */
    @Override protected void onResume() { super.onResume(); load(); }
    /** A software_update notification for another entry arrives here through SINGLE_TOP. */
    @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); softwareId = intent.getIntExtra("software_id", 0); item = null; loading = false; load(); }

    /**
     * Only the shell is built here; content is the column that render, the empty state and the
     * error state later replace wholesale.
     */
    private void build() {
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(getResources().getColor(R.color.bg));
        LinearLayout top = new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL); top.setPadding(dp(8), 0, dp(12), 0); root.addView(top, new LinearLayout.LayoutParams(-1, dp(60)));
        TextView back = text("‹", 32, R.color.text); back.setGravity(Gravity.CENTER); back.setOnClickListener(v -> finish()); top.addView(back, new LinearLayout.LayoutParams(dp(48), dp(48)));
        TextView title = text("软件详情", 21, R.color.text); title.setTypeface(null, Typeface.BOLD); top.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        // A 2dp indeterminate bar stays hidden and appears only while a fetch or an action is in
        // flight.
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); progress.setIndeterminate(true); progress.setVisibility(View.GONE); root.addView(progress, new LinearLayout.LayoutParams(-1, dp(2)));
        // Zero height with weight 1 makes the scroll area take whatever height the top bar and
        // progress bar leave.
        ScrollView scroll = new ScrollView(this); content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); content.setPadding(dp(14), dp(10), dp(14), dp(30)); scroll.addView(content, new FrameLayout.LayoutParams(-1, -2)); root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);
    }

    /**
     * The current softwareId is captured in the loader, so a response can later be matched against
     * the id being shown.
     */
    private void load() { if (loading) return; loading = true; progress.setVisibility(View.VISIBLE); new Thread(new DetailLoader(softwareId)).start(); }

    private void render(JSONObject it) {
        // A null item means no entry: item is reset, so act ignores taps, and the empty state
        // replaces the content.
        item = it; content.removeAllViews(); if (it == null) { UiStateViews.replace(content, R.drawable.img_holder_empty_style2, "软件不存在", "该软件可能已被删除或仍在审核中。", null, null); return; }
        LinearLayout head = UiUtil.card(this); head.setOrientation(LinearLayout.HORIZONTAL); head.setGravity(Gravity.CENTER_VERTICAL);
        // Clipping to the outline applies only from API 21, where the icon takes the outline of
        // its bg_card background; on older devices it is drawn unclipped.
        ImageView icon = new ImageView(this); icon.setScaleType(ImageView.ScaleType.CENTER_CROP); icon.setBackgroundResource(R.drawable.bg_card); if (Build.VERSION.SDK_INT >= 21) icon.setClipToOutline(true); head.addView(icon, new LinearLayout.LayoutParams(dp(76), dp(76)));
        if (it.optString("icon_url").length() > 0) UiUtil.loadImage(icon, it.optString("icon_url"));
        LinearLayout info = new LinearLayout(this); info.setOrientation(LinearLayout.VERTICAL); info.setPadding(dp(12), 0, 0, 0); head.addView(info, new LinearLayout.LayoutParams(0, -2, 1));
        TextView name = text(it.optString("name", "未命名软件"), 19, R.color.text); name.setTypeface(null, Typeface.BOLD); info.addView(name);
        // optString and optInt fall back to "" and 0, so an entry with none of these keys still
        // prints a line, e.g. "v ·  · 0 下载".
        info.addView(text("v" + it.optString("version_name") + " · " + it.optString("size_text") + " · " + it.optInt("downloads") + " 下载", 12, R.color.muted));
        // rating_average is a double, so a missing value prints as "0.0", giving "★ 0.0 (0) · ♡ 0
        // · " plus the category text.
        info.addView(text("★ " + it.optDouble("rating_average", 0) + " (" + it.optInt("rating_count") + ") · ♡ " + it.optInt("favorite_count") + " · " + MarketplacePresentation.softwareCategory(it.optString("category")), 12, R.color.accent));
        // Uses the publisher's nickname; the plain developer field is the fallback when there is
        // no publisher object or it has no nickname.
        JSONObject publisher = it.optJSONObject("publisher"); info.addView(text("开发者：" + (publisher == null ? it.optString("developer") : publisher.optString("nickname", it.optString("developer"))), 11, R.color.subtle));
        // The status line shows only for entries not yet public, which only the publisher (and admins) receive.
        String status = it.optString("status"); if (status.length() > 0 && !"approved".equals(status)) info.addView(text(it.optString("status_text", status), 12, R.color.danger));
        content.addView(head);

        LinearLayout actions = UiUtil.row(this);
        // Download is an action sent to the server rather than a direct link; the URL to open
        // comes back in act's response.
        TextView download = button("下载", true); download.setOnClickListener(v -> act("download", 0)); actions.addView(download, new LinearLayout.LayoutParams(0, dp(46), 1));
        // The label comes from the favorited flag of the last load; act runs only when
        // UiUtil.requireLogin returns true.
        boolean fav = it.optBoolean("favorited"); TextView favorite = button(fav ? "已收藏" : "收藏", false); favorite.setOnClickListener(v -> { if (UiUtil.requireLogin(this, session, "登录后收藏软件")) act("favorite", 0); });
        LinearLayout.LayoutParams fp = new LinearLayout.LayoutParams(dp(96), dp(46)); fp.setMargins(dp(10), 0, 0, 0); actions.addView(favorite, fp); content.addView(actions);

        // Reuses the layout params UiUtil.card attached, which this cast needs to be
        // LinearLayout.LayoutParams; the same object, with its new margins, is handed back to
        // addView.
        LinearLayout rate = UiUtil.card(this); LinearLayout.LayoutParams rp = (LinearLayout.LayoutParams) rate.getLayoutParams(); rp.setMargins(0, dp(12), 0, dp(12));
        rate.addView(text(it.optInt("my_rating") > 0 ? "我的评分：" + it.optInt("my_rating") + " 星（点按可修改）" : "点按星星为软件评分", 13, R.color.muted));
        LinearLayout stars = UiUtil.row(this);
        // Star i is filled when i is at most my_rating: with my_rating 3, stars 1 to 3 show ★ and
        // 4 to 5 show ☆. score is copied per pass so each star sends its own value.
        for (int i = 1; i <= 5; i++) { final int score = i; TextView star = text(i <= it.optInt("my_rating") ? "★" : "☆", 30, R.color.accent); star.setGravity(Gravity.CENTER); star.setOnClickListener(v -> { if (UiUtil.requireLogin(this, session, "登录后评分")) act("rate", score); }); stars.addView(star, new LinearLayout.LayoutParams(dp(46), dp(46))); }
        rate.addView(stars); content.addView(rate, rp);

        JSONArray shots = it.optJSONArray("screenshots");
        if (shots != null && shots.length() > 0) {
            HorizontalScrollView hs = new HorizontalScrollView(this); hs.setHorizontalScrollBarEnabled(false); LinearLayout strip = UiUtil.row(this); hs.addView(strip);
            // Empty URLs are skipped. Each shot is 120 by 210dp with an 8dp gap after it, and a
            // tap opens that image full size.
            for (int i = 0; i < shots.length(); i++) { final String url = shots.optString(i); if (url.length() == 0) continue; ImageView shot = new ImageView(this); shot.setScaleType(ImageView.ScaleType.CENTER_CROP); shot.setBackgroundResource(R.drawable.bg_card); LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(dp(120), dp(210)); sp.setMargins(0, 0, dp(8), 0); strip.addView(shot, sp); UiUtil.loadImage(shot, url); shot.setOnClickListener(v -> UiUtil.openImage(this, url)); }
            content.addView(hs, new LinearLayout.LayoutParams(-1, -2));
        }
        LinearLayout desc = UiUtil.card(this); TextView dt = text("软件介绍", 16, R.color.text); dt.setTypeface(null, Typeface.BOLD); desc.addView(dt);
        // Selectable text lets the user copy parts of the description.
        TextView body = text(it.optString("description").length() > 0 ? it.optString("description") : "发布者还没有填写介绍", 14, R.color.text); body.setLineSpacing(0, 1.18f); body.setTextIsSelectable(true); body.setPadding(0, dp(6), 0, 0); desc.addView(body);
        LinearLayout.LayoutParams dp2 = (LinearLayout.LayoutParams) desc.getLayoutParams(); dp2.setMargins(0, dp(12), 0, dp(12)); content.addView(desc, dp2);

        // Owner controls appear when the server sets can_edit, or when the publisher id matches
        // the logged-in user; the id > 0 test keeps a missing id (0) from matching a user id of 0.
        if (it.optBoolean("can_edit") || (publisher != null && publisher.optInt("id") > 0 && publisher.optInt("id") == session.userId())) {
            LinearLayout own = UiUtil.row(this);
            // The whole entry goes over as JSON, which SoftwarePublishActivity reads as
            // software_json to prefill its form; onResume reloads this screen on return.
            TextView edit = button("编辑", false); edit.setOnClickListener(v -> startActivity(new Intent(this, SoftwarePublishActivity.class).putExtra("software_json", it.toString()))); own.addView(edit, new LinearLayout.LayoutParams(0, dp(44), 1));
            // Deletion is sent only from the dialog's positive button.
            TextView delete = button("删除", false); delete.setTextColor(getResources().getColor(R.color.danger)); delete.setOnClickListener(v -> new AlertDialog.Builder(this).setTitle("删除软件").setMessage("确定删除“" + it.optString("name", "这个软件") + "”吗？删除后无法恢复。").setNegativeButton("取消", null).setPositiveButton("删除", (d, w) -> act("delete", 0)).show());
            LinearLayout.LayoutParams op = new LinearLayout.LayoutParams(0, dp(44), 1); op.setMargins(dp(10), 0, 0, 0); own.addView(delete, op); content.addView(own);
        }
    }

    /** Every action posts {action, software_id[, rating]} to software_v53.php; the shared flag keeps one request at a time. */
    private void act(String action, int rating) {
        // Ignored while any request runs or before an entry has rendered, so a double tap sends a
        // single request.
        if (loading || item == null) return; loading = true; progress.setVisibility(View.VISIBLE);
        // rating is added only when positive, so download, favorite and delete send just action
        // and software_id.
        new Thread(() -> { try { JSONObject body = new JSONObject(); body.put("action", action); body.put("software_id", softwareId); if (rating > 0) body.put("rating", rating);
            JSONObject r = ApiClient.postJson("software_v53.php", body, session.token());
            runOnUiThread(() -> { loading = false; progress.setVisibility(View.GONE);
                // With a download_url the in-app browser opens; without one the server's message,
                // or a default, is shown. The entry is reloaded either way.
                if ("download".equals(action)) { String url = r.optString("download_url"); if (url.length() > 0) UiUtil.openInAppBrowser(this, url); else Toast.makeText(this, r.optString("message", "暂无下载地址"), Toast.LENGTH_SHORT).show(); load(); return; }
                Toast.makeText(this, r.optString("message", "操作成功"), Toast.LENGTH_SHORT).show();
                // After delete the screen closes, since there is nothing left to show; other
                // actions reload so the favourite and rating state comes from the server.
                if ("delete".equals(action)) finish(); else load(); });
        } catch (Exception e) { runOnUiThread(() -> { loading = false; progress.setVisibility(View.GONE); if (!UiUtil.handleApiError(this, session, e)) Toast.makeText(this, UiUtil.safe(e), Toast.LENGTH_LONG).show(); }); } }).start();
    }

    /**
     * An inner class, so it reads and writes the activity's fields; id is fixed when the fetch
     * starts.
     */
    class DetailLoader implements Runnable {
        private final int id; DetailLoader(int id) { this.id = id; }
        @Override public void run() {
            // If onNewIntent has switched to another entry meanwhile, a response for the old id is
            // dropped and touches neither loading nor the views.
            try { JSONObject r = ApiClient.get("software_v53.php?id=" + id, session.token()); runOnUiThread(() -> { if (id != softwareId) return; loading = false; progress.setVisibility(View.GONE); render(r.optJSONObject("item")); }); }
            catch (Exception e) { runOnUiThread(() -> { if (id != softwareId) return; loading = false; progress.setVisibility(View.GONE); if (!UiUtil.handleApiError(SoftwareDetailActivity.this, session, e)) UiStateViews.replace(content, R.drawable.img_holder_empty_style2, "加载失败", UiUtil.safe(e), "重新加载", v -> load()); }); }
        }
    }

    /**
     * Primary buttons get on_accent text on bg_button; others get accent text on bg_chip.
     */
    private TextView button(String s, boolean primary) { TextView b = text(s, 15, primary ? R.color.on_accent : R.color.accent); b.setGravity(Gravity.CENTER); b.setTypeface(null, Typeface.BOLD); b.setBackgroundResource(primary ? R.drawable.bg_button : R.drawable.bg_chip); UiUtil.liquidPress(b); return b; }
    private TextView text(String s, int sp, int color) { return UiUtil.text(this, s, sp, getResources().getColor(color)); }
    private int dp(int v) { return UiUtil.dp(this, v); }
}
