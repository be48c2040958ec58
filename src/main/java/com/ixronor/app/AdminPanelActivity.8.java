package com.ixronor.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import org.json.JSONObject;

/** Admin panel with users, posts, boards, announcements, and system settings. */
public class AdminPanelActivity extends BaseActivity {
    /**
     * The last submitted query, stored apart from the search box so that loading more rows repeats
     * the same search even if the box text has since been edited.
     */
    private String userQuery = "";
    private String postQuery = "";
    /**
     * Spinner position captured on search, for the same reason as the query: paging keeps the
     * filter that produced the first page.
     */
    private int userStatusIndex;
    private int postStatusIndex;
    private EditText searchInput;
    private Spinner filterSpinner;
    /**
     * Image bytes picked for the board dialog. They are read when Save is pressed rather than
     * being passed into the listener, so whatever is held at that moment is uploaded.
     */
    private byte[] pendingBoardImage;

    /**
     * Each handler receives the whole response object and picks out the key its renderer needs.
     */
    private interface ResultHandler { void handle(JSONObject data); }

    class SettingsHandler implements ResultHandler {
        @Override
        public void handle(JSONObject data) {
            // optJSONObject returns null when the response has no "item" object, so renderSettings
            // can receive null.
            renderSettings(data.optJSONObject("item"));
        }
    }

    class SponsorsHandler implements ResultHandler {
        @Override
        public void handle(JSONObject data) {
            renderSponsors(data);
        }
    }

    class SecurityHandler implements ResultHandler {
        @Override
        public void handle(JSONObject data) {
            renderSecurity(data);
        }
    }

    class RemoteCategoriesHandler implements ResultHandler {
        @Override
        public void handle(JSONObject data) {
            // optJSONArray returns null when "items" is missing or not an array.
            renderRemoteCategories(data.optJSONArray("items"));
        }
    }

    class LotteriesHandler implements ResultHandler {
        @Override
        public void handle(JSONObject data) {
            renderLotteries(data.optJSONArray("items"));
        }
    }

    /**
     * Opens the named admin section when tapped.
     */
    class OpenSectionClickListener implements View.OnClickListener {
        private final String target;

        OpenSectionClickListener(String target) {
            this.target = target;
        }

        @Override
        public void onClick(View view) {
            openSection(target);
        }
    }

    class StartActivityClickListener implements View.OnClickListener {
        private final Class<?> target;

        StartActivityClickListener(Class<?> target) {
            this.target = target;
        }

        @Override
        public void onClick(View view) {
            startActivity(new Intent(AdminPanelActivity.this, target));
        }
    }

    class UsersHandler implements ResultHandler {
        private final boolean append;

        UsersHandler(boolean append) {
            this.append = append;
        }

        @Override
        public void handle(JSONObject data) {
            // items and pagination may each be null if the response lacks them; append decides
            // whether rows are added to the list or replace it.
            renderUsers(data.optJSONArray("items"), data.optJSONObject("pagination"), append);
        }
    }

