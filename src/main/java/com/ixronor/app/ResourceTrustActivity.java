/*
 * onCreate builds the whole screen in code and loads the list at once. load and post share the
 * loading flag and the progress bar, so only one request runs at a time and a tap during a request
 * is dropped. Requests run on plain threads, and their results are applied through runOnUiThread.
 * render rebuilds every card from the returned items. Each card's chips either open a dialog or
 * post directly, and a successful post reloads the list with the current search text. Failures go
 * to UiUtil.handleApiError first and fall back to a toast.
 */
package com.ixronor.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Resource trust: software with its compatibility tests (label, test count, share of "works"
 * reports), likely duplicates, version subscription and the maintenance takeover request. Guests
 * may browse; every action asks for a login.
 */
public class ResourceTrustActivity extends BaseActivity {
    /**
     * loading is set and cleared only on the UI thread, before a thread starts and inside
     * runOnUiThread.
     */
    private SessionManager session; private LinearLayout content; private ProgressBar progress; private EditText search; private boolean loading;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b); session = new SessionManager(this);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(getResources().getColor(R.color.bg));
        LinearLayout top = new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL); top.setPadding(dp(8), 0, dp(12), 0); root.addView(top, new LinearLayout.LayoutParams(-1, dp(60)));
        TextView back = text("‹", 32, R.color.text); back.setGravity(Gravity.CENTER); back.setOnClickListener(v -> finish()); top.addView(back, new LinearLayout.LayoutParams(dp(48), dp(48)));
        TextView title = text("资源实测与订阅", 21, R.color.text); title.setTypeface(null, Typeface.BOLD); top.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout bar = UiUtil.row(this); bar.setPadding(dp(14), 0, dp(14), 0); root.addView(bar, new LinearLayout.LayoutParams(-1, dp(54)));
        search = new EditText(this); search.setSingleLine(true); search.setHint("搜索软件名称"); search.setImeOptions(EditorInfo.IME_ACTION_SEARCH); search.setTextSize(14); search.setBackgroundResource(R.drawable.bg_search_bar); search.setPadding(dp(15), 0, dp(15), 0); bar.addView(search, new LinearLayout.LayoutParams(0, dp(44), 1));
        // Only the IME search action triggers a load; other actions return false and get default
        // handling.
        search.setOnEditorActionListener((v, id, e) -> { if (id == EditorInfo.IME_ACTION_SEARCH) { load(); return true; } return false; });
        TextView go = text("搜索", 13, R.color.accent); go.setGravity(Gravity.CENTER); go.setOnClickListener(v -> load()); bar.addView(go, new LinearLayout.LayoutParams(dp(58), dp(44)));
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); progress.setIndeterminate(true); progress.setVisibility(View.GONE); root.addView(progress, new LinearLayout.LayoutParams(-1, dp(2)));
        // Height 0 with weight 1 lets the scroll area take all the height left below the bars.
        ScrollView scroll = new ScrollView(this); content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); content.setPadding(dp(14), dp(10), dp(14), dp(28)); scroll.addView(content, new FrameLayout.LayoutParams(-1, -2)); root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root); load();
    }

    private void load() {
        // The query is read and trimmed on the UI thread before the thread starts.
        if (loading) return; loading = true; progress.setVisibility(View.VISIBLE); final String q = search.getText().toString().trim();
        // URLEncoder writes a space as "+", so "photo editor" is sent as q=photo+editor. A
        // response without items gives null and shows the empty state.
        new Thread(() -> { try { JSONObject r = ApiClient.get("ecosystem_v54.php?action=resources&q=" + URLEncoder.encode(q, "UTF-8"), session.token()); runOnUiThread(() -> { loading = false; progress.setVisibility(View.GONE); render(r.optJSONArray("items")); }); }
            catch (Exception e) { runOnUiThread(() -> { loading = false; progress.setVisibility(View.GONE); if (!UiUtil.handleApiError(this, session, e)) Toast.makeText(this, UiUtil.safe(e), Toast.LENGTH_LONG).show(); }); } }).start();
    }

    private void render(JSONArray items) {
        // Old cards are removed first, so every load fully replaces the list.
        content.removeAllViews();
        if (items == null || items.length() == 0) { UiStateViews.replace(content, R.drawable.img_holder_empty_style2, "暂无资源", "没有找到符合条件的软件资源", null, null); return; }
        for (int i = 0; i < items.length(); i++) {
            // Entries that are not JSON objects are skipped.
            JSONObject it = items.optJSONObject(i); if (it == null) continue;
            LinearLayout card = UiUtil.card(this);
            TextView name = text(it.optString("name", "未命名软件") + "  v" + it.optString("version_name"), 16, R.color.text); name.setTypeface(null, Typeface.BOLD); card.addView(name);
            JSONObject eco = it.optJSONObject("ecosystem"); JSONObject publisher = it.optJSONObject("publisher");
            // Without an ecosystem object, only the no-tests label is shown. Otherwise it shows
            // the label, the count and the rate: test_count 12 and positive_rate 75 appear as 12
            // tests and 75%. optInt gives 0 when a field is missing.
            card.addView(text((publisher == null ? "未知发布者" : publisher.optString("nickname")) + " · " + (eco == null ? "暂无实测" : eco.optString("label", "暂无实测") + " · 实测 " + eco.optInt("test_count") + " 次 · 可用率 " + eco.optInt("positive_rate") + "%"), 12, R.color.muted));
            JSONArray dup = it.optJSONArray("duplicates");
            // Duplicate names are joined in order with a list separator; the line appears only
            // when the array has entries.
            if (dup != null && dup.length() > 0) { StringBuilder s = new StringBuilder("疑似重复："); for (int j = 0; j < dup.length(); j++) { JSONObject d = dup.optJSONObject(j); if (d != null) s.append(j > 0 ? "、" : "").append(d.optString("name")); } card.addView(text(s.toString(), 12, R.color.danger)); }
            LinearLayout actions = UiUtil.row(this); actions.setPadding(0, dp(8), 0, 0);
            actions.addView(chip("实测反馈", v -> testDialog(it)), new LinearLayout.LayoutParams(0, dp(38), 1));
            // The label reflects the subscribed flag, but tapping sends the same
            // resource_subscribe action either way, after the login check.
            actions.addView(chip(it.optBoolean("subscribed") ? "已订阅" : "订阅更新", v -> { if (UiUtil.requireLogin(this, session, "登录后订阅版本更新")) post(body("resource_subscribe", it)); }), margin());
            actions.addView(chip("申请接管", v -> takeoverDialog(it)), margin());
            card.addView(actions);
            // optInt gives 0 when the item has no id.
            card.setOnClickListener(v -> startActivity(new Intent(this, SoftwareDetailActivity.class).putExtra("software_id", it.optInt("id"))));
            content.addView(card);
        }
    }

    private void testDialog(JSONObject it) {
        if (!UiUtil.requireLogin(this, session, "登录后提交实测")) return;
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(dp(18), 0, dp(18), 0);
        // Generated ids let check() select "works" by default and let the submit handler compare
        // the checked id with ok.
        RadioGroup works = new RadioGroup(this); works.setOrientation(RadioGroup.HORIZONTAL); RadioButton ok = new RadioButton(this); ok.setText("可以正常使用"); ok.setId(View.generateViewId()); RadioButton bad = new RadioButton(this); bad.setText("无法使用"); bad.setId(View.generateViewId()); works.addView(ok); works.addView(bad); works.check(ok.getId()); box.addView(works);
        EditText device = input("机型与系统版本，例如 Android 14"); box.addView(device); EditText note = input("补充说明（可选）"); box.addView(note);
        new AlertDialog.Builder(this).setTitle("实测：" + it.optString("name")).setView(box).setNegativeButton("取消", null).setPositiveButton("提交", (d, w) -> {
            // works is true only if the first button is checked. Device and note are trimmed and
            // may be sent empty.
            JSONObject body = body("resource_test", it); try { body.put("works", works.getCheckedRadioButtonId() == ok.getId()); body.put("device", device.getText().toString().trim()); body.put("note", note.getText().toString().trim()); } catch (Exception ignored) {} post(body); }).show();
    }

    private void takeoverDialog(JSONObject it) {
        if (!UiUtil.requireLogin(this, session, "登录后申请维护接管")) return;
        EditText reason = input("说明原发布者停止维护的情况和你的维护计划");
        new AlertDialog.Builder(this).setTitle("申请接管：" + it.optString("name")).setMessage("管理员审核通过后，你将成为该资源的维护者。").setView(reason).setNegativeButton("取消", null).setPositiveButton("提交申请", (d, w) -> {
            // An empty reason shows a toast, but the dialog still closes, because AlertDialog
            // buttons dismiss after their listener.
            String text = reason.getText().toString().trim(); if (text.length() == 0) { Toast.makeText(this, "请填写申请理由", Toast.LENGTH_SHORT).show(); return; }
            JSONObject body = body("takeover_request", it); try { body.put("reason", text); } catch (Exception ignored) {} post(body); }).show();
    }

    /**
     * The shared request body is the action name plus the item's id; a JSONException is swallowed,
     * leaving whatever was put so far.
     */
    private JSONObject body(String action, JSONObject it) { JSONObject b = new JSONObject(); try { b.put("action", action); b.put("software_id", it.optInt("id")); } catch (Exception ignored) {} return b; }

    /** POST ecosystem_v54.php; a toast with the server's message, then the list reloads. */
    private void post(JSONObject body) {
        // A post made while a load or post is running is silently ignored.
        if (loading) return; loading = true; progress.setVisibility(View.VISIBLE);
        // loading is cleared before load() is called, so the reload is not dropped by its own
        // guard.
        new Thread(() -> { try { JSONObject r = ApiClient.postJson("ecosystem_v54.php", body, session.token()); runOnUiThread(() -> { loading = false; progress.setVisibility(View.GONE); Toast.makeText(this, r.optString("message", "已提交"), Toast.LENGTH_SHORT).show(); load(); }); }
            catch (Exception e) { runOnUiThread(() -> { loading = false; progress.setVisibility(View.GONE); if (!UiUtil.handleApiError(this, session, e)) Toast.makeText(this, UiUtil.safe(e), Toast.LENGTH_LONG).show(); }); } }).start();
    }

    private TextView chip(String s, View.OnClickListener click) { TextView c = text(s, 13, R.color.accent); c.setGravity(Gravity.CENTER); c.setBackgroundResource(R.drawable.bg_chip); c.setOnClickListener(click); UiUtil.liquidPress(c); return c; }
    /**
     * The 8 dp left margin spaces the second and third chips; all three share the row width
     * through weight 1.
     */
    private LinearLayout.LayoutParams margin() { LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(38), 1); lp.setMargins(dp(8), 0, 0, 0); return lp; }
    private EditText input(String hint) { EditText e = new EditText(this); e.setHint(hint); e.setBackgroundResource(R.drawable.bg_input); e.setPadding(dp(12), dp(9), dp(12), dp(9)); return e; }
    /**
     * Resolves a colour resource id to a colour value before passing it to UiUtil.
     */
    private TextView text(String s, int sp, int color) { return UiUtil.text(this, s, sp, getResources().getColor(color)); }
    private int dp(int v) { return UiUtil.dp(this, v); }
}
