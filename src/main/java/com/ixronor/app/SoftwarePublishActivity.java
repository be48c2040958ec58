/*
 * A form to publish a new software entry or edit an existing one. onCreate turns the software_json
 * extra into old; a positive editId puts the form in edit mode, which changes the title, the
 * button label and the action sent. The icon comes from ImagePickerActivity and arrives in
 * onActivityResult as iconUri. submit checks the name and link, collects every field into a map,
 * and posts it with any chosen icon as multipart on a background thread; success shows the
 * server's message and closes the form.
 */
package com.ixronor.app;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Publishes a software entry into review, or, with extra software_json (from the detail screen of
 * one's own entry), edits it; an edit goes back into review too. Sent as multipart to
 * software_v53.php with an optional icon.
 */
public class SoftwarePublishActivity extends BaseActivity {
    /**
     * Request code that onActivityResult uses to tell an icon pick apart from other results.
     */
    private static final int PICK_ICON = 701;
    /**
     * iconUri stays null until an icon is picked. editId 0 means a new entry and otherwise holds
     * the entry being edited.
     */
    private SessionManager session; private EditText name, version, category, developer, size, link, description; private ImageView icon; private TextView submit; private ProgressBar progress; private Uri iconUri; private int editId;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b); session = new SessionManager(this);
        // Without a login the form is never built; the screen closes after the login prompt.
        if (!session.isLoggedIn()) { UiUtil.requireLogin(this, session, "登录后才能发布软件"); finish(); return; }
        // A missing or unparseable extra leaves old null, which gives an empty form in publish
        // mode.
        JSONObject old = null; try { String raw = getIntent().getStringExtra("software_json"); if (raw != null) old = new JSONObject(raw); } catch (Exception ignored) {}
        // An entry without an id also yields 0, so it is published as new instead of updated.
        editId = old == null ? 0 : old.optInt("id");
        build(old);
    }

    private void build(JSONObject old) {
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(getResources().getColor(R.color.bg));
        LinearLayout top = new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL); top.setPadding(UiUtil.dp(this, 8), 0, UiUtil.dp(this, 12), 0); root.addView(top, new LinearLayout.LayoutParams(-1, UiUtil.dp(this, 60)));
        TextView back = UiUtil.text(this, "‹", 32, getResources().getColor(R.color.text)); back.setGravity(Gravity.CENTER); back.setOnClickListener(v -> finish()); top.addView(back, new LinearLayout.LayoutParams(UiUtil.dp(this, 48), UiUtil.dp(this, 48)));
        TextView title = UiUtil.text(this, editId > 0 ? "编辑软件" : "发布软件", 21, getResources().getColor(R.color.text)); title.setTypeface(null, Typeface.BOLD); top.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); progress.setIndeterminate(true); progress.setVisibility(View.GONE); root.addView(progress, new LinearLayout.LayoutParams(-1, UiUtil.dp(this, 2)));
        ScrollView scroll = new ScrollView(this); LinearLayout form = new LinearLayout(this); form.setOrientation(LinearLayout.VERTICAL); form.setPadding(UiUtil.dp(this, 14), UiUtil.dp(this, 10), UiUtil.dp(this, 14), UiUtil.dp(this, 30)); scroll.addView(form, new FrameLayout.LayoutParams(-1, -2)); root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout hint = UiUtil.card(this); hint.addView(UiUtil.text(this, "提交后由管理员审核，通过后才会出现在软件中心；审核期间可在“我的软件”中查看。", 13, getResources().getColor(R.color.muted))); form.addView(hint);
        LinearLayout iconRow = UiUtil.row(this); icon = new ImageView(this); icon.setScaleType(ImageView.ScaleType.CENTER_CROP); icon.setBackgroundResource(R.drawable.bg_card); iconRow.addView(icon, new LinearLayout.LayoutParams(UiUtil.dp(this, 64), UiUtil.dp(this, 64)));
        // The current icon is only a preview; iconUri stays null, so submit passes no new icon
        // unless one is picked.
        if (old != null && old.optString("icon_url").length() > 0) UiUtil.loadImage(icon, old.optString("icon_url"));
        TextView pick = UiUtil.text(this, "选择软件图标", 14, getResources().getColor(R.color.accent)); pick.setGravity(Gravity.CENTER); pick.setBackgroundResource(R.drawable.bg_chip); pick.setOnClickListener(v -> ImagePickerActivity.open(this, PICK_ICON, 1));
        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(0, UiUtil.dp(this, 44), 1); pp.setMargins(UiUtil.dp(this, 12), 0, 0, 0); iconRow.addView(pick, pp); form.addView(iconRow);
        name = field(form, "软件名称", old == null ? "" : old.optString("name"), false);
        version = field(form, "版本号，例如 1.0.2", old == null ? "" : old.optString("version_name"), false);
        category = field(form, "分类，例如 工具", old == null ? "" : old.optString("category"), false);
        developer = field(form, "开发者", old == null ? "" : old.optString("developer"), false);
        size = field(form, "安装包大小，例如 12.5MB", old == null ? "" : old.optString("size_text"), false);
        // The URI input type gives the keyboard a layout suited to typing a link.
        link = field(form, "下载链接（http 或 https）", old == null ? "" : old.optString("download_url"), false); link.setInputType(InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_CLASS_TEXT);
        description = field(form, "软件介绍、更新内容和使用说明", old == null ? "" : old.optString("description"), true);
        submit = UiUtil.text(this, editId > 0 ? "保存并重新提交审核" : "提交审核", 16, getResources().getColor(R.color.on_accent)); submit.setGravity(Gravity.CENTER); submit.setTypeface(null, Typeface.BOLD); submit.setBackgroundResource(R.drawable.bg_button); submit.setOnClickListener(v -> submit()); UiUtil.liquidPress(submit);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-1, UiUtil.dp(this, 50)); sp.setMargins(0, UiUtil.dp(this, 16), 0, 0); form.addView(submit, sp);
        setContentView(root);
    }

    /**
     * Multi-line fields get at least five lines with text starting at the top; the rest are
     * single-line. Each field is added with a 10dp top margin and returned so submit can read it.
     */
    private EditText field(LinearLayout form, String hint, String value, boolean multi) {
        EditText e = new EditText(this); e.setHint(hint); e.setText(value); e.setTextSize(15); e.setBackgroundResource(R.drawable.bg_input); e.setPadding(UiUtil.dp(this, 12), UiUtil.dp(this, 10), UiUtil.dp(this, 12), UiUtil.dp(this, 10));
        if (multi) { e.setMinLines(5); e.setGravity(Gravity.TOP); } else e.setSingleLine(true);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2); lp.setMargins(0, UiUtil.dp(this, 10), 0, 0); form.addView(e, lp); return e;
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Only a successful PICK_ICON result carrying a URI is used. takePersistableUriPermission
        // throws when the provider grants no persistable permission; that failure is ignored and
        // the preview is set anyway.
        if (request == PICK_ICON && result == RESULT_OK && data != null && data.getData() != null) { iconUri = data.getData(); try { getContentResolver().takePersistableUriPermission(iconUri, Intent.FLAG_GRANT_READ_URI_PERMISSION); } catch (Exception ignored) {} icon.setImageURI(iconUri); }
    }

    private void submit() {
        // Both values are trimmed, so a name made only of spaces counts as empty.
        String n = name.getText().toString().trim(), url = link.getText().toString().trim();
        if (n.length() == 0) { Toast.makeText(this, "请填写软件名称", Toast.LENGTH_SHORT).show(); return; }
        if (!url.startsWith("http://") && !url.startsWith("https://")) { Toast.makeText(this, "请填写有效的下载链接", Toast.LENGTH_SHORT).show(); return; }
        // Edit mode sends update together with the entry's id; otherwise publish is sent with no
        // id.
        Map<String, String> f = new HashMap<String, String>(); f.put("action", editId > 0 ? "update" : "publish"); if (editId > 0) f.put("software_id", String.valueOf(editId));
        f.put("name", n); f.put("version_name", version.getText().toString().trim()); f.put("category", category.getText().toString().trim()); f.put("developer", developer.getText().toString().trim()); f.put("size_text", size.getText().toString().trim()); f.put("download_url", url); f.put("description", description.getText().toString().trim());
        // The button stays disabled until failure, so a second tap cannot send a second
        // submission; on success the screen closes.
        submit.setEnabled(false); progress.setVisibility(View.VISIBLE);
        // Copied so the thread uploads the icon chosen at the moment of the tap.
        final Uri chosen = iconUri;
        new Thread(() -> { try { JSONObject r = ApiClient.postMultipart("software_v53.php", getContentResolver(), chosen, "icon", f, session.token());
            // Closing returns to the previous screen; the detail screen reloads in its onResume
            // and shows the edit.
            runOnUiThread(() -> { progress.setVisibility(View.GONE); Toast.makeText(this, r.optString("message", "已提交审核"), Toast.LENGTH_LONG).show(); finish(); });
        } catch (Exception e) { runOnUiThread(() -> { progress.setVisibility(View.GONE); submit.setEnabled(true); if (!UiUtil.handleApiError(this, session, e)) Toast.makeText(this, UiUtil.safe(e), Toast.LENGTH_LONG).show(); }); } }).start();
    }
}
