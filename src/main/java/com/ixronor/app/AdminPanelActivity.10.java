package com.ixronor.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import org.json.JSONObject;

public class AdminPanelActivity extends BaseActivity {
    /**
     * Request code that tells this product image pick apart from other picks.
     */
    private static final int REQ_PICK_STORE_PRODUCT_IMAGE = 9205;
    private interface ResultHandler { void handle(JSONObject result); }

    private SessionManager session;

    // Native store management state
    private byte[] pendingStoreProductImage;

    /**
     * Loads an endpoint with the session token on a worker thread. The result or the error is
     * handed back through runOnUiThread, because views and toasts must be touched on the main
     * thread.
     */
    class FetchTask implements Runnable {
        private final String endpoint;
        private final ResultHandler handler;
        FetchTask(String endpoint, ResultHandler handler) { this.endpoint = endpoint; this.handler = handler; }
        @Override public void run() {
            try {
                JSONObject result = ApiClient.get(endpoint, session.token());
                // The handler always runs on the UI thread, never on the worker.
                runOnUiThread(new FetchSuccessCallback(handler, result));
            } catch (Exception ex) { runOnUiThread(new FetchErrorCallback(ex)); }
        }

        class FetchSuccessCallback implements Runnable {
            private final ResultHandler handler;
            private final JSONObject result;
            FetchSuccessCallback(ResultHandler handler, JSONObject result) { this.handler = handler; this.result = result; }
            /**
             * Loading is cleared before the handler runs, so the spinner stops even if the handler
             * throws.
             */
            @Override public void run() { setLoading(false); handler.handle(result); }
        }

