package com.ixronor.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Base64;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;
import org.json.JSONObject;

/**
 * Admin screen whose listeners read their form views at click time. Each one builds an action
 * payload through body and sends it.
 */
public class AdminPanelActivity extends BaseActivity {
    /**
     * The pending image fields hold bytes from a picker until a save listener sends them. While a
     * field is null, its image field is left out of the payload.
     */
    private byte[] pendingAlipayImage;
    private byte[] pendingRemoteCategoryImage;
    private byte[] pendingWechatImage;
    private SessionManager session;

    // ===== 社区公告 =====
    class AnnouncementSaveListener implements DialogInterface.OnClickListener {
        private final JSONObject old; private final EditText badge, title, summary, bodyText, sort; private final CheckBox active;
        AnnouncementSaveListener(JSONObject old, EditText badge, EditText title, EditText summary, EditText bodyText, EditText sort, CheckBox active) { this.old=old; this.badge=badge; this.title=title; this.summary=summary; this.bodyText=bodyText; this.sort=sort; this.active=active; }
        /**
         * old is null on the add path, so no id is sent. When editing, optInt yields 0 if the
         * stored item has no id.
         */
        @Override public void onClick(DialogInterface d, int w) { try { JSONObject p = body("community_announcement_save"); if (old != null) p.put("id", old.optInt("id")); p.put("badge", badge.getText().toString()); p.put("title", title.getText().toString()); p.put("summary", summary.getText().toString()); p.put("content", bodyText.getText().toString()); p.put("sort_order", integer(sort,100)); p.put("active", active.isChecked()); post(p,true);} catch(Exception e){showError(e);} }
    }

    // ===== 联机板块 =====
    class RemoteCategoryAddListener implements View.OnClickListener { @Override public void onClick(View v) { remoteCategoryDialog((JSONObject) null); } }
    class RemoteCategoryEditListener implements View.OnClickListener { private final JSONObject item; RemoteCategoryEditListener(JSONObject item){this.item=item;} @Override public void onClick(View v){ remoteCategoryDialog(item); } }
    class RemoteCategoryDeleteListener implements View.OnClickListener {
        private final JSONObject item;
        RemoteCategoryDeleteListener(JSONObject item){this.item=item;}
        @Override public void onClick(View v) {
            // Deletion needs a second confirmation. The null negative listener only dismisses the
            // dialog.
            new AlertDialog.Builder(AdminPanelActivity.this).setTitle("\u5220\u9664\u8054\u673a\u677f\u5757")
                    .setMessage("\u5220\u9664\u540e\uff0c\u5df2\u6709\u623f\u95f4\u4e0d\u4f1a\u88ab\u5f3a\u5236\u65ad\u5f00\uff0c\u4f46\u5ba2\u6237\u7aef\u5c06\u4e0d\u518d\u663e\u793a\u8be5\u677f\u5757\u3002\u786e\u5b9a\u7ee7\u7eed\u5417\uff1f")
                    .setNegativeButton("\u53d6\u6d88", (DialogInterface.OnClickListener) null)
                    .setPositiveButton("\u5220\u9664", new RemoteCategoryDeleteConfirmListener(item)).show();
        }
        /**
         * The id comes from the row object captured when the list was built. A missing id is sent
         * as 0.
         */
        class RemoteCategoryDeleteConfirmListener implements DialogInterface.OnClickListener { private final JSONObject item; RemoteCategoryDeleteConfirmListener(JSONObject item){this.item=item;} @Override public void onClick(DialogInterface d,int w){ try{JSONObject p=body("remote_category_delete");p.put("id",item.optInt("id"));post(p,true);}catch(Exception e){showError(e);} } }
    }
    /**
     * Each image picker uses its own request code: 9202 for WeChat, 9203 for Alipay and 9204 for
     * the category icon. The codes must stay distinct so a result can be told apart.
     */
    class RemoteCategoryIconPickListener implements View.OnClickListener { @Override public void onClick(View v) { pickImage(9204); } }
    class RemoteCategorySaveListener implements DialogInterface.OnClickListener {
        private final JSONObject old; private final EditText name, desc, sort; private final CheckBox active, removeIcon;
        RemoteCategorySaveListener(JSONObject old, EditText name, EditText desc, EditText sort, CheckBox active, CheckBox removeIcon) { this.old=old; this.name=name; this.desc=desc; this.sort=sort; this.active=active; this.removeIcon=removeIcon; }
        @Override public void onClick(DialogInterface d, int w) {
            try {
                JSONObject p = body("remote_category_save");
                // No id is sent on the add path, where the dialog was opened with null.
                if (old != null) p.put("id", old.optInt("id"));
                p.put("name", name.getText().toString()); p.put("description", desc.getText().toString()); p.put("sort_order", integer(sort,100)); p.put("active", active.isChecked()); p.put("remove_icon", removeIcon.isChecked());
                // The icon field is sent only when an image was picked in this session, and
                // remove_icon is sent regardless, so one request can carry both a new icon and a
                // checked remove box.
                if (pendingRemoteCategoryImage != null) p.put("icon_base64", Base64.encodeToString(pendingRemoteCategoryImage, Base64.NO_WRAP));
                // The cache entry is removed only if body and post return without throwing. Any
                // exception jumps to showError and leaves the cached category list in place.
                post(p,true);
                // 板块列表已改，清掉客户端缓存
                MainDataCache.remove(getApplicationContext(), session.userId(), "remote_lan_categories");
            } catch(Exception e){showError(e);}
        }
    }

