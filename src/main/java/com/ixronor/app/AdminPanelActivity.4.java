package com.ixronor.app;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdminPanelActivity extends BaseActivity {
    /**
     * The request codes must stay distinct, since they are the only way to tell which picker a
     * returned image belongs to.
     */
    private static final int REQUEST_WECHAT_QR = 9202;
    private static final int REQUEST_ALIPAY_QR = 9203;
    private static final int REQUEST_REMOTE_CATEGORY_ICON = 9204;

    private LinearLayout content;
    private Button pendingWechatPick;
    private Button pendingAlipayPick;
    private Button pendingRemoteCategoryPick;
    private byte[] pendingRemoteCategoryImage;

    /** Opens the edit dialog for one remote category. */
    class EditRemoteCategoryListener implements View.OnClickListener {
        private final JSONObject item;

        EditRemoteCategoryListener(JSONObject item) {
            this.item = item;
        }

        @Override
        public void onClick(View view) {
            remoteCategoryDialog(item);
        }
    }

    /** Picks the icon image for the remote category being edited. */
    class PickRemoteCategoryIconListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            pickImage(REQUEST_REMOTE_CATEGORY_ICON);
        }
    }

    /** Picks the WeChat payment QR code image. */
    class PickWechatQrListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            pickImage(REQUEST_WECHAT_QR);
        }
    }

    /** Picks the Alipay payment QR code image. */
    class PickAlipayQrListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            pickImage(REQUEST_ALIPAY_QR);
        }
    }

    /** Opens the dialog for registering a sponsorship by hand. */
    class ManualSponsorDialogListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            manualSponsorDialog();
        }
    }

    private void addRemoteCategory(final JSONObject item) {
        // A null entry is skipped instead of drawing an empty card.
        if (item == null) return;
        final LinearLayout cardView = card();
        final LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        // Trimmed so a whitespace-only URL counts as no icon and the letter icon is used.
        final String iconUrl = item.optString("icon_url", "").trim();
        if (iconUrl.length() > 0) {
            final ImageView icon = new ImageView(this);
            icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
            icon.setBackgroundResource(R.drawable.bg_card);
            // Outline clipping exists only from API 21; older devices show the icon unclipped.
            if (Build.VERSION.SDK_INT >= 21) icon.setClipToOutline(true);
            row.addView(icon, new LinearLayout.LayoutParams(dp(52), dp(52)));
            UiUtil.loadImage(icon, iconUrl);
        } else {
            final String name = item.optString("name", "游");
            // optString's fallback only covers a missing key, so an empty name needs its own check
            // to still give a one-letter icon.
            final String letter = name.length() == 0 ? "游" : name.substring(0, 1);
            final TextView textIcon = text(letter, 19, Color.WHITE);
            textIcon.setGravity(Gravity.CENTER);
            textIcon.setBackground(UiUtil.rounded(this, "#6750A4", 14));
            row.addView(textIcon, new LinearLayout.LayoutParams(dp(52), dp(52)));
        }
        final LinearLayout info = new LinearLayout(this);
        info.setOrientation(LinearLayout.VERTICAL);
        info.setPadding(dp(12), 0, 0, 0);
        // Zero width with weight 1 lets the text column take all width left after the 52dp icon.
        row.addView(info, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        info.addView(title(item.optString("name", "游戏联机"), 17));
        info.addView(text(item.optString("description"), 13, getResources().getColor(R.color.muted)));
        // For example an active entry with sort_order 100 and an icon reads "显示中 · 排序 100 ·
        // 已设置图标"; a missing sort_order shows 0.
        String status = (item.optBoolean("active") ? "显示中" : "已停用") + " · 排序 " + item.optInt("sort_order") + " · " + (iconUrl.length() > 0 ? "已设置图标" : "使用文字图标");
        info.addView(text(status, 11, getResources().getColor(R.color.subtle)));
        cardView.addView(row);
        final LinearLayout actions = actionRow();
        actions.addView(smallButton("编辑", false, new EditRemoteCategoryListener(item)));
        actions.addView(smallButton("删除", true, new DeleteRemoteCategoryListener(item)));
        cardView.addView(actions);
        content.addView(cardView);
    }

    private void remoteCategoryDialog(final JSONObject item) {
        // Clears any image picked in an earlier dialog so it is not saved with this category; a
        // fresh pick fills it again.
        pendingRemoteCategoryImage = null;
        final LinearLayout box = dialogBox();
        final EditText name = input("游戏板块名称");
        final EditText desc = input("板块说明");
        final EditText sort = numberInput("排序，数字越小越靠前");
        // A new category starts visible, while an existing one without an "active" flag starts
        // hidden.
        final CheckBox active = check("显示该板块", item == null || item.optBoolean("active"));
        final CheckBox removeIcon = check("移除当前图标，恢复文字图标", false);
        if (item != null) {
            name.setText(item.optString("name"));
            desc.setText(item.optString("description"));
            // A missing sort_order falls back to 100, the same value a new category starts with.
            sort.setText(String.valueOf(item.optInt("sort_order", 100)));
        } else {
            sort.setText("100");
        }
        box.addView(name, rowParams());
        box.addView(desc, rowParams());
        box.addView(sort, rowParams());
        // The field always points at the button of the most recently opened category dialog, so
        // opening a new dialog replaces it.
        pendingRemoteCategoryPick = button(item != null && item.optString("icon_url", "").trim().length() > 0 ? "选择或替换游戏图标" : "选择游戏图标", false);
        pendingRemoteCategoryPick.setOnClickListener(new PickRemoteCategoryIconListener());
        box.addView(pendingRemoteCategoryPick, rowParams());
        box.addView(text("建议使用正方形 PNG、JPG 或 WebP，客户端会自动裁剪成圆角方形。", 11, getResources().getColor(R.color.muted)));
        box.addView(active);
        // The remove-icon box is only shown when an icon exists, but it is always passed to the
        // save listener; when hidden it stays unchecked.
        if (item != null && item.optString("icon_url", "").trim().length() > 0) box.addView(removeIcon);
        // A null item makes this an add dialog, and the same null goes to the save listener.
        new AlertDialog.Builder(this).setTitle(item == null ? "新增联机板块" : "编辑联机板块").setView(box).setNegativeButton("取消", null).setPositiveButton("保存", new SaveRemoteCategoryListener(item, name, desc, sort, active, removeIcon)).show();
    }

    private void renderSettings(JSONObject s) {
        // Clears the previous page so re-rendering does not stack cards.
        content.removeAllViews();
        // A null payload becomes an empty object, so every field below shows its built-in default.
        JSONObject settings = s == null ? new JSONObject() : s;

        LinearLayout points = card();
        points.addView(title("积分与会员", 20));
        EditText checkinPoints = numberInput("每日签到积分");
        checkinPoints.setText(String.valueOf(settings.optInt("daily_checkin_points", 10)));
        EditText memberCost = numberInput("兑换会员所需积分");
        memberCost.setText(String.valueOf(settings.optInt("member_cost", 300)));
        EditText memberDays = numberInput("每次兑换会员天数");
        memberDays.setText(String.valueOf(settings.optInt("member_days", 30)));
        points.addView(checkinPoints, rowParams());
        points.addView(memberCost, rowParams());
        points.addView(memberDays, rowParams());
        content.addView(points);

        LinearLayout referral = card();
        referral.addView(title("邀请奖励", 20));
        referral.addView(text("用户分享专属邀请链接，新用户完成注册验证后自动发放积分。", 12, getResources().getColor(R.color.muted)));
        referral.addView(text("累计成功 " + settings.optInt("referral_success_count") + " 人 · 已发放 " + settings.optInt("referral_rewarded_points") + " 积分 · 点击 " + settings.optInt("referral_click_count") + " · 下载 " + settings.optInt("referral_download_count"), 12, getResources().getColor(R.color.subtle)));
        CheckBox referralEnabled = check("启用邀请注册奖励", settings.optBoolean("referral_enabled", true));
        EditText referralReward = numberInput("邀请人每成功邀请1人获得积分");
        referralReward.setText(String.valueOf(settings.optInt("referral_reward_points", 20)));
        EditText referralNewUser = numberInput("使用邀请码注册的新用户奖励积分");
        referralNewUser.setText(String.valueOf(settings.optInt("referral_new_user_points", 20)));
        EditText referralLimit = numberInput("每位邀请人每天最多奖励人数");
        referralLimit.setText(String.valueOf(settings.optInt("referral_daily_limit", 20)));
        referral.addView(referralEnabled);
        referral.addView(referralReward, rowParams());
        referral.addView(referralNewUser, rowParams());
        referral.addView(referralLimit, rowParams());
        content.addView(referral);

        LinearLayout levels = card();
        levels.addView(title("等级与徽章", 20));
        levels.addView(text("从 LV0 到 LV9 共10级。等级按累计获得积分计算，兑换VIP、商城消费或积分转赠不会降级；积分排行榜仍按当前余额排序。", 12, getResources().getColor(R.color.muted)));
        EditText levelThresholds = input("等级门槛，用英文逗号分隔10个数字");
        // The default lists ten thresholds, one per level from LV0 to LV9, starting at 0.
        levelThresholds.setText(settings.optString("level_thresholds_text", "0,50,120,250,500,900,1500,2500,4000,6500"));
        EditText titleCount = numberInput("rich 徽章显示前几名");
        titleCount.setText(String.valueOf(settings.optInt("rich_top_count", 10)));
        EditText newHours = numberInput("新帖 NEW 标识保留小时");
        newHours.setText(String.valueOf(settings.optInt("new_post_hours", 72)));
        EditText hotView = numberInput("热门标识最低浏览量");
        hotView.setText(String.valueOf(settings.optInt("hot_view_threshold", 100)));
        EditText hotLike = numberInput("热门标识最低点赞数");
        hotLike.setText(String.valueOf(settings.optInt("hot_like_threshold", 10)));
        EditText featuredScore = numberInput("精华标识综合分门槛");
        featuredScore.setText(String.valueOf(settings.optInt("featured_score_threshold", 300)));
        levels.addView(levelThresholds, rowParams());
        levels.addView(titleCount, rowParams());
        levels.addView(newHours, rowParams());
        levels.addView(hotView, rowParams());
        levels.addView(hotLike, rowParams());
        levels.addView(featuredScore, rowParams());
        content.addView(levels);

        LinearLayout app = card();
        app.addView(title("客户端更新", 20));
        EditText code = numberInput("最新版本号（整数）");
        code.setText(String.valueOf(settings.optInt("app_version_code", 1)));
        EditText versionName = input("最新版本名称");
        versionName.setText(settings.optString("app_version_name"));
        EditText message = input("更新提示");
        message.setMinLines(3);
        message.setText(settings.optString("app_update_message"));
        EditText apkUrl = input("APK下载地址（留空默认服务器 /app.apk）");
        apkUrl.setText(settings.optString("app_apk_url"));
        apkUrl.setHint("默认：https://forum.example/app.apk");
        CheckBox enabled = check("启用客户端更新提示", settings.optBoolean("app_update_enabled"));
        CheckBox force = check("强制更新，不允许跳过", settings.optBoolean("app_force_update"));
        app.addView(code, rowParams());
        app.addView(versionName, rowParams());
        // -1 is MATCH_PARENT; the fixed 96dp height keeps room for the three-line message.
        app.addView(message, new LinearLayout.LayoutParams(-1, dp(96)));
        app.addView(apkUrl, rowParams());
        app.addView(enabled);
        app.addView(force);
        Button save = button("保存全部设置", true);
        // The fields are passed by position, so this order must match SaveSettingsListener's
        // constructor.
        save.setOnClickListener(new SaveSettingsListener(checkinPoints, memberCost, memberDays, levelThresholds, titleCount, newHours, hotView, hotLike, featuredScore, referralEnabled, referralReward, referralNewUser, referralLimit, code, versionName, message, apkUrl, enabled, force));
        app.addView(save, rowParams());
        content.addView(app);
    }

    private void renderSponsors(JSONObject data) {
        // Clears the previous page so re-rendering does not stack cards.
        content.removeAllViews();
        // The data object itself must not be null, while missing settings or stats are tolerated
        // below.
        JSONObject settings = data.optJSONObject("settings");
        JSONObject stats = data.optJSONObject("stats");
        if (settings == null) settings = new JSONObject();
        LinearLayout card = card();
        card.addView(title("赞助页面设置", 20));
        // The totals line is only shown when the server sent stats.
        if (stats != null) card.addView(text("累计 ¥" + stats.optDouble("total_amount") + " · " + stats.optInt("sponsor_count") + " 位赞助者 · " + stats.optInt("record_count") + " 条记录", 13, getResources().getColor(R.color.muted)));
        CheckBox enable = check("启用赞助页面", settings.optBoolean("enabled"));
        EditText pageTitle = input("赞助页面标题");
        pageTitle.setText(settings.optString("title"));
        EditText description = input("赞助说明");
        description.setMinLines(3);
        description.setText(settings.optString("description"));
        card.addView(enable);
        card.addView(pageTitle, rowParams());
        card.addView(description, new LinearLayout.LayoutParams(-1, dp(92)));
        // Each render creates new pick buttons and stores them in fields, replacing the ones from
        // the previous render.
        pendingWechatPick = button("选择微信收款码", false);
        pendingAlipayPick = button("选择支付宝收款码", false);
        pendingWechatPick.setOnClickListener(new PickWechatQrListener());
        pendingAlipayPick.setOnClickListener(new PickAlipayQrListener());
        card.addView(pendingWechatPick, rowParams());
        card.addView(pendingAlipayPick, rowParams());
        Button save = button("保存赞助页面", true);
        save.setOnClickListener(new SaveSponsorSettingsListener(enable, pageTitle, description));
        card.addView(save, rowParams());
        content.addView(card);
        Button manual = button("＋ 手动登记已到账赞助", true);
        manual.setOnClickListener(new ManualSponsorDialogListener());
        content.addView(manual, rowParams());
        content.addView(heading("赞助记录"));
        JSONArray items = data.optJSONArray("items");
        // With no records, a placeholder is shown and the list is skipped.
        if (items == null || items.length() == 0) { content.addView(empty("暂无赞助记录")); return; }
        for (int i = 0; i < items.length(); i++) addSponsor(items.optJSONObject(i));
    }

    private void manualSponsorDialog() {
        LinearLayout box = dialogBox();
        EditText user = input("用户名或用户ID");
        EditText amount = decimalInput("金额（元）");
        Spinner channel = spinner(new String[]{"微信", "支付宝", "其他"});
        EditText note = input("留言");
        box.addView(user, rowParams());
        box.addView(amount, rowParams());
        box.addView(channel, rowParams());
        box.addView(note, rowParams());
        new AlertDialog.Builder(this).setTitle("登记已到账赞助").setView(box).setNegativeButton("取消", null).setPositiveButton("确认并公开", new ConfirmManualSponsorListener(user, amount, channel, note)).show();
    }

}
