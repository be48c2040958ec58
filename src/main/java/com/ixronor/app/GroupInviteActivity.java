/*
 * Lets the user pick friends to invite into a group, given by the group_id intent extra, and sends
 * the chosen ids to the server. Friends arrive twenty per page from a background thread, and
 * render() draws them on the UI thread. The loading flag is shared by the scroll listener,
 * autoFillIfNeeded, loadPage and send, so only one request runs at a time. Each friend row's
 * CheckBox is kept in checks, and those boxes are the only record of the selection.
 */
package com.ixronor.app;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupInviteActivity extends BaseActivity {
    private SessionManager session;
    private int groupId;
    private LinearLayout friendList;
    private ProgressBar progress;
    private ScrollView scroll;
    private TextView selectionCount;
    private TextView sendInvites;
    private TextView title;
    /**
     * Next page to request. render() moves it forward only when the server reports more items.
     */
    private int page = 1;
    private boolean loading;
    private boolean hasMore = true;
    /**
     * One box per drawn friend row, in list order. Each box's tag holds that friend's id as an
     * Integer.
     */
    private final ArrayList<CheckBox> checks = new ArrayList<>();

    @Override protected void onCreate(Bundle savedInstanceState) { super.onCreate(savedInstanceState); setContentView(R.layout.activity_group_invite); session = new SessionManager(this); groupId = getIntent().getIntExtra("group_id", 0); friendList = findViewById(R.id.friendList); progress = findViewById(R.id.progress); scroll = findViewById(R.id.friendScroll); selectionCount = findViewById(R.id.selectionCount); sendInvites = findViewById(R.id.sendInvites); title = findViewById(R.id.title);
        String groupName = getIntent().getStringExtra("group_name"); if (groupName != null && groupName.length() > 0) title.setText("邀请加入 " + groupName);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { finish(); } }); sendInvites.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { send(); } }); UiUtil.liquidPress(sendInvites);
        // Loads more only while scrolling down, once the gap between the content's bottom edge and
        // the visible bottom is 180dp or less.
        scroll.setOnScrollChangeListener(new View.OnScrollChangeListener() { @Override public void onScrollChange(View v, int x, int y, int oldX, int oldY) { if (y > oldY && !loading && hasMore) { View child = scroll.getChildAt(0); if (child != null && child.getBottom() - (scroll.getHeight() + y) <= UiUtil.dp(GroupInviteActivity.this, 180)) loadPage(true); } } });
        refresh(); }
    /**
     * A session that is no longer logged in is passed to the shared error handler as an
     * auth-expired error.
     */
    @Override protected void onResume() { super.onResume(); if (!session.isLoggedIn()) UiUtil.handleApiError(this, session, new ApiClient.AuthExpiredException("登录已失效")); }
    /**
     * Turning loading on disables the send button. Turning it off recomputes the button state from
     * the current selection instead of simply re-enabling it.
     */
    private void setLoading(boolean value) { loading = value; progress.setVisibility(value ? View.VISIBLE : View.GONE); if (value) sendInvites.setEnabled(false); else updateCount(); }
    /**
     * A missing group_id extra reads as 0, so the screen closes instead of querying with an
     * invalid group.
     */
    private void refresh() { if (groupId <= 0) { finish(); return; } page = 1; hasMore = true; checks.clear(); friendList.removeAllViews(); scroll.scrollTo(0, 0); loadPage(false); }
    /**
     * requestPage is copied before the thread starts, so the request uses the page number as it
     * was at that moment. The early return drops calls made while a load is running or after the
     * last page.
     */
    private void loadPage(final boolean append) { if (loading || (append && !hasMore)) return; setLoading(true); final int requestPage = page; new Thread(new Runnable() { @Override public void run() { try { JSONObject response = ApiClient.get("group_invitable_friends.php?group_id=" + groupId + "&page=" + requestPage + "&per_page=20", session.token()); runOnUiThread(new Runnable() { @Override public void run() { setLoading(false); render(response.optJSONArray("items"), response.optJSONObject("pagination"), append); } }); } catch (Exception error) { runOnUiThread(new Runnable() { @Override public void run() { setLoading(false); if (!UiUtil.handleApiError(GroupInviteActivity.this, session, error)) Toast.makeText(GroupInviteActivity.this, UiUtil.safe(error), Toast.LENGTH_LONG).show(); } }); } } }).start(); }
    /**
     * Paging example: pagination {"page":2,"has_more":true} sets page to 3. With has_more false,
     * page stays 2. A missing pagination object stops further loads and keeps page as it was.
     */
    private void render(JSONArray items, JSONObject pager, boolean append) { if (!append) { friendList.removeAllViews(); checks.clear(); } if (items == null || items.length() == 0) { if (!append) { TextView empty = UiUtil.text(this, "没有可邀请的好友\n可能好友已经在群里，或邀请正在等待确认", 15, getResources().getColor(R.color.muted)); empty.setGravity(Gravity.CENTER); empty.setPadding(20, UiUtil.dp(this, 60), 20, UiUtil.dp(this, 60)); friendList.addView(empty); } } else { for (int i = 0; i < items.length(); i++) { JSONObject item = items.optJSONObject(i); if (item != null) addFriend(item); } } hasMore = pager != null && pager.optBoolean("has_more"); int currentPage = pager == null ? page : pager.optInt("page", page); page = hasMore ? currentPage + 1 : currentPage; updateCount(); autoFillIfNeeded(); }
    /**
     * Friends whose invite_status is "pending" get a disabled box and no row click handler, so
     * they cannot be selected again. Tapping the avatar or the name opens the profile rather than
     * toggling the box.
     */
    private void addFriend(final JSONObject user) { boolean pending = "pending".equals(user.optString("invite_status")); LinearLayout row = UiUtil.card(this); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL); View avatar = UiUtil.avatar(this, user, 46); avatar.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { UserProfileActivity.open(GroupInviteActivity.this, user.optInt("id")); } }); row.addView(avatar); LinearLayout info = new LinearLayout(this); info.setOrientation(LinearLayout.VERTICAL); info.setPadding(UiUtil.dp(this, 12), 0, 0, 0); row.addView(info, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1)); TextView name = UiUtil.text(this, user.optString("nickname"), 16, getResources().getColor(R.color.text)); name.setTypeface(null, Typeface.BOLD); name.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { UserProfileActivity.open(GroupInviteActivity.this, user.optInt("id")); } }); info.addView(name); info.addView(UiUtil.text(this, pending ? "邀请已发送，等待对方确认" : "@" + user.optString("username"), 12, pending ? getResources().getColor(R.color.accent) : getResources().getColor(R.color.muted))); final CheckBox check = new CheckBox(this); check.setTag(Integer.valueOf(user.optInt("id"))); check.setEnabled(!pending); check.setButtonTintList(ColorStateList.valueOf(getResources().getColor(R.color.accent))); check.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { updateCount(); } }); row.addView(check, new LinearLayout.LayoutParams(UiUtil.dp(this, 50), UiUtil.dp(this, 50))); if (!pending) row.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { check.setChecked(!check.isChecked()); updateCount(); } }); checks.add(check); friendList.addView(row); }
    /**
     * Posted so the check runs after layout. When the content is no taller than the viewport plus
     * 80dp, the list cannot scroll far enough to fire the scroll listener, so the next page is
     * loaded directly. This can repeat until the screen is filled.
     */
    private void autoFillIfNeeded() { scroll.post(new Runnable() { @Override public void run() { if (!loading && hasMore && scroll.getChildCount() != 0 && scroll.getChildAt(0).getMeasuredHeight() <= scroll.getHeight() + UiUtil.dp(GroupInviteActivity.this, 80)) loadPage(true); } }); }
    /**
     * Only enabled boxes are counted, so rows with a pending invite are left out. The button stays
     * off while a request is running.
     */
    private void updateCount() { int count = 0; for (CheckBox check : checks) if (check.isEnabled() && check.isChecked()) count++; selectionCount.setText(count == 0 ? "请选择好友" : "已选择 " + count + " 位好友"); sendInvites.setEnabled(!loading && count > 0); }
    /**
     * Collects ids from the checked, enabled boxes. This relies on the Integer tag set in
     * addFriend. On success the server's message is shown, or a default text if it sends none, and
     * the screen closes. On failure the selection is kept so the user can try again.
     */
    private void send() { final JSONArray ids = new JSONArray(); for (CheckBox check : checks) if (check.isEnabled() && check.isChecked()) ids.put(((Integer) check.getTag()).intValue()); if (ids.length() == 0) { Toast.makeText(this, "请选择好友", Toast.LENGTH_SHORT).show(); return; } setLoading(true); new Thread(new Runnable() { @Override public void run() { try { JSONObject body = new JSONObject(); body.put("group_id", groupId); body.put("member_ids", ids); final JSONObject result = ApiClient.postJson("group_invite_send.php", body, session.token()); runOnUiThread(new Runnable() { @Override public void run() { setLoading(false); Toast.makeText(GroupInviteActivity.this, result.optString("message", "邀请已发送"), Toast.LENGTH_LONG).show(); finish(); } }); } catch (Exception error) { runOnUiThread(new Runnable() { @Override public void run() { setLoading(false); if (!UiUtil.handleApiError(GroupInviteActivity.this, session, error)) Toast.makeText(GroupInviteActivity.this, UiUtil.safe(error), Toast.LENGTH_LONG).show(); } }); } } }).start(); }
}
