/*
 * Builds a product page in code: a top bar, a thin indeterminate progress line and a scrolling
 * column that render() refills from the product JSON fetched by load(). Network calls run on plain
 * threads and hand their results back with runOnUiThread. load() and buy() share the one loading
 * flag, so while a fetch or a purchase is in flight any further fetch or purchase tap is ignored.
 * The purchase buttons lead through a confirmation, password or channel dialog into buy(), and
 * every successful purchase opens the orders screen.
 */
package com.ixronor.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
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

import org.json.JSONObject;

/**
 * One store product (extra product_id) and buying it. With points (only where allow_points; the
 * 6-digit payment password is asked when the account has one) the server checks and takes the
 * balance. With money the server creates an unpaid order and returns its pay_url: the orders page
 * opens, the payment page opens over it in the in-app browser, and returning there reloads the order.
 */
public class StoreProductActivity extends BaseActivity {
    /**
     * Labels shown in the channel picker. Index i pairs with CHANNEL_CODES[i], which is the
     * pay_type sent to the server, so both arrays must keep the same order and length; picking the
     * second entry, for example, sends "wechat".
     */
    private static final String[] CHANNELS = {"支付宝", "微信支付", "QQ钱包"};
    private static final String[] CHANNEL_CODES = {"alipay", "wechat", "qq"};
    /**
     * productId is 0 when the extra is missing, and the request is still sent with id=0. product
     * holds the last rendered item, null when the server returned none, and is what the buy
     * dialogs read.
     */
    private SessionManager session; private LinearLayout content; private ProgressBar progress; private int productId; private boolean loading; private JSONObject product;

    /**
     * build() must run before load(), because load() and render() touch progress and content,
     * which only build() creates.
     */
    @Override protected void onCreate(Bundle b) { super.onCreate(b); session = new SessionManager(this); productId = getIntent().getIntExtra("product_id", 0); build(); load(); }