        class FetchErrorCallback implements Runnable {
            private final Exception e;
            FetchErrorCallback(Exception e) { this.e = e; }
            @Override public void run() {
                setLoading(false);
                // A toast is shown only when handleApiError reports that it did not handle the
                // exception itself.
                if (!UiUtil.handleApiError(AdminPanelActivity.this, session, e)) {
                    Toast.makeText(AdminPanelActivity.this, UiUtil.safe(e), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Sends an admin_native.php action built by body(). The reload flag decides whether the
     * section is refreshed after success.
     */
    class PostNativeTask implements Runnable {
        private final JSONObject body;
        private final boolean reload;
        PostNativeTask(JSONObject body, boolean reload) { this.body = body; this.reload = reload; }
        @Override public void run() {
            try {
                JSONObject result = ApiClient.postJson("admin_native.php", body, session.token());
                runOnUiThread(new PostNativeSuccessCallback(result, reload));
            } catch (Exception e) { runOnUiThread(new PostNativeErrorCallback(e)); }
        }

        class PostNativeSuccessCallback implements Runnable {
            private final JSONObject result;
            private final boolean reload;
            PostNativeSuccessCallback(JSONObject result, boolean reload) { this.result = result; this.reload = reload; }
            /**
             * The server message is shown when present, otherwise a fixed success text.
             */
            @Override public void run() { setLoading(false); Toast.makeText(AdminPanelActivity.this, result.optString("message", "操作成功"), Toast.LENGTH_SHORT).show(); if (reload) loadSection(); }
        }

        class PostNativeErrorCallback implements Runnable {
            private final Exception e;
            PostNativeErrorCallback(Exception e) { this.e = e; }
            @Override public void run() {
                setLoading(false);
                if (!UiUtil.handleApiError(AdminPanelActivity.this, session, e)) {
                    Toast.makeText(AdminPanelActivity.this, UiUtil.safe(e), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    class SaveSettingsTask implements Runnable {
        private final JSONObject body;
        SaveSettingsTask(JSONObject body) { this.body = body; }
        @Override public void run() {
            try {
                JSONObject result = ApiClient.postJson("admin_settings.php", body, session.token());
                runOnUiThread(new SaveSettingsSuccessCallback(result));
            } catch (Exception e) { runOnUiThread(new SaveSettingsErrorCallback(e)); }
        }

        class SaveSettingsSuccessCallback implements Runnable {
            private final JSONObject result;
            SaveSettingsSuccessCallback(JSONObject result) { this.result = result; }
            /**
             * Saving settings always reloads the section so the screen shows the stored values.
             */
            @Override public void run() { setLoading(false); Toast.makeText(AdminPanelActivity.this, result.optString("message", "设置已保存"), Toast.LENGTH_SHORT).show(); loadSection(); }
        }

        class SaveSettingsErrorCallback implements Runnable {
            private final Exception e;
            SaveSettingsErrorCallback(Exception e) { this.e = e; }
            @Override public void run() {
                setLoading(false);
                if (!UiUtil.handleApiError(AdminPanelActivity.this, session, e)) {
                    Toast.makeText(AdminPanelActivity.this, UiUtil.safe(e), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    class SavePointsRateTask implements Runnable {
        private final int value;
        SavePointsRateTask(int value) { this.value = value; }
        @Override public void run() {
            try {
                JSONObject body = new JSONObject();
                // The rate is clamped to at least 1, so 0 or -5 is sent as 1. The clamp happens
                // inside the try, so a JSON failure still reaches the error callback.
                body.put("points_per_yuan", Math.max(1, value));
                JSONObject result = ApiClient.postJson("store_points_rate.php", body, session.token());
                runOnUiThread(new PointsRateSavedCallback(result));
            } catch (Exception e) { runOnUiThread(new PointsRateErrorCallback(e)); }
        }

        class PointsRateSavedCallback implements Runnable {
            private final JSONObject result;
            PointsRateSavedCallback(JSONObject result) { this.result = result; }
            /**
             * The section is reloaded after the rate is saved so the shown rate matches the
             * server.
             */
            @Override public void run() { setLoading(false); Toast.makeText(AdminPanelActivity.this, result.optString("message", "积分比例已保存"), Toast.LENGTH_SHORT).show(); loadSection(); }
        }

        class PointsRateErrorCallback implements Runnable {
            private final Exception e;
            PointsRateErrorCallback(Exception e) { this.e = e; }
            @Override public void run() {
                setLoading(false);
                if (!UiUtil.handleApiError(AdminPanelActivity.this, session, e)) {
                    Toast.makeText(AdminPanelActivity.this, UiUtil.safe(e), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    class PointsRateClickListener implements View.OnClickListener {
        private final EditText rate;
        PointsRateClickListener(EditText rate) { this.rate = rate; }
        /**
         * integer is called with 100 as the fallback for the rate field.
         */
        @Override public void onClick(View v) { saveStorePointsRate(integer(rate, 100)); }
    }

    class NewProductClickListener implements View.OnClickListener {
        @Override public void onClick(View v) { storeProductDialog(null); }
    }

    class EditProductClickListener implements View.OnClickListener {
        private final JSONObject item;
        EditProductClickListener(JSONObject item) { this.item = item; }
        @Override public void onClick(View v) { storeProductDialog(item); }
    }

    class DeleteProductClickListener implements View.OnClickListener {
        private final JSONObject item;
        DeleteProductClickListener(JSONObject item) { this.item = item; }
        @Override public void onClick(View v) { storeDeleteProduct(item); }
    }

    class InventoryTextWatcher implements TextWatcher {
        private final Spinner delivery;
        private final EditText stock;
        private final EditText deliveryContent;
        private final TextView cardCount;
        InventoryTextWatcher(Spinner delivery, EditText stock, EditText deliveryContent, TextView cardCount) { this.delivery = delivery; this.stock = stock; this.deliveryContent = deliveryContent; this.cardCount = cardCount; }
        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        /**
         * The inventory UI is recomputed on every text change, so the card count and stock stay in
         * step with the delivery content while typing.
         */
        @Override public void onTextChanged(CharSequence s, int start, int before, int count) { updateStoreInventoryUi(delivery, stock, deliveryContent, cardCount); }
        @Override public void afterTextChanged(Editable s) {}
    }

    class DeliveryModeSelectionListener implements AdapterView.OnItemSelectedListener {
        private final Spinner delivery;
        private final EditText stock;
        private final EditText deliveryContent;
        private final TextView cardCount;
        DeliveryModeSelectionListener(Spinner delivery, EditText stock, EditText deliveryContent, TextView cardCount) { this.delivery = delivery; this.stock = stock; this.deliveryContent = deliveryContent; this.cardCount = cardCount; }
        @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { updateStoreInventoryUi(delivery, stock, deliveryContent, cardCount); }
        /**
         * Clearing the selection also refreshes, so the form does not keep the layout of the
         * previous mode.
         */
        @Override public void onNothingSelected(AdapterView<?> parent) { updateStoreInventoryUi(delivery, stock, deliveryContent, cardCount); }
    }

    class PickImageClickListener implements View.OnClickListener {
        @Override public void onClick(View v) { pickImage(REQ_PICK_STORE_PRODUCT_IMAGE); }
    }

    class SaveProductDialogListener implements DialogInterface.OnClickListener {
        private final JSONObject old;
        private final EditText title;
        private final EditText subtitle;
        private final EditText category;
        private final EditText price;
        private final Spinner delivery;
        private final EditText deliveryContent;
        private final EditText stock;
        private final EditText sort;
        private final EditText description;
        private final CheckBox allowPoints;
        private final CheckBox active;
        SaveProductDialogListener(JSONObject old, EditText title, EditText subtitle, EditText category, EditText price, Spinner delivery, EditText deliveryContent, EditText stock, EditText sort, EditText description, CheckBox allowPoints, CheckBox active) {
            this.old = old; this.title = title; this.subtitle = subtitle; this.category = category; this.price = price; this.delivery = delivery; this.deliveryContent = deliveryContent; this.stock = stock; this.sort = sort; this.description = description; this.allowPoints = allowPoints; this.active = active;
        }
        @Override public void onClick(DialogInterface dialog, int which) {
            try {
                JSONObject body = body("store_product_save");
                // Only an edit sends an id. A new product comes from NewProductClickListener with
                // old set to null, so no id is sent.
                if (old != null) body.put("id", old.optInt("id"));
                body.put("title", title.getText().toString());
                body.put("subtitle", subtitle.getText().toString());
                body.put("category", category.getText().toString());
                body.put("price", price.getText().toString());
                // The first spinner entry is automatic card delivery; its stock is the number of card keys
                boolean auto = delivery.getSelectedItemPosition() == 0;
                // Automatic delivery derives stock from the number of card keys in the delivery
                // content, so the stock field is ignored. Manual delivery reads the stock field,
                // passing -1 as the fallback.
                body.put("stock", auto ? countStoreCardKeys(deliveryContent.getText()) : integer(stock, -1));
                // integer is called with 100 as the fallback for the sort field.
                body.put("sort_order", integer(sort, 100));
                body.put("description", description.getText().toString());
                body.put("delivery_type", auto ? "auto" : "manual");
                body.put("delivery_content", deliveryContent.getText().toString());
                body.put("allow_points", allowPoints.isChecked());
                body.put("active", active.isChecked());
                // NO_WRAP keeps line breaks out of the base64 string that is placed in the JSON
                // body.
                if (pendingStoreProductImage != null) body.put("image_base64", Base64.encodeToString(pendingStoreProductImage, Base64.NO_WRAP));
                // The pending image is cleared after each save so a later save does not upload it
                // again. If an earlier put throws, this line is skipped and the image stays
                // pending for the next attempt.
                pendingStoreProductImage = null;
                post(body, true);
            } catch (Exception e) { showError(e); }
        }
    }

    class DialogSizeListener implements DialogInterface.OnShowListener {
        private final AlertDialog dialog;
        DialogSizeListener(AlertDialog dialog) { this.dialog = dialog; }
        @Override public void onShow(DialogInterface dialogInterface) {
            // The size is set in onShow because the window exists by then. The null check skips
            // sizing when it does not.
            if (dialog.getWindow() != null) {
                // The dialog takes 90% of the screen width and 88% of the height, truncated to
                // whole pixels. For example, a 1080x2400 display gives 972x2112.
                int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.90f);
                int height = (int) (getResources().getDisplayMetrics().heightPixels * 0.88f);
                dialog.getWindow().setLayout(width, height);
                // Resize mode lets the keyboard shrink the dialog instead of covering the lower
                // fields of the long product form.
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
        }
    }

    class ConfirmDeleteProductListener implements DialogInterface.OnClickListener {
        private final JSONObject item;
        ConfirmDeleteProductListener(JSONObject item) { this.item = item; }
        @Override public void onClick(DialogInterface dialog, int which) {
            // The product is deleted by id. optInt gives 0 when the item has no id.
            try { JSONObject body = body("store_product_delete"); body.put("id", item.optInt("id")); post(body, true); } catch (Exception e) { showError(e); }
        }
    }

    class DeliverOrderListener implements View.OnClickListener {
        private final JSONObject order;
        DeliverOrderListener(JSONObject order) { this.order = order; }
        @Override public void onClick(View v) { storeFulfill(order); }
    }

    class ConfirmPaymentReceivedListener implements View.OnClickListener {
        private final JSONObject order;
        ConfirmPaymentReceivedListener(JSONObject order) { this.order = order; }
        @Override public void onClick(View v) { storeMarkPaid(order); }
    }

    class CancelOrderClickListener implements View.OnClickListener {
        private final JSONObject order;
        CancelOrderClickListener(JSONObject order) { this.order = order; }
        @Override public void onClick(View v) {
            // Cancelling posts at once without a confirmation dialog. The order is identified by
            // order_no, and optString gives an empty string when it is missing.
            try { JSONObject body = body("store_order_cancel"); body.put("order_no", order.optString("order_no")); post(body, true); } catch (Exception e) { showError(e); }
        }
    }

    class ConfirmManualPaymentListener implements DialogInterface.OnClickListener {
        private final JSONObject order;
        ConfirmManualPaymentListener(JSONObject order) { this.order = order; }
        @Override public void onClick(DialogInterface dialog, int which) {
            try { JSONObject body = body("store_order_mark_paid"); body.put("order_no", order.optString("order_no")); post(body, true); } catch (Exception e) { showError(e); }
        }
    }

    class ConfirmFulfillListener implements DialogInterface.OnClickListener {
        private final JSONObject order;
        private final EditText deliveryContent;
        ConfirmFulfillListener(JSONObject order, EditText deliveryContent) { this.order = order; this.deliveryContent = deliveryContent; }
        @Override public void onClick(DialogInterface dialog, int which) {
            // The delivery text is read when the dialog is confirmed, not when it opens, so late
            // edits are included.
            try { JSONObject body = body("store_order_fulfill"); body.put("order_no", order.optString("order_no")); body.put("delivery_content", deliveryContent.getText().toString()); post(body, true); } catch (Exception e) { showError(e); }
        }
    }
}
