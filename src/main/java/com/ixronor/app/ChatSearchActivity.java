/*
 * Searches one chat's history and lets the user pick a result, which is returned to the caller as
 * a message id. The chat target and group flag come from the launching intent, and an unfiltered
 * search starts as soon as the screen opens. Each search builds a server query string, runs it on
 * a new background thread, and posts either the result list or an error back to the UI thread. A
 * shared busy flag ignores new search requests until the current one finishes on the UI thread.
 */
package com.ixronor.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatSearchActivity extends BaseActivity {
    private SessionManager session;
    private int targetId;
    private boolean groupMode;
    /**
     * Current filter, one of all, image, video or file, as bound below.
     */
    private String kind = "all";
    private EditText query;
    private LinearLayout content;
    private ProgressBar progress;
    /**
     * Set when a request starts and cleared only by the result or error updater on the UI thread,
     * so taps made while a request is running are dropped.
     */
    private boolean busy;

    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_chat_search);
        session = new SessionManager(this);
        targetId = getIntent().getIntExtra("target_id", 0);
        groupMode = getIntent().getBooleanExtra("group_mode", false);
        query = (EditText) findViewById(R.id.query);
        content = (LinearLayout) findViewById(R.id.content);
        progress = (ProgressBar) findViewById(R.id.progress);
        findViewById(R.id.back).setOnClickListener(new BackClickListener());
        findViewById(R.id.search).setOnClickListener(new SearchClickListener());
        bind(R.id.all, "all");
        bind(R.id.images, "image");
        bind(R.id.videos, "video");
        bind(R.id.files, "file");
        search("all");
    }

    private void bind(int id, String value) { findViewById(id).setOnClickListener(new KindClickListener(value)); }

    /**
     * Typed text is used only with the all filter; for example, typing hi with all gives
     * action=search&q=hi, while the image filter or empty text gives action=media&kind=image or
     * kind=all.
     */
    private void search(String value) {
        if (busy) return;
        kind = value;
        busy = true;
        progress.setVisibility(View.VISIBLE);
        String typed = query.getText().toString().trim();
        String action = "all".equals(kind) && typed.length() > 0 ? "search" : "media";
        String url = "chat_v4.php?action=" + action + "&target_id=" + targetId + "&group_mode=" + (groupMode ? 1 : 0);
        if ("search".equals(action)) url += "&q=" + url(typed);
        else url += "&kind=" + kind;
        String request = url;
        new Thread(new SearchRequestTask(request)).start();
    }

    private void render(JSONArray items) {
        content.removeAllViews();
        // Null or empty results replace the list with a single muted notice.
        if (items == null || items.length() == 0) { content.addView(UiUtil.text(this, "没有找到聊天记录", 15, getResources().getColor(R.color.muted))); return; }
        for (int i = 0; i < items.length(); i++) {
            final JSONObject item = items.optJSONObject(i);
            if (item == null) continue;
            LinearLayout row = UiUtil.card(this);
            // Falls back to a fixed label when the sender object or its nickname is missing.
            String sender = item.optJSONObject("sender") == null ? "消息" : item.optJSONObject("sender").optString("nickname", "消息");
            row.addView(UiUtil.text(this, sender + "  " + item.optString("created_at"), 14, getResources().getColor(R.color.muted)));
            String type = item.optString("type", "text");
            // Prefers body, then content, and finally the bracketed type, such as [image], so a
            // row is never blank.
            String text = item.optString("body", item.optString("content", ""));
            if (text.length() == 0) text = "[" + type + "]";
            TextView body = UiUtil.text(this, text, 17, getResources().getColor(R.color.text));
            body.setPadding(0, UiUtil.dp(this, 8), 0, 0);
            row.addView(body);
            if ("image".equals(type)) {
                ImageView image = new ImageView(this);
                image.setAdjustViewBounds(true);
                image.setMaxHeight(UiUtil.dp(this, 240));
                // Uses url, falling back to image_url, when the item is an image.
                UiUtil.loadImage(image, item.optString("url", item.optString("image_url")));
                row.addView(image);
            }
            row.setOnClickListener(new ResultRowClickListener(item));
            content.addView(row);
        }
    }

    /**
     * If encoding fails, the query parameter is sent empty.
     */
    private String url(String value) { try { return URLEncoder.encode(value, "UTF-8"); } catch (Exception ignored) { return ""; } }

    class BackClickListener implements View.OnClickListener {
        public void onClick(View ignored) { finish(); }
    }

    class SearchClickListener implements View.OnClickListener {
        public void onClick(View ignored) { search("all"); }
    }

    class KindClickListener implements View.OnClickListener {
        private final String value;
        KindClickListener(String value) { this.value = value; }
        public void onClick(View ignored) { search(value); }
    }

    class SearchRequestTask implements Runnable {
        private final String request;
        SearchRequestTask(String request) { this.request = request; }
        public void run() {
            try {
                // Runs off the UI thread; any exception from the request is shown as a toast
                // instead of results.
                JSONObject data = ApiClient.get(request, session.token());
                runOnUiThread(new SearchResultUpdater(data));
            } catch (Exception e) {
                runOnUiThread(new SearchErrorUpdater(e));
            }
        }

        class SearchResultUpdater implements Runnable {
            private final JSONObject data;
            SearchResultUpdater(JSONObject data) { this.data = data; }
            public void run() {
                busy = false;
                progress.setVisibility(View.GONE);
                // A response without an items array renders the no-results message.
                render(data.optJSONArray("items"));
            }
        }

        class SearchErrorUpdater implements Runnable {
            private final Exception e;
            SearchErrorUpdater(Exception e) { this.e = e; }
            public void run() {
                busy = false;
                progress.setVisibility(View.GONE);
                Toast.makeText(ChatSearchActivity.this, UiUtil.safe(e), Toast.LENGTH_LONG).show();
            }
        }
    }

    class ResultRowClickListener implements View.OnClickListener {
        private final JSONObject item;
        ResultRowClickListener(JSONObject item) { this.item = item; }
        public void onClick(View ignored) {
            Intent intent = new Intent();
            // A missing id is sent back as 0.
            intent.putExtra("message_id", item.optInt("id"));
            setResult(RESULT_OK, intent);
            finish();
        }
    }
}
