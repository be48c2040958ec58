package com.ixronor.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdminPanelActivity extends BaseActivity {
    private static final int PICK_STORE_PRODUCT_IMAGE = 9205;

    private LinearLayout content;
    private byte[] pendingStoreProductImage;
    private Button pendingStoreProductPick;

    private void renderStore(JSONArray products, JSONArray orders, JSONObject settings) {
        content.removeAllViews();
        // Each rebuild discards the image and pick button left over from a previous form.
        pendingStoreProductImage = null;
        pendingStoreProductPick = null;

        EditText rate = numberInput("多少积分等于 1 元");
        // Falls back to 100 points per yuan when settings are null or lack the key.
        rate.setText(String.valueOf(settings == null ? 100 : settings.optInt("points_per_yuan", 100)));
        LinearLayout pointsCard = card();
        pointsCard.addView(title("积分兑换比例", 20));
        pointsCard.addView(text("这是独立的商店积分比例接口。商品开启积分兑换后，所需积分会按商品价格自动计算。", 12, getResources().getColor(R.color.muted)));
        pointsCard.addView(rate, rowParams());
        Button save = button("保存积分比例", true);
        save.setOnClickListener(v -> saveStorePointsRate(integer(rate, 100)));
        pointsCard.addView(save, rowParams());
        content.addView(pointsCard);

        LinearLayout creator = card();
        creator.addView(title("商店商品", 20));
        creator.addView(text("商品价格由服务端决定。自动发货内容只会在支付回调验签成功后显示给购买者。", 13, getResources().getColor(R.color.muted)));
        Button add = button("新增商品", true);
        add.setOnClickListener(v -> storeProductDialog(null));
        creator.addView(add, rowParams());
        content.addView(creator);

        content.addView(heading("商品列表"));
        if (products == null || products.length() == 0) {
            content.addView(empty("还没有商品"));
        } else {
            for (int i = 0; i < products.length(); i++) addStoreProduct(products.optJSONObject(i));
        }

        content.addView(heading("最近订单"));
        if (orders == null || orders.length() == 0) {
            content.addView(empty("还没有订单"));
        } else {
            for (int i = 0; i < orders.length(); i++) addStoreOrder(orders.optJSONObject(i));
        }
    }

    private void addStoreProduct(JSONObject item) {
        // optJSONObject yields null for non-object entries, so those are skipped rather than
        // drawn.
        if (item == null) return;
        LinearLayout card = card();
        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        ImageView image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setBackgroundResource(R.drawable.bg_card);
        // Outline clipping is only available from API 21, so older devices show unclipped images.
        if (Build.VERSION.SDK_INT >= 21) image.setClipToOutline(true);
        top.addView(image, new LinearLayout.LayoutParams(dp(62), dp(62)));
        UiUtil.loadImage(image, item.optString("image_url"));
        LinearLayout meta = new LinearLayout(this);
        meta.setOrientation(LinearLayout.VERTICAL);
        meta.setPadding(dp(12), 0, 0, 0);
        top.addView(meta, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        meta.addView(title(item.optString("title", "未命名商品"), 17));
        String price = "¥" + item.optString("price");
        // points_price is only shown when points redemption is enabled.
        if (item.optBoolean("allow_points")) price += " / " + item.optInt("points_price") + "积分";
        // A negative stock means unlimited. A missing key also reads as -1, so it counts as
        // unlimited.
        String stockText = item.optInt("stock", -1) < 0 ? "不限库存" : ("库存 " + item.optInt("stock"));
        meta.addView(text(item.optString("category") + " · " + price + " · 已售 " + item.optInt("sales"), 12, getResources().getColor(R.color.muted)));
        meta.addView(text((item.optBoolean("active") ? "上架中" : "已下架") + " · " + ("auto".equals(item.optString("delivery_type")) ? "自动发卡密" : "人工发货") + " · " + stockText, 12, getResources().getColor(R.color.subtle)));
        card.addView(top);
        LinearLayout actions = actionRow();
        actions.addView(smallButton("编辑", false, v -> storeProductDialog(item)));
        actions.addView(smallButton("删除", true, v -> storeDeleteProduct(item)));
        card.addView(actions);
        content.addView(card);
    }

    private void storeProductDialog(JSONObject item) {
        // Drops any image picked for an earlier dialog so it is not carried into this product.
        pendingStoreProductImage = null;
        LinearLayout form = dialogBox();
        EditText productTitle = input("商品名称");
        EditText subtitle = input("一句话介绍");
        EditText category = input("分类，例如：会员、卡密、素材");
        EditText price = decimalInput("价格，例如 9.90");
        EditText stock = numberInput("人工发货库存，-1 表示不限");
        EditText sort = numberInput("排序，数字越小越靠前");
        EditText description = input("商品详细介绍");
        description.setMinLines(4);
        description.setGravity(Gravity.TOP);
        Spinner delivery = spinner(new String[]{"自动发卡密", "人工发货"});
        EditText content = input("卡密池：一行一个卡密、链接或兑换码");
        content.setMinLines(7);
        content.setGravity(Gravity.TOP);
        TextView inventoryInfo = text("已识别 0 个卡密，库存将自动设为 0", 12, getResources().getColor(R.color.accent));
        inventoryInfo.setPadding(dp(4), dp(6), dp(4), dp(8));
        // A new product starts active with points redemption off. An edited one keeps its stored
        // flags.
        CheckBox allowPoints = check("允许使用积分兑换", item != null && item.optBoolean("allow_points"));
        CheckBox active = check("立即上架", item == null || item.optBoolean("active"));
        if (item != null) {
            productTitle.setText(item.optString("title"));
            subtitle.setText(item.optString("subtitle"));
            category.setText(item.optString("category"));
            price.setText(item.optString("price"));
            stock.setText(String.valueOf(item.optInt("stock", -1)));
            sort.setText(String.valueOf(item.optInt("sort_order", 100)));
            description.setText(item.optString("description"));
            // Only "manual" selects manual delivery. Any other or missing value opens in auto
            // mode.
            delivery.setSelection("manual".equals(item.optString("delivery_type")) ? 1 : 0);
            // Prefers card_keys_text and falls back to delivery_content when that key is absent.
            content.setText(item.optString("card_keys_text", item.optString("delivery_content")));
        } else {
            stock.setText("-1");
            sort.setText("100");
        }
        content.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) { updateStoreInventoryUi(delivery, stock, content, inventoryInfo); }
            public void afterTextChanged(Editable s) {}
        });
        delivery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { updateStoreInventoryUi(delivery, stock, content, inventoryInfo); }
            public void onNothingSelected(AdapterView<?> parent) { updateStoreInventoryUi(delivery, stock, content, inventoryInfo); }
        });
        // Kept in a field so it stays reachable outside this method. The label only says "replace"
        // when the product already has an image URL.
        pendingStoreProductPick = button((item != null && item.optString("image_url").length() > 0) ? "选择或替换商品图片" : "选择商品图片", false);
        pendingStoreProductPick.setOnClickListener(v -> pickImage(PICK_STORE_PRODUCT_IMAGE));
        form.addView(productTitle, rowParams()); form.addView(subtitle, rowParams()); form.addView(category, rowParams());
        form.addView(price, rowParams()); form.addView(stock, rowParams()); form.addView(sort, rowParams());
        form.addView(description, new LinearLayout.LayoutParams(-1, dp(130))); form.addView(delivery, rowParams());
        form.addView(content, new LinearLayout.LayoutParams(-1, dp(190)));
        form.addView(inventoryInfo);
        form.addView(pendingStoreProductPick, rowParams());
        form.addView(text("自动发卡密时，每行是一份独立商品。付款或积分兑换成功后，服务器只取出其中一行发给当前买家。", 11, getResources().getColor(R.color.muted)));
        form.addView(allowPoints); form.addView(active);
        // Applies the mode rules once before the dialog opens. The listeners above only fire on
        // later changes.
        updateStoreInventoryUi(delivery, stock, content, inventoryInfo);
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS); scroll.setVerticalScrollBarEnabled(true);
        scroll.addView(form, new FrameLayout.LayoutParams(-1, -2));
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(item == null ? "新增商品" : "编辑商品").setView(scroll)
                .setNegativeButton("取消", null).setPositiveButton("保存", new SaveStoreProductListener(item, productTitle, subtitle, category, price, delivery, content, stock, sort, description, allowPoints, active)).create();
        // The size is set in onShow because the window takes its layout only once shown. It uses
        // 90% width and 88% height, so a 1080x2400 screen gives 972x2112. ADJUST_RESIZE makes the
        // keyboard shrink the dialog instead of covering the key pool.
        dialog.setOnShowListener(d -> { if (dialog.getWindow() != null) { int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.90f); int height = (int) (getResources().getDisplayMetrics().heightPixels * 0.88f); dialog.getWindow().setLayout(width, height); dialog.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE); } });
        dialog.show();
    }

    /**
     * Counts distinct non-blank lines. Converting "\r" to "\n" turns a CRLF into an empty line,
     * which is then dropped. Lines are trimmed before the duplicate check, so "A\r\nB\n A\n\n"
     * counts as 2.
     */
    private int countStoreCardKeys(CharSequence value) {
        LinkedHashSet<String> keys = new LinkedHashSet<>();
        if (value == null) return 0;
        for (String line : value.toString().replace("\r", "\n").split("\n")) {
            String item = line == null ? "" : line.trim();
            if (item.length() > 0) keys.add(item);
        }
        return keys.size();
    }

    /**
     * Spinner position 0 is auto delivery, matching the option order at creation and the
     * setSelection mapping. In auto mode the stock field is locked and overwritten with the key
     * count on every edit, so a saved stock value is replaced as soon as this runs.
     */
    private void updateStoreInventoryUi(Spinner delivery, EditText stock, EditText content, TextView info) {
        boolean auto = delivery.getSelectedItemPosition() == 0;
        int count = countStoreCardKeys(content.getText());
        stock.setEnabled(!auto);
        stock.setAlpha(auto ? 0.48f : 1f);
        if (auto) {
            stock.setText(String.valueOf(count));
            content.setHint("卡密池：一行一个卡密、链接或兑换码");
            info.setText("已识别 " + count + " 个卡密，库存将自动设为 " + count);
            info.setVisibility(View.VISIBLE);
        } else {
            content.setHint("人工发货的默认说明（可留空）");
            info.setText("人工发货模式：付款后由管理员为每个订单单独填写发货内容");
            info.setVisibility(View.VISIBLE);
        }
    }

    private void storeDeleteProduct(JSONObject item) {
        new AlertDialog.Builder(this).setTitle("删除商品").setMessage("确定删除“" + item.optString("title") + "”吗？历史订单仍会保留。 ").setNegativeButton("取消", null).setPositiveButton("删除", new DeleteStoreProductListener(item)).show();
    }

    private void addStoreOrder(JSONObject item) {
        // Non-object entries in the orders array are skipped.
        if (item == null) return;
        LinearLayout card = card();
        JSONObject user = item.optJSONObject("user");
        // Falls back to the user id when no user object is attached.
        String userText = user == null ? ("用户 #" + item.optInt("user_id")) : user.optString("nickname");
        // Points orders show points_amount. Every other pay type shows the cash amount string.
        String amount = "points".equals(item.optString("pay_type")) ? (item.optInt("points_amount") + " 积分") : ("¥" + item.optString("amount"));
        card.addView(title(item.optString("product_title") + " · " + amount, 16));
        card.addView(text(item.optString("status_text") + " · " + item.optString("pay_type_text") + " · " + userText + "\n" + item.optString("order_no") + " · " + item.optString("created_at"), 12, getResources().getColor(R.color.muted)));
        String delivery = item.optString("delivery_content");
        if (delivery.length() > 0) card.addView(text("发货内容：" + delivery, 12, getResources().getColor(R.color.success)));
        LinearLayout actions = actionRow();
        // Buttons depend on status: "paid" can be delivered, "pending" can be confirmed or
        // cancelled, and any other status gets no actions.
        if ("paid".equals(item.optString("status"))) actions.addView(smallButton("发货", false, new DeliverOrderListener(item)));
        if ("pending".equals(item.optString("status"))) {
            actions.addView(smallButton("确认到账", false, new ConfirmPaymentListener(item)));
            actions.addView(smallButton("取消", true, new CancelOrderListener(item)));
        }
        card.addView(actions);
        content.addView(card);
    }

    /**
     * Asks for a second confirmation before an order is marked paid by hand.
     */
    private void storeMarkPaid(JSONObject order) {
        new AlertDialog.Builder(this)
                .setTitle("人工确认到账")
                .setMessage("只应在支付平台后台确认已收到该订单款项后使用。\n订单号：" + order.optString("order_no"))
                .setNegativeButton("取消", null)
                .setPositiveButton("确认已到账", new MarkPaidListener(order)).show();
    }

}
