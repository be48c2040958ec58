/*
 * Loads one group's profile, the caller's role, pending join requests and members from
 * group_manage.php, and lets the user change them. onCreate only wires the static layout. onResume
 * calls load each time the screen comes back, and render rebuilds the role-dependent views from
 * the response. Field edits, switch taps, member actions and join answers all go through post; the
 * avatar goes through a multipart upload. Both paths end in ChangeDone, which shows a toast and
 * reloads, so the screen is redrawn from the server's state. The single loading flag lets one
 * request run at a time. The role from the last load decides which controls appear and are
 * enabled.
 */
package com.ixronor.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Group profile and members (extra group_id). Owner and admins edit the name, avatar and
 * announcement with its two flags and answer join requests; the owner also sets admins; both
 * remove plain members (admins only plain members). Every member may invite friends.
 */
public class GroupManageActivity extends BaseActivity {
    /**
     * Request code passed to the image picker and matched in onActivityResult.
     */
    private static final int PICK_AVATAR = 731;

    private SessionManager session;
    private int groupId;
    /**
     * Starts as an empty object, so click handlers that read the name before the first load get
     * their fallback text instead of a null.
     */
    private JSONObject group = new JSONObject();
    /**
     * Role from the last response, read by manager(), addMember and memberMenu. It defaults to
     * member, which grants no management actions.
     */
    private String role = "member";
    private TextView title, roleText, announcement, memberHeading;
    private FrameLayout groupAvatarContainer;
    private View editAvatar, editName, editAnnouncement;
    private Switch announcementEnabledSwitch, joinPopupSwitch;
    private LinearLayout joinRequests, memberList;
    private ProgressBar progress;
    /**
     * Shared by load, post and the avatar upload, so only one of them can have a request running.
     */
    private boolean loading;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_group_manage);
        session = new SessionManager(this);
        groupId = getIntent().getIntExtra("group_id", 0);
        title = findViewById(R.id.title);
        roleText = findViewById(R.id.roleText);
        announcement = findViewById(R.id.announcement);
        memberHeading = findViewById(R.id.memberHeading);
        groupAvatarContainer = findViewById(R.id.groupAvatarContainer);
        editAvatar = findViewById(R.id.editAvatar);
        editName = findViewById(R.id.editName);
        editAnnouncement = findViewById(R.id.editAnnouncement);
        announcementEnabledSwitch = findViewById(R.id.announcementEnabledSwitch);
        joinPopupSwitch = findViewById(R.id.joinPopupSwitch);
        joinRequests = findViewById(R.id.joinRequests);
        memberList = findViewById(R.id.memberList);
        progress = findViewById(R.id.progress);
        // The views are looked up first. A missing or non-positive group_id then closes the screen
        // before any listener is attached.
        if (groupId <= 0) { finish(); return; }
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { finish(); } });
        // Asks the picker for a single image. The result comes back through onActivityResult under
        // PICK_AVATAR.
        editAvatar.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { ImagePickerActivity.open(GroupManageActivity.this, PICK_AVATAR, 1); } });
        editName.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { editField("name", "修改群聊名称", group.optString("name")); } });
        editAnnouncement.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { editField("announcement", "编辑群公告", group.optString("announcement")); } });
        // Click (not checked-change) listeners, so filling the switches in render sends nothing.
        announcementEnabledSwitch.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { update("announcement_enabled", announcementEnabledSwitch.isChecked()); } });
        joinPopupSwitch.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { update("announcement_popup_on_join", joinPopupSwitch.isChecked()); } });
        // The invite button is wired for every role. It passes the group id and name, with 群聊 when
        // no name is loaded yet.
        findViewById(R.id.inviteFriends).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            Intent it = new Intent(GroupManageActivity.this, GroupInviteActivity.class);
            it.putExtra("group_id", groupId);
            it.putExtra("group_name", group.optString("name", "群聊"));
            startActivity(it);
        } });
        UiUtil.liquidPress(findViewById(R.id.inviteFriends));
    }

    /** Reloads on every return, e.g. after inviting friends. */
    @Override protected void onResume() {
        super.onResume();
        // If the session was lost while the screen was away, an AuthExpiredException goes to the
        // shared error handler and no request is made; otherwise the group is reloaded.
        if (!session.isLoggedIn()) UiUtil.handleApiError(this, session, new ApiClient.AuthExpiredException("登录已失效"));
        else load();
    }

    /**
     * True for owner or admin. This gates the edit buttons, the switches and the join-request
     * section.
     */
    private boolean manager() { return "owner".equals(role) || "admin".equals(role); }

    /**
     * Any role other than owner or admin, including an empty or unknown one, is shown as 成员.
     */
    private static String roleName(String role) { return "owner".equals(role) ? "群主" : "admin".equals(role) ? "管理员" : "成员"; }

    private void setLoading(boolean value) { loading = value; progress.setVisibility(value ? View.VISIBLE : View.GONE); }

    private void load() {
        // A load requested while a change is being posted is skipped. The reload in ChangeDone
        // after that change brings the screen up to date instead.
        if (loading) return;
        setLoading(true);
        new Thread(new Runnable() { @Override public void run() {
            try {
                final JSONObject r = ApiClient.get("group_manage.php?group_id=" + groupId, session.token());
                runOnUiThread(new Runnable() { @Override public void run() { setLoading(false); render(r); } });
            } catch (final Exception e) {
                runOnUiThread(new Runnable() { @Override public void run() { setLoading(false); showError(e); } });
            }
        } }).start();
    }

    private void render(JSONObject r) {
        JSONObject g = r.optJSONObject("group");
        // A response without a group object falls back to an empty one, so the optString calls
        // below use their defaults.
        group = g == null ? new JSONObject() : g;
        role = r.optString("my_role", "member");
        boolean manager = manager();
        title.setText(group.optString("name", "群聊"));
        roleText.setText("你的身份：" + roleName(role));
        groupAvatarContainer.removeAllViews();
        // The avatar data leaves out the group id, so no user's cached frame is looked up for it.
        JSONObject face = new JSONObject();
        try { face.put("nickname", group.optString("name", "群")); face.put("avatar_color", group.optString("avatar_color", "#0A84FF")); face.put("avatar_url", group.optString("avatar_url")); } catch (Exception ignored) {}
        View avatar = UiUtil.avatar(this, face, 64);
        groupAvatarContainer.addView(avatar, new FrameLayout.LayoutParams(-1, -1));
        editAvatar.setVisibility(manager ? View.VISIBLE : View.GONE);
        editName.setVisibility(manager ? View.VISIBLE : View.GONE);
        editAnnouncement.setVisibility(manager ? View.VISIBLE : View.GONE);
        String text = group.optString("announcement").trim();
        announcement.setText(text.length() > 0 ? text : "暂无群公告");
        announcementEnabledSwitch.setChecked(group.optBoolean("announcement_enabled"));
        joinPopupSwitch.setChecked(group.optBoolean("announcement_popup_on_join"));
        // Non-managers still see the switch states but cannot toggle them.
        announcementEnabledSwitch.setEnabled(manager);
        joinPopupSwitch.setEnabled(manager);

        joinRequests.removeAllViews();
        JSONArray requests = r.optJSONArray("join_requests");
        // Join requests are listed only for managers. The count in the heading is the array
        // length, which includes any null entries that the loop then skips.
        if (manager && requests != null && requests.length() > 0) {
            joinRequests.addView(heading("入群申请（" + requests.length() + "）"));
            for (int i = 0; i < requests.length(); i++) {
                JSONObject item = requests.optJSONObject(i);
                if (item != null) addRequest(item);
            }
        }
        // The section is hidden when nothing was added, for example for a plain member or when
        // there are no pending requests.
        joinRequests.setVisibility(joinRequests.getChildCount() > 0 ? View.VISIBLE : View.GONE);

        memberList.removeAllViews();
        JSONArray members = r.optJSONArray("members");
        int count = members == null ? 0 : members.length();
        // Like the request heading, this count includes null entries that addMember skips.
        memberHeading.setText("群成员（" + count + "）");
        for (int i = 0; i < count; i++) {
            JSONObject m = members.optJSONObject(i);
            if (m != null) addMember(m);
        }
    }

    private TextView heading(String value) {
        TextView t = UiUtil.text(this, value, 15, getResources().getColor(R.color.text));
        t.setTypeface(null, Typeface.BOLD);
        t.setPadding(0, UiUtil.dp(this, 8), 0, UiUtil.dp(this, 8));
        return t;
    }

    private void addRequest(JSONObject item) {
        // A missing id becomes 0 and is still sent when the request is answered.
        final int requestId = item.optInt("id");
        JSONObject u = item.optJSONObject("user");
        final JSONObject user = u == null ? new JSONObject() : u;
        LinearLayout card = UiUtil.card(this);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        View avatar = UiUtil.avatar(this, user, 42);
        // The user object may be empty, in which case the profile is opened with id 0.
        avatar.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { UserProfileActivity.open(GroupManageActivity.this, user.optInt("id")); } });
        card.addView(avatar);
        LinearLayout info = new LinearLayout(this);
        info.setOrientation(LinearLayout.VERTICAL);
        info.setPadding(UiUtil.dp(this, 12), 0, UiUtil.dp(this, 6), 0);
        info.addView(UiUtil.text(this, user.optString("nickname", "用户") + " 申请加入", 15, getResources().getColor(R.color.text)));
        String note = item.optString("message").trim();
        info.addView(UiUtil.text(this, (note.length() > 0 ? note + " · " : "") + item.optString("created_at"), 12, getResources().getColor(R.color.muted)));
        card.addView(info, new LinearLayout.LayoutParams(0, -2, 1));
        // Both chips call answer with the same request id. Reject sits on the left with the plain
        // chip style; approve uses the accent button style.
        card.addView(chip("拒绝", false, new View.OnClickListener() { @Override public void onClick(View v) { answer(requestId, "reject"); } }));
        card.addView(chip("同意", true, new View.OnClickListener() { @Override public void onClick(View v) { answer(requestId, "approve"); } }));
        joinRequests.addView(card);
    }

    private TextView chip(String label, boolean primary, View.OnClickListener click) {
        TextView t = UiUtil.text(this, label, 13, getResources().getColor(primary ? R.color.on_accent : R.color.muted));
        t.setGravity(Gravity.CENTER);
        t.setBackgroundResource(primary ? R.drawable.bg_button : R.drawable.bg_chip);
        t.setPadding(UiUtil.dp(this, 12), UiUtil.dp(this, 8), UiUtil.dp(this, 12), UiUtil.dp(this, 8));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.setMargins(UiUtil.dp(this, 6), 0, 0, 0);
        t.setLayoutParams(lp);
        t.setOnClickListener(click);
        UiUtil.liquidPress(t);
        return t;
    }

    private void addMember(final JSONObject m) {
        final String memberRole = m.optString("role", "member");
        final int userId = m.optInt("id");
        LinearLayout card = UiUtil.card(this);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        View avatar = UiUtil.avatar(this, m, 42);
        avatar.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { UserProfileActivity.open(GroupManageActivity.this, userId); } });
        card.addView(avatar);
        LinearLayout info = new LinearLayout(this);
        info.setOrientation(LinearLayout.VERTICAL);
        info.setPadding(UiUtil.dp(this, 12), 0, 0, 0);
        TextView name = UiUtil.text(this, m.optString("nickname", "成员"), 15, getResources().getColor(R.color.text));
        name.setTypeface(null, Typeface.BOLD);
        info.addView(name);
        info.addView(UiUtil.text(this, roleName(memberRole) + " · @" + m.optString("username"), 12, getResources().getColor("member".equals(memberRole) ? R.color.muted : R.color.accent)));
        card.addView(info, new LinearLayout.LayoutParams(0, -2, 1));
        // The owner acts on anyone but themself; admins only on plain members.
        boolean owner = "owner".equals(role);
        // Traced cases: the caller's own row never gets the chip, and neither does a member whose
        // role is owner. An owner gets it for admins and members. An admin gets it only for plain
        // members, so an admin never acts on another admin.
        boolean canAct = userId != session.userId() && !"owner".equals(memberRole) && (owner || ("admin".equals(role) && "member".equals(memberRole)));
        if (canAct) card.addView(chip("管理", false, new View.OnClickListener() { @Override public void onClick(View v) { memberMenu(m); } }));
        memberList.addView(card);
    }

    private void memberMenu(final JSONObject m) {
        final boolean owner = "owner".equals(role);
        final boolean admin = "admin".equals(m.optString("role"));
        // An owner sees two items, an admin toggle and remove. Anyone else sees only remove. which
        // == 0 therefore means toggle only when the caller is the owner.
        String[] items = owner ? new String[]{admin ? "取消管理员" : "设为管理员", "移出群聊"} : new String[]{"移出群聊"};
        new AlertDialog.Builder(this).setTitle(m.optString("nickname", "成员")).setItems(items, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface d, int which) {
                try {
                    JSONObject b = new JSONObject();
                    b.put("group_id", groupId);
                    b.put("user_id", m.optInt("id"));
                    // enabled is the opposite of the member's current admin state, so the same
                    // item both grants and revokes the admin role. Every other choice goes to the
                    // remove confirmation.
                    if (owner && which == 0) { b.put("action", "set_admin"); b.put("enabled", !admin); post(b); }
                    else confirmRemove(b, m.optString("nickname", "成员"));
                } catch (Exception ignored) {}
            }
        }).show();
    }

    /**
     * The action is written into b before the dialog opens. Cancelling simply drops b; only the
     * positive button posts it.
     */
    private void confirmRemove(final JSONObject b, String name) throws Exception {
        b.put("action", "remove_member");
        new AlertDialog.Builder(this).setTitle("移出群聊").setMessage("确定将 " + name + " 移出群聊？")
                .setNegativeButton("取消", null)
                .setPositiveButton("移出", new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface d, int w) { post(b); } })
                .show();
    }

    /**
     * decision is approve or reject, as sent by the two chips in addRequest.
     */
    private void answer(int requestId, String decision) {
        try {
            JSONObject b = new JSONObject();
            b.put("action", "join_request");
            b.put("group_id", groupId);
            b.put("request_id", requestId);
            b.put("decision", decision);
            post(b);
        } catch (Exception ignored) {}
    }

    private void editField(final String key, String dialogTitle, String current) {
        final EditText input = new EditText(this);
        input.setText(current);
        input.setSelection(input.getText().length());
        // The announcement gets a multi-line, top-aligned box; the name stays single-line.
        if ("announcement".equals(key)) { input.setMinLines(3); input.setGravity(Gravity.TOP); }
        new AlertDialog.Builder(this).setTitle(dialogTitle).setView(input)
                .setNegativeButton("取消", null)
                .setPositiveButton("保存", new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface d, int w) {
                    // The text is trimmed. An empty name is refused locally with a toast. An empty
                    // announcement is sent, and render then shows it as 暂无群公告.
                    String value = input.getText().toString().trim();
                    if ("name".equals(key) && value.length() == 0) { Toast.makeText(GroupManageActivity.this, "群聊名称不能为空", Toast.LENGTH_SHORT).show(); return; }
                    update(key, value);
                } }).show();
    }

    /**
     * Sends one changed key per request. The value is a String for the name and announcement, and
     * a Boolean for the two switches.
     */
    private void update(String key, Object value) {
        try {
            JSONObject b = new JSONObject();
            b.put("action", "update");
            b.put("group_id", groupId);
            b.put(key, value);
            post(b);
        } catch (Exception ignored) {}
    }

    /** Any change: POST, toast the server's message, reload (a failure also reloads the switches). */
    private void post(final JSONObject body) {
        // While another request runs, the change returns without being sent. A switch already
        // tapped then stays at its new position until the next reload.
        if (loading) return;
        setLoading(true);
        new Thread(new Runnable() { @Override public void run() {
            try {
                final JSONObject r = ApiClient.postJson("group_manage.php", body, session.token());
                runOnUiThread(new ChangeDone(r, null));
            } catch (Exception e) {
                runOnUiThread(new ChangeDone(null, e));
            }
        } }).start();
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores other request codes, a cancelled pick, a result with no Uri, and a pick that
        // arrives while another request is running.
        if (requestCode != PICK_AVATAR || resultCode != RESULT_OK || data == null || data.getData() == null || loading) return;
        final Uri uri = data.getData();
        setLoading(true);
        new Thread(new Runnable() { @Override public void run() {
            try {
                Map<String, String> fields = new HashMap<>();
                fields.put("action", "avatar");
                fields.put("group_id", String.valueOf(groupId));
                // The image is sent as the multipart field named avatar. action and group_id
                // travel as plain text fields alongside it.
                final JSONObject r = ApiClient.postMultipart("group_manage.php", getContentResolver(), uri, "avatar", fields, session.token());
                runOnUiThread(new ChangeDone(r, null));
            } catch (Exception e) {
                runOnUiThread(new ChangeDone(null, e));
            }
        } }).start();
    }

    /**
     * handleApiError reports whether it dealt with the error, for example an expired login. Only
     * when it returns false is the raw message shown as a toast.
     */
    private void showError(Exception e) {
        if (!UiUtil.handleApiError(this, session, e)) Toast.makeText(this, UiUtil.safe(e), Toast.LENGTH_LONG).show();
    }

    /**
     * Completion step for post and the avatar upload. It is built with either a result or an
     * error, with the other left null.
     */
    class ChangeDone implements Runnable {
        private final JSONObject result;
        private final Exception error;
        ChangeDone(JSONObject result, Exception error) { this.result = result; this.error = error; }
        public void run() {
            setLoading(false);
            if (error != null) showError(error);
            else Toast.makeText(GroupManageActivity.this, result.optString("message", "已保存"), Toast.LENGTH_SHORT).show();
            // The isFinishing check avoids starting a new request for a screen that is closing.
            // The reload also puts the switches back to the server's values after a failure.
            if (!isFinishing()) load();
        }
    }
}