    private void build() {
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundResource(R.drawable.bg_scene);
        LinearLayout bar = new LinearLayout(this); bar.setGravity(Gravity.CENTER_VERTICAL); bar.setPadding(dp(8), dp(6), dp(8), dp(6)); bar.setBackgroundColor(getResources().getColor(R.color.panel));
        TextView back = text("‹ 返回", 16, R.color.accent); back.setGravity(Gravity.CENTER); back.setOnClickListener(v -> finish()); bar.addView(back, new LinearLayout.LayoutParams(dp(76), dp(52))); UiUtil.liquidPress(back);
        TextView title = text("商品详情", 21, R.color.text); title.setGravity(Gravity.CENTER); title.setTypeface(null, Typeface.BOLD); bar.addView(title, new LinearLayout.LayoutParams(0, dp(52), 1));
        TextView orders = text("我的订单", 14, R.color.accent); orders.setGravity(Gravity.CENTER); orders.setOnClickListener(v -> openOrders()); bar.addView(orders, new LinearLayout.LayoutParams(dp(86), dp(52))); UiUtil.liquidPress(orders);
        root.addView(bar, new LinearLayout.LayoutParams(-1, dp(64)));
        // The progress line stays hidden until a request starts and is hidden again on both
        // success and failure.
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); progress.setIndeterminate(true); progress.setVisibility(View.GONE); root.addView(progress, new LinearLayout.LayoutParams(-1, dp(3)));
        // content is the scroll's only child. Height 0 with weight 1 lets the scroll take all
        // space left below the bar and the progress line.
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); content.setPadding(dp(14), dp(10), dp(14), dp(30)); scroll.addView(content, new FrameLayout.LayoutParams(-1, -2)); root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);
    }

    private void load() {
        // Returns at once while another fetch or a purchase is running.
        if (loading) return; loading = true; progress.setVisibility(View.VISIBLE);
        // The product comes under "item". A missing item reaches render() as null and shows the
        // not-found text rather than failing.
        new Thread(() -> { try { JSONObject r = ApiClient.get("store.php?id=" + productId, session.token()); runOnUiThread(() -> { loading = false; progress.setVisibility(View.GONE); render(r.optJSONObject("item")); }); }
            catch (Exception e) { runOnUiThread(() -> { loading = false; progress.setVisibility(View.GONE); if (!UiUtil.handleApiError(this, session, e)) Toast.makeText(this, UiUtil.safe(e), Toast.LENGTH_LONG).show(); }); } }).start();
    }

    private void render(JSONObject p) {
        // The item is stored before the views are cleared, so the buy dialogs always see the
        // product on screen; a null stops both buy paths.
        product = p; content.removeAllViews();
        if (p == null) { TextView empty = text("商品不存在或已下架", 15, R.color.muted); empty.setGravity(Gravity.CENTER); empty.setPadding(dp(20), dp(80), dp(20), dp(80)); content.addView(empty); return; }
        // setClipToOutline exists only from API 21, so older devices show the image unclipped over
        // the card background.
        ImageView image = new ImageView(this); image.setScaleType(ImageView.ScaleType.CENTER_CROP); image.setBackgroundResource(R.drawable.bg_card); if (Build.VERSION.SDK_INT >= 21) image.setClipToOutline(true); content.addView(image, new LinearLayout.LayoutParams(-1, dp(220))); UiUtil.loadImage(image, p.optString("image_url"));
        // card() has already set LinearLayout params, so they are reused with new margins and
        // passed back when the card is added below.
        LinearLayout card = UiUtil.card(this); LinearLayout.LayoutParams cp = (LinearLayout.LayoutParams) card.getLayoutParams(); cp.setMargins(0, dp(12), 0, dp(12));
        TextView title = text(p.optString("title", "未命名商品"), 20, R.color.text); title.setTypeface(null, Typeface.BOLD); card.addView(title);
        if (p.optString("subtitle").length() > 0) card.addView(text(p.optString("subtitle"), 13, R.color.muted));
        // With allow_points the points price is appended; price_text "¥9.90" and points_price 500
        // give "¥9.90 / 500积分". A missing price_text shows "¥0.00".
        String price = p.optString("price_text", "¥0.00"); if (p.optBoolean("allow_points")) price += " / " + p.optInt("points_price") + "积分";
        TextView pt = text(price, 20, R.color.accent); pt.setTypeface(null, Typeface.BOLD); pt.setPadding(0, dp(8), 0, 0); card.addView(pt);
        // -1 is the default when stock is absent and hides the stock part of the line; only
        // exactly 0 counts as sold out below.
        int stock = p.optInt("stock", -1);
        card.addView(text("已售" + p.optInt("sales") + (stock >= 0 ? " · 库存 " + stock : "") + (p.optBoolean("allow_points") && session.isLoggedIn() ? " · 我的积分 " + session.points() : ""), 12, R.color.muted));
        content.addView(card, cp);
        if (p.optString("description").length() > 0) { LinearLayout desc = UiUtil.card(this); TextView d = text(p.optString("description"), 14, R.color.text); d.setLineSpacing(0, 1.18f); desc.addView(d); content.addView(desc); }
        // A sold-out product gets one disabled button built with a null listener, and the return
        // skips both buy buttons.
        if (stock == 0) { content.addView(button("已售罄", false, null)); return; }
        // The points button is the secondary style and appears only when allow_points is set.
        if (p.optBoolean("allow_points")) content.addView(button("积分兑换 · " + p.optInt("points_price") + " 积分", false, v -> buyWithPoints()));
        content.addView(button("立即购买 · " + p.optString("price_text", "¥0.00"), true, v -> buyWithMoney()));
    }

    private void buyWithPoints() {
        // requireLogin opens the login screen and returns false when nobody is logged in; a null
        // product also stops here.
        if (!UiUtil.requireLogin(this, session, "登录后才能购买") || product == null) return;
        String msg = "确定使用 " + product.optInt("points_price") + " 积分兑换“" + product.optString("title") + "”吗？";
        // Without a payment password only a confirmation is shown, and the empty password makes
        // buy() leave payment_password out of the body.
        if (!session.hasPaymentPassword()) { new AlertDialog.Builder(this).setTitle("积分兑换").setMessage(msg).setNegativeButton("取消", null).setPositiveButton("兑换", (d, w) -> buy("points", "")).show(); return; }
        EditText pwd = new EditText(this); pwd.setHint("6位支付密码"); pwd.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD); pwd.setBackgroundResource(R.drawable.bg_input); pwd.setPadding(dp(12), dp(9), dp(12), dp(9));
        new AlertDialog.Builder(this).setTitle("输入支付密码").setMessage(msg).setView(pwd).setNegativeButton("取消", null).setPositiveButton("确认兑换", (d, w) -> {
            // Exactly six digits are required; "12345", for example, shows a toast and the dialog
            // closes without a request.
            String value = pwd.getText().toString(); if (!value.matches("[0-9]{6}")) { Toast.makeText(this, "支付密码必须是6位数字", Toast.LENGTH_SHORT).show(); return; } buy("points", value); }).show();
    }

    private void buyWithMoney() {
        if (!UiUtil.requireLogin(this, session, "登录后才能购买") || product == null) return;
        // which is the index into CHANNELS and is used directly on CHANNEL_CODES.
        new AlertDialog.Builder(this).setTitle("选择支付方式").setItems(CHANNELS, (d, which) -> buy(CHANNEL_CODES[which], "")).setNegativeButton("取消", null).show();
    }

    /** POST store.php {action:"buy", product_id, pay_type[, payment_password]}. */
    private void buy(String payType, String password) {
        // The shared loading flag means a purchase cannot start while the product is being fetched
        // or another purchase runs.
        if (loading) return; loading = true; progress.setVisibility(View.VISIBLE);
        new Thread(() -> { try { JSONObject body = new JSONObject(); body.put("action", "buy"); body.put("product_id", productId); body.put("pay_type", payType); if (password.length() > 0) body.put("payment_password", password);
            JSONObject r = ApiClient.postJson("store.php", body, session.token());
            runOnUiThread(() -> { loading = false; progress.setVisibility(View.GONE);
                // When the reply carries the updated user, the session copy is refreshed and the
                // cached profile entry for this user is dropped, so screens reading that cache
                // fetch it again.
                if (r.optJSONObject("user") != null) { session.updateUser(r.optJSONObject("user")); MainDataCache.remove(getApplicationContext(), session.userId(), "profile"); }
                // The server's message wins; without one the default text depends on whether
                // points were used.
                Toast.makeText(this, r.optString("message", "points".equals(payType) ? "兑换成功" : "订单已创建，请完成支付"), Toast.LENGTH_LONG).show();
                // The orders screen opens after both kinds of purchase.
                openOrders();
                // For money the browser is started after the orders screen, so it sits above it;
                // with no pay_url only the orders screen opens. A points purchase instead reloads
                // this product, refreshing the stock and the points line.
                if (!"points".equals(payType)) { if (r.optString("pay_url").length() > 0) UiUtil.openInAppBrowser(this, r.optString("pay_url")); }
                else load(); });
        } catch (Exception e) { runOnUiThread(() -> { loading = false; progress.setVisibility(View.GONE); if (!UiUtil.handleApiError(this, session, e)) Toast.makeText(this, UiUtil.safe(e), Toast.LENGTH_LONG).show(); }); } }).start();
    }

    private void openOrders() { startActivity(new Intent(this, StoreOrdersActivity.class)); }

    private TextView button(String s, boolean primary, View.OnClickListener click) {
        // A null listener yields a disabled button with no press feedback, which is how the
        // sold-out button is built. primary picks the filled background and the contrasting text
        // colour.
        TextView b = text(s, 16, primary ? R.color.on_accent : R.color.accent); b.setGravity(Gravity.CENTER); b.setTypeface(null, Typeface.BOLD); b.setBackgroundResource(primary ? R.drawable.bg_button : R.drawable.bg_chip); b.setEnabled(click != null); if (click != null) { b.setOnClickListener(click); UiUtil.liquidPress(b); }
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, dp(50)); lp.setMargins(0, dp(10), 0, 0); b.setLayoutParams(lp); return b;
    }
    /**
     * Resolves the colour resource to a colour value, which is what UiUtil.text takes.
     */
    private TextView text(String s, int sp, int color) { return UiUtil.text(this, s, sp, getResources().getColor(color)); }
    /**
     * Converts dp to pixels with this activity's display density.
     */
    private int dp(int v) { return UiUtil.dp(this, v); }
}
