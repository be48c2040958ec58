/*
 * Shows the signed-in user's store orders as cards and lets the user clear all pending orders.
 * Each onResume calls load, which fetches the order list on a background thread with the session
 * token and hands the result to the UI thread, where render rebuilds the list or an error is
 * reported. The clear button opens a confirmation dialog. Confirming posts a clear request on
 * another thread and reloads the list when it succeeds. The loading flag and progress bar are
 * shared by both requests, so only one of them runs at a time.
 */
package com.ixronor.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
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

public class StoreOrdersActivity extends BaseActivity {
    /**
     * Holds the order cards; render empties and refills it on every successful load.
     */
    private LinearLayout content;
    private ProgressBar progress;
    private SessionManager session;
    /**
     * Shared busy flag, set and cleared only on the UI thread; while it is true, both load and
     * clearPending return without starting a request.
     */
    private boolean loading;

    /**
     * No load happens here, because onResume always follows onCreate, so the first fetch and every
     * refresh after returning to the screen both come from onResume.
     */
    @Override protected void onCreate(Bundle savedInstanceState) { super.onCreate(savedInstanceState); session = new SessionManager(this); build(); }
    @Override protected void onResume() { super.onResume(); load(); }

    private void build() {
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundResource(R.drawable.bg_scene);
        LinearLayout hdr = new LinearLayout(this); hdr.setGravity(Gravity.CENTER_VERTICAL); hdr.setPadding(dp(8), dp(6), dp(8), dp(6)); hdr.setBackgroundColor(getResources().getColor(R.color.panel));
        TextView b = text("‹ 返回", 16, getResources().getColor(R.color.accent)); b.setGravity(Gravity.CENTER); b.setOnClickListener(new StoreOrdersBackListener());
        hdr.addView(b, new LinearLayout.LayoutParams(dp(76), dp(52)));
        TextView title = text("我的订单", 21, getResources().getColor(R.color.text)); title.setGravity(Gravity.CENTER); title.setTypeface(null, Typeface.BOLD);
        // Width 0 with weight 1 gives the title all the header width left between the fixed 76dp
        // back button and the 104dp clear button.
        hdr.addView(title, new LinearLayout.LayoutParams(0, dp(52), 1));
        TextView clear = text("清除待支付", 13, getResources().getColor(R.color.accent)); clear.setGravity(Gravity.CENTER); clear.setOnClickListener(new StoreOrdersClearPendingListener());
        hdr.addView(clear, new LinearLayout.LayoutParams(dp(104), dp(52)));
        root.addView(hdr, new LinearLayout.LayoutParams(-1, dp(64)));
        // A 3dp indeterminate bar stays hidden until a request starts and is hidden again by each
        // result runnable.
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); progress.setIndeterminate(true); progress.setVisibility(View.GONE); root.addView(progress, new LinearLayout.LayoutParams(-1, dp(3)));
        // The scroll view gets height 0 and weight 1 so it fills the space under the header and
        // bar; -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        ScrollView s = new ScrollView(this); s.setFillViewport(true); content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); content.setPadding(dp(14), dp(10), dp(14), dp(30)); s.addView(content, new FrameLayout.LayoutParams(-1, -2)); root.addView(s, new LinearLayout.LayoutParams(-1, 0, 1)); setContentView(root);
    }

    /**
     * The request itself runs in StoreOrdersLoader, off the main thread.
     */
    private void load() { if (loading) return; loading = true; progress.setVisibility(View.VISIBLE); new Thread(new StoreOrdersLoader()).start(); }

    private void confirmClearPending() {
        new AlertDialog.Builder(this)
                .setTitle("清除待支付订单")
                .setMessage("确定一键清除当前全部待支付订单吗？\n\n已经付款或已经发货的订单不会被清除。")
                .setNegativeButton("取消", null)
                .setPositiveButton("清除", new StoreOrdersClearConfirmListener())
                .show();
    }

    /**
     * Uses the same guard as load, so a confirmation that arrives during a load is dropped without
     * any message.
     */
    private void clearPending() {
        if (loading) return;
        loading = true;
        progress.setVisibility(View.VISIBLE);
        new Thread(new StoreOrdersPendingClearer()).start();
    }

    /**
     * Removes the old views first so repeated loads do not stack cards; entries that are not
     * objects are skipped, so an array holding only such entries leaves the list blank rather than
     * showing the empty message.
     */
    private void render(JSONArray items) {
        content.removeAllViews();
        if (items == null || items.length() == 0) {
            TextView empty = text("还没有订单", 15, getResources().getColor(R.color.muted));
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(dp(20), dp(80), dp(20), dp(80));
            content.addView(empty);
            return;
        }
        for (int i = 0; i < items.length(); i++) {
            JSONObject row = items.optJSONObject(i);
            if (row == null) continue;
            addOrder(row);
        }
    }

    /**
     * Builds one card in this order: title and status, payment line, order number, then delivery
     * content or a status note.
     */
    private void addOrder(JSONObject row) {
        LinearLayout card = UiUtil.card(this);
        LinearLayout head = new LinearLayout(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = text(row.optString("product_title"), 17, getResources().getColor(R.color.text));
        title.setTypeface(null, Typeface.BOLD);
        head.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        // The status text is green only when status is exactly "fulfilled"; every other status
        // uses the accent colour.
        TextView status = text(row.optString("status_text"), 13, getResources().getColor("fulfilled".equals(row.optString("status")) ? R.color.success : R.color.accent));
        head.addView(status);
        card.addView(head);
        // For points payments the line reads e.g. "300 积分" from points_amount, which is 0 when
        // missing; otherwise the amount string gets a "¥" prefix, e.g. "¥9.90".
        String amounts = "points".equals(row.optString("pay_type")) ? (row.optInt("points_amount") + " 积分") : ("¥" + row.optString("amount"));
        card.addView(text(row.optString("pay_type_text") + " · " + amounts + " · " + row.optString("created_at"), 12, getResources().getColor(R.color.muted)));
        card.addView(text("订单号：" + row.optString("order_no"), 11, getResources().getColor(R.color.subtle)));
        // optString returns an empty string for a missing key, so the length check covers absent
        // content, and any delivery content takes priority over the paid and pending notes.
        String delivery = row.optString("delivery_content");
        if (delivery.length() > 0) {
            TextView dt = text("发货内容", 14, getResources().getColor(R.color.accent)); dt.setTypeface(null, Typeface.BOLD); dt.setPadding(0, dp(12), 0, dp(5)); card.addView(dt);
            // Made selectable so the delivered content can be copied.
            TextView dc = text(delivery, 14, getResources().getColor(R.color.text)); dc.setTextIsSelectable(true); dc.setLineSpacing(0, 1.18f); dc.setPadding(dp(12), dp(10), dp(12), dp(10)); dc.setBackgroundResource(R.drawable.bg_input); card.addView(dc);
        } else if ("paid".equals(row.optString("status"))) {
            card.addView(text("已付款，等待管理员发货", 13, getResources().getColor(R.color.muted)));
        } else if ("pending".equals(row.optString("status"))) {
            card.addView(text("尚未确认付款。完成支付后返回本页会自动刷新。", 13, getResources().getColor(R.color.muted)));
        }
        content.addView(card);
    }

    private int dp(int v) { return UiUtil.dp(this, v); }
    private TextView text(String v, int s, int c) { return UiUtil.text(this, v, s, c); }

    class StoreOrdersBackListener implements View.OnClickListener {
        private final StoreOrdersActivity activity;

        StoreOrdersBackListener() {
            activity = StoreOrdersActivity.this;
        }

        @Override public void onClick(View v) { activity.finish(); }
    }

    class StoreOrdersClearPendingListener implements View.OnClickListener {
        private final StoreOrdersActivity activity;

        StoreOrdersClearPendingListener() {
            activity = StoreOrdersActivity.this;
        }

        @Override public void onClick(View v) { activity.confirmClearPending(); }
    }

    class StoreOrdersLoader implements Runnable {
        private final StoreOrdersActivity activity;

        StoreOrdersLoader() {
            activity = StoreOrdersActivity.this;
        }

        /**
         * Any exception from the request goes to the error runnable; both outcomes move to the UI
         * thread because they touch views and the loading flag.
         */
        @Override public void run(){try{JSONObject r=ApiClient.get("store.php?orders=1",activity.session.token());activity.runOnUiThread(new StoreOrdersReadyRunnable(r));}catch(Exception e){activity.runOnUiThread(new StoreOrdersErrorRunnable(e));}}
            class StoreOrdersReadyRunnable implements Runnable {
                private final StoreOrdersLoader loader;
                private final JSONObject result;

                StoreOrdersReadyRunnable(JSONObject r) {
                    loader = StoreOrdersLoader.this;
                    result = r;
                }

                /**
                 * A response without an "items" array gives null, which render shows as the empty
                 * message.
                 */
                @Override public void run(){loader.activity.loading=false;loader.activity.progress.setVisibility(View.GONE);loader.activity.render(result.optJSONArray("items"));}
            }
            class StoreOrdersErrorRunnable implements Runnable {
                private final StoreOrdersLoader loader;
                private final Exception error;

                StoreOrdersErrorRunnable(Exception e) {
                    loader = StoreOrdersLoader.this;
                    error = e;
                }

                /**
                 * handleApiError gets the first chance to deal with the error; the toast appears
                 * only when it returns false.
                 */
                @Override public void run(){loader.activity.loading=false;loader.activity.progress.setVisibility(View.GONE);if(!UiUtil.handleApiError(loader.activity,loader.activity.session,error))Toast.makeText(loader.activity,UiUtil.safe(error),Toast.LENGTH_LONG).show();}
            }

    }

    class StoreOrdersClearConfirmListener implements DialogInterface.OnClickListener {
        private final StoreOrdersActivity activity;

        StoreOrdersClearConfirmListener() {
            activity = StoreOrdersActivity.this;
        }

        @Override public void onClick(DialogInterface d, int w) { activity.clearPending(); }
    }

    class StoreOrdersPendingClearer implements Runnable {
        private final StoreOrdersActivity activity;

        StoreOrdersPendingClearer() {
            activity = StoreOrdersActivity.this;
        }

        @Override public void run(){
            try{
                JSONObject body=new JSONObject();
                // The server action is chosen by this field; the request is posted to the same
                // store endpoint that load reads from.
                body.put("action","clear_pending_orders");
                JSONObject r=ApiClient.postJson("store.php",body,activity.session.token());
                activity.runOnUiThread(new StoreOrdersClearSuccessRunnable(r));
            }catch(Exception e){
                activity.runOnUiThread(new StoreOrdersClearErrorRunnable(e));
            }
        }
        class StoreOrdersClearSuccessRunnable implements Runnable {
            private final StoreOrdersPendingClearer clearer;
            private final JSONObject result;

            StoreOrdersClearSuccessRunnable(JSONObject r) {
                clearer = StoreOrdersPendingClearer.this;
                result = r;
            }

            /**
             * loading must be reset before load() is called, otherwise load's guard would return
             * at once and the list would not refresh.
             */
            @Override public void run(){
                clearer.activity.loading=false;
                clearer.activity.progress.setVisibility(View.GONE);
                // Falls back to a default message when the response has no "message" field.
                Toast.makeText(clearer.activity,result.optString("message","已清除待支付订单"),Toast.LENGTH_SHORT).show();
                clearer.activity.load();
            }
        }

        class StoreOrdersClearErrorRunnable implements Runnable {
            private final StoreOrdersPendingClearer clearer;
            private final Exception error;

            StoreOrdersClearErrorRunnable(Exception e) {
                clearer = StoreOrdersPendingClearer.this;
                error = e;
            }

            /**
             * Mirrors the loader's error path: clear the busy state, then let handleApiError
             * handle the error before falling back to a toast.
             */
            @Override public void run(){
                clearer.activity.loading=false;
                clearer.activity.progress.setVisibility(View.GONE);
                if(!UiUtil.handleApiError(clearer.activity,clearer.activity.session,error))
                    Toast.makeText(clearer.activity,UiUtil.safe(error),Toast.LENGTH_LONG).show();
            }
        }
    }

}