    // ===== 程序更新设置 =====
    class SaveSettingsListener implements View.OnClickListener {
        /**
         * The field order here must match the constructor call site, because every field is an
         * EditText and a swapped argument would still compile.
         */
        private final EditText daily, cost, days, thresholds, richCount, newHours, hotViews, hotLikes, featuredScore, referralReward, referralNewUser, referralDaily, code, name, message, url;
        private final CheckBox referralEnabled;
        private final CheckBox enabled, force;
        SaveSettingsListener(EditText daily, EditText cost, EditText days, EditText thresholds, EditText richCount, EditText newHours, EditText hotViews, EditText hotLikes, EditText featuredScore, CheckBox referralEnabled, EditText referralReward, EditText referralNewUser, EditText referralDaily, EditText code, EditText name, EditText message, EditText url, CheckBox enabled, CheckBox force) {
            this.daily=daily; this.cost=cost; this.days=days; this.thresholds=thresholds; this.richCount=richCount; this.newHours=newHours; this.hotViews=hotViews; this.hotLikes=hotLikes; this.featuredScore=featuredScore; this.referralEnabled=referralEnabled; this.referralReward=referralReward; this.referralNewUser=referralNewUser; this.referralDaily=referralDaily; this.code=code; this.name=name; this.message=message; this.url=url; this.enabled=enabled; this.force=force;
        }
        @Override public void onClick(View view) {
            try {
                JSONObject payload = body("settings_save");
                payload.put("daily_checkin_points", integer(daily, 10));
                payload.put("member_cost", integer(cost, 300));
                payload.put("member_days", integer(days, 30));
                payload.put("level_thresholds", thresholds.getText().toString());
                payload.put("rich_top_count", integer(richCount, 10));
                payload.put("new_post_hours", integer(newHours, 72));
                payload.put("hot_view_threshold", integer(hotViews, 100));
                payload.put("hot_like_threshold", integer(hotLikes, 10));
                payload.put("featured_score_threshold", integer(featuredScore, 300));
                payload.put("referral_enabled", referralEnabled.isChecked());
                payload.put("referral_reward_points", integer(referralReward, 20));
                payload.put("referral_new_user_points", integer(referralNewUser, 20));
                payload.put("referral_daily_limit", integer(referralDaily, 20));
                payload.put("app_version_code", integer(code, 1));
                payload.put("app_version_name", name.getText().toString());
                payload.put("app_update_message", message.getText().toString());
                payload.put("app_apk_url", url.getText().toString());
                payload.put("app_update_enabled", enabled.isChecked());
                payload.put("app_force_update", force.isChecked());
                // Settings go through postSettings rather than post, unlike every other save in
                // this class.
                postSettings(payload);
            } catch (Exception e) { showError(e); }
        }
    }

    // ===== 赞助申请 =====
    class PickWechatQrListener implements View.OnClickListener { @Override public void onClick(View v) { pickImage(9202); } }
    class AlipayImagePickListener implements View.OnClickListener { @Override public void onClick(View v) { pickImage(9203); } }

    class SaveSponsorSettingsListener implements View.OnClickListener {
        private final CheckBox enabled; private final EditText title, desc;
        SaveSponsorSettingsListener(CheckBox enabled, EditText title, EditText desc) { this.enabled=enabled; this.title=title; this.desc=desc; }
        @Override public void onClick(View v) {
            try {
                JSONObject payload = body("sponsor_settings_save");
                payload.put("enabled", enabled.isChecked()); payload.put("title", title.getText().toString()); payload.put("description", desc.getText().toString());
                // NO_WRAP keeps the encoded image on a single line with no line breaks inside the
                // JSON string.
                if (pendingWechatImage != null) payload.put("wechat_base64", android.util.Base64.encodeToString(pendingWechatImage, android.util.Base64.NO_WRAP));
                if (pendingAlipayImage != null) payload.put("alipay_base64", android.util.Base64.encodeToString(pendingAlipayImage, android.util.Base64.NO_WRAP));
                post(payload, true);
            } catch (Exception e) { showError(e); }
        }
    }

