package com.ixronor.app;

import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Dark mode (the app's own night mode, kept by the system from Android 12), the font size that
 * NovaApplication.applyDisplaySettings reads from "ixronor_display"/"font_scale", and clearing the
 * offline data cache.
 */
public class AppearanceSettingsActivity extends BaseActivity {
    private static final int[] NIGHT_MODES = {UiModeManager.MODE_NIGHT_AUTO, UiModeManager.MODE_NIGHT_NO, UiModeManager.MODE_NIGHT_YES};
    private static final String[] NIGHT_LABELS = {"跟随系统", "浅色", "深色"};
    private static final float[] SCALES = {0.95f, 1.0f, 1.08f, 1.12f};
    private static final String[] SCALE_LABELS = {"较小", "标准", "较大", "特大"};
    private SharedPreferences prefs;
    private LinearLayout content;

    @Override protected void onCreate(Bundle b) { super.onCreate(b); setContentView(R.layout.activity_appearance_settings); prefs = getSharedPreferences("ixronor_display", Context.MODE_PRIVATE); content = findViewById(R.id.content); findViewById(R.id.back).setOnClickListener(new BackClickListener()); UiUtil.liquidPress(findViewById(R.id.back)); render(); }

    private int color(int id) { return getResources().getColor(id); }

    private void render() {
        content.removeAllViews();
        LinearLayout night = section("深色模式", "只改变本应用的显示模式，不影响系统设置。");
        if (Build.VERSION.SDK_INT >= 31) {
            LinearLayout row = UiUtil.row(this); int current = prefs.getInt("night_mode", UiModeManager.MODE_NIGHT_AUTO);
            for (int i = 0; i < NIGHT_MODES.length; i++) row.addView(chip(NIGHT_LABELS[i], NIGHT_MODES[i] == current, new NightClickListener(NIGHT_MODES[i])), chipParams());
            night.addView(row);
        } else night.addView(UiUtil.text(this, "当前系统版本低于 Android 12，显示模式跟随系统。", 13, color(R.color.muted)));
        content.addView(night);

        LinearLayout font = section("文字大小", "调整后当前页面会重新打开，其他页面在下次进入时生效。");
        LinearLayout row = UiUtil.row(this); float scale = prefs.getFloat("font_scale", 1.0f); int chosen = 1;
        for (int i = 0; i < SCALES.length; i++) if (Math.abs(SCALES[i] - scale) < Math.abs(SCALES[chosen] - scale)) chosen = i;
        for (int i = 0; i < SCALES.length; i++) row.addView(chip(SCALE_LABELS[i], i == chosen, new ScaleClickListener(SCALES[i])), chipParams());
        font.addView(row);
        TextView preview = UiUtil.text(this, "预览：社区帖子、聊天和设置页的文字会以这个大小显示。", 15, color(R.color.text)); preview.setPadding(0, UiUtil.dp(this, 12), 0, 0); font.addView(preview);
        content.addView(font);

        LinearLayout cache = section("缓存管理", "清除本机保存的首页、资料和好友等离线数据，下次打开时从服务器重新加载。登录状态不受影响。");
        Button clear = new Button(this); clear.setAllCaps(false); clear.setText("清除缓存"); clear.setTextColor(0xffffffff); clear.setBackgroundResource(R.drawable.bg_button); clear.setOnClickListener(new ClearCacheClickListener()); UiUtil.liquidPress(clear);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, UiUtil.dp(this, 50)); lp.setMargins(0, UiUtil.dp(this, 12), 0, 0); cache.addView(clear, lp);
        content.addView(cache);
    }

    private LinearLayout section(String title, String note) { LinearLayout card = UiUtil.card(this); TextView t = UiUtil.text(this, title, 16, color(R.color.text)); t.setTypeface(null, Typeface.BOLD); card.addView(t); TextView n = UiUtil.text(this, note, 13, color(R.color.muted)); n.setPadding(0, UiUtil.dp(this, 4), 0, UiUtil.dp(this, 10)); card.addView(n); return card; }

    private TextView chip(String label, boolean selected, View.OnClickListener l) { TextView c = UiUtil.text(this, label, 14, selected ? 0xffffffff : color(R.color.text)); c.setGravity(Gravity.CENTER); c.setBackgroundResource(selected ? R.drawable.bg_button : R.drawable.bg_chip); c.setSelected(selected); c.setOnClickListener(l); UiUtil.liquidPress(c); return c; }

    private LinearLayout.LayoutParams chipParams() { LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, UiUtil.dp(this, 40), 1); lp.setMargins(UiUtil.dp(this, 3), 0, UiUtil.dp(this, 3), 0); return lp; }

    class BackClickListener implements View.OnClickListener { @Override public void onClick(View v) { finish(); } }

    /**
     * The system keeps the app's night mode and hands every screen the matching configuration; the
     * choice is also kept here so the chip shows it.
     */
    class NightClickListener implements View.OnClickListener {
        private final int mode;
        NightClickListener(int mode) { this.mode = mode; }
        @Override public void onClick(View v) { prefs.edit().putInt("night_mode", mode).apply(); UiModeManager ui = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE); try { if (ui != null && Build.VERSION.SDK_INT >= 31) ui.setApplicationNightMode(mode); } catch (Throwable e) { Toast.makeText(AppearanceSettingsActivity.this, "当前系统不支持单独设置显示模式", Toast.LENGTH_SHORT).show(); } render(); }
    }

    class ScaleClickListener implements View.OnClickListener {
        private final float scale;
        ScaleClickListener(float scale) { this.scale = scale; }
        @Override public void onClick(View v) { prefs.edit().putFloat("font_scale", scale).commit(); NovaApplication.applyDisplaySettings(getApplicationContext()); NovaApplication.applyDisplaySettings(AppearanceSettingsActivity.this); recreate(); }
    }

    class ClearCacheClickListener implements View.OnClickListener, DialogInterface.OnClickListener {
        @Override public void onClick(View v) { new AlertDialog.Builder(AppearanceSettingsActivity.this).setTitle("清除缓存").setMessage("确定清除本机的离线缓存吗？").setNegativeButton("取消", null).setPositiveButton("清除", this).show(); }
        @Override public void onClick(DialogInterface dialog, int which) { MainDataCache.clear(getApplicationContext()); Toast.makeText(AppearanceSettingsActivity.this, "缓存已清除", Toast.LENGTH_SHORT).show(); }
    }
}
