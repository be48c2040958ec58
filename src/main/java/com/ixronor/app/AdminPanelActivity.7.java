package com.ixronor.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdminPanelActivity extends BaseActivity {
    /**
     * These request codes must stay distinct. The result handler uses them to decide which pending
     * image slot and button receive the picked bytes.
     */
    private static final int PICK_BOARD_IMAGE = 9201;
    private static final int PICK_WECHAT_QR = 9202;
    private static final int PICK_ALIPAY_QR = 9203;
    private static final int PICK_REMOTE_CATEGORY_ICON = 9204;
    private static final int PICK_STORE_PRODUCT_IMAGE = 9205;
    // View id of the "load more" button, so it can be found and removed again
    private static final int LOAD_MORE_ID = 86212609;

    private interface ResultHandler {
        void handle(JSONObject data);
    }

    private SessionManager session;
    private ProgressBar progress;
    private LinearLayout content;
    private TextView refreshAction;
    private String section = "dashboard";
    private EditText searchInput;
    private Spinner filterSpinner;
    private String userQuery = "";
    private String postQuery = "";
    private int userStatusIndex = 0;
    private int postStatusIndex = 0;

    private boolean loading = false;
    private byte[] pendingBoardImage;
    private byte[] pendingWechatImage;
    private byte[] pendingAlipayImage;
    private byte[] pendingRemoteCategoryImage;
    private byte[] pendingStoreProductImage;
    private Button pendingBoardPick;
    private Button pendingWechatPick;
    private Button pendingAlipayPick;
    private Button pendingRemoteCategoryPick;
    private Button pendingStoreProductPick;

    class BackClickListener implements View.OnClickListener {
        /**
         * The dashboard is the root section. Back from any other section returns there instead of
         * closing the activity.
         */
        @Override public void onClick(View v) {
            if ("dashboard".equals(section)) finish();
            else openSection("dashboard");
        }
    }

    class RefreshClickListener implements View.OnClickListener {
        @Override public void onClick(View v) { loadSection(); }
    }

    class DashboardHandler implements ResultHandler {
        @Override public void handle(JSONObject data) { renderDashboard(data); }
    }

    class ConfirmFulfillListener implements DialogInterface.OnClickListener {
        private final JSONObject order; private final EditText input;
        ConfirmFulfillListener(JSONObject order, EditText input){this.order=order;this.input=input;}
        /**
         * This passes true so the current section reloads after the order is fulfilled. The
         * delivery text is sent exactly as typed, with no trimming.
         */
        @Override public void onClick(DialogInterface d, int which) {
            try {
                JSONObject body = body("store_order_fulfill"); body.put("order_no", order.optString("order_no"));
                body.put("delivery_content", input.getText().toString()); post(body, true);
            } catch (Exception e) { showError(e); }
        }
    }

    private void storeFulfill(final JSONObject order) {
        final EditText input = input("\u8f93\u5165\u5361\u5bc6\u3001\u4e0b\u8f7d\u94fe\u63a5\u6216\u4f7f\u7528\u8bf4\u660e"); input.setMinLines(5); input.setGravity(Gravity.TOP);
        new AlertDialog.Builder(this).setTitle("\u4eba\u5de5\u53d1\u8d27").setMessage(order.optString("product_title") + "\n\u8ba2\u5355\u53f7\uff1a" + order.optString("order_no"))
            .setView(input).setNegativeButton("\u53d6\u6d88", null).setPositiveButton("\u786e\u8ba4\u53d1\u8d27", new ConfirmFulfillListener(order, input)).show();
    }

    /**
     * This is the inverse of actionCode, so the two mappings must stay in step. For example, "qq"
     * gives 2 and 2 gives "qq". An unknown or empty action falls to index 0, which saves as
     * "close".
     */
    private int actionIndex(String action) { return "close_silent".equals(action)?1:"qq".equals(action)?2:"web".equals(action)?3:0; }
    private String actionCode(int index) { return index==1?"close_silent":index==2?"qq":index==3?"web":"close"; }
    class BoardsHandler implements ResultHandler {
        @Override public void handle(JSONObject data) { renderBoards(data.optJSONArray("items")); }
    }

    class AnnouncementHandler implements ResultHandler {
        @Override public void handle(JSONObject data) { renderAnnouncement(data); }
    }

    /**
     * A null entry is skipped. The details line is added only when formatObject produces text, so
     * null or empty details leave no blank row.
     */
    private void addAudit(JSONObject item) {
        if (item == null) return;
        LinearLayout row = card(); row.addView(title(auditTitle(item.optString("action")), 15));
        String details = formatObject(item.opt("details")); if (details.length() > 0) row.addView(text(details, 12, getResources().getColor(R.color.muted)));
        row.addView(text(item.optString("created_at") + " · 管理员 #" + item.optInt("user_id") + " · " + item.optString("ip"), 11, getResources().getColor(R.color.subtle)));
        content.addView(row);
    }

    /**
     * Unknown actions fall back to the action name itself, trimmed with underscores turned into
     * spaces: "foo_bar" becomes "foo bar". A null or blank action gets the fixed fallback label.
     */
    private String auditTitle(String action) {
        return "user_update".equals(action) ? "\u4fee\u6539\u7528\u6237\u8d44\u6599" : "user_ban".equals(action) ? "\u5c01\u7981\u7528\u6237" : "user_unban".equals(action) ? "\u89e3\u9664\u7528\u6237\u5c01\u7981" : "post_approve".equals(action) ? "\u901a\u8fc7\u5e16\u5b50" : "post_reject".equals(action) ? "\u9a73\u56de\u5e16\u5b50" : "post_delete".equals(action) ? "\u5220\u9664\u5e16\u5b50" : "post_feature".equals(action) ? "\u8bbe\u7f6e\u7cbe\u534e" : "post_unfeature".equals(action) ? "\u53d6\u6d88\u7cbe\u534e" : "board_save".equals(action) ? "\u4fdd\u5b58\u677f\u5757" : "announcement_save".equals(action) ? "\u66f4\u65b0\u542f\u52a8\u516c\u544a" : "community_announcement_save".equals(action) ? "\u4fdd\u5b58\u793e\u533a\u516c\u544a" : "community_announcement_delete".equals(action) ? "\u5220\u9664\u793e\u533a\u516c\u544a" : "remote_category_save".equals(action) ? "\u4fdd\u5b58\u8054\u673a\u677f\u5757" : "remote_category_delete".equals(action) ? "\u5220\u9664\u8054\u673a\u677f\u5757" : "settings_save".equals(action) ? "\u4fee\u6539\u7cfb\u7edf\u8bbe\u7f6e" : "email_security_save".equals(action) ? "\u4fee\u6539\u90ae\u7bb1\u5b89\u5168\u8bbe\u7f6e" : "ad_save".equals(action) ? "\u4fdd\u5b58\u8f6e\u64ad\u5e7f\u544a" : "software_delete".equals(action) ? "\u5220\u9664\u8f6f\u4ef6\u6295\u7a3f" : "lottery_save".equals(action) ? "\u4fdd\u5b58\u62bd\u5956" : "lottery_toggle".equals(action) ? "\u5207\u6362\u62bd\u5956\u72b6\u6001" : "lottery_draw".equals(action) ? "\u62bd\u5956\u5f00\u5956" : "lottery_delete".equals(action) ? "\u5220\u9664\u62bd\u5956" : "store_product_save".equals(action) ? "\u4fdd\u5b58\u5546\u5e97\u5546\u54c1" : "store_product_delete".equals(action) ? "\u5220\u9664\u5546\u5e97\u5546\u54c1" : "store_order_fulfill".equals(action) ? "\u5546\u54c1\u53d1\u8d27" : "store_order_cancel".equals(action) ? "\u53d6\u6d88\u5546\u5e97\u8ba2\u5355" : "store_order_mark_paid".equals(action) ? "\u4eba\u5de5\u786e\u8ba4\u5546\u5e97\u5230\u8d26" : "store_points_rate_save".equals(action) ? "\u4fee\u6539\u79ef\u5206\u5151\u6362\u6bd4\u4f8b" : safeText(action, "\u7ba1\u7406\u64cd\u4f5c").replace('_', ' ');
    }

    /**
     * This flattens nested JSON recursively into one line. Object entries are joined with " · "
     * and array items with "、". For example, {"a_b":1,"c":[2,3]} becomes "a b：1 · c：2、3". Java
     * null and JSONObject.NULL both yield "", which callers treat as "nothing to show".
     */
    private String formatObject(Object object) {
        if (object == null || object == JSONObject.NULL) return "";
        if (object instanceof JSONObject) {
            JSONObject json = (JSONObject) object; StringBuilder out = new StringBuilder(); Iterator<String> keys = json.keys();
            while (keys.hasNext()) { String key = keys.next(); if (out.length() > 0) out.append(" · "); out.append(key.replace('_', ' ')).append("：").append(formatObject(json.opt(key))); }
            return out.toString();
        }
        if (object instanceof JSONArray) {
            JSONArray array = (JSONArray) object; StringBuilder out = new StringBuilder();
            for (int i = 0; i < array.length(); i++) { if (i > 0) out.append("、"); out.append(formatObject(array.opt(i))); }
            return out.toString();
        }
        return String.valueOf(object);
    }

    private void request(String action, ResultHandler handler) {
        // Requests are not queued: while another one is in flight this call returns without doing
        // anything. The flag is set before the thread starts, so a second tap in between is also
        // rejected.
        if (loading) return; setLoading(true); new Thread(new FetchTask(action, handler)).start();
    }

    /**
     * This uses the same single-flight guard as request, so a settings save, a post and a fetch
     * can never overlap.
     */
    private void postSettings(JSONObject body) { if (loading) return; setLoading(true); new Thread(new SaveSettingsTask(body)).start(); }
    private void post(JSONObject body, boolean reloadSection) { if (loading) return; setLoading(true); new Thread(new PostNativeTask(body, reloadSection)).start(); }

    /**
     * Every request body starts with its "action" key, and callers add the remaining fields to it.
     */
    private JSONObject body(String action) { JSONObject body=new JSONObject(); try { body.put("action", action); } catch (Exception ignored) {} return body; }

    class ImagePrepareTask implements Runnable {
        private final Uri uri; private final int code;
        ImagePrepareTask(Uri uri,int code){this.uri=uri;this.code=code;}
        /**
         * This runs on a worker thread. Both outcomes are posted back to the UI thread, and either
         * one clears the loading state.
         */
        @Override public void run() {
            try { byte[] bytes=ApiClient.prepareImage(getContentResolver(),uri); runOnUiThread(new ImageReadyRunnable(code,bytes)); }
            catch(Exception e){runOnUiThread(new ImageErrorRunnable(e));}
        }
        class ImageReadyRunnable implements Runnable {
            private final int code; private final byte[] bytes;
            ImageReadyRunnable(int code,byte[] bytes){this.code=code;this.bytes=bytes;}
            /**
             * The picked bytes are only stored here and are uploaded later, when the section is
             * saved. A code matching none of the five constants drops the bytes but still shows
             * the toast. The pick button may be null if its form is not open.
             */
            @Override public void run(){
                setLoading(false);
                if(code==PICK_BOARD_IMAGE){pendingBoardImage=bytes;if(pendingBoardPick!=null)pendingBoardPick.setText("\u5df2\u9009\u62e9\u677f\u5757\u56fe\u7247");}
                else if(code==PICK_WECHAT_QR){pendingWechatImage=bytes;if(pendingWechatPick!=null)pendingWechatPick.setText("\u5df2\u9009\u62e9\u5fae\u4fe1\u6536\u6b3e\u7801");}
                else if(code==PICK_ALIPAY_QR){pendingAlipayImage=bytes;if(pendingAlipayPick!=null)pendingAlipayPick.setText("\u5df2\u9009\u62e9\u652f\u4ed8\u5b9d\u6536\u6b3e\u7801");}
                else if(code==PICK_REMOTE_CATEGORY_ICON){pendingRemoteCategoryImage=bytes;if(pendingRemoteCategoryPick!=null)pendingRemoteCategoryPick.setText("\u5df2\u9009\u62e9\u6e38\u620f\u56fe\u6807");}
                else if(code==PICK_STORE_PRODUCT_IMAGE){pendingStoreProductImage=bytes;if(pendingStoreProductPick!=null)pendingStoreProductPick.setText("\u5df2\u9009\u62e9\u5546\u54c1\u56fe\u7247");}
                Toast.makeText(AdminPanelActivity.this,"\u56fe\u7247\u5df2\u51c6\u5907\uff0c\u4fdd\u5b58\u65f6\u4e0a\u4f20",Toast.LENGTH_SHORT).show();
            }
        }
        class ImageErrorRunnable implements Runnable { private final Exception error; ImageErrorRunnable(Exception error){this.error=error;} @Override public void run(){setLoading(false);Toast.makeText(AdminPanelActivity.this,UiUtil.safe(error),Toast.LENGTH_LONG).show();}}
    }

    private void pickImage(int code) { ImagePickerActivity.open(this, code, 1); }

    /**
     * This touches views, so it must run on the UI thread. Background tasks reach it only through
     * runOnUiThread. Refresh is disabled while busy because a refresh would just be dropped by the
     * guard.
     */
    private void setLoading(boolean value) { loading = value; progress.setVisibility(value ? View.VISIBLE : View.GONE); refreshAction.setEnabled(!value); }

    private int dp(int value) { return UiUtil.dp(this, value); }

    private TextView text(String value, int sp, int color) { return UiUtil.text(this, value, sp, color); }

    private TextView title(String value, int sp) { TextView view=text(value,sp,getResources().getColor(R.color.text)); view.setTypeface(null,Typeface.BOLD); return view; }

    private TextView heading(String value) { TextView view=title(value,19); view.setPadding(dp(2),dp(20),0,dp(9)); return view; }

    private TextView label(String value) { TextView view=text(value,13,getResources().getColor(R.color.muted)); view.setPadding(0,dp(8),0,dp(4)); return view; }

    private LinearLayout card() { LinearLayout view=UiUtil.card(this); view.setPadding(dp(15),dp(14),dp(15),dp(14)); return view; }

    /**
     * The number is placed on the first line with its label centred beneath it.
     */
    private TextView stat(String label, int value) { TextView view=text(value+"\n"+label,13,getResources().getColor(R.color.text)); view.setGravity(Gravity.CENTER); view.setTypeface(null,Typeface.BOLD); return view; }

    private EditText input(String hint) { EditText edit=new EditText(this); edit.setHint(hint); edit.setTextColor(getResources().getColor(R.color.text)); edit.setHintTextColor(getResources().getColor(R.color.muted)); edit.setTextSize(14); edit.setPadding(dp(13),0,dp(13),0); edit.setBackgroundResource(R.drawable.bg_input); return edit; }

    /**
     * The signed flag lets negative numbers be typed here.
     */
    private EditText numberInput(String hint) { EditText edit=input(hint); edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED); return edit; }

    /**
     * This has no signed flag, so the keyboard allows fractions but no minus sign.
     */
    private EditText decimalInput(String hint) { EditText edit=input(hint); edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL); return edit; }

    private Spinner spinner(String[] values) { Spinner spinner=new Spinner(this); ArrayAdapter<String> adapter=new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,values); adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); spinner.setAdapter(adapter); spinner.setBackgroundResource(R.drawable.bg_input); spinner.setPadding(dp(9),0,dp(9),0); return spinner; }

    private CheckBox check(String title, boolean checked) { CheckBox box=new CheckBox(this); box.setText(title); box.setTextColor(getResources().getColor(R.color.text)); box.setChecked(checked); box.setPadding(0,dp(4),0,dp(4)); return box; }

    private Button button(String value, boolean primary) { Button button=new Button(this); button.setText(value); button.setAllCaps(false); button.setTextColor(primary ? Color.WHITE : getResources().getColor(R.color.accent)); button.setBackgroundResource(primary ? R.drawable.bg_button : R.drawable.bg_chip); UiUtil.liquidPress(button); return button; }

    private View smallButton(String value, boolean danger, View.OnClickListener listener) { TextView view=text(value,12,danger?getResources().getColor(R.color.danger):getResources().getColor(R.color.accent)); view.setGravity(Gravity.CENTER); view.setPadding(dp(11),dp(8),dp(11),dp(8)); view.setBackgroundResource(R.drawable.bg_chip); view.setOnClickListener(listener); LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT); params.setMargins(dp(5),0,0,0); view.setLayoutParams(params); UiUtil.liquidPress(view); return view; }

    private LinearLayout actionRow() { LinearLayout row=new LinearLayout(this); row.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL); row.setPadding(0,dp(10),0,0); return row; }

    private LinearLayout dialogBox() { LinearLayout box=new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(dp(20),0,dp(20),0); return box; }

    private LinearLayout.LayoutParams rowParams() { LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(52)); params.setMargins(0,dp(5),0,dp(5)); return params; }

    private TextView empty(String value) { TextView view=text(value,14,getResources().getColor(R.color.muted)); view.setGravity(Gravity.CENTER); view.setPadding(dp(20),dp(50),dp(20),dp(50)); return view; }

    /**
     * Any parse failure returns the fallback instead of throwing: empty text, non-digits, a
     * decimal point, or a value beyond int range such as "99999999999". Surrounding spaces are
     * trimmed first, so " 12 " gives 12.
     */
    private int integer(EditText edit, int fallback) { try { return Integer.parseInt(edit.getText().toString().trim()); } catch (Exception ignored) { return fallback; } }

    /**
     * The result is trimmed, not just checked. Whitespace-only or null input yields the fallback.
     */
    private String safeText(String value, String fallback) { return value == null || value.trim().length()==0 ? fallback : value.trim(); }

    private void showError(Exception exception) { Toast.makeText(this, UiUtil.safe(exception), Toast.LENGTH_LONG).show(); }

    /**
     * Only one button should carry LOAD_MORE_ID at a time, because removeLoadMore finds and
     * removes just the first match. Call removeLoadMore before adding another.
     */
    private void addLoadMore(View.OnClickListener listener) { Button button=button("加载更多", false); button.setId(LOAD_MORE_ID); button.setOnClickListener(listener); content.addView(button, rowParams()); }

    private void removeLoadMore() { View old=content.findViewById(LOAD_MORE_ID); if(old!=null)content.removeView(old); }

}