    class ManualSponsorDialogListener implements View.OnClickListener { @Override public void onClick(View v) { manualSponsorDialog(); } }
    class ConfirmManualSponsorListener implements DialogInterface.OnClickListener {
        private final EditText user, amount, message; private final Spinner channel;
        ConfirmManualSponsorListener(EditText user, EditText amount, Spinner channel, EditText message) { this.user=user; this.amount=amount; this.channel=channel; this.message=message; }
        /**
         * Spinner position 0 maps to wechat and 1 to alipay. Every other position maps to other,
         * including INVALID_POSITION (-1) when nothing is selected.
         */
        @Override public void onClick(DialogInterface d, int w) { try { JSONObject p = body("sponsor_manual_add"); p.put("user", user.getText().toString()); p.put("amount", amount.getText().toString()); p.put("channel", channel.getSelectedItemPosition()==0?"wechat":(channel.getSelectedItemPosition()==1?"alipay":"other")); p.put("message", message.getText().toString()); post(p,true); } catch(Exception e){showError(e);} }
    }
    /**
     * Approve, reject and delete all share reviewSponsor and differ only in the operation string.
     */
    class SponsorApproveListener implements View.OnClickListener { private final JSONObject review; SponsorApproveListener(JSONObject r){review=r;} @Override public void onClick(View v){ reviewSponsor(review,"approve"); } }
    class SponsorRejectListener implements View.OnClickListener { private final JSONObject review; SponsorRejectListener(JSONObject r){review=r;} @Override public void onClick(View v){ reviewSponsor(review,"reject"); } }
    class SponsorDeleteListener implements View.OnClickListener { private final JSONObject review; SponsorDeleteListener(JSONObject r){review=r;} @Override public void onClick(View v){ reviewSponsor(review,"delete"); } }
    class SponsorReviewConfirmListener implements DialogInterface.OnClickListener {
        private final JSONObject review; private final String op; private final EditText note;
        SponsorReviewConfirmListener(JSONObject r,String o,EditText n){review=r;op=o;note=n;}
        /**
         * The note is read when the confirm button is pressed, not when the dialog was built.
         */
        @Override public void onClick(DialogInterface d,int w){ try{JSONObject p=body("sponsor_review");p.put("id",review.optInt("id"));p.put("operation",op);p.put("note",note.getText().toString());post(p,true);}catch(Exception e){showError(e);} }
    }

    // ===== 安全设置 =====
    class SecuritySaveListener implements View.OnClickListener {
        private final CheckBox smtp, security; private final EditText host, port, username, password, fromEmail, fromName, trusted, expiry; private final Spinner encryption;
        SecuritySaveListener(CheckBox smtp, EditText host, EditText port, Spinner encryption, EditText username, EditText password, EditText fromEmail, EditText fromName, EditText trusted, EditText expiry, CheckBox security) {
            this.smtp=smtp; this.host=host; this.port=port; this.encryption=encryption; this.username=username; this.password=password; this.fromEmail=fromEmail; this.fromName=fromName; this.trusted=trusted; this.expiry=expiry; this.security=security;
        }
        /**
         * Encryption position 1 maps to ssl and 2 to none. Position 0 and any other value fall
         * through to tls, so reordering the spinner entries changes what is saved.
         */
        @Override public void onClick(View v) { try { JSONObject p = body("security_save"); p.put("smtp_enabled", smtp.isChecked()); p.put("smtp_host", host.getText().toString()); p.put("smtp_port", integer(port, 587)); p.put("smtp_encryption", encryption.getSelectedItemPosition()==1?"ssl":(encryption.getSelectedItemPosition()==2?"none":"tls")); p.put("smtp_username", username.getText().toString()); p.put("smtp_password", password.getText().toString()); p.put("smtp_from_email", fromEmail.getText().toString()); p.put("smtp_from_name", fromName.getText().toString()); p.put("trusted_device_days", integer(trusted,30)); p.put("email_code_expiry_minutes", integer(expiry,5)); p.put("email_security_enabled", security.isChecked()); post(p,true);} catch (Exception e){showError(e);} }
    }

