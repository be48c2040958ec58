/*
 * Lets the signed-in user pick a profile cover and an avatar frame, see them together in a
 * preview, and save both. onCreate builds a fixed top bar and an empty scrolling column. render
 * fills that column from the coverId and frameId fields. load fetches the stored choices on a
 * worker thread and calls render again on the UI thread. Tapping a tile only changes a field and
 * re-renders, so nothing reaches the server until save posts both ids. The loading flag is set by
 * both load and save, and save ignores taps while it is set.
 */
package com.ixronor.app;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * Picks the profile's background preset (CoverPresetCatalog, 0 = default) and avatar frame
 * (AvatarFrameCatalog, 0 = none) with a live preview, and saves both on the profile.
 */
public class DecorationCenterActivity extends BaseActivity {
    /**
     * coverId starts at 0, the default cover, and frameId is seeded from the session in onCreate.
     * The first render, before load answers, therefore shows the default cover with the last known
     * frame. loading is only read and written on the UI thread.
     */
    private SessionManager session; private LinearLayout content; private ProgressBar progress; private int frameId, coverId; private boolean loading;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b); session = new SessionManager(this);
        // When requireLogin returns false, finish plus return stops onCreate before any view is
        // built or any request is made.
        if (!UiUtil.requireLogin(this, session, "登录后使用装扮中心")) { finish(); return; }
        frameId = session.avatarFrameId();
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(getResources().getColor(R.color.bg));
        LinearLayout top = new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL); top.setPadding(dp(8), 0, dp(12), 0); root.addView(top, new LinearLayout.LayoutParams(-1, dp(60)));
        TextView back = text("‹", 32, R.color.text); back.setGravity(Gravity.CENTER); back.setOnClickListener(v -> finish()); top.addView(back, new LinearLayout.LayoutParams(dp(48), dp(48)));
        TextView title = text("装扮中心", 21, R.color.text); title.setTypeface(null, Typeface.BOLD); top.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        TextView save = text("保存", 15, R.color.accent); save.setGravity(Gravity.CENTER); save.setTypeface(null, Typeface.BOLD); save.setBackgroundResource(R.drawable.bg_chip); save.setOnClickListener(v -> save()); top.addView(save, new LinearLayout.LayoutParams(dp(66), dp(40)));
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); progress.setIndeterminate(true); progress.setVisibility(View.GONE); root.addView(progress, new LinearLayout.LayoutParams(-1, dp(2)));
        ScrollView scroll = new ScrollView(this); content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); content.setPadding(dp(14), dp(10), dp(14), dp(28)); scroll.addView(content, new FrameLayout.LayoutParams(-1, -2)); root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        // render runs once before load so the grids appear at once with the seeded values; load
        // then redraws them with the server's values.
        setContentView(root); render(); load();
    }

    private void load() {
        loading = true; progress.setVisibility(View.VISIBLE);
        // If the response has no avatar_frame_id, frameId keeps its current value. If it has no
        // cover_preset_id, optInt gives 0, the default cover. Both values pass through normalize
        // before render looks them up in the catalogs.
        new Thread(() -> { try { JSONObject d = ApiClient.get("ecosystem_v54.php?action=decoration", session.token()); runOnUiThread(() -> { loading = false; progress.setVisibility(View.GONE); frameId = AvatarFrameCatalog.normalize(d.optInt("avatar_frame_id", frameId)); coverId = CoverPresetCatalog.normalize(d.optInt("cover_preset_id")); render(); }); }
            catch (Exception e) { runOnUiThread(() -> { loading = false; progress.setVisibility(View.GONE); if (!UiUtil.handleApiError(this, session, e)) Toast.makeText(this, UiUtil.safe(e), Toast.LENGTH_LONG).show(); }); } }).start();
    }

    private void render() {
        // Every call rebuilds the whole column from the two fields, so the preview, the caption
        // and the selected-tile highlight always match coverId and frameId.
        content.removeAllViews();
        // Preview: the chosen cover behind the user's avatar with the chosen frame. The copy has no
        // id, so drawing it does not touch the per-user frame cache before saving.
        FrameLayout preview = new FrameLayout(this); preview.setBackgroundColor(getResources().getColor(R.color.panel2));
        // For cover 0 no image is set, so the panel2 background shows through as the default
        // cover.
        ImageView cover = new ImageView(this); cover.setScaleType(ImageView.ScaleType.CENTER_CROP); if (coverId > 0) cover.setImageResource(CoverPresetCatalog.resource(coverId)); preview.addView(cover, new FrameLayout.LayoutParams(-1, -1));
        // frameId is written over the frame stored on the user data, so the avatar preview shows
        // the unsaved pick rather than the saved one.
        JSONObject me = session.currentUser(); me.remove("id"); try { me.put("avatar_frame_id", frameId); } catch (Exception ignored) {}
        View avatar = UiUtil.avatar(this, me, 76); preview.addView(avatar, new FrameLayout.LayoutParams(dp(76), dp(76), Gravity.CENTER));
        content.addView(preview, new LinearLayout.LayoutParams(-1, dp(150)));
        content.addView(text(CoverPresetCatalog.name(coverId) + " · " + AvatarFrameCatalog.name(frameId), 13, R.color.muted));
        heading("主页背景");
        GridLayout covers = grid(3);
        // The loop runs from 0 through count inclusive, giving count + 1 tiles with tile 0 as the
        // default. For example, a count of 8 gives nine tiles in three rows of three. pick is a
        // per-iteration copy that the click lambda can capture, since id keeps changing.
        for (int id = 0; id <= CoverPresetCatalog.count(); id++) { final int pick = id; LinearLayout tile = tile(id == coverId, v -> { coverId = pick; render(); });
            ImageView img = new ImageView(this); img.setScaleType(ImageView.ScaleType.CENTER_CROP); if (id > 0) img.setImageResource(CoverPresetCatalog.resource(id)); else img.setBackgroundColor(getResources().getColor(R.color.panel2)); tile.addView(img, new LinearLayout.LayoutParams(-1, dp(56)));
            tile.addView(text(CoverPresetCatalog.name(id), 11, R.color.text)); covers.addView(tile, cell()); }
        content.addView(covers);
        heading("头像框");
        GridLayout frames = grid(4);
        // Same tile scheme as covers, in four columns. Tile 0 has an empty image and the label
        // 无头像框; the other tiles are labelled with their number.
        for (int id = 0; id <= AvatarFrameCatalog.count(); id++) { final int pick = id; LinearLayout tile = tile(id == frameId, v -> { frameId = pick; render(); });
            ImageView img = new ImageView(this); img.setScaleType(ImageView.ScaleType.FIT_CENTER); if (id > 0) img.setImageResource(AvatarFrameCatalog.resource(id)); tile.addView(img, new LinearLayout.LayoutParams(-1, dp(52)));
            tile.addView(text(id == 0 ? "无头像框" : String.valueOf(id), 11, R.color.text)); frames.addView(tile, cell()); }
        content.addView(frames);
    }

    /** POST ecosystem_v54.php {action:"decoration_save", avatar_frame_id, cover_preset_id} → user, stored in the session. */
    private void save() {
        // The guard drops a second tap on save, and also a save made while the initial load is
        // still running.
        if (loading) return; loading = true; progress.setVisibility(View.VISIBLE);
        new Thread(() -> { try { JSONObject body = new JSONObject(); body.put("action", "decoration_save"); body.put("avatar_frame_id", frameId); body.put("cover_preset_id", coverId); JSONObject r = ApiClient.postJson("ecosystem_v54.php", body, session.token());
            // When the reply carries a user, it replaces the session user and is passed to
            // AvatarFrameCatalog.remember. The cached profile data is removed either way so it is
            // fetched fresh. The toast uses the server's message, or 装扮已保存 when there is none.
            runOnUiThread(() -> { loading = false; progress.setVisibility(View.GONE); JSONObject user = r.optJSONObject("user"); if (user != null) { session.updateUser(user); AvatarFrameCatalog.remember(this, user); } MainDataCache.remove(getApplicationContext(), session.userId(), "profile"); Toast.makeText(this, r.optString("message", "装扮已保存"), Toast.LENGTH_SHORT).show(); });
        } catch (Exception e) { runOnUiThread(() -> { loading = false; progress.setVisibility(View.GONE); if (!UiUtil.handleApiError(this, session, e)) Toast.makeText(this, UiUtil.safe(e), Toast.LENGTH_LONG).show(); }); } }).start();
    }

    private void heading(String s) { TextView t = text(s, 18, R.color.text); t.setTypeface(null, Typeface.BOLD); t.setPadding(dp(2), dp(18), 0, dp(8)); content.addView(t); }
    private GridLayout grid(int columns) { GridLayout g = new GridLayout(this); g.setColumnCount(columns); return g; }
    private LinearLayout tile(boolean selected, View.OnClickListener click) { LinearLayout t = new LinearLayout(this); t.setOrientation(LinearLayout.VERTICAL); t.setGravity(Gravity.CENTER_HORIZONTAL); t.setPadding(dp(5), dp(5), dp(5), dp(5)); t.setBackgroundResource(selected ? R.drawable.bg_search_tab_selected : R.drawable.bg_chip); t.setOnClickListener(click); return t; }
    /**
     * Width 0 with column weight 1 gives every column an equal share of the grid width, so tiles
     * line up evenly whatever their label length.
     */
    private GridLayout.LayoutParams cell() { GridLayout.LayoutParams lp = new GridLayout.LayoutParams(); lp.width = 0; lp.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f); lp.setMargins(dp(3), dp(3), dp(3), dp(3)); return lp; }
    private TextView text(String s, int sp, int color) { return UiUtil.text(this, s, sp, getResources().getColor(color)); }
    private int dp(int v) { return UiUtil.dp(this, v); }
}
