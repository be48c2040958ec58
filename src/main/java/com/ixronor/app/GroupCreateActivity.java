/*
 * Shows the user's friends as a checkable list and submits a new group with a name and the ids of
 * the checked friends. onCreate wires the views and adapter, then loadFriends fetches the list on
 * a background thread, and callbacks posted back to the UI thread refill the shared friends list,
 * clear selectedIds and refresh the counter. Checkbox changes add or remove ids in selectedIds.
 * createGroup checks the name and selection, then posts them from another thread; on success it
 * opens the chat for the returned group and closes this screen.
 */
package com.ixronor.app;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupCreateActivity extends BaseActivity {
    /**
     * Rows shown by FriendAdapter, in server order; replaced as a whole on each load and only
     * changed on the UI thread.
     */
    private final ArrayList<JSONObject> friends = new ArrayList<>();
    /**
     * Ids of checked friends; a set, so checking the same friend twice keeps one entry, and it is
     * cleared on every reload so ids from an earlier list are never submitted.
     */
    private final HashSet<Integer> selectedIds = new HashSet<>();
    private SessionManager session;
    private FriendAdapter adapter;
    private EditText groupName;
    private ListView memberList;
    private TextView selectionCount;
    private ProgressBar progress;
    private Button createButton;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_create);
        session = new SessionManager(this);
        groupName = findViewById(R.id.groupName);
        memberList = findViewById(R.id.memberList);
        selectionCount = findViewById(R.id.selectionCount);
        progress = findViewById(R.id.progress);
        createButton = findViewById(R.id.createButton);
        adapter = new FriendAdapter();
        memberList.setAdapter(adapter);
        findViewById(R.id.back).setOnClickListener(new BackClickListener());
        createButton.setOnClickListener(new CreateClickListener());
        UiUtil.liquidPress(createButton);
        // Called last because the load callbacks use adapter, createButton and selectionCount,
        // which must already be assigned.
        loadFriends();
    }

    @Override protected void onResume() {
        super.onResume();
        // A session that is no longer logged in is passed to the shared error handler as an
        // auth-expired error, the same path a server auth failure takes.
        if (!session.isLoggedIn()) UiUtil.handleApiError(this, session, new ApiClient.AuthExpiredException("登录已失效"));
    }

    private void loadFriends() {
        // Disables the create button while the fetch runs.
        setLoading(true);
        new Thread(new LoadFriendsTask()).start();
    }

    private String friendName(JSONObject friend) {
        // Falls back from nickname to username to a fixed placeholder; a null friend gets the
        // placeholder. Example: nickname "  " and username "bob" gives "bob".
        String name = friend == null ? "" : friend.optString("nickname", "").trim();
        if (name.length() == 0 && friend != null) name = friend.optString("username", "").trim();
        return name.length() == 0 ? "社区用户" : name;
    }

    private void updateCount() {
        int count = selectedIds.size();
        // An empty friend list takes priority over the selection count; with friends loaded and 3
        // checked, the text includes 3.
        selectionCount.setText(friends.isEmpty() ? "还没有好友，先添加好友后才能创建群聊" : (count == 0 ? "选择要邀请的好友（需对方同意）" : "已选择 " + count + " 位好友，发送入群邀请"));
    }

    private void createGroup() {
        String name = groupName.getText().toString().trim();
        JSONArray ids = new JSONArray();
        // Copies the selection on the UI thread, so the background task gets a snapshot that later
        // checkbox changes cannot alter.
        for (int id : selectedIds) ids.put(id);

        // The name is checked before the members; either failure returns before loading starts, so
        // the form stays editable.
        if (name.length() == 0) {
            Toast.makeText(this, "请输入群聊名称", Toast.LENGTH_SHORT).show();
            return;
        }
        if (ids.length() == 0) {
            Toast.makeText(this, "请至少选择一位好友", Toast.LENGTH_SHORT).show();
            return;
        }

        setLoading(true);
        new Thread(new CreateGroupTask(name, ids)).start();
    }

    private void setLoading(boolean value) {
        progress.setVisibility(value ? View.VISIBLE : View.GONE);
        // Even when not loading, the button stays disabled while there are no friends to invite.
        createButton.setEnabled(!value && !friends.isEmpty());
    }

    /**
     * Caches the child views of a built row; stored as the row's tag so a recycled row can be
     * rebound without searching its children.
     */
    private static final class Holder {
        CheckBox check;
        LinearLayout avatarHost;
        TextView name;
        TextView sub;
    }

    private final class FriendAdapter extends BaseAdapter {
        @Override public int getCount() { return friends.size(); }
        @Override public JSONObject getItem(int position) { return friends.get(position); }
        /**
         * Uses the friend's server id, or the position when the item has no "id".
         */
        @Override public long getItemId(int position) { return getItem(position).optInt("id", position); }

        @Override public View getView(int position, View convertView, ViewGroup parent) {
            JSONObject item = getItem(position);
            Holder holder;
            // A row is built in code only when the ListView offers no recycled view; otherwise its
            // holder is read back from the tag.
            if (convertView == null) {
                LinearLayout row = new LinearLayout(GroupCreateActivity.this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(UiUtil.dp(GroupCreateActivity.this, 4), UiUtil.dp(GroupCreateActivity.this, 7),
                        UiUtil.dp(GroupCreateActivity.this, 2), UiUtil.dp(GroupCreateActivity.this, 7));
                row.setBackgroundResource(R.drawable.bg_row);

                holder = new Holder();
                holder.avatarHost = new LinearLayout(GroupCreateActivity.this);
                holder.avatarHost.setGravity(Gravity.CENTER);
                row.addView(holder.avatarHost, new LinearLayout.LayoutParams(UiUtil.dp(GroupCreateActivity.this, 52),
                        UiUtil.dp(GroupCreateActivity.this, 52)));

                LinearLayout text = new LinearLayout(GroupCreateActivity.this);
                text.setOrientation(LinearLayout.VERTICAL);
                text.setPadding(UiUtil.dp(GroupCreateActivity.this, 10), 0, UiUtil.dp(GroupCreateActivity.this, 8), 0);
                row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

                holder.name = UiUtil.text(GroupCreateActivity.this, "", 16, getResources().getColor(R.color.text));
                holder.name.setTypeface(null, Typeface.BOLD);
                text.addView(holder.name);
                holder.sub = UiUtil.text(GroupCreateActivity.this, "", 13, getResources().getColor(R.color.muted));
                holder.sub.setPadding(0, UiUtil.dp(GroupCreateActivity.this, 2), 0, 0);
                text.addView(holder.sub);

                holder.check = new CheckBox(GroupCreateActivity.this);
                holder.check.setButtonTintList(ColorStateList.valueOf(getResources().getColor(R.color.accent)));
                row.addView(holder.check, new LinearLayout.LayoutParams(UiUtil.dp(GroupCreateActivity.this, 48),
                        UiUtil.dp(GroupCreateActivity.this, 48)));
                row.setTag(holder);
                convertView = row;
            } else holder = (Holder) convertView.getTag();

            // optInt gives 0 when "id" is missing, so such friends share id 0 in selectedIds.
            final int id = item.optInt("id");
            // The avatar is rebuilt on each bind because a recycled row may still hold another
            // friend's avatar.
            holder.avatarHost.removeAllViews();
            View avatar = UiUtil.avatarWithStatus(GroupCreateActivity.this, item, 42, item.optBoolean("online"));
            holder.avatarHost.addView(avatar, new LinearLayout.LayoutParams(UiUtil.dp(GroupCreateActivity.this, 42),
                    UiUtil.dp(GroupCreateActivity.this, 42)));

            String title = item.optString("title", "").trim();
            holder.name.setText(friendName(item) + (title.length() > 0 ? " 〔" + title + "〕" : ""));
            String username = item.optString("username", "").trim();
            holder.sub.setText(username.length() > 0 ? "@" + username : "好友");
            // The old listener is removed before setChecked, so binding a recycled row does not
            // fire the previous friend's listener and add or remove the wrong id.
            holder.check.setOnCheckedChangeListener(null);
            holder.check.setChecked(selectedIds.contains(id));
            final CheckBox check = holder.check;
            check.setOnCheckedChangeListener(new SelectionChangeListener(id));
            // Tapping the row toggles the checkbox, which then updates selectedIds through
            // SelectionChangeListener.
            convertView.setOnClickListener(new RowClickListener(check));
            // Tapping the avatar opens that friend's profile.
            avatar.setOnClickListener(new OpenProfileListener(id));
            return convertView;
        }

        class SelectionChangeListener implements CompoundButton.OnCheckedChangeListener {
            private final int uid;
            SelectionChangeListener(int uid) { this.uid = uid; }
            @Override public void onCheckedChanged(CompoundButton button, boolean checked) {
                // Adds or removes the row's id, then recounts from the set's size.
                if (checked) selectedIds.add(uid);
                else selectedIds.remove(uid);
                updateCount();
            }
        }

        class RowClickListener implements View.OnClickListener {
            private final CheckBox check;
            RowClickListener(CheckBox check) { this.check = check; }
            @Override public void onClick(View view) { check.setChecked(!check.isChecked()); }
        }

        class OpenProfileListener implements View.OnClickListener {
            private final int uid;
            OpenProfileListener(int uid) { this.uid = uid; }
            @Override public void onClick(View view) { UserProfileActivity.open(GroupCreateActivity.this, uid); }
        }
    }

    class BackClickListener implements View.OnClickListener {
        @Override public void onClick(View view) { finish(); }
    }

    class CreateClickListener implements View.OnClickListener {
        @Override public void onClick(View view) { createGroup(); }
    }

    class LoadFriendsTask implements Runnable {
        @Override public void run() {
            try {
                // Runs off the UI thread; the response's "items" array may be absent, and that
                // null is handled in the callback.
                JSONObject result = ApiClient.get("friends.php?all=1", session.token());
                JSONArray items = result.optJSONArray("items");
                // Results go back to the UI thread, because the views and the lists read by the
                // adapter must only change there.
                runOnUiThread(new FriendsLoadedCallback(items));
            } catch (Exception error) {
                runOnUiThread(new LoadErrorCallback(error));
            }
        }
    }

    class FriendsLoadedCallback implements Runnable {
        private final JSONArray items;
        FriendsLoadedCallback(JSONArray items) { this.items = items; }
        @Override public void run() {
            setLoading(false);
            friends.clear();
            selectedIds.clear();
            if (items != null) {
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.optJSONObject(i);
                    // Entries that are not JSON objects are skipped.
                    if (item != null) friends.add(item);
                }
            }
            adapter.notifyDataSetChanged();
            createButton.setEnabled(!friends.isEmpty());
            updateCount();
        }
    }

    class LoadErrorCallback implements Runnable {
        private final Exception error;
        LoadErrorCallback(Exception error) { this.error = error; }
        @Override public void run() {
            setLoading(false);
            // The error is first offered to handleApiError; a toast is shown only when it returns
            // false.
            if (!UiUtil.handleApiError(GroupCreateActivity.this, session, error))
                Toast.makeText(GroupCreateActivity.this, UiUtil.safe(error), Toast.LENGTH_LONG).show();
        }
    }

    class CreateGroupTask implements Runnable {
        private final String name;
        private final JSONArray members;
        /**
         * members is the snapshot built in createGroup, not the live selection.
         */
        CreateGroupTask(String name, JSONArray members) { this.name = name; this.members = members; }
        @Override public void run() {
            try {
                JSONObject body = new JSONObject();
                body.put("name", name);
                body.put("member_ids", members);
                JSONObject result = ApiClient.postJson("group_create.php", body, session.token());
                // getJSONObject throws when "group" is missing, so that reply goes to the error
                // callback instead of opening a chat.
                JSONObject group = result.getJSONObject("group");
                runOnUiThread(new GroupCreatedCallback(group));
            } catch (Exception error) {
                runOnUiThread(new CreateErrorCallback(error));
            }
        }
    }

    class GroupCreatedCallback implements Runnable {
        private final JSONObject group;
        GroupCreatedCallback(JSONObject group) { this.group = group; }
        @Override public void run() {
            setLoading(false);
            Toast.makeText(GroupCreateActivity.this, "群聊已创建，邀请已发送；好友同意后才会进群", Toast.LENGTH_LONG).show();
            Intent intent = new Intent(GroupCreateActivity.this, ChatActivity.class);
            // The chat is opened by group id and name; optInt gives 0 if the reply has no id.
            intent.putExtra("group_id", group.optInt("id"));
            intent.putExtra("group_name", group.optString("name"));
            startActivity(intent);
            // Finishing removes this form, so going back from the chat does not return to it.
            finish();
        }
    }

    class CreateErrorCallback implements Runnable {
        private final Exception error;
        CreateErrorCallback(Exception error) { this.error = error; }
        @Override public void run() {
            // Only the loading state is reset; the name and selectedIds stay, so the user can
            // retry as they are.
            setLoading(false);
            if (!UiUtil.handleApiError(GroupCreateActivity.this, session, error))
                Toast.makeText(GroupCreateActivity.this, UiUtil.safe(error), Toast.LENGTH_LONG).show();
        }
    }
}