    class LoadMoreUsersClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // The button is removed before the next page is requested, so it can't be tapped again
            // for the same page while that request runs.
            removeLoadMore();
            // true appends to the current list instead of replacing it.
            loadUsers(true);
        }
    }

    class SearchUsersClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            userQuery = searchInput.getText().toString().trim();
            userStatusIndex = filterSpinner.getSelectedItemPosition();
            // A new search starts over, replacing the list instead of appending to it.
            loadUsers(false);
        }
    }

    class EditUserClickListener implements View.OnClickListener {
        private final JSONObject user;

        EditUserClickListener(JSONObject user) {
            this.user = user;
        }

        @Override
        public void onClick(View view) {
            editUserDialog(user);
        }
    }

    /** Unbans a banned user, otherwise opens the ban dialog. */
    class BanToggleClickListener implements View.OnClickListener {
        private final JSONObject user;

        BanToggleClickListener(JSONObject user) {
            this.user = user;
        }

        @Override
        public void onClick(View view) {
            // Decides from the user JSON captured when the row was built, so it acts on the ban
            // state as it was last rendered.
            if (user.optBoolean("is_banned")) {
                unbanUser(user);
            } else {
                banUserDialog(user);
            }
        }
    }

    class LogoutUserClickListener implements View.OnClickListener {
        private final JSONObject user;

        LogoutUserClickListener(JSONObject user) {
            this.user = user;
        }

        @Override
        public void onClick(View view) {
            confirmUserLogout(user);
        }
    }

    class DeleteUserClickListener implements View.OnClickListener {
        private final JSONObject user;

        DeleteUserClickListener(JSONObject user) {
            this.user = user;
        }

        @Override
        public void onClick(View view) {
            deleteUserDialog(user);
        }
    }

    /**
     * Sends the edited title, points and flags for one user as a user_update request.
     */
    class SaveUserClickListener implements DialogInterface.OnClickListener {
        private final JSONObject user;
        private final EditText title;
        private final EditText points;
        private final CheckBox vipBadge;
        private final CheckBox reviewer;

        SaveUserClickListener(JSONObject user, EditText title, EditText points, CheckBox vipBadge, CheckBox reviewer) {
            this.user = user;
            this.title = title;
            this.points = points;
            this.vipBadge = vipBadge;
            this.reviewer = reviewer;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Any JSONException from put or failure in the helpers is shown to the user; the
            // dialog closes either way, because AlertDialog buttons dismiss it after the listener
            // runs.
            try {
                JSONObject data = body("user_update");
                // optInt yields 0 when the user object has no id, so a user_id of 0 is sent in
                // that case.
                data.put("user_id", user.optInt("id"));
                data.put("title", title.getText().toString());
                data.put("points", integer(points, 0));
                data.put("vip_badge", vipBadge.isChecked());
                data.put("can_review_posts", reviewer.isChecked());
                post(data, true);
            } catch (Exception exception) { showError(exception); }
        }
    }

    /**
     * Sends a user_ban request with the entered day count and reason.
     */
    class ConfirmBanClickListener implements DialogInterface.OnClickListener {
        private final JSONObject user;
        private final EditText days;
        private final EditText reason;

        ConfirmBanClickListener(JSONObject user, EditText days, EditText reason) {
            this.user = user;
            this.days = days;
            this.reason = reason;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            try {
                JSONObject data = body("user_ban");
                data.put("user_id", user.optInt("id"));
                data.put("days", integer(days, 7));
                data.put("reason", reason.getText().toString());
                post(data, true);
            } catch (Exception exception) { showError(exception); }
        }
    }

    class ConfirmUnbanClickListener implements DialogInterface.OnClickListener {
        private final JSONObject user;

        ConfirmUnbanClickListener(JSONObject user) {
            this.user = user;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            try {
                JSONObject data = body("user_unban");
                data.put("user_id", user.optInt("id"));
                post(data, true);
            } catch (Exception exception) { showError(exception); }
        }
    }

    class ConfirmLogoutClickListener implements DialogInterface.OnClickListener {
        private final JSONObject user;

        ConfirmLogoutClickListener(JSONObject user) {
            this.user = user;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            try {
                JSONObject data = body("user_logout");
                data.put("user_id", user.optInt("id"));
                // Unlike the other user actions, logout posts with false as the second argument.
                post(data, false);
            } catch (Exception exception) { showError(exception); }
        }
    }

    class ConfirmDeleteUserClickListener implements DialogInterface.OnClickListener {
        private final JSONObject user;
        private final EditText confirm;
        private final EditText reason;

        ConfirmDeleteUserClickListener(JSONObject user, EditText confirm, EditText reason) {
            this.user = user;
            this.confirm = confirm;
            this.reason = reason;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            try {
                JSONObject data = body("user_delete");
                data.put("user_id", user.optInt("id"));
                // The typed confirmation is sent as entered; nothing in this listener compares it
                // to anything.
                data.put("confirmation", confirm.getText().toString());
                data.put("reason", reason.getText().toString());
                post(data, true);
            } catch (Exception exception) { showError(exception); }
        }
    }

    class PostsHandler implements ResultHandler {
        private final boolean append;

        PostsHandler(boolean append) {
            this.append = append;
        }

        @Override
        public void handle(JSONObject data) {
            renderPosts(data.optJSONArray("items"), data.optJSONObject("pagination"), append);
        }
    }

    class LoadMorePostsClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Same order as for users: drop the button, then request the next page in append mode.
            removeLoadMore();
            loadPosts(true);
        }
    }

    class SearchPostsClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            postQuery = searchInput.getText().toString().trim();
            postStatusIndex = filterSpinner.getSelectedItemPosition();
            // A new search replaces the post list instead of appending.
            loadPosts(false);
        }
    }

    class OpenPostClickListener implements View.OnClickListener {
        private final JSONObject item;

        OpenPostClickListener(JSONObject item) {
            this.item = item;
        }

        @Override
        public void onClick(View view) {
            Intent intent = new Intent(AdminPanelActivity.this, PostDetailActivity.class);
            // optInt puts 0 in the extra when the post JSON has no id.
            intent.putExtra("post_id", item.optInt("id"));
            startActivity(intent);
        }
    }

    class ApprovePostClickListener implements View.OnClickListener {
        private final JSONObject item;

        ApprovePostClickListener(JSONObject item) {
            this.item = item;
        }

        @Override
        public void onClick(View view) {
            postAction(item, "approve");
        }
    }

    class RejectPostClickListener implements View.OnClickListener {
        private final JSONObject item;

        RejectPostClickListener(JSONObject item) {
            this.item = item;
        }

        @Override
        public void onClick(View view) {
            rejectPostDialog(item);
        }
    }

    /** Toggles the manual featured state of a post. */
    class FeaturePostClickListener implements View.OnClickListener {
        private final JSONObject item;
        private final boolean manual;

        FeaturePostClickListener(JSONObject item, boolean manual) {
            this.item = item;
            this.manual = manual;
        }

        @Override
        public void onClick(View view) {
            // manual is the state when the row was built: a manually featured post is unfeatured,
            // any other post is featured.
            postAction(item, manual ? "unfeature" : "feature");
        }
    }

    class DeletePostClickListener implements View.OnClickListener {
        private final JSONObject item;

        DeletePostClickListener(JSONObject item) {
            this.item = item;
        }

        @Override
        public void onClick(View view) {
            deletePost(item);
        }
    }

    /**
     * Rejects the post with the entered note through the shared post_action request.
     */
    class ConfirmRejectPostClickListener implements DialogInterface.OnClickListener {
        private final JSONObject item;
        private final EditText note;

        ConfirmRejectPostClickListener(JSONObject item, EditText note) {
            this.item = item;
            this.note = note;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            try {
                JSONObject data = body("post_action");
                data.put("post_id", item.optInt("id"));
                data.put("operation", "reject");
                data.put("note", note.getText().toString());
                post(data, true);
            } catch (Exception exception) { showError(exception); }
        }
    }

    class ConfirmDeletePostClickListener implements DialogInterface.OnClickListener {
        private final JSONObject item;

        ConfirmDeletePostClickListener(JSONObject item) {
            this.item = item;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            try {
                JSONObject data = body("post_action");
                data.put("post_id", item.optInt("id"));
                data.put("operation", "delete");
                post(data, true);
            } catch (Exception exception) { showError(exception); }
        }
    }

    class NewBoardClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // null opens the dialog for a new board; the save listener then omits the id.
            boardDialog((JSONObject) null);
        }
    }

    class EditBoardClickListener implements View.OnClickListener {
        private final JSONObject item;

        EditBoardClickListener(JSONObject item) {
            this.item = item;
        }

        @Override
        public void onClick(View view) {
            boardDialog(item);
        }
    }

    class DeleteBoardClickListener implements View.OnClickListener {
        private final JSONObject item;

        DeleteBoardClickListener(JSONObject item) {
            this.item = item;
        }

        @Override
        public void onClick(View view) {
            deleteBoard(item);
        }
    }

    /**
     * Starts picking an image for the board dialog; 9201 is the request code handed to pickImage.
     */
    class PickBoardImageClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            pickImage(9201);
        }
    }

    /**
     * Builds a board_save request from the dialog fields and the pending image.
     */
    class SaveBoardClickListener implements DialogInterface.OnClickListener {
        private final JSONObject old;
        private final EditText category;
        private final EditText name;
        private final EditText desc;
        private final EditText sort;
        private final CheckBox active;
        private final CheckBox review;
        private final CheckBox remove;

        SaveBoardClickListener(JSONObject old, EditText category, EditText name, EditText desc, EditText sort,
                CheckBox active, CheckBox review, CheckBox remove) {
            this.old = old;
            this.category = category;
            this.name = name;
            this.desc = desc;
            this.sort = sort;
            this.active = active;
            this.review = review;
            this.remove = remove;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            try {
                JSONObject data = body("board_save");
                // Without an old board no id is sent, so a null old means a create and a non-null
                // one means an update of that id.
                if (old != null) data.put("id", old.optInt("id"));
                data.put("category", category.getText().toString());
                data.put("name", name.getText().toString());
                data.put("description", desc.getText().toString());
                data.put("sort_order", integer(sort, 100));
                data.put("active", active.isChecked());
                data.put("review_enabled", review.isChecked());
                data.put("remove_image", remove.isChecked());
                // The pending image is sent whenever one is held, whether the dialog creates or
                // edits a board. NO_WRAP keeps the Base64 text free of line breaks inside the JSON
                // string. remove_image is sent independently of it.
                if (pendingBoardImage != null) data.put("image_base64", Base64.encodeToString(pendingBoardImage, Base64.NO_WRAP));
                post(data, true);
            } catch (Exception exception) { showError(exception); }
        }
    }

    class ConfirmDeleteBoardClickListener implements DialogInterface.OnClickListener {
        private final JSONObject item;

        ConfirmDeleteBoardClickListener(JSONObject item) {
            this.item = item;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            try { JSONObject data = body("board_delete"); data.put("id", item.optInt("id")); post(data, true); }
            catch (Exception exception) { showError(exception); }
        }
    }

    /**
     * Unlike most save actions here this is a View listener, so it runs from a plain button rather
     * than from a dialog button.
     */
    class SaveAnnouncementClickListener implements View.OnClickListener {
        private final EditText startTitle;
        private final EditText text;
        private final EditText hours;
        private final EditText posText;
        private final Spinner posAction;
        private final EditText posValue;
        private final EditText negText;
        private final Spinner negAction;
        private final EditText negValue;

        SaveAnnouncementClickListener(EditText startTitle, EditText text, EditText hours, EditText posText, Spinner posAction,
                EditText posValue, EditText negText, Spinner negAction, EditText negValue) {
            this.startTitle = startTitle;
            this.text = text;
            this.hours = hours;
            this.posText = posText;
            this.posAction = posAction;
            this.posValue = posValue;
            this.negText = negText;
            this.negAction = negAction;
            this.negValue = negValue;
        }

        @Override
        public void onClick(View view) {
            try {
                JSONObject data = body("announcement_save");
                data.put("title", startTitle.getText().toString());
                data.put("text", text.getText().toString());
                data.put("remind_interval_hours", integer(hours, 24));
                data.put("positive_text", posText.getText().toString());
                // The spinner position is turned into the action value by actionCode, so
                // reordering the spinner entries changes what is sent.
                data.put("positive_action", actionCode(posAction.getSelectedItemPosition()));
                data.put("positive_value", posValue.getText().toString());
                data.put("negative_text", negText.getText().toString());
                data.put("negative_action", actionCode(negAction.getSelectedItemPosition()));
                data.put("negative_value", negValue.getText().toString());
                post(data, true);
            } catch (Exception exception) { showError(exception); }
        }
    }

    class NewCommunityAnnouncementClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // null opens the dialog for a new announcement.
            communityAnnouncementDialog((JSONObject) null);
        }
    }

    class EditCommunityAnnouncementClickListener implements View.OnClickListener {
        private final JSONObject item;

        EditCommunityAnnouncementClickListener(JSONObject item) {
            this.item = item;
        }

        @Override
        public void onClick(View view) {
            communityAnnouncementDialog(item);
        }
    }

    /** Asks for confirmation before deleting a community announcement. */
    class DeleteCommunityAnnouncementClickListener implements View.OnClickListener {
        private final JSONObject item;

        DeleteCommunityAnnouncementClickListener(JSONObject item) {
            this.item = item;
        }

        @Override
        public void onClick(View view) {
            // The negative button has no listener, so it only dismisses the dialog; deletion
            // happens only through the positive button.
            new AlertDialog.Builder(AdminPanelActivity.this).setTitle("删除社区公告")
                    .setMessage("确定删除“" + item.optString("title") + "”吗？")
                    .setNegativeButton("取消", (DialogInterface.OnClickListener) null)
                    .setPositiveButton("删除", new ConfirmDeleteCommunityAnnouncementClickListener(item)).show();
        }

        /**
         * Holds its own copy of the item, which shadows the enclosing listener's field of the same
         * name.
         */
        class ConfirmDeleteCommunityAnnouncementClickListener implements DialogInterface.OnClickListener {
            private final JSONObject item;

            ConfirmDeleteCommunityAnnouncementClickListener(JSONObject item) {
                this.item = item;
            }

            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    JSONObject data = body("community_announcement_delete");
                    data.put("id", item.optInt("id"));
                    post(data, true);
                } catch (Exception exception) { showError(exception); }
            }
        }
    }
}
