package com.ixronor.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.view.View;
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
    private LinearLayout content;
    private byte[] pendingBoardImage;
    private Button pendingBoardPick;

    class DeletePostConfirmListener implements DialogInterface.OnClickListener {
        private final AdminPanelActivity owner = AdminPanelActivity.this;
        private final JSONObject post;

        @Override
        public void onClick(DialogInterface dialog, int which) {
            try {
                JSONObject object = owner.body("post_action");
                // optInt yields 0 when the post has no id, and that 0 is still sent.
                object.put("post_id", post.optInt("id"));
                object.put("operation", "delete");
                owner.post(object, true);
            } catch (Exception e) {
                owner.showError(e);
            }
        }

        DeletePostConfirmListener(JSONObject object) {
            post = object;
        }
    }

    class NewBoardClickListener implements View.OnClickListener {
        private final AdminPanelActivity owner = AdminPanelActivity.this;

        @Override
        public void onClick(View v) {
            owner.boardDialog((JSONObject) null);
        }
    }

    class EditBoardClickListener implements View.OnClickListener {
        private final AdminPanelActivity owner = AdminPanelActivity.this;
        private final JSONObject board;

        @Override
        public void onClick(View v) {
            owner.boardDialog(board);
        }

        EditBoardClickListener(JSONObject object) {
            board = object;
        }
    }

    class DeleteBoardClickListener implements View.OnClickListener {
        private final AdminPanelActivity owner = AdminPanelActivity.this;
        private final JSONObject board;

        @Override
        public void onClick(View v) {
            owner.deleteBoard(board);
        }

        DeleteBoardClickListener(JSONObject object) {
            board = object;
        }
    }

    class PickBoardImageClickListener implements View.OnClickListener {
        private final AdminPanelActivity owner = AdminPanelActivity.this;

        @Override
        public void onClick(View v) {
            // request code for the board image picker
            owner.pickImage(9201);
        }
    }

    class BoardDeleteConfirmListener implements DialogInterface.OnClickListener {
        private final AdminPanelActivity owner = AdminPanelActivity.this;
        private final JSONObject board;

        @Override
        public void onClick(DialogInterface dialog, int which) {
            try {
                JSONObject body = owner.body("board_delete");
                // As with posts, a board without an id sends id 0.
                body.put("id", board.optInt("id"));
                owner.post(body, true);
            } catch (Exception e) {
                owner.showError(e);
            }
        }

        BoardDeleteConfirmListener(JSONObject object) {
            board = object;
        }
    }

    class NewCommunityAnnouncementClickListener implements View.OnClickListener {
        private final AdminPanelActivity owner = AdminPanelActivity.this;

        @Override
        public void onClick(View v) {
            owner.communityAnnouncementDialog((JSONObject) null);
        }
    }

    class EditCommunityAnnouncementClickListener implements View.OnClickListener {
        private final AdminPanelActivity owner = AdminPanelActivity.this;
        private final JSONObject item;

        @Override
        public void onClick(View v) {
            owner.communityAnnouncementDialog(item);
        }

        EditCommunityAnnouncementClickListener(JSONObject object) {
            item = object;
        }
    }

    class NewRemoteCategoryClickListener implements View.OnClickListener {
        private final AdminPanelActivity owner = AdminPanelActivity.this;

        @Override
        public void onClick(View v) {
            owner.remoteCategoryDialog((JSONObject) null);
        }
    }

    private void deletePost(JSONObject post) {
        // The post title is placed inside quotation marks within the confirmation text.
        StringBuffer message = new StringBuffer().append("\u786e\u5b9a\u6c38\u4e45\u5220\u9664\u201c").append(post.optString("title"));
        message.append("\u201d\u5417\uff1f");
        new AlertDialog.Builder(this).setTitle("\u5220\u9664\u5e16\u5b50").setMessage(message.toString()).setNegativeButton("\u53d6\u6d88", (DialogInterface.OnClickListener) null).setPositiveButton("\u5220\u9664", new DeletePostConfirmListener(post)).show();
    }

    private void renderBoards(JSONArray boards) {
        // Clearing first lets a repeated render replace the list instead of appending to it.
        content.removeAllViews();
        Button newButton;
        Button newButton1 = newButton = button("\uff0b 新增板块", true);
        newButton.setOnClickListener(new NewBoardClickListener());
        content.addView(newButton1, rowParams());
        content.addView(heading("全部板块"));
        // A null or empty array shows a single placeholder after the heading.
        if (boards != null && boards.length() != 0) {
            for (int index = 0; index < boards.length(); ++index) {
                this.addBoard(boards.optJSONObject(index));
            }
        } else {
            content.addView(this.empty("暂无板块"));
        }
    }

    private void addBoard(JSONObject item) {
        // optJSONObject returns null for entries that are not objects, and those are skipped
        // without a card.
        if (item != null) {
            final LinearLayout card = this.card();
            LinearLayout row = new LinearLayout(this);
            // 16 is Gravity.CENTER_VERTICAL, so the image and the text column align on their
            // centres.
            row.setGravity(16);
            String imageUrl;
            // optString gives an empty string for a missing key, so boards without an image get no
            // ImageView at all.
            String imageUrl1 = imageUrl = item.optString("image_url");
            if (imageUrl.length() > 0) {
                ImageView image = new ImageView(this);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                image.setBackgroundResource(R.drawable.bg_card);
                // setClipToOutline exists from API 21; older devices show the image unclipped.
                if (Build.VERSION.SDK_INT >= 21) {
                    image.setClipToOutline(true);
                }
                row.addView(image, new LinearLayout.LayoutParams(this.dp(54), this.dp(54)));
                UiUtil.loadImage(image, imageUrl1);
            }
            LinearLayout textColumn = new LinearLayout(this);
            textColumn.setOrientation(1);
            textColumn.setPadding(this.dp(10), 0, 0, 0);
            // Width 0 with weight 1 lets the text column take whatever width the optional 54dp
            // image leaves.
            row.addView(textColumn, new LinearLayout.LayoutParams(0, -2, 1.0F));
            // Example: name "Rules" and id 7 give "Rules  #7". A missing id shows as #0.
            textColumn.addView(this.title(new StringBuffer().append(new StringBuffer().append(item.optString("name")).append("  #").toString()).append(item.optInt("id")).toString(), 17));
            StringBuffer status = new StringBuffer().append(new StringBuffer().append(item.optString("category")).append(" · ").toString());
            if (item.optBoolean("active")) {
                status.append("已启用");
            } else {
                status.append("已停用");
            }

            if (item.optBoolean("review_enabled")) {
                status.append(" · 发帖需审核");
            }

            textColumn.addView(this.text(status.toString(), 12, this.getResources().getColor(R.color.muted)));
            card.addView(row);
            // Missing counts and sort order show as 0; an empty description shows the placeholder
            // text.
            String details = new StringBuffer()
                    .append(this.safeText(item.optString("description"), "暂无说明"))
                    .append("\n排序 ").append(item.optInt("sort_order"))
                    .append(" · 帖子 ").append(item.optInt("post_count"))
                    .append(" · 浏览 ").append(item.optInt("view_count")).toString();
            TextView desc = this.text(details, 13, this.getResources().getColor(R.color.text));
            desc.setPadding(0, this.dp(9), 0, 0);
            card.addView(desc);
            LinearLayout actions = this.actionRow();
            actions.addView(this.smallButton("编辑", false, new EditBoardClickListener(item)));
            actions.addView(this.smallButton("删除", true, new DeleteBoardClickListener(item)));
            card.addView(actions);
            content.addView(card);
        }
    }

    /**
     * Clears any image picked in an earlier dialog so it cannot be saved with this board. A null
     * board means create; a non-null board means edit.
     */
    private void boardDialog(JSONObject board) {
        this.pendingBoardImage = null;
        LinearLayout box = this.dialogBox();
        EditText category = this.input("分类");
        EditText name = this.input("板块名称");
        EditText description = this.input("板块说明");
        EditText sortOrder = this.numberInput("排序");
        // A new board starts active and without review; an edited board keeps its stored flags.
        CheckBox active = this.check("启用板块", board == null || board.optBoolean("active"));
        CheckBox reviewEnabled = this.check("发帖需要审核", board != null && board.optBoolean("review_enabled"));
        // Only added to the dialog when editing, so for a new board it stays unchecked but is
        // still passed to the save listener.
        CheckBox removeImage = this.check("移除当前板块图片", false);
        if (board != null) {
            category.setText(board.optString("category"));
            name.setText(board.optString("name"));
            description.setText(board.optString("description"));
            // A missing sort_order shows 100, the same default a new board gets.
            sortOrder.setText(String.valueOf(board.optInt("sort_order", 100)));
        } else {
            category.setText("综合讨论区");
            sortOrder.setText("100");
        }

        box.addView(category, this.rowParams());
        box.addView(name, this.rowParams());
        box.addView(description, this.rowParams());
        box.addView(sortOrder, this.rowParams());
        // Held in a field, not a local, and replaced on every open, so it always refers to the
        // pick button of the latest dialog.
        this.pendingBoardPick = this.button(board == null ? "选择板块图片" : "选择或替换板块图片", false);
        this.pendingBoardPick.setOnClickListener(new PickBoardImageClickListener());
        box.addView(this.pendingBoardPick, this.rowParams());
        box.addView(active);
        box.addView(reviewEnabled);
        if (board != null) {
            box.addView(removeImage);
        }

        String dialogTitle;
        if (board == null) {
            dialogTitle = "新增板块";
        } else {
            dialogTitle = "编辑板块";
        }

        new AlertDialog.Builder(this).setTitle(dialogTitle).setView(box).setNegativeButton("取消", (DialogInterface.OnClickListener) null).setPositiveButton("保存", new BoardSaveConfirmListener(board, category, name, description, sortOrder, active, reviewEnabled, removeImage)).show();
    }

    private void deleteBoard(JSONObject board) {
        // The message only warns that boards with posts cannot be deleted; no post_count check is
        // made before the request.
        StringBuffer message = new StringBuffer().append("只有没有帖子的板块才能删除。确定删除“").append(board.optString("name"));
        message.append("”吗？");
        new AlertDialog.Builder(this).setTitle("删除板块").setMessage(message.toString()).setNegativeButton("取消", (DialogInterface.OnClickListener) null).setPositiveButton("删除", new BoardDeleteConfirmListener(board)).show();
    }

    private void renderAnnouncement(JSONObject response) {
        content.removeAllViews();
        // A null response or missing item falls back to an empty object, so every field below
        // shows its default instead of failing.
        JSONObject item = response == null ? null : response.optJSONObject("item");
        if (item == null) {
            item = new JSONObject();
        }

        LinearLayout card = this.card();
        card.addView(this.title("启动公告", 20));
        card.addView(this.text("用户启动软件时以论坛详情页样式打开，不再使用弹窗。", 12, this.getResources().getColor(R.color.muted)));
        EditText title = this.input("公告标题");
        // The default only applies when the key is absent; a stored empty title stays empty.
        title.setText(item.optString("title", "官方公告"));
        card.addView(title, this.rowParams());
        // This local shadows the content field, so the rest of this method must write this.content
        // to reach the page container.
        EditText content = this.input("公告正文，支持简单 HTML");
        content.setMinLines(7);
        // 48 is Gravity.TOP, so multi-line text starts at the top of the 190dp box.
        content.setGravity(48);
        content.setText(item.optString("text"));
        card.addView(this.label("公告正文"));
        card.addView(content, new LinearLayout.LayoutParams(-1, this.dp(190)));
        EditText interval = this.numberInput("免打扰小时，0为每次启动显示");
        // The default is 24 hours; per the hint text, 0 shows the announcement on every launch.
        interval.setText(String.valueOf(item.optInt("remind_interval_hours", 24)));
        card.addView(interval, this.rowParams());
        JSONObject positive = item.optJSONObject("positive_button");
        JSONObject negative = item.optJSONObject("negative_button");
        EditText positiveText = this.input("主按钮文字");
        positiveText.setText(positive == null ? "我知道了" : positive.optString("text"));
        // The spinner selects by position, so this label order must line up with the positions
        // actionIndex returns. Both spinners use the same order.
        String[] actionLabels = new String[]{"关闭并记录", "关闭并不再提醒", "加入QQ群", "打开网页"};
        Spinner positiveAction = this.spinner(actionLabels);
        // Without a stored button, the main action defaults to close and the secondary one to
        // close_silent.
        positiveAction.setSelection(this.actionIndex(positive == null ? "close" : positive.optString("action")));
        EditText positiveValue = this.input("QQ群号或网址");
        positiveValue.setText(positive == null ? "" : positive.optString("value"));
        card.addView(this.heading("主按钮"));
        card.addView(positiveText, this.rowParams());
        card.addView(positiveAction, this.rowParams());
        card.addView(positiveValue, this.rowParams());
        EditText negativeText = this.input("次按钮文字，留空隐藏");
        // A missing negative_button shows a default label, but a stored empty text is kept, which
        // the hint says hides the button.
        negativeText.setText(negative == null ? "今日不再提示" : negative.optString("text"));
        actionLabels = new String[]{"关闭并记录", "关闭并不再提醒", "加入QQ群", "打开网页"};
        Spinner negativeAction = this.spinner(actionLabels);
        negativeAction.setSelection(this.actionIndex(negative == null ? "close_silent" : negative.optString("action")));
        EditText negativeValue = this.input("QQ群号或网址");
        negativeValue.setText(negative == null ? "" : negative.optString("value"));
        card.addView(this.heading("次按钮"));
        card.addView(negativeText, this.rowParams());
        card.addView(negativeAction, this.rowParams());
        card.addView(negativeValue, this.rowParams());
        Button save = this.button("保存启动公告", true);
        save.setOnClickListener(new AnnouncementSaveListener(title, content, interval, positiveText, positiveAction, positiveValue, negativeText, negativeAction, negativeValue));
        card.addView(save, this.rowParams());
        this.content.addView(card);
        this.content.addView(this.heading("分类页社区公告"));
        Button newButton = this.button("＋ 新增社区公告", true);
        newButton.setOnClickListener(new NewCommunityAnnouncementClickListener());
        this.content.addView(newButton, this.rowParams());
        // The community list still renders when response is null; it just shows the empty
        // placeholder.
        JSONArray announcements = response == null ? null : response.optJSONArray("community_items");
        if (announcements != null && announcements.length() != 0) {
            for (int i = 0; i < announcements.length(); ++i) {
                this.addCommunityAnnouncement(announcements.optJSONObject(i));
            }
        } else {
            this.content.addView(this.empty("暂无社区公告"));
        }

    }

    private void addCommunityAnnouncement(JSONObject item) {
        if (item != null) {
            LinearLayout card = this.card();
            // The badge and title defaults apply only when those keys are absent.
            StringBuffer heading = new StringBuffer().append(new StringBuffer().append(item.optString("badge", "公告")).append(" · ").toString());
            heading.append(item.optString("title", "社区公告"));
            card.addView(this.title(heading.toString(), 16));
            card.addView(this.text(item.optString("summary"), 13, this.getResources().getColor(R.color.muted)));
            // Example: an active item with sort_order 5 reads "显示中 · 排序 5 · " followed by
            // updated_at, which may be empty.
            StringBuffer meta = new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(item.optBoolean("active") ? "显示中" : "已停用").append(" · 排序 ").toString()).append(item.optInt("sort_order")).toString());
            meta.append(" · ");
            meta.append(item.optString("updated_at"));
            card.addView(this.text(meta.toString(), 11, this.getResources().getColor(R.color.subtle)));
            LinearLayout actions = this.actionRow();
            actions.addView(this.smallButton("编辑", false, new EditCommunityAnnouncementClickListener(item)));
            actions.addView(this.smallButton("删除", true, new DeleteCommunityAnnouncementClickListener(item)));
            card.addView(actions);
            this.content.addView(card);
        }
    }

    private void communityAnnouncementDialog(JSONObject item) {
        LinearLayout box = this.dialogBox();
        EditText badge = this.input("角标，例如：规则");
        EditText title = this.input("公告标题");
        EditText summary = this.input("列表摘要");
        EditText body = this.input("公告正文，支持简单 HTML");
        body.setMinLines(7);
        body.setGravity(48);
        EditText sortOrder = this.numberInput("排序，数字越小越靠前");
        // A new announcement starts visible; an edited one keeps its active flag.
        CheckBox active = this.check("在分类页显示", item == null || item.optBoolean("active"));
        if (item != null) {
            badge.setText(item.optString("badge"));
            title.setText(item.optString("title"));
            summary.setText(item.optString("summary"));
            // The body field edits the item's "content" key, not a key named body.
            body.setText(item.optString("content"));
            // As with boards, a missing sort_order and a new item both use 100.
            sortOrder.setText(String.valueOf(item.optInt("sort_order", 100)));
        } else {
            badge.setText("公告");
            sortOrder.setText("100");
        }

        box.addView(badge, this.rowParams());
        box.addView(title, this.rowParams());
        box.addView(summary, this.rowParams());
        box.addView(body, new LinearLayout.LayoutParams(-1, this.dp(190)));
        box.addView(sortOrder, this.rowParams());
        box.addView(active);
        String dialogTitle;
        if (item == null) {
            dialogTitle = "新增社区公告";
        } else {
            dialogTitle = "编辑社区公告";
        }

        new AlertDialog.Builder(this).setTitle(dialogTitle).setView(box).setNegativeButton("取消", (DialogInterface.OnClickListener) null).setPositiveButton("保存", new CommunityAnnouncementSaveListener(item, badge, title, summary, body, sortOrder, active)).show();
    }

    private void renderRemoteCategories(JSONArray items) {
        // Cleared first so re-rendering replaces the list rather than stacking a second copy.
        content.removeAllViews();
        Button newButton = button("＋ 新增联机板块", true);
        newButton.setOnClickListener(new NewRemoteCategoryClickListener());
        content.addView(newButton, rowParams());
        content.addView(text("这些板块会显示在“我的 → 远程联机”首页。房间会按板块隔离显示。", 13, getResources().getColor(R.color.muted)));
        if (items != null && items.length() != 0) {
            for (int index = 0; index < items.length(); ++index) {
                this.addRemoteCategory(items.optJSONObject(index));
            }
        } else {
            content.addView(this.empty("暂无联机板块"));
        }

    }
}
