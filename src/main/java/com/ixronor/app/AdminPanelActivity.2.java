package com.ixronor.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdminPanelActivity extends BaseActivity {
    private LinearLayout content;

    private EditText searchInput;
    private Spinner filterSpinner;
    private boolean loading;
    private boolean hasMore;
    private int postStatusIndex;
    private int userStatusIndex;
    private int page = 1;
    private String userQuery = "";

    private void renderUsers(JSONArray users, JSONObject meta, boolean append) {
        // A fresh render rebuilds the search card, which replaces searchInput and filterSpinner;
        // the search listener always reads the newest widgets.
        if (!append) {
            content.removeAllViews();
            renderUserSearch();
        }
        if (users == null || users.length() == 0) {
            // The empty message only appears on a fresh render; an appended page with no users
            // adds nothing.
            if (!append) content.addView(empty("没有找到用户"));
        } else {
            for (int i = 0; i < users.length(); i++) {
                addUser(users.optJSONObject(i));
            }
        }
        // A missing meta object counts as no more pages, so no load-more button is added.
        hasMore = meta != null && meta.optBoolean("has_more");
        // The next page to request is the server's reported page plus one; a reply of page 2 makes
        // the next load ask for page 3. Without meta, the page is left unchanged.
        page = meta == null ? page : meta.optInt("page", page) + 1;
        if (hasMore) addLoadMore(new LoadMoreUsersClickListener());
    }

    private void renderUserSearch() {
        LinearLayout card = card();
        card.addView(title("搜索与筛选", 18));
        searchInput = input("用户名、昵称、邮箱、ID、称号或QQ");
        card.addView(searchInput, rowParams());
        filterSpinner = spinner(new String[]{"全部用户", "正常账号", "已封禁", "开发者", "审核员", "未绑定邮箱", "邮箱未验证", "已删除账号"});
        // This restores the filter chosen in the last search so a rebuilt card keeps it.
        filterSpinner.setSelection(userStatusIndex);
        card.addView(filterSpinner, rowParams());
        searchInput.setText(userQuery);
        Button search = button("搜索用户", true);
        search.setOnClickListener(new UserSearchClickListener());
        card.addView(search, rowParams());
        content.addView(card);
    }

    private void addUser(final JSONObject user) {
        // This skips array entries that are not JSON objects, since optJSONObject gives null for
        // them.
        if (user == null) return;
        LinearLayout card = card();
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(UiUtil.avatar(this, user, 48));
        LinearLayout info = new LinearLayout(this); info.setOrientation(LinearLayout.VERTICAL); info.setPadding(dp(12), 0, 0, 0);
        row.addView(info, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        info.addView(title(user.optString("nickname") + "  #" + user.optInt("id"), 17));
        info.addView(text("@" + user.optString("username") + " · " + user.optString("badge_text", "普通用户"), 12, getResources().getColor(R.color.muted)));
        card.addView(row);
        // A deleted account shows as deleted even if it is also flagged banned.
        String status = user.optBoolean("deleted") ? "已删除" : (user.optBoolean("is_banned") ? "已封禁" : "正常");
        TextView stats = text("积分：" + user.optInt("points") + " · 状态：" + status + "\n邮箱：" + safeText(user.optString("email"), "未绑定") + "\n称号：" + safeText(user.optString("title"), "无"), 13, getResources().getColor(R.color.text));
        stats.setPadding(0, dp(10), 0, dp(4));
        card.addView(stats);
        // Deleted accounts get no action row, only the info card.
        if (user.optBoolean("deleted")) {
            content.addView(card);
            return;
        }
        LinearLayout actions = actionRow();
        actions.addView(smallButton("编辑", false, new EditUserClickListener(user)));
        // Admin accounts get no ban/unban or delete button; edit and device logout stay available.
        if (!user.optBoolean("is_admin")) actions.addView(smallButton(user.optBoolean("is_banned") ? "解封" : "封禁", false, new BanToggleClickListener(user)));
        actions.addView(smallButton("退出设备", false, new LogoutDevicesClickListener(user)));
        if (!user.optBoolean("is_admin")) {
            actions.addView(smallButton("删除", true, new DeleteUserClickListener(user)));
        }
        card.addView(actions);
        content.addView(card);
    }

    private void editUserDialog(final JSONObject user) {
        LinearLayout box = dialogBox();
        final EditText title = input("称号"); title.setText(user.optString("title"));
        box.addView(label("用户称号")); box.addView(title, rowParams());
        final EditText points = numberInput("积分"); points.setText(String.valueOf(user.optInt("points")));
        box.addView(label("积分（保存后自动重新计算等级）")); box.addView(points, rowParams());
        final CheckBox vipBadge = check("显示 VIP 徽章", user.optBoolean("vip_badge_manual", false));
        box.addView(vipBadge);
        final CheckBox review = check("允许审核帖子", user.optBoolean("can_review_posts"));
        // The review permission cannot be changed for admins, though its current value is still
        // shown.
        review.setEnabled(!user.optBoolean("is_admin"));
        box.addView(review);
        new AlertDialog.Builder(this).setTitle("编辑 " + user.optString("nickname")).setView(box)
                .setNegativeButton("取消", null).setPositiveButton("保存", new SaveUserEditListener(user, title, points, vipBadge, review)).show();
    }

    private void banUserDialog(final JSONObject user) {
        LinearLayout box = dialogBox();
        final EditText days = numberInput("封禁天数，0为永久"); days.setText("7"); final EditText reason = input("封禁原因");
        box.addView(days, rowParams()); box.addView(reason, rowParams());
        new AlertDialog.Builder(this).setTitle("封禁 " + user.optString("nickname")).setView(box)
                .setNegativeButton("取消", null).setPositiveButton("确认封禁", new ConfirmBanUserListener(user, days, reason)).show();
    }

    private void unbanUser(final JSONObject user) {
        new AlertDialog.Builder(this).setTitle("解除封禁").setMessage("确定解除“" + user.optString("nickname") + "”的封禁吗？")
                .setNegativeButton("取消", null).setPositiveButton("解除", new ConfirmUnbanUserListener(user)).show();
    }

    private void confirmUserLogout(final JSONObject user) {
        new AlertDialog.Builder(this).setTitle("退出全部设备").setMessage("确定让“" + user.optString("nickname") + "”的全部设备立即退出吗？")
                .setNegativeButton("取消", null).setPositiveButton("确定", new ConfirmLogoutDevicesListener(user)).show();
    }

    private void deleteUserDialog(final JSONObject user) {
        LinearLayout box = dialogBox();
        TextView warning = text("这是不可恢复的账号删除操作。请输入用户名确认：" + user.optString("username"), 13, getResources().getColor(R.color.danger));
        box.addView(warning);
        final EditText confirm = input("输入用户名"); final EditText reason = input("删除原因（可选）");
        box.addView(confirm, rowParams()); box.addView(reason, rowParams());
        new AlertDialog.Builder(this).setTitle("永久删除用户").setView(box)
                .setNegativeButton("取消", null).setPositiveButton("永久删除", new ConfirmDeleteUserListener(user, confirm, reason)).show();
    }

    private void loadPosts(boolean append) {
        // This returns early while a load is already in progress, so repeated taps do not start
        // overlapping requests.
        if (loading) return;
        // A non-append load starts again from page 1 and assumes more pages until the reply says
        // otherwise.
        if (!append) {
            page = 1;
            hasMore = true;
        }
        String q = postQuery;
        String status = postStatusCode(postStatusIndex);

        try {
            StringBuilder url = new StringBuilder();
            request(url
                    .append("admin_native.php?action=posts&page=")
                    .append(page)
                    .append("&per_page=12&q=")
                    .append(URLEncoder.encode(q, "UTF-8"))
                    .append("&status=")
                    .append(status)
                    .toString(), new PostsRenderHandler(append));
        } catch (Exception e) { showError(e); }
    }

    private String postStatusCode(int index) {
        // This order must match the filter spinner entries in renderPostSearch: all, pending,
        // approved, rejected.
        String[] codes = new String[]{"all", "pending", "approved", "rejected"};
        // The index is clamped into the code list, so -1 gives "all" and 9 gives "rejected".
        return codes[Math.max(0, Math.min(index, codes.length - 1))];
    }

    private String postStatusText(String s) {
        // Any unrecognised or empty status is shown as pending review.
        return "approved".equals(s) ? "已通过" : "rejected".equals(s) ? "已驳回" : "deleted".equals(s) ? "已删除" : "待审核";
    }

    private void renderPosts(JSONArray posts, JSONObject meta, boolean append) {
        if (!append) { content.removeAllViews(); renderPostSearch(); }
        if (posts == null || posts.length() == 0) { if (!append) content.addView(empty("没有找到帖子")); }
        else for (int i = 0; i < posts.length(); i++) addPost(posts.optJSONObject(i));
        // Same paging rule as renderUsers: a missing meta ends paging, otherwise the next page is
        // the reported page plus one.
        hasMore = meta != null && meta.optBoolean("has_more");
        page = meta == null ? page : meta.optInt("page", page) + 1;
        if (hasMore) addLoadMore(new LoadMorePostsClickListener());
    }

    private void renderPostSearch() {
        LinearLayout card = card();
        card.addView(title("搜索帖子", 18));
        searchInput = input("标题、正文、作者、板块或帖子ID");
        card.addView(searchInput, rowParams());
        filterSpinner = spinner(new String[]{"全部帖子", "待审核", "已通过", "已驳回"});
        filterSpinner.setSelection(postStatusIndex);
        card.addView(filterSpinner, rowParams());
        searchInput.setText(postQuery);
        Button search = button("搜索帖子", true);
        search.setOnClickListener(new PostSearchClickListener());
        card.addView(search, rowParams());
        content.addView(card);
    }

    private void addPost(final JSONObject post) {
        if (post == null) return;
        JSONObject author = post.optJSONObject("author");
        JSONObject board = post.optJSONObject("board");
        LinearLayout card = card();
        card.addView(text("#" + post.optInt("id") + " · " + (author == null ? "未知用户" : author.optString("nickname")) + " · " + (board == null ? "未知板块" : board.optString("name")) + " · " + postStatusText(post.optString("status")) + (post.optBoolean("is_featured") ? " · 精华" : ""), 12, getResources().getColor(R.color.muted)));
        TextView heading = title(post.optString("title", "未命名帖子"), 18);
        heading.setPadding(0, dp(8), 0, 0); card.addView(heading);
        String body = post.optString("text");
        // Long bodies are cut to 260 characters plus an ellipsis; a 300-character body shows its
        // first 260 characters and "…".
        if (body.length() > 260) body = body.substring(0, 260) + "…";
        // An empty body adds no excerpt view at all.
        if (body.length() > 0) { TextView excerpt = text(body, 14, getResources().getColor(R.color.text)); excerpt.setPadding(0, dp(8), 0, 0); card.addView(excerpt); }
        String note = post.optString("review_note");
        if (note.length() > 0) card.addView(text("审核备注：" + note, 12, getResources().getColor(R.color.danger)));
        LinearLayout row1 = actionRow();
        row1.addView(smallButton("查看", false, new ViewPostClickListener(post)));
        row1.addView(smallButton("通过", false, new ApprovePostClickListener(post)));
        row1.addView(smallButton("驳回", false, new RejectPostClickListener(post)));
        card.addView(row1);
        LinearLayout row2 = actionRow();
        // The toggle label follows featured_override, not is_featured, so a post featured without
        // an override still offers "设为精华".
        boolean forced = post.optInt("featured_override", 0) > 0;
        row2.addView(smallButton(forced ? "取消精华" : "设为精华", false, new FeatureToggleClickListener(post, forced)));
        row2.addView(smallButton("删除", true, new DeletePostClickListener(post)));
        card.addView(row2);
        content.addView(card);
    }

    private void postAction(JSONObject post, String action) {
        // The post's id and the chosen operation name are sent as post_id and operation.
        try { JSONObject body = body("post_action"); body.put("post_id", post.optInt("id")); body.put("operation", action); post(body, true); } catch (Exception e) { showError(e); }
    }
    private void rejectPostDialog(final JSONObject post) {
        final EditText reason = input("驳回原因");
        new AlertDialog.Builder(this).setTitle("驳回帖子").setView(reason).setNegativeButton("取消", null).setPositiveButton("驳回", new ConfirmRejectPostListener(post, reason)).show();
    }

    class LoadMoreUsersClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) { removeLoadMore(); loadUsers(true); }
    }

    class UserSearchClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The trimmed query and the filter position are stored so the rebuilt search card can
            // show them again.
            userQuery = searchInput.getText().toString().trim();
            userStatusIndex = filterSpinner.getSelectedItemPosition();
            loadUsers(false);
        }
    }

    class EditUserClickListener implements View.OnClickListener {
        private final JSONObject user;

        EditUserClickListener(JSONObject user) {
            this.user = user;
        }

        @Override
        public void onClick(View v) { editUserDialog(user); }
    }

    class BanToggleClickListener implements View.OnClickListener {
        private final JSONObject user;

        BanToggleClickListener(JSONObject user) {
            this.user = user;
        }

        @Override
        public void onClick(View v) { if (user.optBoolean("is_banned")) unbanUser(user); else banUserDialog(user); }
    }

    class LogoutDevicesClickListener implements View.OnClickListener {
        private final JSONObject user;

        LogoutDevicesClickListener(JSONObject user) {
            this.user = user;
        }

        @Override
        public void onClick(View v) { confirmUserLogout(user); }
    }

    class DeleteUserClickListener implements View.OnClickListener {
        private final JSONObject user;

        DeleteUserClickListener(JSONObject user) {
            this.user = user;
        }

        @Override
        public void onClick(View v) { deleteUserDialog(user); }
    }

    class ConfirmBanUserListener implements DialogInterface.OnClickListener {
        private final JSONObject user;
        private final EditText days;
        private final EditText reason;

        ConfirmBanUserListener(JSONObject user, EditText days, EditText reason) {
            this.user = user;
            this.days = days;
            this.reason = reason;
        }

        @Override
        public void onClick(DialogInterface d, int w) {
            try {
                JSONObject body = body("user_ban");
                body.put("user_id", user.optInt("id"));
                // The value 7 is passed as the fallback, matching the dialog's prefilled value.
                body.put("days", integer(days, 7));
                // The reason is sent as typed, untrimmed and possibly empty.
                body.put("reason", reason.getText().toString());
                post(body, true);
            } catch (Exception e) {
                showError(e);
            }
        }
    }

    class ConfirmUnbanUserListener implements DialogInterface.OnClickListener {
        private final JSONObject user;

        ConfirmUnbanUserListener(JSONObject user) {
            this.user = user;
        }

        @Override
        public void onClick(DialogInterface d, int w) {
            try {
                JSONObject body = body("user_unban");
                body.put("user_id", user.optInt("id"));
                post(body, true);
            } catch (Exception e) {
                showError(e);
            }
        }
    }

    class ConfirmLogoutDevicesListener implements DialogInterface.OnClickListener {
        private final JSONObject user;

        ConfirmLogoutDevicesListener(JSONObject user) {
            this.user = user;
        }

        @Override
        public void onClick(DialogInterface d, int w) {
            try {
                JSONObject body = body("user_logout");
                body.put("user_id", user.optInt("id"));
                post(body, false);
            } catch (Exception e) {
                showError(e);
            }
        }
    }

}
