/*
 * Builds a store screen entirely in code: a top bar, a thin progress strip, a horizontally
 * scrolling row of category chips, and a scroll area holding a two-column product grid. load()
 * starts a worker thread that runs FetchStoreTask for the current category. That task posts
 * ApplyResultRunnable or ShowErrorRunnable back to the UI thread, which clears the loading flag
 * and redraws the chips and products. Click handlers and these callbacks share the category and
 * loading fields. Loading keeps at most one fetch in flight, and a category picked during a fetch
 * is fetched once that fetch ends.
 */
package com.ixronor.app;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoreActivity extends BaseActivity {
    private SessionManager session;
    private LinearLayout categoryRow;
    private LinearLayout content;
    private ProgressBar progress;
    /**
     * Starts as the same label renderCategories falls back to when no categories arrive, so that
     * chip is highlighted by default.
     */
    private String category = "全部";
    /**
     * Read and written only on the UI thread; it is true from load() until a result or error
     * runnable runs.
     */
    private boolean loading;

    @Override protected void onCreate(Bundle b) { super.onCreate(b); session = new SessionManager(this); build(); load(); }
    /**
     * onResume also runs right after onCreate, so the loading check prevents a second fetch while
     * the first is still running; content is non-null once build() has run.
     */
    @Override protected void onResume() { super.onResume(); if (content != null && !loading) load(); }

    private void build() {
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundResource(R.drawable.bg_scene);
        LinearLayout bar = new LinearLayout(this); bar.setGravity(Gravity.CENTER_VERTICAL); bar.setPadding(dp(8), dp(6), dp(8), dp(6)); bar.setBackgroundColor(getResources().getColor(R.color.panel));
        TextView back = text("‹ 返回", 16, getResources().getColor(R.color.accent)); back.setGravity(Gravity.CENTER); back.setOnClickListener(new BackClickListener()); bar.addView(back, new LinearLayout.LayoutParams(dp(76), dp(52))); UiUtil.liquidPress(back);
        TextView title = text("商店", 22, getResources().getColor(R.color.text)); title.setGravity(Gravity.CENTER); title.setTypeface(null, Typeface.BOLD); bar.addView(title, new LinearLayout.LayoutParams(0, dp(52), 1));
        TextView orders = text("我的订单", 14, getResources().getColor(R.color.accent)); orders.setGravity(Gravity.CENTER); orders.setOnClickListener(new OrdersClickListener()); bar.addView(orders, new LinearLayout.LayoutParams(dp(86), dp(52))); UiUtil.liquidPress(orders);
        // -1 is MATCH_PARENT; the 64dp bar holds the 52dp children plus 6dp of padding above and
        // below.
        root.addView(bar, new LinearLayout.LayoutParams(-1, dp(64)));
        // Hidden until load() shows it; the callbacks hide it again.
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); progress.setIndeterminate(true); progress.setVisibility(android.view.View.GONE); root.addView(progress, new LinearLayout.LayoutParams(-1, dp(3)));

        // The chip row uses WRAP_CONTENT (-2) width so it can grow wider than the screen and be
        // scrolled sideways.
        HorizontalScrollView cats = new HorizontalScrollView(this); cats.setHorizontalScrollBarEnabled(false); cats.setOverScrollMode(HorizontalScrollView.OVER_SCROLL_NEVER); categoryRow = new LinearLayout(this); categoryRow.setGravity(Gravity.CENTER_VERTICAL); categoryRow.setPadding(dp(12), 0, dp(12), 0); cats.addView(categoryRow, new FrameLayout.LayoutParams(-2, dp(48))); root.addView(cats, new LinearLayout.LayoutParams(-1, dp(48)));

        // Height 0 with weight 1 gives the scroll area all the height left below the bar, progress
        // strip and chip row.
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); content.setPadding(dp(10), dp(8), dp(10), dp(30)); scroll.addView(content, new FrameLayout.LayoutParams(-1, -2)); root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);
    }

    /**
     * Returns early while a fetch runs; the category captured here is the one FetchStoreTask
     * requests.
     */
    private void load() {
        if (loading) return;
        loading = true; progress.setVisibility(android.view.View.VISIBLE);
        new Thread(new FetchStoreTask(category)).start();
    }

    private void renderCategories(JSONArray categories) {
        // Chips are rebuilt on each result; a null or empty array yields a single chip with the
        // default label.
        categoryRow.removeAllViews(); if (categories == null || categories.length() == 0) { categories = new JSONArray(); categories.put("全部"); }
        for (int i = 0; i < categories.length(); i++) {
            String label = categories.optString(i);
            // Only the chip whose label equals the current category is bold and accent-colored.
            TextView chip = text(label, 13, getResources().getColor(label.equals(category) ? R.color.accent : R.color.text)); chip.setGravity(Gravity.CENTER); chip.setPadding(dp(14), 0, dp(14), 0); chip.setTypeface(null, label.equals(category) ? Typeface.BOLD : Typeface.NORMAL); chip.setBackgroundResource(R.drawable.bg_chip); chip.setOnClickListener(new CategoryClickListener(label)); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, dp(38)); lp.setMargins(dp(4), dp(4), dp(4), dp(4)); categoryRow.addView(chip, lp);
        }
    }

    private void renderProducts(JSONArray items) {
        // Old content is cleared first; with no items an empty-state message replaces the grid and
        // the method returns.
        content.removeAllViews(); if (items == null || items.length() == 0) { TextView empty = text("暂时没有商品", 15, getResources().getColor(R.color.muted)); empty.setGravity(Gravity.CENTER); empty.setPadding(dp(20), dp(80), dp(20), dp(80)); content.addView(empty); return; }
        GridLayout grid = new GridLayout(this); grid.setColumnCount(2); grid.setUseDefaultMargins(false); content.addView(grid, new LinearLayout.LayoutParams(-1, -2));
        // Entries that are not JSON objects are skipped, so the grid can hold fewer cards than the
        // array length.
        for (int i = 0; i < items.length(); i++) { JSONObject item = items.optJSONObject(i); if (item != null) addProduct(grid, item); }
    }

    private void addProduct(GridLayout grid, JSONObject product) {
        LinearLayout card = new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL); card.setPadding(dp(9), dp(9), dp(9), dp(12)); card.setBackgroundResource(R.drawable.bg_sheet); UiUtil.liquidPress(card);
        // setClipToOutline exists from API 21, so on older devices the image is drawn without
        // clipping to the background shape.
        ImageView image = new ImageView(this); image.setScaleType(ImageView.ScaleType.CENTER_CROP); image.setBackgroundResource(R.drawable.bg_card); if (Build.VERSION.SDK_INT >= 21) image.setClipToOutline(true); card.addView(image, new LinearLayout.LayoutParams(-1, dp(150))); UiUtil.loadImage(image, product.optString("image_url"));
        TextView title = text(product.optString("title", "未命名商品"), 15, getResources().getColor(R.color.text)); title.setTypeface(null, Typeface.BOLD); title.setMaxLines(2); title.setPadding(0, dp(9), 0, 0); card.addView(title);
        TextView sub = text(product.optString("subtitle"), 12, getResources().getColor(R.color.muted)); sub.setMaxLines(2); sub.setPadding(0, dp(4), 0, 0); card.addView(sub);
        LinearLayout price = new LinearLayout(this); price.setGravity(Gravity.CENTER_VERTICAL); price.setPadding(0, dp(8), 0, 0);
        // Example: price_text "¥9.90", allow_points true and points_price 100 give "¥9.90 / 100积分"
        // at 14sp; without points the text stays "¥9.90" at 18sp.
        String priceText = product.optString("price_text", "¥0.00"); if (product.optBoolean("allow_points")) priceText += " / " + product.optInt("points_price") + "积分";
        // Width 0 with weight 1 lets the price take the free space and pushes the sales count to
        // the right edge.
        TextView p = text(priceText, product.optBoolean("allow_points") ? 14 : 18, getResources().getColor(R.color.accent)); p.setTypeface(null, Typeface.BOLD); p.setSingleLine(true); price.addView(p, new LinearLayout.LayoutParams(0, -2, 1));
        TextView sales = text("已售" + product.optInt("sales"), 11, getResources().getColor(R.color.muted)); price.addView(sales); card.addView(price);
        card.setOnClickListener(new ProductClickListener(product));
        // Width 0 with column weight 1f makes both columns share the grid width equally; cards
        // fill left to right, row by row.
        GridLayout.LayoutParams lp = new GridLayout.LayoutParams(); lp.width = 0; lp.height = -2; lp.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f); lp.setMargins(dp(4), dp(4), dp(4), dp(4)); grid.addView(card, lp);
    }

    class BackClickListener implements android.view.View.OnClickListener {
        @Override public void onClick(android.view.View v) { finish(); }
    }

    class OrdersClickListener implements android.view.View.OnClickListener {
        /**
         * The activity class is resolved by name at click time; a ClassNotFoundException is
         * rethrown as an unchecked NoClassDefFoundError.
         */
        @Override public void onClick(android.view.View v) { try { startActivity(new Intent(StoreActivity.this, Class.forName("com.ixronor.app." + "StoreOrdersActivity"))); } catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); } }
    }

    class CategoryClickListener implements android.view.View.OnClickListener {
        private final String value;
        CategoryClickListener(String value) { this.value = value; }
        /**
         * The field changes even if load() returns early because a fetch is running. The new value
         * is fetched as soon as the running fetch ends.
         */
        @Override public void onClick(android.view.View v) { category = value; load(); }
    }

    /**
     * Runs on the worker thread; cat is fixed at creation and can differ from category by the time
     * the result arrives. URL-encoding as UTF-8 lets non-ASCII labels go in the query string. Any
     * exception from the request goes to ShowErrorRunnable, and all UI work is posted back through
     * runOnUiThread.
     */
    class FetchStoreTask implements Runnable {
        private final String cat;
        FetchStoreTask(String cat) { this.cat = cat; }
        @Override public void run() {
            try { JSONObject result = ApiClient.get("store.php?category=" + URLEncoder.encode(cat, "UTF-8"), session.token()); runOnUiThread(new ApplyResultRunnable(result)); }
            catch (Exception e) { runOnUiThread(new ShowErrorRunnable(e)); }
        }

        class ApplyResultRunnable implements Runnable {
            private final JSONObject result;
            ApplyResultRunnable(JSONObject result) { this.result = result; }
            @Override public void run() {
                loading = false;
                // A result for a category the user has since left is dropped, and a new fetch
                // starts with the progress strip still visible. Example: the default fetch runs,
                // the user taps another chip, and load() returns early. Here cat no longer equals
                // category, so load() fetches the new one.
                if (!cat.equals(category)) { load(); return; }
                progress.setVisibility(android.view.View.GONE);
                renderCategories(result.optJSONArray("categories"));
                renderProducts(result.optJSONArray("items"));
            }
        }

        class ShowErrorRunnable implements Runnable {
            private final Exception error;
            ShowErrorRunnable(Exception error) { this.error = error; }
            @Override public void run() {
                loading = false;
                progress.setVisibility(android.view.View.GONE);
                // handleApiError gets the first chance; when it returns false, the text from
                // UiUtil.safe is shown as a long toast.
                if (!UiUtil.handleApiError(StoreActivity.this, session, error)) Toast.makeText(StoreActivity.this, UiUtil.safe(error), Toast.LENGTH_LONG).show();
                // Unlike the success path, the error is still shown for a stale category before
                // the currently selected one is fetched.
                if (!cat.equals(category)) load();
            }
        }
    }

    class ProductClickListener implements android.view.View.OnClickListener {
        private final JSONObject product;
        ProductClickListener(JSONObject product) { this.product = product; }
        /**
         * Only the id is passed on; optInt yields 0 when "id" is missing or not numeric.
         */
        @Override public void onClick(android.view.View v) { try { Intent intent = new Intent(StoreActivity.this, Class.forName("com.ixronor.app." + "StoreProductActivity")); intent.putExtra("product_id", product.optInt("id")); startActivity(intent); } catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); } }
    }

    /**
     * Every size in the layout goes through this conversion from density-independent units.
     */
    private int dp(int v) { return UiUtil.dp(this, v); }
    private TextView text(String s, int size, int color) { return UiUtil.text(this, s, size, color); }
}