    // ===== 抽奖管理 =====
    class LotteryAddListener implements View.OnClickListener { @Override public void onClick(View v) { lotteryDialog((JSONObject) null); } }
    class LotteryEditListener implements View.OnClickListener { private final JSONObject l; LotteryEditListener(JSONObject l){this.l=l;} @Override public void onClick(View v){ lotteryDialog(l); } }
    /**
     * The new state is the inverse of the current one. Only a status of exactly "active" sends
     * false, and any other or missing status sends true.
     */
    class LotteryToggleListener implements View.OnClickListener { private final JSONObject l; LotteryToggleListener(JSONObject l){this.l=l;} @Override public void onClick(View v){ lotteryToggle(l, !"active".equals(l.optString("status"))); } }
    class LotteryDrawListener implements View.OnClickListener { private final JSONObject l; LotteryDrawListener(JSONObject l){this.l=l;} @Override public void onClick(View v){ lotteryDraw(l); } }
    class LotteryDeleteListener implements View.OnClickListener { private final JSONObject l; LotteryDeleteListener(JSONObject l){this.l=l;} @Override public void onClick(View v){ lotteryDelete(l); } }

    class LotteryDialogSaveListener implements DialogInterface.OnClickListener {
        private final JSONObject old; private final EditText title, prize, winners, ends, description; private final CheckBox active;
        LotteryDialogSaveListener(JSONObject old, EditText title, EditText prize, EditText winners, EditText ends, EditText description, CheckBox active) { this.old=old; this.title=title; this.prize=prize; this.winners=winners; this.ends=ends; this.description=description; this.active=active; }
        /**
         * ends_at is sent as the raw text the admin typed, with no parsing on this side.
         */
        @Override public void onClick(DialogInterface d, int w) { try { JSONObject p = body("lottery_save"); if (old != null) p.put("id", old.optInt("id")); p.put("title", title.getText().toString()); p.put("prize", prize.getText().toString()); p.put("winner_count", integer(winners,1)); p.put("ends_at", ends.getText().toString()); p.put("description", description.getText().toString()); p.put("active", active.isChecked()); post(p,true);} catch(Exception e){showError(e);} }
    }
    /**
     * The draw request carries only the lottery id.
     */
    class LotteryDrawConfirmListener implements DialogInterface.OnClickListener { private final JSONObject l; LotteryDrawConfirmListener(JSONObject l){this.l=l;} @Override public void onClick(DialogInterface d,int w){ try{JSONObject p=body("lottery_draw");p.put("id",l.optInt("id"));post(p,true);}catch(Exception e){showError(e);} } }
    class LotteryDeleteConfirmListener implements DialogInterface.OnClickListener { private final JSONObject l; LotteryDeleteConfirmListener(JSONObject l){this.l=l;} @Override public void onClick(DialogInterface d,int w){ try{JSONObject p=body("lottery_delete");p.put("id",l.optInt("id"));post(p,true);}catch(Exception e){showError(e);} } }

    // ===== 商店管理 =====
    class StoreLoadTask implements Runnable {
        @Override public void run() {
            try {
                // Both requests run one after the other on this worker thread. If either one
                // throws, nothing is rendered and only the error task runs.
                JSONObject data = ApiClient.get("admin_native.php?action=store_products", session.token());
                JSONObject rate = ApiClient.get("store_points_rate.php", session.token());
                // Rendering touches views, so it is posted to the UI thread together with both
                // responses.
                runOnUiThread(new StoreRenderTask(data, rate));
            } catch (Exception e) {
                runOnUiThread(new StoreErrorTask(e));
            }
        }
        /**
         * optJSONArray returns null when a key is missing or is not an array, so renderStore can
         * receive null for items or orders.
         */
        class StoreRenderTask implements Runnable { private final JSONObject data, rate; StoreRenderTask(JSONObject data, JSONObject rate){this.data=data;this.rate=rate;} @Override public void run(){ setLoading(false); renderStore(data.optJSONArray("items"), data.optJSONArray("orders"), rate); } }
        /**
         * The toast is a fallback that shows only when handleApiError reports it did not handle
         * the error itself. Loading is cleared first in both cases.
         */
        class StoreErrorTask implements Runnable { private final Exception error; StoreErrorTask(Exception error){this.error=error;} @Override public void run(){ setLoading(false); if (!UiUtil.handleApiError(AdminPanelActivity.this, session, error)) { Toast.makeText(AdminPanelActivity.this, UiUtil.safe(error), Toast.LENGTH_LONG).show(); } } }
    }
}
