package com.ixronor.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdminPanelActivity extends BaseActivity {
    private LinearLayout content;
    private boolean loading;

    /**
     * Sends the chosen sponsor operation together with the admin note once the dialog is
     * confirmed.
     */
    class SponsorReviewConfirmListener implements DialogInterface.OnClickListener {
        private final JSONObject sponsor;
        private final String operation;
        private final EditText note;

        SponsorReviewConfirmListener(JSONObject sponsor, String operation, EditText note) {
            this.sponsor = sponsor;
            this.operation = operation;
            this.note = note;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            try {
                JSONObject request = body("sponsor_review");
                // optInt gives 0 when the record has no id.
                request.put("id", sponsor.optInt("id"));
                request.put("operation", operation);
                // The note is read when the button is clicked, not when the dialog is built. A
                // blank field sends an empty string.
                request.put("note", note.getText().toString());
                post(request, true);
            } catch (Exception error) {
                showError(error);
            }
        }
    }

    class SponsorApproveListener implements View.OnClickListener {
        private final JSONObject sponsor;

        SponsorApproveListener(JSONObject sponsor) {
            this.sponsor = sponsor;
        }

        @Override
        public void onClick(View view) {
            reviewSponsor(sponsor, "approve");
        }
    }

    class SponsorRejectListener implements View.OnClickListener {
        private final JSONObject sponsor;

        SponsorRejectListener(JSONObject sponsor) {
            this.sponsor = sponsor;
        }

        @Override
        public void onClick(View view) {
            reviewSponsor(sponsor, "reject");
        }
    }

    class SponsorDeleteListener implements View.OnClickListener {
        private final JSONObject sponsor;

        SponsorDeleteListener(JSONObject sponsor) {
            this.sponsor = sponsor;
        }

        @Override
        public void onClick(View view) {
            reviewSponsor(sponsor, "delete");
        }
    }

    class LotteryAddListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // A null item opens the dialog in create mode.
            lotteryDialog((JSONObject) null);
        }
    }

    class LotteryEditListener implements View.OnClickListener {
        private final JSONObject item;

        LotteryEditListener(JSONObject item) {
            this.item = item;
        }

        @Override
        public void onClick(View view) {
            lotteryDialog(item);
        }
    }

    class LotteryToggleListener implements View.OnClickListener {
        private final JSONObject item;

        LotteryToggleListener(JSONObject item) {
            this.item = item;
        }

        @Override
        public void onClick(View view) {
            // A lottery whose status is anything other than "active" is sent active=true,
            // including "closed", "ended" and an empty status. Only an "active" lottery is sent
            // active=false.
            lotteryToggle(item, !"active".equals(item.optString("status")));
        }
    }

    class LotteryDrawListener implements View.OnClickListener {
        private final JSONObject item;

        LotteryDrawListener(JSONObject item) {
            this.item = item;
        }

        @Override
        public void onClick(View view) {
            lotteryDraw(item);
        }
    }

    class LotteryDeleteListener implements View.OnClickListener {
        private final JSONObject item;

        LotteryDeleteListener(JSONObject item) {
            this.item = item;
        }

        @Override
        public void onClick(View view) {
            lotteryDelete(item);
        }
    }

    /**
     * Sends the draw request only after the confirmation dialog is accepted.
     */
    class LotteryDrawConfirmListener implements DialogInterface.OnClickListener {
        private final JSONObject item;

        LotteryDrawConfirmListener(JSONObject item) {
            this.item = item;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            try {
                JSONObject request = body("lottery_draw");
                request.put("id", item.optInt("id"));
                post(request, true);
            } catch (Exception error) {
                showError(error);
            }
        }
    }

    /**
     * A null sponsor entry is ignored.
     */
    private void addSponsor(JSONObject sponsor) {
        if (sponsor == null) {
            return;
        }
        JSONObject user = sponsor.optJSONObject("user");
        LinearLayout box = card();
        // When the user object is missing, a placeholder nickname is used instead.
        String nickname = user == null ? "未知用户" : user.optString("nickname");
        // optDouble gives NaN for a missing amount, and that prints as "NaN".
        box.addView(title(new StringBuffer().append(new StringBuffer().append(nickname).append(" · ¥").toString()).append(sponsor.optDouble("amount")).toString(), 17));
        String channel = channelText(sponsor.optString("channel"));
        String status = sponsorStatusText(sponsor.optString("status"));
        // Builds the first part of the meta line. For id 12 on wechat it gives "#12 · 微信 · ", and
        // the status is appended after it.
        String meta = new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(new StringBuffer().append("#").append(sponsor.optInt("id")).toString()).append(" · ").toString()).append(channel).toString()).append(" · ").toString();
        box.addView(text(meta + status + " · " + sponsor.optString("created_at") + "\n" + safeText(sponsor.optString("message"), "无留言"), 13, getResources().getColor(R.color.muted)));
        LinearLayout actions = actionRow();
        // A pending or rejected record shows both approve and reject. An approved record hides
        // approve, and a rejected one hides reject. Delete is always offered.
        if (!"approved".equals(sponsor.optString("status"))) {
            actions.addView(smallButton("确认到账", false, new SponsorApproveListener(sponsor)));
        }
        if (!"rejected".equals(sponsor.optString("status"))) {
            actions.addView(smallButton("驳回", false, new SponsorRejectListener(sponsor)));
        }
        actions.addView(smallButton("删除", true, new SponsorDeleteListener(sponsor)));
        box.addView(actions);
        content.addView(box);
    }

    /**
     * The delete operation gets a different title but the same note field and request as approve
     * and reject.
     */
    private void reviewSponsor(JSONObject sponsor, String operation) {
        String titleText = "delete".equals(operation) ? "删除赞助记录" : "处理赞助记录";
        EditText note = input("管理员备注（可选）");
        new AlertDialog.Builder(this).setTitle(titleText).setView(note).setNegativeButton("取消", null).setPositiveButton("确认", new SponsorReviewConfirmListener(sponsor, operation, note)).show();
    }

    /**
     * Channels other than wechat and alipay, including an empty one, show as "other".
     */
    private String channelText(String value) {
        if ("wechat".equals(value)) return "微信";
        if ("alipay".equals(value)) return "支付宝";
        return "其他";
    }

    /**
     * Any status other than approved or rejected, including an empty one, shows as pending.
     */
    private String sponsorStatusText(String value) {
        if ("approved".equals(value)) return "已确认";
        if ("rejected".equals(value)) return "已驳回";
        return "待确认";
    }

    private void renderSecurity(JSONObject response) {
        // Clearing first makes each render replace the previous screen instead of adding to it.
        content.removeAllViews();
        JSONObject settings = response.optJSONObject("settings");
        // When settings are missing, an empty object is used so that every field falls back to its
        // opt default. The port becomes 587, trusted days 30 and code expiry 5 minutes.
        if (settings == null) {
            settings = new JSONObject();
        }
        LinearLayout box = card();
        box.addView(title("SMTP 与异地登录保护", 20));
        CheckBox smtp = check("启用 SMTP 发信", settings.optBoolean("smtp_enabled"));
        EditText host = input("SMTP 主机");
        host.setText(settings.optString("smtp_host"));
        EditText port = numberInput("端口");
        port.setText(String.valueOf(settings.optInt("smtp_port", 587)));
        Spinner encryption = spinner(new String[]{"STARTTLS", "SSL/TLS", "不加密"});
        // These indexes must match the order of the array above. "ssl" maps to 1 and "none" maps
        // to 2. Any other value, including a missing one, falls back to 0 (STARTTLS).
        encryption.setSelection("ssl".equals(settings.optString("smtp_encryption")) ? 1 : "none".equals(settings.optString("smtp_encryption")) ? 2 : 0);
        EditText username = input("SMTP 用户名");
        username.setText(settings.optString("smtp_username"));
        // The password is never filled in from settings. Only the hint changes when
        // smtp_password_saved is true.
        EditText password = input(settings.optBoolean("smtp_password_saved") ? "密码已保存，留空保持不变" : "SMTP 密码或授权码");
        // 129 is TYPE_CLASS_TEXT (1) plus TYPE_TEXT_VARIATION_PASSWORD (128), so typed characters
        // are masked.
        password.setInputType(129);
        EditText fromEmail = input("发件邮箱");
        fromEmail.setText(settings.optString("smtp_from_email"));
        EditText fromName = input("发件名称");
        fromName.setText(settings.optString("smtp_from_name"));
        EditText trustedDays = numberInput("可信设备有效天数");
        trustedDays.setText(String.valueOf(settings.optInt("trusted_device_days", 30)));
        EditText codeExpiry = numberInput("验证码有效分钟");
        codeExpiry.setText(String.valueOf(settings.optInt("email_code_expiry_minutes", 5)));
        CheckBox emailSecurity = check("启用新设备/异地登录邮箱验证码", settings.optBoolean("email_security_enabled"));
        box.addView(smtp);
        box.addView(host, rowParams());
        box.addView(port, rowParams());
        box.addView(encryption, rowParams());
        box.addView(username, rowParams());
        box.addView(password, rowParams());
        box.addView(fromEmail, rowParams());
        box.addView(fromName, rowParams());
        box.addView(trustedDays, rowParams());
        box.addView(codeExpiry, rowParams());
        box.addView(emailSecurity);
        Button save = button("保存邮箱安全设置", true);
        save.setOnClickListener(new SecuritySaveListener(smtp, host, port, encryption, username, password, fromEmail, fromName, trustedDays, codeExpiry, emailSecurity));
        box.addView(save, rowParams());
        content.addView(box);
        content.addView(heading("最近安全事件"));
        JSONArray events = response.optJSONArray("events");
        // A null or empty event list shows the placeholder and stops here.
        if (events == null || events.length() == 0) {
            content.addView(empty("暂无安全事件"));
            return;
        }
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.optJSONObject(i);
            // Entries that are not JSON objects are skipped.
            if (event == null) continue;
            LinearLayout item = card();
            item.addView(title(safeText(event.optString("type"), "安全事件"), 15));
            item.addView(text(new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(formatObject(event.opt("details"))).append("\n").toString()).append(event.optString("created_at")).toString()).append(" · 用户 #").toString()).append(event.optInt("user_id")).toString()).append(" · ").toString() + event.optString("ip"), 12, getResources().getColor(R.color.muted)));
            content.addView(item);
        }
    }

    private void renderLotteries(JSONArray lotteries) {
        content.removeAllViews();
        LinearLayout box = card();
        box.addView(title("社区抽奖", 20));
        box.addView(text("创建免费参与的抽奖活动，开奖时由服务器随机选择中奖用户。", 13, getResources().getColor(R.color.muted)));
        Button add = button("新增抽奖", true);
        add.setOnClickListener(new LotteryAddListener());
        box.addView(add, rowParams());
        content.addView(box);
        if (lotteries == null || lotteries.length() == 0) {
            content.addView(empty("还没有抽奖活动"));
            return;
        }
        for (int i = 0; i < lotteries.length(); i++) {
            addLottery(lotteries.optJSONObject(i));
        }
    }

    /**
     * A null entry in the list is skipped.
     */
    private void addLottery(JSONObject item) {
        if (item == null) {
            return;
        }
        LinearLayout box = card();
        String status = item.optString("status");
        box.addView(title(item.optString("title", "社区抽奖"), 18));
        // The deadline line is added only when ends_at is non-empty.
        String detail = new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(new StringBuffer().append("奖品：").append(item.optString("prize")).toString()).append("\n参与 ").toString()).append(item.optInt("entry_count")).toString()).append(" 人 · 中奖名额 ").toString()).append(item.optInt("winner_count")).toString()).append(" · ").toString() + lotteryStatus(status) + (item.optString("ends_at").length() > 0 ? new StringBuffer().append("\n截止 ").append(item.optString("ends_at")).toString() : "");
        box.addView(text(detail, 13, getResources().getColor(R.color.muted)));
        String description = item.optString("description");
        if (description.length() > 0) {
            box.addView(text(description, 14, getResources().getColor(R.color.text)));
        }
        JSONArray winners = item.optJSONArray("winners");
        if (winners != null && winners.length() > 0) {
            StringBuilder winnerText = new StringBuilder();
            for (int i = 0; i < winners.length(); i++) {
                JSONObject winner = winners.optJSONObject(i);
                if (winner == null) continue;
                // The separator is added only between names. Skipped null entries therefore never
                // leave a doubled or leading separator.
                if (winnerText.length() > 0) winnerText.append("、");
                winnerText.append(winner.optString("nickname"));
            }
            box.addView(text(new StringBuffer().append("中奖用户：").append(winnerText).toString(), 14, getResources().getColor(R.color.success)));
        }
        LinearLayout actions = actionRow();
        // A drawn lottery can only be deleted. Editing, toggling and drawing again are not offered
        // once it is drawn.
        if (!"drawn".equals(status)) {
            actions.addView(smallButton("编辑", false, new LotteryEditListener(item)));
            actions.addView(smallButton("active".equals(status) ? "关闭" : "开启", false, new LotteryToggleListener(item)));
            actions.addView(smallButton("开奖", false, new LotteryDrawListener(item)));
        }
        actions.addView(smallButton("删除", true, new LotteryDeleteListener(item)));
        box.addView(actions);
        content.addView(box);
    }

    private void lotteryDialog(JSONObject item) {
        LinearLayout box = dialogBox();
        EditText title = input("抽奖标题");
        EditText prize = input("奖品名称");
        EditText count = numberInput("中奖人数");
        EditText ends = input("结束时间 YYYY-MM-DD HH:mm:ss（可留空）");
        EditText description = input("活动说明");
        description.setMinLines(4);
        // 48 is Gravity.TOP, so text starts at the top of the multi-line box.
        description.setGravity(48);
        // A new lottery starts checked. An existing one starts checked only if it is currently
        // "active".
        CheckBox active = check("立即开放参与", item == null || "active".equals(item.optString("status")));
        if (item != null) {
            title.setText(item.optString("title"));
            prize.setText(item.optString("prize"));
            // A missing winner_count shows as 1, which matches the value a new lottery gets below.
            count.setText(String.valueOf(item.optInt("winner_count", 1)));
            ends.setText(item.optString("ends_at"));
            description.setText(item.optString("description"));
        } else {
            count.setText("1");
        }
        box.addView(title, rowParams());
        box.addView(prize, rowParams());
        box.addView(count, rowParams());
        box.addView(ends, rowParams());
        // -1 is MATCH_PARENT, and the height is fixed at 130dp.
        box.addView(description, new LinearLayout.LayoutParams(-1, dp(130)));
        box.addView(active);
        new AlertDialog.Builder(this).setTitle(item == null ? "新增抽奖" : "编辑抽奖").setView(box).setNegativeButton("取消", null).setPositiveButton("保存", new LotteryDialogSaveListener(item, title, prize, count, ends, description, active)).show();
    }

    private void lotteryToggle(JSONObject item, boolean active) {
        try {
            JSONObject request = body("lottery_toggle");
            request.put("id", item.optInt("id"));
            request.put("active", active);
            post(request, true);
        } catch (Exception error) {
            showError(error);
        }
    }

    private void lotteryDraw(JSONObject item) {
        // The counts come from the item as it was when the list was last rendered, not from a
        // fresh fetch.
        new AlertDialog.Builder(this).setTitle("确认开奖").setMessage(new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(new StringBuffer().append("将从 ").append(item.optInt("entry_count")).toString()).append(" 名参与者中随机抽取 ").toString()).append(item.optInt("winner_count")).toString()).append(" 人。开奖后不能修改。").toString()).setNegativeButton("取消", null).setPositiveButton("立即开奖", new LotteryDrawConfirmListener(item)).show();
    }

    private void lotteryDelete(JSONObject item) {
        new AlertDialog.Builder(this).setTitle("删除抽奖").setMessage(new StringBuffer().append("确定删除“").append(item.optString("title")).toString() + "”及全部参与记录吗？").setNegativeButton("取消", null).setPositiveButton("删除", new LotteryDeleteConfirmListener(item)).show();
    }

    private String lotteryStatus(String status) {
        if ("drawn".equals(status)) return "已开奖";
        if ("ended".equals(status)) return "待开奖";
        if ("closed".equals(status)) return "已关闭";
        // Unknown or empty statuses show as in progress.
        return "进行中";
    }

    private void loadStoreSection() {
        // While loading is set, a repeat request is dropped. The flag is set before the thread
        // starts, so a second tap cannot start another load.
        if (loading) return;
        setLoading(true);
        new Thread(new StoreLoadTask()).start();
    }

    private void saveStorePointsRate(int pointsPerAmount) {
        // The same loading guard as the store load applies here. A rate save is dropped while any
        // load or save is still running.
        if (loading) return;
        setLoading(true);
        new Thread(new SavePointsRateTask(pointsPerAmount)).start();
    }

}
