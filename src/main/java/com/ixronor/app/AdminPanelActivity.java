/*
 * Builds a code-only administration screen in which one scrolling content area is cleared and
 * rebuilt for whichever section is open: dashboard, users, posts, boards, announcements, settings,
 * sponsors, security, remote categories, lotteries or store. openSection resets paging and clears
 * the area, loadSection picks the endpoint, and request (or the store's own task) calls ApiClient
 * on a worker thread; a ResultHandler then renders the JSON back on the UI thread. Edits are
 * gathered from dialogs and forms into a JSON body tagged with an "action" key and sent by post,
 * which shows the server's message and usually reloads the current section. The shared loading
 * flag lets at most one network operation start at a time, and sectionToken lets responses for a
 * section that is no longer shown be recognised and dropped. Picked images are prepared in the
 * background and held as byte arrays until the matching save sends them as Base64.
 */
package com.ixronor.app;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdminPanelActivity extends BaseActivity {
    /**
     * Request codes handed to the image picker. onActivityResult passes the code through
     * ImagePrepareTask, so ImageReadyRunnable knows which pending byte array and which pick button
     * to update. The codes must stay distinct, because the branch taken depends only on this
     * value.
     */
    private static final int PICK_BOARD_IMAGE = 9201, PICK_WECHAT_QR = 9202, PICK_ALIPAY_QR = 9203, PICK_REMOTE_CATEGORY_ICON = 9204, PICK_STORE_PRODUCT_IMAGE = 9205;
    // View id of the "load more" button, so it can be found and removed again
    private static final int LOAD_MORE_ID = 86212609;

    /**
     * Callback for a finished GET. FetchSuccessCallback calls it on the UI thread, and only while
     * the section is still the one that started the request, so implementations may rebuild
     * content directly.
     */
    private interface ResultHandler { void handle(JSONObject data); }
    /**
     * section is the key of the screen being shown and drives loadSection's dispatch. sectionToken
     * is increased on every openSection; background tasks copy it when they are constructed and
     * later compare their copy with the current value to tell whether the result still belongs to
     * the visible section.
     */
    private SessionManager session; private String section = "dashboard"; private int sectionToken;
    private TextView pageTitle, backAction, refreshAction; private LinearLayout content; private ProgressBar progress;
    /**
     * page holds the next page to request, not the page on screen: renderUsers and renderPosts set
     * it to the server's page plus one. loading is the single busy flag checked by every loader
     * and poster. The query and status-index fields are not reset by openSection, so a list that
     * is opened again starts with its last search.
     */
    private EditText searchInput; private Spinner filterSpinner; private int page = 1, userStatusIndex, postStatusIndex; private boolean hasMore, loading; private String userQuery = "", postQuery = "";
    /**
     * Each pick button and byte array pair holds one picked image. The button is relabelled once
     * the image is ready, and the bytes wait until the matching save listener encodes them. The
     * board, remote category and store product dialogs clear their bytes when opened, so an image
     * picked in an earlier dialog is not uploaded with a new one.
     */
    private Button pendingBoardPick, pendingWechatPick, pendingAlipayPick, pendingRemoteCategoryPick, pendingStoreProductPick; private byte[] pendingBoardImage, pendingWechatImage, pendingAlipayImage, pendingRemoteCategoryImage, pendingStoreProductImage;
    /**
     * The admin check runs before any view is built. A non-admin gets a toast, and the activity
     * finishes and returns, so neither buildScreen nor the first load ever runs.
     */
    @Override protected void onCreate(Bundle savedInstanceState) { super.onCreate(savedInstanceState); session = new SessionManager(this); if (!session.isAdmin()) { Toast.makeText(this, "只有管理员可以访问", Toast.LENGTH_LONG).show(); finish(); return; } buildScreen(); openSection("dashboard"); }
    /**
     * Lays out a fixed header with back, title and refresh, then a thin indeterminate progress bar
     * that setLoading shows and hides, then a ScrollView. The ScrollView's inner vertical
     * LinearLayout becomes the shared content field that every render method clears and refills.
     */
    private void buildScreen() {
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundResource(R.drawable.bg_scene);
        LinearLayout header = new LinearLayout(this); header.setGravity(Gravity.CENTER_VERTICAL); header.setPadding(dp(8), dp(6), dp(8), dp(6)); header.setBackgroundColor(getResources().getColor(R.color.panel));
        backAction = text("‹ 返回", 16, getResources().getColor(R.color.accent)); backAction.setGravity(Gravity.CENTER); header.addView(backAction, new LinearLayout.LayoutParams(dp(76), dp(52)));
        pageTitle = text("管理员面板", 21, getResources().getColor(R.color.text)); pageTitle.setGravity(Gravity.CENTER); pageTitle.setTypeface(null, Typeface.BOLD); header.addView(pageTitle, new LinearLayout.LayoutParams(0, dp(52), 1));
        refreshAction = text("刷新", 15, getResources().getColor(R.color.accent)); refreshAction.setGravity(Gravity.CENTER); header.addView(refreshAction, new LinearLayout.LayoutParams(dp(76), dp(52))); root.addView(header, new LinearLayout.LayoutParams(-1, dp(64)));
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); progress.setIndeterminate(true); progress.setVisibility(View.GONE); root.addView(progress, new LinearLayout.LayoutParams(-1, dp(3)));
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // The scroll view gets a height of zero with weight 1, so it takes all the height left
        // after the 64dp header and the 3dp progress bar. content is its only child and uses
        // wrap-content height, so long lists scroll.
        content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); content.setPadding(dp(14), dp(10), dp(14), dp(30)); scroll.addView(content, new FrameLayout.LayoutParams(-1, -2)); root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1)); setContentView(root);
        backAction.setOnClickListener(new BackClickListener());
        refreshAction.setOnClickListener(new RefreshClickListener()); UiUtil.liquidPress(backAction); UiUtil.liquidPress(refreshAction);
    }
    /**
     * The header's back action finishes the activity only from the dashboard; from any other
     * section it returns to the dashboard, the same rule onBackPressed follows below.
     */
    class BackClickListener implements View.OnClickListener { @Override public void onClick(View v) { if ("dashboard".equals(section)) finish(); else openSection("dashboard"); } }
    /**
     * Refresh re-runs loadSection for the current section. For users and posts this reloads from
     * page 1 with the saved query and filter. While a request is running the click does nothing,
     * and setLoading also disables the button during that time.
     */
    class RefreshClickListener implements View.OnClickListener { @Override public void onClick(View v) { loadSection(); } }
    @Override public void onBackPressed() { if (!"dashboard".equals(section)) openSection("dashboard"); else super.onBackPressed(); }
    /**
     * Only a successful pick that carries a content Uri goes on; a cancelled pick or an empty
     * result returns before loading is touched. Image preparation runs off the UI thread, and the
     * request code travels with it so the result lands in the right pending slot.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) { super.onActivityResult(requestCode, resultCode, data); if (resultCode != RESULT_OK || data == null || data.getData() == null) return; Uri uri = data.getData(); setLoading(true); new Thread(new ImagePrepareTask(uri, requestCode)).start(); }
    /**
     * Order matters. The token is increased first, so responses still in flight for the old
     * section are recognised as stale. searchInput and filterSpinner are nulled because their
     * views are removed here, and only renderUserSearch or renderPostSearch recreate them. If a
     * request is already running, the loadSection call at the end does nothing; the stale callback
     * later calls loadSection again, this time for the new section.
     */
    private void openSection(String next) { sectionToken++; section = next; page = 1; hasMore = false; searchInput = null; filterSpinner = null; content.removeAllViews(); pageTitle.setText(sectionTitle(next)); backAction.setText("dashboard".equals(next) ? "‹ 返回" : "‹ 面板"); loadSection(); }
    /**
     * Maps a section key to the header title. Any key not listed, including "dashboard", gets the
     * default panel title.
     */
    private String sectionTitle(String value) { if ("users".equals(value)) return "用户管理"; if ("posts".equals(value)) return "帖子管理"; if ("boards".equals(value)) return "板块管理"; if ("announcement".equals(value)) return "公告管理"; if ("settings".equals(value)) return "积分与更新"; if ("sponsors".equals(value)) return "赞助与收款"; if ("security".equals(value)) return "邮箱与登录安全"; if ("remote_categories".equals(value)) return "联机板块管理"; if ("lotteries".equals(value)) return "抽奖管理"; if ("store".equals(value)) return "商店管理"; return "管理员面板"; }
    /**
     * Dispatches on the section key to an endpoint and a handler. Users and posts go through their
     * paging loaders, the store goes through its two-call task, and an unknown key loads nothing.
     * Because of the early return, a refresh during a running request is dropped rather than
     * queued.
     */
    private void loadSection() { if (loading) return; if ("dashboard".equals(section)) request("admin_native.php?action=dashboard", new DashboardHandler()); else if ("users".equals(section)) loadUsers(false); else if ("posts".equals(section)) loadPosts(false); else if ("boards".equals(section)) request("admin_native.php?action=boards", new BoardsHandler()); else if ("announcement".equals(section)) request("admin_native.php?action=announcement_get", new AnnouncementHandler()); else if ("settings".equals(section)) request("admin_settings.php", new SettingsHandler()); else if ("sponsors".equals(section)) request("admin_native.php?action=sponsors", new SponsorsHandler()); else if ("security".equals(section)) request("admin_native.php?action=security_get", new SecurityHandler()); else if ("remote_categories".equals(section)) request("admin_native.php?action=remote_categories", new RemoteCategoriesHandler()); else if ("lotteries".equals(section)) request("admin_native.php?action=lotteries", new LotteriesHandler()); else if ("store".equals(section)) loadStoreSection(); }
    /**
     * Each handler unwraps the part of the response its renderer needs, such as "items" for lists
     * or "item" for settings. optJSONArray and optJSONObject return null when the key is missing,
     * and the list and settings renderers treat null as empty.
     */
    class DashboardHandler implements ResultHandler { @Override public void handle(JSONObject result) { renderDashboard(result); } }
    class BoardsHandler implements ResultHandler { @Override public void handle(JSONObject result) { renderBoards(result.optJSONArray("items")); } }
    class AnnouncementHandler implements ResultHandler { @Override public void handle(JSONObject result) { renderAnnouncement(result); } }
    class SettingsHandler implements ResultHandler { @Override public void handle(JSONObject result) { renderSettings(result.optJSONObject("item")); } }
    class SponsorsHandler implements ResultHandler { @Override public void handle(JSONObject result) { renderSponsors(result); } }
    class SecurityHandler implements ResultHandler { @Override public void handle(JSONObject result) { renderSecurity(result); } }
    class RemoteCategoriesHandler implements ResultHandler { @Override public void handle(JSONObject result) { renderRemoteCategories(result.optJSONArray("items")); } }
    class LotteriesHandler implements ResultHandler { @Override public void handle(JSONObject result) { renderLotteries(result.optJSONArray("items")); } }
    /**
     * Dashboard tiles use SectionClickListener to switch sections inside this activity.
     * ActivityLaunchListener instead starts a separate activity for the tiles whose screens are
     * not rendered here.
     */
    class SectionClickListener implements View.OnClickListener { private final String target; SectionClickListener(String target) { this.target = target; } @Override public void onClick(View v) { openSection(target); } }
    class ActivityLaunchListener implements View.OnClickListener { private final Class target; ActivityLaunchListener(Class target) { this.target = target; } @Override public void onClick(View v) { startActivity(new Intent(AdminPanelActivity.this, target)); } }
    /**
     * Rebuilds the dashboard from one response: four counters from "stats" (all zero when stats is
     * missing), an integrity line, tiles two per row, then the "audit" entries. A missing
     * integrity object counts as not ok, so the warning text appears in the danger colour. Two
     * tiles both open the posts section; the second one points admins to the featured buttons
     * there.
     */
    private void renderDashboard(JSONObject result) { content.removeAllViews(); JSONObject s = result.optJSONObject("stats"); LinearLayout card = card(); card.addView(title("管理概况", 21)); LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER); row.setPadding(0, dp(12), 0, dp(4)); card.addView(row); row.addView(stat("用户", s == null ? 0 : s.optInt("users")), new LinearLayout.LayoutParams(0, dp(58), 1)); row.addView(stat("帖子", s == null ? 0 : s.optInt("posts")), new LinearLayout.LayoutParams(0, dp(58), 1)); row.addView(stat("待审", s == null ? 0 : s.optInt("pending_posts")), new LinearLayout.LayoutParams(0, dp(58), 1)); row.addView(stat("举报", s == null ? 0 : s.optInt("pending_reports")), new LinearLayout.LayoutParams(0, dp(58), 1)); JSONObject integrity = result.optJSONObject("integrity"); TextView data = text(integrity != null && integrity.optBoolean("ok") ? "服务器数据完整性正常" : "服务器数据需要检查", 13, integrity != null && integrity.optBoolean("ok") ? getResources().getColor(R.color.success) : getResources().getColor(R.color.danger)); data.setPadding(0, dp(8), 0, 0); card.addView(data); content.addView(card); content.addView(heading("网页后台功能（原生版）")); LinearLayout grid = new LinearLayout(this); grid.setOrientation(LinearLayout.VERTICAL); content.addView(grid); addModuleRow(grid, module("用户与权限", "搜索、积分、称号、审核权限和封禁", "users"), module("帖子管理", "搜索、审核、驳回和删除帖子", "posts")); addModuleRow(grid, module("论坛板块", "创建、编辑、图片、排序和审核开关", "boards"), module("公告管理", "启动公告和分类页公告正文", "announcement")); addModuleRow(grid, module("联机板块", "设置游戏分类和显示顺序", "remote_categories"), module("抽奖管理", "创建活动、查看参与和随机开奖", "lotteries")); addModuleRow(grid, module("商店", "商品、价格、自动发货和订单管理", "store"), module("积分与更新", "签到积分、会员兑换和客户端更新", "settings")); addModuleRow(grid, module("赞助与收款", "收款码、赞助记录和到账审核", "sponsors"), module("邮箱安全", "SMTP、新设备验证码和安全事件", "security")); addModuleRow(grid, externalModule("运营中心", "广告、软件、举报、活动、备份和日志", com.ixronor.app.AdminV4Activity.class), externalModule("待审队列", "快速处理待审核帖子", com.ixronor.app.ReviewQueueActivity.class)); addModuleRow(grid, module("帖子精华", "在帖子管理中手动设置或取消精华", "posts"), externalModule("商店前台", "预览用户看到的商店", com.ixronor.app.StoreActivity.class)); content.addView(heading("最近管理操作")); JSONArray audit = result.optJSONArray("audit"); if (audit == null || audit.length() == 0) content.addView(empty("暂无管理日志")); else for (int i=0;i<audit.length();i++) addAudit(audit.optJSONObject(i)); }
    private View module(String label, String hint, String target) { return moduleView(label, hint, new SectionClickListener(target)); }
    private View externalModule(String label, String hint, Class<?> target) { return moduleView(label, hint, new ActivityLaunchListener(target)); }
    /**
     * Every tile is a card with a bold label, a muted hint and an accent action line. The hint has
     * a minimum height so that tiles in one row line up, and the whole card receives the click
     * listener.
     */
    private View moduleView(String label, String hint, View.OnClickListener listener) { LinearLayout module = card(); module.setPadding(dp(14), dp(14), dp(14), dp(14)); module.addView(title(label, 16)); TextView sub = text(hint, 12, getResources().getColor(R.color.muted)); sub.setPadding(0, dp(6), 0, 0); sub.setMinHeight(dp(38)); module.addView(sub); TextView action = text("进入管理  ›", 13, getResources().getColor(R.color.accent)); action.setPadding(0, dp(8), 0, 0); module.addView(action); module.setOnClickListener(listener); UiUtil.liquidPress(module); return module; }
    /**
     * Splits a row into two equal halves by giving each a width of zero and weight 1. The 5dp
     * inner margins leave a 10dp gutter between them, with 8dp of space below each row.
     */
    private void addModuleRow(LinearLayout parent, View left, View right) { LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); LinearLayout.LayoutParams p1 = new LinearLayout.LayoutParams(0, -2, 1); p1.setMargins(0,0,dp(5),dp(8)); row.addView(left,p1); LinearLayout.LayoutParams p2 = new LinearLayout.LayoutParams(0, -2, 1); p2.setMargins(dp(5),0,0,dp(8)); row.addView(right,p2); parent.addView(row); }

    /**
     * Renders one audit log entry as a card: a readable title from auditTitle, the flattened
     * details if there are any, and a footer with the time, the admin's id and the IP. A null
     * entry is skipped.
     */
    private void addAudit(JSONObject item) {
        if (item == null) return;
        LinearLayout row = card(); row.addView(title(auditTitle(item.optString("action")), 15));
        String details = formatObject(item.opt("details")); if (details.length() > 0) row.addView(text(details, 12, getResources().getColor(R.color.muted)));
        row.addView(text(item.optString("created_at") + " · 管理员 #" + item.optInt("user_id") + " · " + item.optString("ip"), 11, getResources().getColor(R.color.subtle)));
        content.addView(row);
    }

    /**
     * Translates known audit action codes into fixed display labels through one ternary chain,
     * where the first match wins. An unknown code falls back to the trimmed code with underscores
     * turned into spaces, so "backup_run" shows as "backup run". A blank or null code gets the
     * generic label.
     */
    private String auditTitle(String action) {
        return "user_update".equals(action) ? "\u4fee\u6539\u7528\u6237\u8d44\u6599" : "user_ban".equals(action) ? "\u5c01\u7981\u7528\u6237" : "user_unban".equals(action) ? "\u89e3\u9664\u7528\u6237\u5c01\u7981" : "post_approve".equals(action) ? "\u901a\u8fc7\u5e16\u5b50" : "post_reject".equals(action) ? "\u9a73\u56de\u5e16\u5b50" : "post_delete".equals(action) ? "\u5220\u9664\u5e16\u5b50" : "post_feature".equals(action) ? "\u8bbe\u7f6e\u7cbe\u534e" : "post_unfeature".equals(action) ? "\u53d6\u6d88\u7cbe\u534e" : "board_save".equals(action) ? "\u4fdd\u5b58\u677f\u5757" : "announcement_save".equals(action) ? "\u66f4\u65b0\u542f\u52a8\u516c\u544a" : "community_announcement_save".equals(action) ? "\u4fdd\u5b58\u793e\u533a\u516c\u544a" : "community_announcement_delete".equals(action) ? "\u5220\u9664\u793e\u533a\u516c\u544a" : "remote_category_save".equals(action) ? "\u4fdd\u5b58\u8054\u673a\u677f\u5757" : "remote_category_delete".equals(action) ? "\u5220\u9664\u8054\u673a\u677f\u5757" : "settings_save".equals(action) ? "\u4fee\u6539\u7cfb\u7edf\u8bbe\u7f6e" : "email_security_save".equals(action) ? "\u4fee\u6539\u90ae\u7bb1\u5b89\u5168\u8bbe\u7f6e" : "ad_save".equals(action) ? "\u4fdd\u5b58\u8f6e\u64ad\u5e7f\u544a" : "software_delete".equals(action) ? "\u5220\u9664\u8f6f\u4ef6\u6295\u7a3f" : "lottery_save".equals(action) ? "\u4fdd\u5b58\u62bd\u5956" : "lottery_toggle".equals(action) ? "\u5207\u6362\u62bd\u5956\u72b6\u6001" : "lottery_draw".equals(action) ? "\u62bd\u5956\u5f00\u5956" : "lottery_delete".equals(action) ? "\u5220\u9664\u62bd\u5956" : "store_product_save".equals(action) ? "\u4fdd\u5b58\u5546\u5e97\u5546\u54c1" : "store_product_delete".equals(action) ? "\u5220\u9664\u5546\u5e97\u5546\u54c1" : "store_order_fulfill".equals(action) ? "\u5546\u54c1\u53d1\u8d27" : "store_order_cancel".equals(action) ? "\u53d6\u6d88\u5546\u5e97\u8ba2\u5355" : "store_order_mark_paid".equals(action) ? "\u4eba\u5de5\u786e\u8ba4\u5546\u5e97\u5230\u8d26" : "store_points_rate_save".equals(action) ? "\u4fee\u6539\u79ef\u5206\u5151\u6362\u6bd4\u4f8b" : safeText(action, "\u7ba1\u7406\u64cd\u4f5c").replace('_', ' ');
    }

    /**
     * Flattens any JSON value into one line for display. Objects become key：value pairs joined by
     * " · ", with underscores in keys shown as spaces; arrays join their elements with "、"; both
     * recurse. For {"old_points":5,"tags":["a","b"]} the result is "old points：5 · tags：a、b". null
     * and JSONObject.NULL give an empty string, so callers can test the length.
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
    /**
     * Fetches one page of 20 users. A fresh search (append false) resets page to 1 and assumes
     * more pages until the response says otherwise; load-more keeps page, which renderUsers has
     * already advanced. The query is URL-encoded as UTF-8, so spaces and CJK text survive, and the
     * status code comes from the clamped index.
     */
    private void loadUsers(boolean append) { if (loading) return; if (!append) { page = 1; hasMore = true; } String query = userQuery, status = userStatusCode(userStatusIndex); try { request("admin_native.php?action=users&page=" + page + "&per_page=20&q=" + java.net.URLEncoder.encode(query, "UTF-8") + "&status=" + status, new UsersHandler(append)); } catch (Exception e) { Toast.makeText(this, UiUtil.safe(e), Toast.LENGTH_LONG).show(); } }
    // Out-of-range indexes are clamped to the first or last status code.
    private String userStatusCode(int index) { String[] values = new String[]{"all","normal","banned","admin","reviewer","unbound_email","unverified_email","deleted"}; return values[Math.max(0, Math.min(index, values.length-1))]; }
    /**
     * Carries the append flag from the request to the renderer, so a load-more response adds cards
     * below the existing list instead of clearing it.
     */
    class UsersHandler implements ResultHandler { private final boolean append; UsersHandler(boolean append) { this.append = append; } @Override public void handle(JSONObject result) { renderUsers(result.optJSONArray("items"), result.optJSONObject("pagination"), append); } }

    /**
     * For a first page the content is cleared and the search card is rebuilt at the top. Appended
     * pages only add cards, so an empty appended page adds nothing; the empty-state text appears
     * only for a first page.
     */
    private void renderUsers(JSONArray users, JSONObject meta, boolean append) {
        if (!append) {
            content.removeAllViews();
            renderUserSearch();
        }
        if (users == null || users.length() == 0) {
            if (!append) content.addView(empty("没有找到用户"));
        } else {
            for (int i = 0; i < users.length(); i++) {
                addUser(users.optJSONObject(i));
            }
        }
        // Paging state comes from the response. hasMore is false when "pagination" is missing, and
        // page becomes the server's page plus one, so a reply with page 2 makes the next load-more
        // ask for page 3. Without pagination, page is left unchanged.
        hasMore = meta != null && meta.optBoolean("has_more");
        page = meta == null ? page : meta.optInt("page", page) + 1;
        if (hasMore) addLoadMore(new LoadMoreUsersClickListener());
    }

    /**
     * Recreates the search card and reassigns the searchInput and filterSpinner fields that
     * UserSearchClickListener reads. The saved status index and query are restored, so the filter
     * shown matches the list below it. The spinner entries must stay in the same order as the
     * codes in userStatusCode.
     */
    private void renderUserSearch() {
        LinearLayout card = card();
        card.addView(title("搜索与筛选", 18));
        searchInput = input("用户名、昵称、邮箱、ID、称号或QQ");
        card.addView(searchInput, rowParams());
        filterSpinner = spinner(new String[]{"全部用户", "正常账号", "已封禁", "开发者", "审核员", "未绑定邮箱", "邮箱未验证", "已删除账号"});
        filterSpinner.setSelection(userStatusIndex);
        card.addView(filterSpinner, rowParams());
        searchInput.setText(userQuery);
        Button search = button("搜索用户", true);
        search.setOnClickListener(new UserSearchClickListener());
        card.addView(search, rowParams());
        content.addView(card);
    }

    /**
     * Builds one user card with avatar, name, handle, badge text and a stats block. The status
     * checks deleted first and is_banned second, so a deleted account that is also banned shows as
     * deleted. Deleted users get no action row at all; admins get edit and log-out but never the
     * ban or delete buttons.
     */
    private void addUser(final JSONObject user) {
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
        String status = user.optBoolean("deleted") ? "已删除" : (user.optBoolean("is_banned") ? "已封禁" : "正常");
        TextView stats = text("积分：" + user.optInt("points") + " · 状态：" + status + "\n邮箱：" + safeText(user.optString("email"), "未绑定") + "\n称号：" + safeText(user.optString("title"), "无"), 13, getResources().getColor(R.color.text));
        stats.setPadding(0, dp(10), 0, dp(4));
        card.addView(stats);
        if (user.optBoolean("deleted")) {
            content.addView(card);
            return;
        }
        LinearLayout actions = actionRow();
        actions.addView(smallButton("编辑", false, new EditUserClickListener(user)));
        // The ban button toggles. Its label and the branch in BanToggleClickListener both read
        // is_banned from the same JSON, so a banned user gets the unban confirmation and any other
        // user gets the ban dialog.
        if (!user.optBoolean("is_admin")) actions.addView(smallButton(user.optBoolean("is_banned") ? "解封" : "封禁", false, new BanToggleClickListener(user)));
        actions.addView(smallButton("退出设备", false, new LogoutDevicesClickListener(user)));
        if (!user.optBoolean("is_admin")) {
            actions.addView(smallButton("删除", true, new DeleteUserClickListener(user)));
        }
        card.addView(actions);
        content.addView(card);
    }

    /**
     * Prefills the title, points and the two flags from the user JSON and hands the widgets to
     * SaveUserClickListener, which reads them only when Save is pressed. The review checkbox is
     * disabled for admins, but its state is still sent.
     */
    private void editUserDialog(final JSONObject user) {
        LinearLayout box = dialogBox();
        final EditText title = input("称号"); title.setText(user.optString("title"));
        box.addView(label("用户称号")); box.addView(title, rowParams());
        // points is a signed number field. On save, integer() falls back to 0 when the text is
        // empty or not a whole number.
        final EditText points = numberInput("积分"); points.setText(String.valueOf(user.optInt("points")));
        box.addView(label("积分（保存后自动重新计算等级）")); box.addView(points, rowParams());
        final CheckBox vipBadge = check("显示 VIP 徽章", user.optBoolean("vip_badge_manual", false));
        box.addView(vipBadge);
        final CheckBox review = check("允许审核帖子", user.optBoolean("can_review_posts"));
        review.setEnabled(!user.optBoolean("is_admin"));
        box.addView(review);
        new AlertDialog.Builder(this).setTitle("编辑 " + user.optString("nickname")).setView(box)
                .setNegativeButton("取消", null).setPositiveButton("保存", new SaveUserClickListener(user, title, points, vipBadge, review)).show();
    }

    /**
     * The days field starts at 7, and its hint says 0 means permanent. ConfirmBanUserListener
     * falls back to 7 when the text cannot be parsed, so clearing the field bans for 7 days.
     */
    private void banUserDialog(final JSONObject user) {
        LinearLayout box = dialogBox();
        final EditText days = numberInput("封禁天数，0为永久"); days.setText("7"); final EditText reason = input("封禁原因");
        box.addView(days, rowParams()); box.addView(reason, rowParams());
        new AlertDialog.Builder(this).setTitle("封禁 " + user.optString("nickname")).setView(box)
                .setNegativeButton("取消", null).setPositiveButton("确认封禁", new ConfirmBanUserListener(user, days, reason)).show();
    }

    /**
     * Unban, log-out and delete each go through a confirmation dialog; only the positive button's
     * listener sends the request.
     */
    private void unbanUser(final JSONObject user) {
        new AlertDialog.Builder(this).setTitle("解除封禁").setMessage("确定解除“" + user.optString("nickname") + "”的封禁吗？")
                .setNegativeButton("取消", null).setPositiveButton("解除", new ConfirmUnbanUserListener(user)).show();
    }

    private void confirmUserLogout(final JSONObject user) {
        new AlertDialog.Builder(this).setTitle("退出全部设备").setMessage("确定让“" + user.optString("nickname") + "”的全部设备立即退出吗？")
                .setNegativeButton("取消", null).setPositiveButton("确定", new ConfirmLogoutDevicesListener(user)).show();
    }

    /**
     * Deletion asks the admin to type the username as confirmation. The client does not compare
     * the typed text with the username; it is sent as "confirmation" together with the optional
     * reason.
     */
    private void deleteUserDialog(final JSONObject user) {
        LinearLayout box = dialogBox();
        TextView warning = text("这是不可恢复的账号删除操作。请输入用户名确认：" + user.optString("username"), 13, getResources().getColor(R.color.danger));
        box.addView(warning);
        final EditText confirm = input("输入用户名"); final EditText reason = input("删除原因（可选）");
        box.addView(confirm, rowParams()); box.addView(reason, rowParams());
        new AlertDialog.Builder(this).setTitle("永久删除用户").setView(box)
                .setNegativeButton("取消", null).setPositiveButton("永久删除", new ConfirmDeleteUserClickListener(user, confirm, reason)).show();
    }

    /**
     * Removing the old button first keeps a single load-more button at the bottom, because
     * renderUsers adds a fresh one after the appended cards whenever more pages remain.
     */
    class LoadMoreUsersClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) { removeLoadMore(); loadUsers(true); }
    }

    /**
     * Reads the query and filter from the widgets that renderUserSearch rebuilt and stores them in
     * fields before loading, so they survive later rebuilds and section switches. The query is
     * trimmed, so whitespace alone is sent as an empty query.
     */
    class UserSearchClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            userQuery = searchInput.getText().toString().trim();
            userStatusIndex = filterSpinner.getSelectedItemPosition();
            loadUsers(false);
        }
    }

    /**
     * Each of these small listeners captures the user JSON of the card it was built for, so every
     * button acts on its own row even after more rows are appended.
     */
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

    /**
     * Builds and sends the ban request. days uses the same 7-day fallback as the field's default,
     * and the reason is sent as typed, which may be empty.
     */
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
                body.put("days", integer(days, 7));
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

    /**
     * Log-out is posted with reload false, so the list is not refreshed afterwards; only the
     * server's message is shown.
     */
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

    /**
     * Sends every editable field, not only the changed ones, so the server receives the full set
     * each time. The widgets are read when Save is tapped, after the admin has finished typing.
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
            try {
                JSONObject data = body("user_update");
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
     * The confirmation text and the optional reason are sent without client-side checks; an empty
     * reason goes as an empty string.
     */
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
                data.put("confirmation", confirm.getText().toString());
                data.put("reason", reason.getText().toString());
                post(data, true);
            } catch (Exception exception) { showError(exception); }
        }
    }

    /**
     * Uses the same paging scheme as loadUsers, but with 12 posts per page. If the query cannot be
     * encoded, an error toast is shown instead of starting a request.
     */
    private void loadPosts(boolean append) {
        if (loading) return;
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
                    .toString(), new PostsHandler(append));
        } catch (Exception e) { showError(e); }
    }

    /**
     * Clamps the index into the four codes, which must match the spinner order in
     * renderPostSearch: 0 all, 1 pending, 2 approved, 3 rejected. An index of 7 gives "rejected"
     * and -1 gives "all".
     */
    private String postStatusCode(int index) {
        String[] codes = new String[]{"all", "pending", "approved", "rejected"};
        return codes[Math.max(0, Math.min(index, codes.length - 1))];
    }

    /**
     * Any status other than approved, rejected or deleted, including an empty or unknown one, is
     * labelled as pending review.
     */
    private String postStatusText(String s) {
        return "approved".equals(s) ? "已通过" : "rejected".equals(s) ? "已驳回" : "deleted".equals(s) ? "已删除" : "待审核";
    }

    /**
     * Mirrors renderUsers: a first page rebuilds the search card, an appended page only adds
     * cards, and the pagination object decides hasMore and the next page.
     */
    private void renderPosts(JSONArray posts, JSONObject meta, boolean append) {
        if (!append) { content.removeAllViews(); renderPostSearch(); }
        if (posts == null || posts.length() == 0) { if (!append) content.addView(empty("没有找到帖子")); }
        else for (int i = 0; i < posts.length(); i++) addPost(posts.optJSONObject(i));
        hasMore = meta != null && meta.optBoolean("has_more");
        page = meta == null ? page : meta.optInt("page", page) + 1;
        if (hasMore) addLoadMore(new LoadMorePostsClickListener());
    }

    /**
     * Works like renderUserSearch. It reassigns the shared searchInput and filterSpinner fields
     * that SearchPostsClickListener reads, and restores the last post query and status.
     */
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
        search.setOnClickListener(new SearchPostsClickListener());
        card.addView(search, rowParams());
        content.addView(card);
    }

    /**
     * Builds one post card: a meta line (id, author, board, status label, featured mark), the
     * title, an excerpt, any review note, and two rows of actions. A missing author or board
     * object shows placeholder text instead of failing.
     */
    private void addPost(final JSONObject post) {
        if (post == null) return;
        JSONObject author = post.optJSONObject("author");
        JSONObject board = post.optJSONObject("board");
        LinearLayout card = card();
        card.addView(text("#" + post.optInt("id") + " · " + (author == null ? "未知用户" : author.optString("nickname")) + " · " + (board == null ? "未知板块" : board.optString("name")) + " · " + postStatusText(post.optString("status")) + (post.optBoolean("is_featured") ? " · 精华" : ""), 12, getResources().getColor(R.color.muted)));
        TextView heading = title(post.optString("title", "未命名帖子"), 18);
        heading.setPadding(0, dp(8), 0, 0); card.addView(heading);
        String body = post.optString("text");
        // Long bodies are cut to 260 characters plus an ellipsis, so a 300-character text shows
        // its first 260 characters followed by "…". An empty body adds no excerpt view.
        if (body.length() > 260) body = body.substring(0, 260) + "…";
        if (body.length() > 0) { TextView excerpt = text(body, 14, getResources().getColor(R.color.text)); excerpt.setPadding(0, dp(8), 0, 0); card.addView(excerpt); }
        String note = post.optString("review_note");
        if (note.length() > 0) card.addView(text("审核备注：" + note, 12, getResources().getColor(R.color.danger)));
        LinearLayout row1 = actionRow();
        row1.addView(smallButton("查看", false, new OpenPostClickListener(post)));
        row1.addView(smallButton("通过", false, new ApprovePostClickListener(post)));
        row1.addView(smallButton("驳回", false, new RejectPostClickListener(post)));
        card.addView(row1);
        LinearLayout row2 = actionRow();
        // The feature button reads featured_override, not is_featured: only a positive override
        // counts as manually featured. A post whose is_featured is true but which has no override
        // still offers "set featured". The flag passed to the listener decides whether "unfeature"
        // or "feature" is sent.
        boolean forced = post.optInt("featured_override", 0) > 0;
        row2.addView(smallButton(forced ? "取消精华" : "设为精华", false, new FeaturePostClickListener(post, forced)));
        row2.addView(smallButton("删除", true, new DeletePostClickListener(post)));
        card.addView(row2);
        content.addView(card);
    }

    /**
     * Sends a post_action with the given operation and reloads the section afterwards. Approve and
     * the feature changes go straight through, without a confirmation dialog.
     */
    private void postAction(JSONObject post, String action) {
        try { JSONObject body = body("post_action"); body.put("post_id", post.optInt("id")); body.put("operation", action); post(body, true); } catch (Exception e) { showError(e); }
    }
    /**
     * The reason EditText is the whole dialog view. ConfirmRejectPostClickListener reads it as the
     * review note when the reject button is pressed.
     */
    private void rejectPostDialog(final JSONObject post) {
        final EditText reason = input("驳回原因");
        new AlertDialog.Builder(this).setTitle("驳回帖子").setView(reason).setNegativeButton("取消", null).setPositiveButton("驳回", new ConfirmRejectPostClickListener(post, reason)).show();
    }

    /**
     * Sends the delete operation for one post. owner is the enclosing activity, so calls through
     * it behave exactly like calling body, post and showError directly.
     */
    class DeletePostConfirmListener implements DialogInterface.OnClickListener {
        private final AdminPanelActivity owner = AdminPanelActivity.this;
        private final JSONObject post;

        @Override
        public void onClick(DialogInterface dialog, int which) {
            try {
                JSONObject object = owner.body("post_action");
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

    /**
     * Builds the confirmation message around the post title. Only DeletePostConfirmListener
     * actually sends the delete.
     */
    private void deletePost(JSONObject post) {
        StringBuffer message = new StringBuffer().append("\u786e\u5b9a\u6c38\u4e45\u5220\u9664\u201c").append(post.optString("title"));
        message.append("\u201d\u5417\uff1f");
        new AlertDialog.Builder(this).setTitle("\u5220\u9664\u5e16\u5b50").setMessage(message.toString()).setNegativeButton("\u53d6\u6d88", (DialogInterface.OnClickListener) null).setPositiveButton("\u5220\u9664", new DeletePostConfirmListener(post)).show();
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
            removeLoadMore();
            loadPosts(true);
        }
    }

    class SearchPostsClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            postQuery = searchInput.getText().toString().trim();
            postStatusIndex = filterSpinner.getSelectedItemPosition();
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
     * Reject is the only post operation that also carries a note; the others go through
     * postAction, which sends no note.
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

    /**
     * Posts board_delete for the board captured when its card was built. As with other posts, the
     * section reloads on success.
     */
    class BoardDeleteConfirmListener implements DialogInterface.OnClickListener {
        private final AdminPanelActivity owner = AdminPanelActivity.this;
        private final JSONObject board;

        @Override
        public void onClick(DialogInterface dialog, int which) {
            try {
                JSONObject body = owner.body("board_delete");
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

    /**
     * Clears content and places the new-board button above the board cards. A null or empty list
     * shows the empty text instead of cards.
     */
    private void renderBoards(JSONArray boards) {
        content.removeAllViews();
        Button newButton;
        Button newButton1 = newButton = button("\uff0b 新增板块", true);
        newButton.setOnClickListener(new NewBoardClickListener());
        content.addView(newButton1, rowParams());
        content.addView(heading("全部板块"));
        if (boards != null && boards.length() != 0) {
            for (int index = 0; index < boards.length(); ++index) {
                this.addBoard(boards.optJSONObject(index));
            }
        } else {
            content.addView(this.empty("暂无板块"));
        }
    }

    /**
     * Builds one board card. The thumbnail appears only when image_url is not empty; on API 21 and
     * later it is clipped to the outline of the card background. The status line joins the
     * category, an active or stopped label and, when review_enabled is set, a review-required
     * note.
     */
    private void addBoard(JSONObject item) {
        if (item != null) {
            final LinearLayout card = this.card();
            LinearLayout row = new LinearLayout(this);
            row.setGravity(16);
            String imageUrl;
            String imageUrl1 = imageUrl = item.optString("image_url");
            if (imageUrl.length() > 0) {
                ImageView image = new ImageView(this);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                image.setBackgroundResource(R.drawable.bg_card);
                if (Build.VERSION.SDK_INT >= 21) {
                    image.setClipToOutline(true);
                }
                row.addView(image, new LinearLayout.LayoutParams(this.dp(54), this.dp(54)));
                UiUtil.loadImage(image, imageUrl1);
            }
            LinearLayout textColumn = new LinearLayout(this);
            textColumn.setOrientation(1);
            textColumn.setPadding(this.dp(10), 0, 0, 0);
            row.addView(textColumn, new LinearLayout.LayoutParams(0, -2, 1.0F));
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
     * Shared create and edit dialog: a null board means create, with a default category, sort
     * order 100, active checked and review unchecked. pendingBoardImage is cleared first, so an
     * image picked for an earlier board is not sent with this one. The remove-image box is only
     * shown when editing, but the listener always sends its state, which stays false for a new
     * board.
     */
    private void boardDialog(JSONObject board) {
        this.pendingBoardImage = null;
        LinearLayout box = this.dialogBox();
        EditText category = this.input("分类");
        EditText name = this.input("板块名称");
        EditText description = this.input("板块说明");
        EditText sortOrder = this.numberInput("排序");
        CheckBox active = this.check("启用板块", board == null || board.optBoolean("active"));
        CheckBox reviewEnabled = this.check("发帖需要审核", board != null && board.optBoolean("review_enabled"));
        CheckBox removeImage = this.check("移除当前板块图片", false);
        if (board != null) {
            category.setText(board.optString("category"));
            name.setText(board.optString("name"));
            description.setText(board.optString("description"));
            sortOrder.setText(String.valueOf(board.optInt("sort_order", 100)));
        } else {
            category.setText("综合讨论区");
            sortOrder.setText("100");
        }

        box.addView(category, this.rowParams());
        box.addView(name, this.rowParams());
        box.addView(description, this.rowParams());
        box.addView(sortOrder, this.rowParams());
        // The pick button is stored in pendingBoardPick so that ImageReadyRunnable can relabel it
        // once the picked image has been prepared.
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

        new AlertDialog.Builder(this).setTitle(dialogTitle).setView(box).setNegativeButton("取消", (DialogInterface.OnClickListener) null).setPositiveButton("保存", new SaveBoardClickListener(board, category, name, description, sortOrder, active, reviewEnabled, removeImage)).show();
    }

    /**
     * The confirmation message tells the admin that only boards without posts can be deleted; the
     * client itself does not check post_count.
     */
    private void deleteBoard(JSONObject board) {
        StringBuffer message = new StringBuffer().append("只有没有帖子的板块才能删除。确定删除“").append(board.optString("name"));
        message.append("”吗？");
        new AlertDialog.Builder(this).setTitle("删除板块").setMessage(message.toString()).setNegativeButton("取消", (DialogInterface.OnClickListener) null).setPositiveButton("删除", new BoardDeleteConfirmListener(board)).show();
    }

    class NewBoardClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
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
     * 9201 is the value of PICK_BOARD_IMAGE, so the picked file is routed to pendingBoardImage and
     * to this dialog's button.
     */
    class PickBoardImageClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            pickImage(9201);
        }
    }

    /**
     * An id is added only when editing, so a request without one describes a new board. sort_order
     * falls back to 100 on input that cannot be parsed, and the image is sent as single-line
     * Base64 only when one has been prepared.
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
                if (old != null) data.put("id", old.optInt("id"));
                data.put("category", category.getText().toString());
                data.put("name", name.getText().toString());
                data.put("description", desc.getText().toString());
                data.put("sort_order", integer(sort, 100));
                data.put("active", active.isChecked());
                data.put("review_enabled", review.isChecked());
                data.put("remove_image", remove.isChecked());
                if (pendingBoardImage != null) data.put("image_base64", Base64.encodeToString(pendingBoardImage, Base64.NO_WRAP));
                post(data, true);
            } catch (Exception exception) { showError(exception); }
        }
    }

    /**
     * Builds two areas: a form for the startup announcement from response.item, then the list of
     * community announcements from community_items. A missing item becomes an empty object, so
     * every field falls back to its default.
     */
    private void renderAnnouncement(JSONObject response) {
        content.removeAllViews();
        JSONObject item = response == null ? null : response.optJSONObject("item");
        if (item == null) {
            item = new JSONObject();
        }

        LinearLayout card = this.card();
        card.addView(this.title("启动公告", 20));
        card.addView(this.text("用户启动软件时以论坛详情页样式打开，不再使用弹窗。", 12, this.getResources().getColor(R.color.muted)));
        EditText title = this.input("公告标题");
        title.setText(item.optString("title", "官方公告"));
        card.addView(title, this.rowParams());
        // This local EditText shadows the content field. That is why the later views are added
        // through this.content, while the local one holds the body text passed to the save
        // listener.
        EditText content = this.input("公告正文，支持简单 HTML");
        content.setMinLines(7);
        content.setGravity(48);
        content.setText(item.optString("text"));
        card.addView(this.label("公告正文"));
        card.addView(content, new LinearLayout.LayoutParams(-1, this.dp(190)));
        EditText interval = this.numberInput("免打扰小时，0为每次启动显示");
        // The reminder interval defaults to 24 hours, and the hint says 0 shows the notice at
        // every start. SaveAnnouncementClickListener also falls back to 24 when the text cannot be
        // parsed.
        interval.setText(String.valueOf(item.optInt("remind_interval_hours", 24)));
        card.addView(interval, this.rowParams());
        JSONObject positive = item.optJSONObject("positive_button");
        JSONObject negative = item.optJSONObject("negative_button");
        EditText positiveText = this.input("主按钮文字");
        positiveText.setText(positive == null ? "我知道了" : positive.optString("text"));
        // Both spinners use the same four labels, in the order that actionIndex and actionCode
        // expect. Reordering the labels would change which action code gets saved.
        String[] actionLabels = new String[]{"关闭并记录", "关闭并不再提醒", "加入QQ群", "打开网页"};
        Spinner positiveAction = this.spinner(actionLabels);
        // A missing button object selects a default: close for the main button and close_silent
        // for the second one, which also gets default label text.
        positiveAction.setSelection(this.actionIndex(positive == null ? "close" : positive.optString("action")));
        EditText positiveValue = this.input("QQ群号或网址");
        positiveValue.setText(positive == null ? "" : positive.optString("value"));
        card.addView(this.heading("主按钮"));
        card.addView(positiveText, this.rowParams());
        card.addView(positiveAction, this.rowParams());
        card.addView(positiveValue, this.rowParams());
        EditText negativeText = this.input("次按钮文字，留空隐藏");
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
        save.setOnClickListener(new SaveAnnouncementClickListener(title, content, interval, positiveText, positiveAction, positiveValue, negativeText, negativeAction, negativeValue));
        card.addView(save, this.rowParams());
        this.content.addView(card);
        this.content.addView(this.heading("分类页社区公告"));
        Button newButton = this.button("＋ 新增社区公告", true);
        newButton.setOnClickListener(new NewCommunityAnnouncementClickListener());
        this.content.addView(newButton, this.rowParams());
        JSONArray announcements = response == null ? null : response.optJSONArray("community_items");
        if (announcements != null && announcements.length() != 0) {
            for (int i = 0; i < announcements.length(); ++i) {
                this.addCommunityAnnouncement(announcements.optJSONObject(i));
            }
        } else {
            this.content.addView(this.empty("暂无社区公告"));
        }

    }

    /**
     * Renders one community announcement card: badge and title, the summary, and a meta line with
     * the shown or stopped state, the sort order and the update time.
     */
    private void addCommunityAnnouncement(JSONObject item) {
        if (item != null) {
            LinearLayout card = this.card();
            StringBuffer heading = new StringBuffer().append(new StringBuffer().append(item.optString("badge", "公告")).append(" · ").toString());
            heading.append(item.optString("title", "社区公告"));
            card.addView(this.title(heading.toString(), 16));
            card.addView(this.text(item.optString("summary"), 13, this.getResources().getColor(R.color.muted)));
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

    /**
     * Shared create and edit dialog for community announcements. A null item means create, with a
     * default badge, sort order 100 and the shown box checked. AnnouncementSaveListener reads the
     * values only when Save is pressed.
     */
    private void communityAnnouncementDialog(JSONObject item) {
        LinearLayout box = this.dialogBox();
        EditText badge = this.input("角标，例如：规则");
        EditText title = this.input("公告标题");
        EditText summary = this.input("列表摘要");
        EditText body = this.input("公告正文，支持简单 HTML");
        body.setMinLines(7);
        body.setGravity(48);
        EditText sortOrder = this.numberInput("排序，数字越小越靠前");
        CheckBox active = this.check("在分类页显示", item == null || item.optBoolean("active"));
        if (item != null) {
            badge.setText(item.optString("badge"));
            title.setText(item.optString("title"));
            summary.setText(item.optString("summary"));
            body.setText(item.optString("content"));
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

        new AlertDialog.Builder(this).setTitle(dialogTitle).setView(box).setNegativeButton("取消", (DialogInterface.OnClickListener) null).setPositiveButton("保存", new AnnouncementSaveListener(item, badge, title, summary, body, sortOrder, active)).show();
    }

    /**
     * actionIndex and actionCode are inverse maps between spinner position and stored code: close
     * 0, close_silent 1, qq 2, web 3. Any unknown code selects position 0, so saving a form that
     * loaded an unknown action writes it back as close.
     */
    private int actionIndex(String action) { return "close_silent".equals(action)?1:"qq".equals(action)?2:"web".equals(action)?3:0; }
    private String actionCode(int index) { return index==1?"close_silent":index==2?"qq":index==3?"web":"close"; }

    /**
     * Saves the startup announcement from the widgets built in renderAnnouncement. Spinner
     * positions become codes through actionCode, and the interval falls back to 24.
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
            new AlertDialog.Builder(AdminPanelActivity.this).setTitle("删除社区公告")
                    .setMessage("确定删除“" + item.optString("title") + "”吗？")
                    .setNegativeButton("取消", (DialogInterface.OnClickListener) null)
                    .setPositiveButton("删除", new ConfirmDeleteCommunityAnnouncementClickListener(item)).show();
        }

        /**
         * Sends the delete for the captured announcement. Although this class is nested inside the
         * click listener, body, post and showError still resolve to the activity.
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

    // ===== 社区公告 =====
    class AnnouncementSaveListener implements DialogInterface.OnClickListener {
        private final JSONObject old; private final EditText badge, title, summary, bodyText, sort; private final CheckBox active;
        AnnouncementSaveListener(JSONObject old, EditText badge, EditText title, EditText summary, EditText bodyText, EditText sort, CheckBox active) { this.old=old; this.badge=badge; this.title=title; this.summary=summary; this.bodyText=bodyText; this.sort=sort; this.active=active; }
        /**
         * Sends every field of the community announcement dialog. The id is included only when
         * editing, and sort order falls back to 100 on input that cannot be parsed.
         */
        @Override public void onClick(DialogInterface d, int w) { try { JSONObject p = body("community_announcement_save"); if (old != null) p.put("id", old.optInt("id")); p.put("badge", badge.getText().toString()); p.put("title", title.getText().toString()); p.put("summary", summary.getText().toString()); p.put("content", bodyText.getText().toString()); p.put("sort_order", integer(sort,100)); p.put("active", active.isChecked()); post(p,true);} catch(Exception e){showError(e);} }
    }

    class NewRemoteCategoryClickListener implements View.OnClickListener {
        private final AdminPanelActivity owner = AdminPanelActivity.this;

        @Override
        public void onClick(View v) {
            owner.remoteCategoryDialog((JSONObject) null);
        }
    }

    /**
     * Clears content, adds the new-category button and an explanatory note, then adds one card per
     * remote category, or an empty-state text when there are none.
     */
    private void renderRemoteCategories(JSONArray items) {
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
            pickImage(PICK_REMOTE_CATEGORY_ICON);
        }
    }

    /**
     * With a non-blank icon_url the card shows the image; without one it draws a coloured square
     * holding the first character of the name. An empty name falls back to a fixed character,
     * because substring(0, 1) would throw on an empty string.
     */
    private void addRemoteCategory(final JSONObject item) {
        if (item == null) return;
        final LinearLayout cardView = card();
        final LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        final String iconUrl = item.optString("icon_url", "").trim();
        if (iconUrl.length() > 0) {
            final ImageView icon = new ImageView(this);
            icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
            icon.setBackgroundResource(R.drawable.bg_card);
            if (Build.VERSION.SDK_INT >= 21) icon.setClipToOutline(true);
            row.addView(icon, new LinearLayout.LayoutParams(dp(52), dp(52)));
            UiUtil.loadImage(icon, iconUrl);
        } else {
            final String name = item.optString("name", "游");
            final String letter = name.length() == 0 ? "游" : name.substring(0, 1);
            final TextView textIcon = text(letter, 19, Color.WHITE);
            textIcon.setGravity(Gravity.CENTER);
            textIcon.setBackground(UiUtil.rounded(this, "#6750A4", 14));
            row.addView(textIcon, new LinearLayout.LayoutParams(dp(52), dp(52)));
        }
        final LinearLayout info = new LinearLayout(this);
        info.setOrientation(LinearLayout.VERTICAL);
        info.setPadding(dp(12), 0, 0, 0);
        row.addView(info, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        info.addView(title(item.optString("name", "游戏联机"), 17));
        info.addView(text(item.optString("description"), 13, getResources().getColor(R.color.muted)));
        // The status line says whether an icon is set, using the same trimmed icon_url that chose
        // the icon view above.
        String status = (item.optBoolean("active") ? "显示中" : "已停用") + " · 排序 " + item.optInt("sort_order") + " · " + (iconUrl.length() > 0 ? "已设置图标" : "使用文字图标");
        info.addView(text(status, 11, getResources().getColor(R.color.subtle)));
        cardView.addView(row);
        final LinearLayout actions = actionRow();
        actions.addView(smallButton("编辑", false, new EditRemoteCategoryListener(item)));
        actions.addView(smallButton("删除", true, new RemoteCategoryDeleteListener(item)));
        cardView.addView(actions);
        content.addView(cardView);
    }

    /**
     * pendingRemoteCategoryImage is cleared first, so an icon picked in an earlier dialog is not
     * sent again. The pick button's label and the presence of the remove-icon box both depend on
     * whether the item already has a non-blank icon_url.
     */
    private void remoteCategoryDialog(final JSONObject item) {
        pendingRemoteCategoryImage = null;
        final LinearLayout box = dialogBox();
        final EditText name = input("游戏板块名称");
        final EditText desc = input("板块说明");
        final EditText sort = numberInput("排序，数字越小越靠前");
        final CheckBox active = check("显示该板块", item == null || item.optBoolean("active"));
        final CheckBox removeIcon = check("移除当前图标，恢复文字图标", false);
        if (item != null) {
            name.setText(item.optString("name"));
            desc.setText(item.optString("description"));
            sort.setText(String.valueOf(item.optInt("sort_order", 100)));
        } else {
            sort.setText("100");
        }
        box.addView(name, rowParams());
        box.addView(desc, rowParams());
        box.addView(sort, rowParams());
        pendingRemoteCategoryPick = button(item != null && item.optString("icon_url", "").trim().length() > 0 ? "选择或替换游戏图标" : "选择游戏图标", false);
        pendingRemoteCategoryPick.setOnClickListener(new PickRemoteCategoryIconListener());
        box.addView(pendingRemoteCategoryPick, rowParams());
        box.addView(text("建议使用正方形 PNG、JPG 或 WebP，客户端会自动裁剪成圆角方形。", 11, getResources().getColor(R.color.muted)));
        box.addView(active);
        if (item != null && item.optString("icon_url", "").trim().length() > 0) box.addView(removeIcon);
        new AlertDialog.Builder(this).setTitle(item == null ? "新增联机板块" : "编辑联机板块").setView(box).setNegativeButton("取消", null).setPositiveButton("保存", new RemoteCategorySaveListener(item, name, desc, sort, active, removeIcon)).show();
    }
    /**
     * Asks for confirmation before deleting. The nested confirm listener sends
     * remote_category_delete with the captured id and reloads the section.
     */
    class RemoteCategoryDeleteListener implements View.OnClickListener {
        private final JSONObject item;
        RemoteCategoryDeleteListener(JSONObject item){this.item=item;}
        @Override public void onClick(View v) {
            new AlertDialog.Builder(AdminPanelActivity.this).setTitle("\u5220\u9664\u8054\u673a\u677f\u5757")
                    .setMessage("\u5220\u9664\u540e\uff0c\u5df2\u6709\u623f\u95f4\u4e0d\u4f1a\u88ab\u5f3a\u5236\u65ad\u5f00\uff0c\u4f46\u5ba2\u6237\u7aef\u5c06\u4e0d\u518d\u663e\u793a\u8be5\u677f\u5757\u3002\u786e\u5b9a\u7ee7\u7eed\u5417\uff1f")
                    .setNegativeButton("\u53d6\u6d88", (DialogInterface.OnClickListener) null)
                    .setPositiveButton("\u5220\u9664", new RemoteCategoryDeleteConfirmListener(item)).show();
        }
        class RemoteCategoryDeleteConfirmListener implements DialogInterface.OnClickListener { private final JSONObject item; RemoteCategoryDeleteConfirmListener(JSONObject item){this.item=item;} @Override public void onClick(DialogInterface d,int w){ try{JSONObject p=body("remote_category_delete");p.put("id",item.optInt("id"));post(p,true);}catch(Exception e){showError(e);} } }
    }
    class RemoteCategorySaveListener implements DialogInterface.OnClickListener {
        private final JSONObject old; private final EditText name, desc, sort; private final CheckBox active, removeIcon;
        RemoteCategorySaveListener(JSONObject old, EditText name, EditText desc, EditText sort, CheckBox active, CheckBox removeIcon) { this.old=old; this.name=name; this.desc=desc; this.sort=sort; this.active=active; this.removeIcon=removeIcon; }
        /**
         * Sends the name, description, sort order (100 on input that cannot be parsed), active and
         * remove_icon, plus icon_base64 only when a new icon has been prepared. post only starts
         * the background request; the cache entry is removed as soon as that call returns.
         */
        @Override public void onClick(DialogInterface d, int w) {
            try {
                JSONObject p = body("remote_category_save");
                if (old != null) p.put("id", old.optInt("id"));
                p.put("name", name.getText().toString()); p.put("description", desc.getText().toString()); p.put("sort_order", integer(sort,100)); p.put("active", active.isChecked()); p.put("remove_icon", removeIcon.isChecked());
                if (pendingRemoteCategoryImage != null) p.put("icon_base64", Base64.encodeToString(pendingRemoteCategoryImage, Base64.NO_WRAP));
                post(p,true);
                // 板块列表已改，清掉客户端缓存
                MainDataCache.remove(getApplicationContext(), session.userId(), "remote_lan_categories");
            } catch(Exception e){showError(e);}
        }
    }

    /**
     * Builds four cards from one settings object: points and membership, referral, levels and
     * badges, and client update. A single save button at the end collects every field. A null
     * object is treated as empty, so every field shows its default.
     */
    private void renderSettings(JSONObject s) {
        content.removeAllViews();
        JSONObject settings = s == null ? new JSONObject() : s;

        LinearLayout points = card();
        points.addView(title("积分与会员", 20));
        EditText checkinPoints = numberInput("每日签到积分");
        // The defaults shown in this form are the same values SaveSettingsListener falls back to
        // when a field cannot be parsed, so a field left empty saves its default.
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
        // Read-only referral totals. Missing counters show as 0, because optInt returns 0 when a
        // key is absent.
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
        // The thresholds are edited as one comma-separated text and sent as typed; the client does
        // not check that it holds ten numbers.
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
        app.addView(message, new LinearLayout.LayoutParams(-1, dp(96)));
        app.addView(apkUrl, rowParams());
        app.addView(enabled);
        app.addView(force);
        Button save = button("保存全部设置", true);
        save.setOnClickListener(new SaveSettingsListener(checkinPoints, memberCost, memberDays, levelThresholds, titleCount, newHours, hotView, hotLike, featuredScore, referralEnabled, referralReward, referralNewUser, referralLimit, code, versionName, message, apkUrl, enabled, force));
        app.addView(save, rowParams());
        content.addView(app);
    }

    // ===== 程序更新设置 =====
    class SaveSettingsListener implements View.OnClickListener {
        /**
         * Holds every widget from renderSettings. Saving sends the complete settings set in one
         * request to admin_settings.php through postSettings, not through admin_native.php.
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
                postSettings(payload);
            } catch (Exception e) { showError(e); }
        }
    }

    /** Picks the WeChat payment QR code image. */
    class PickWechatQrListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            pickImage(PICK_WECHAT_QR);
        }
    }

    /** Picks the Alipay payment QR code image. */
    class PickAlipayQrListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            pickImage(PICK_ALIPAY_QR);
        }
    }

    /** Opens the dialog for registering a sponsorship by hand. */
    class ManualSponsorDialogListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            manualSponsorDialog();
        }
    }

    /**
     * Builds the sponsor settings card (enabled flag, title, description, two QR pick buttons,
     * save), a button for manual entries, and then the sponsor records. The stats line appears
     * only when stats is present. The records come last, and an empty list shows the empty text.
     */
    private void renderSponsors(JSONObject data) {
        content.removeAllViews();
        JSONObject settings = data.optJSONObject("settings");
        JSONObject stats = data.optJSONObject("stats");
        if (settings == null) settings = new JSONObject();
        LinearLayout card = card();
        card.addView(title("赞助页面设置", 20));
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
        // The buttons are kept in the pending pick fields so ImageReadyRunnable can relabel them.
        // The prepared bytes are sent only when the save button is pressed.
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
        if (items == null || items.length() == 0) { content.addView(empty("暂无赞助记录")); return; }
        for (int i = 0; i < items.length(); i++) addSponsor(items.optJSONObject(i));
    }

    /**
     * The amount field accepts decimals and is sent as raw text. ConfirmManualSponsorListener maps
     * the channel positions 0, 1 and 2 to codes.
     */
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

    /**
     * Sends the review operation (approve, reject or delete) together with the optional note typed
     * in reviewSponsor's dialog.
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
                request.put("id", sponsor.optInt("id"));
                request.put("operation", operation);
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

    /**
     * Shows one record: nickname and amount, then id, channel, status, time and message. The
     * buttons follow the status: approve is hidden once approved and reject once rejected, so a
     * pending record shows both. Delete is always offered.
     */
    private void addSponsor(JSONObject sponsor) {
        if (sponsor == null) {
            return;
        }
        JSONObject user = sponsor.optJSONObject("user");
        LinearLayout box = card();
        String nickname = user == null ? "未知用户" : user.optString("nickname");
        box.addView(title(new StringBuffer().append(new StringBuffer().append(nickname).append(" · ¥").toString()).append(sponsor.optDouble("amount")).toString(), 17));
        String channel = channelText(sponsor.optString("channel"));
        String status = sponsorStatusText(sponsor.optString("status"));
        String meta = new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(new StringBuffer().append("#").append(sponsor.optInt("id")).toString()).append(" · ").toString()).append(channel).toString()).append(" · ").toString();
        box.addView(text(meta + status + " · " + sponsor.optString("created_at") + "\n" + safeText(sponsor.optString("message"), "无留言"), 13, getResources().getColor(R.color.muted)));
        LinearLayout actions = actionRow();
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
     * One dialog serves all three operations; only the title differs for delete, and the note
     * field is the whole dialog view.
     */
    private void reviewSponsor(JSONObject sponsor, String operation) {
        String titleText = "delete".equals(operation) ? "删除赞助记录" : "处理赞助记录";
        EditText note = input("管理员备注（可选）");
        new AlertDialog.Builder(this).setTitle(titleText).setView(note).setNegativeButton("取消", null).setPositiveButton("确认", new SponsorReviewConfirmListener(sponsor, operation, note)).show();
    }

    /**
     * Inverse of the mapping in ConfirmManualSponsorListener: any unknown or empty channel shows
     * as other. sponsorStatusText likewise treats any unknown status as pending.
     */
    private String channelText(String value) {
        if ("wechat".equals(value)) return "微信";
        if ("alipay".equals(value)) return "支付宝";
        return "其他";
    }

    private String sponsorStatusText(String value) {
        if ("approved".equals(value)) return "已确认";
        if ("rejected".equals(value)) return "已驳回";
        return "待确认";
    }

    /**
     * Sends the settings and, for each QR code that has been prepared, its bytes as single-line
     * Base64. A QR code that was not picked again is left out of the request.
     */
    class SaveSponsorSettingsListener implements View.OnClickListener {
        private final CheckBox enabled; private final EditText title, desc;
        SaveSponsorSettingsListener(CheckBox enabled, EditText title, EditText desc) { this.enabled=enabled; this.title=title; this.desc=desc; }
        @Override public void onClick(View v) {
            try {
                JSONObject payload = body("sponsor_settings_save");
                payload.put("enabled", enabled.isChecked()); payload.put("title", title.getText().toString()); payload.put("description", desc.getText().toString());
                if (pendingWechatImage != null) payload.put("wechat_base64", android.util.Base64.encodeToString(pendingWechatImage, android.util.Base64.NO_WRAP));
                if (pendingAlipayImage != null) payload.put("alipay_base64", android.util.Base64.encodeToString(pendingAlipayImage, android.util.Base64.NO_WRAP));
                post(payload, true);
            } catch (Exception e) { showError(e); }
        }
    }
    class ConfirmManualSponsorListener implements DialogInterface.OnClickListener {
        private final EditText user, amount, message; private final Spinner channel;
        ConfirmManualSponsorListener(EditText user, EditText amount, Spinner channel, EditText message) { this.user=user; this.amount=amount; this.channel=channel; this.message=message; }
        /**
         * Channel position 0 maps to "wechat", 1 to "alipay" and anything else to "other". The
         * user field may hold a name or an id and is sent as text.
         */
        @Override public void onClick(DialogInterface d, int w) { try { JSONObject p = body("sponsor_manual_add"); p.put("user", user.getText().toString()); p.put("amount", amount.getText().toString()); p.put("channel", channel.getSelectedItemPosition()==0?"wechat":(channel.getSelectedItemPosition()==1?"alipay":"other")); p.put("message", message.getText().toString()); post(p,true); } catch(Exception e){showError(e);} }
    }

    /**
     * Builds the SMTP and login-protection form from settings, then lists recent security events.
     * The password field is never filled from the server: only its hint changes when
     * smtp_password_saved is true, and whatever is typed, including nothing, is sent on save.
     */
    private void renderSecurity(JSONObject response) {
        content.removeAllViews();
        JSONObject settings = response.optJSONObject("settings");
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
        // Maps the stored encryption to a spinner position: ssl 1, none 2, anything else 0.
        // SecuritySaveListener maps back 1 to ssl, 2 to none and anything else to tls, so an
        // unrecognised stored value is saved as tls.
        encryption.setSelection("ssl".equals(settings.optString("smtp_encryption")) ? 1 : "none".equals(settings.optString("smtp_encryption")) ? 2 : 0);
        EditText username = input("SMTP 用户名");
        username.setText(settings.optString("smtp_username"));
        EditText password = input(settings.optBoolean("smtp_password_saved") ? "密码已保存，留空保持不变" : "SMTP 密码或授权码");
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
        if (events == null || events.length() == 0) {
            content.addView(empty("暂无安全事件"));
            return;
        }
        // Each event card uses the type as its title, with a fallback label when it is blank, and
        // formats the details through formatObject, followed by the time, user id and IP. Null
        // entries are skipped.
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.optJSONObject(i);
            if (event == null) continue;
            LinearLayout item = card();
            item.addView(title(safeText(event.optString("type"), "安全事件"), 15));
            item.addView(text(new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(formatObject(event.opt("details"))).append("\n").toString()).append(event.optString("created_at")).toString()).append(" · 用户 #").toString()).append(event.optInt("user_id")).toString()).append(" · ").toString() + event.optString("ip"), 12, getResources().getColor(R.color.muted)));
            content.addView(item);
        }
    }

    // ===== 安全设置 =====
    class SecuritySaveListener implements View.OnClickListener {
        private final CheckBox smtp, security; private final EditText host, port, username, password, fromEmail, fromName, trusted, expiry; private final Spinner encryption;
        SecuritySaveListener(CheckBox smtp, EditText host, EditText port, Spinner encryption, EditText username, EditText password, EditText fromEmail, EditText fromName, EditText trusted, EditText expiry, CheckBox security) {
            this.smtp=smtp; this.host=host; this.port=port; this.encryption=encryption; this.username=username; this.password=password; this.fromEmail=fromEmail; this.fromName=fromName; this.trusted=trusted; this.expiry=expiry; this.security=security;
        }
        /**
         * port falls back to 587, trusted days to 30 and code expiry to 5, the same defaults the
         * form shows.
         */
        @Override public void onClick(View v) { try { JSONObject p = body("security_save"); p.put("smtp_enabled", smtp.isChecked()); p.put("smtp_host", host.getText().toString()); p.put("smtp_port", integer(port, 587)); p.put("smtp_encryption", encryption.getSelectedItemPosition()==1?"ssl":(encryption.getSelectedItemPosition()==2?"none":"tls")); p.put("smtp_username", username.getText().toString()); p.put("smtp_password", password.getText().toString()); p.put("smtp_from_email", fromEmail.getText().toString()); p.put("smtp_from_name", fromName.getText().toString()); p.put("trusted_device_days", integer(trusted,30)); p.put("email_code_expiry_minutes", integer(expiry,5)); p.put("email_security_enabled", security.isChecked()); post(p,true);} catch (Exception e){showError(e);} }
    }

    /**
     * Passes null, so lotteryDialog opens in create mode.
     */
    class LotteryAddListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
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

    /**
     * Sends the opposite of the current state: an active lottery is sent with active false, and
     * one that is closed, ended or has any other status is sent with active true.
     */
    class LotteryToggleListener implements View.OnClickListener {
        private final JSONObject item;

        LotteryToggleListener(JSONObject item) {
            this.item = item;
        }

        @Override
        public void onClick(View view) {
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
     * Sends lottery_draw with the captured id and reloads the section, so the card is rebuilt from
     * the refreshed list, including any winners it now carries.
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
     * Shows a header card with the add button, then the lottery cards, or an empty text when there
     * are none.
     */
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
     * Builds one lottery card: prize, entry and winner counts, the status label, an optional
     * deadline and description, and the winners' nicknames joined with "、". A drawn lottery keeps
     * only the delete button, because edit, toggle and draw are added only when the status is not
     * drawn.
     */
    private void addLottery(JSONObject item) {
        if (item == null) {
            return;
        }
        LinearLayout box = card();
        String status = item.optString("status");
        box.addView(title(item.optString("title", "社区抽奖"), 18));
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
                if (winnerText.length() > 0) winnerText.append("、");
                winnerText.append(winner.optString("nickname"));
            }
            box.addView(text(new StringBuffer().append("中奖用户：").append(winnerText).toString(), 14, getResources().getColor(R.color.success)));
        }
        LinearLayout actions = actionRow();
        if (!"drawn".equals(status)) {
            actions.addView(smallButton("编辑", false, new LotteryEditListener(item)));
            actions.addView(smallButton("active".equals(status) ? "关闭" : "开启", false, new LotteryToggleListener(item)));
            actions.addView(smallButton("开奖", false, new LotteryDrawListener(item)));
        }
        actions.addView(smallButton("删除", true, new LotteryDeleteListener(item)));
        box.addView(actions);
        content.addView(box);
    }

    /**
     * Create and edit dialog. A null item means create, with winner count 1 and the open box
     * checked; for an existing item the box is checked only when its status is active. The end
     * time is free text sent as typed, and the client does not check its format.
     */
    private void lotteryDialog(JSONObject item) {
        LinearLayout box = dialogBox();
        EditText title = input("抽奖标题");
        EditText prize = input("奖品名称");
        EditText count = numberInput("中奖人数");
        EditText ends = input("结束时间 YYYY-MM-DD HH:mm:ss（可留空）");
        EditText description = input("活动说明");
        description.setMinLines(4);
        description.setGravity(48);
        CheckBox active = check("立即开放参与", item == null || "active".equals(item.optString("status")));
        if (item != null) {
            title.setText(item.optString("title"));
            prize.setText(item.optString("prize"));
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

    /**
     * The message quotes the entry and winner counts from the card's JSON as it was when the list
     * was loaded. LotteryDrawConfirmListener sends the draw itself.
     */
    private void lotteryDraw(JSONObject item) {
        new AlertDialog.Builder(this).setTitle("确认开奖").setMessage(new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(new StringBuffer().append("将从 ").append(item.optInt("entry_count")).toString()).append(" 名参与者中随机抽取 ").toString()).append(item.optInt("winner_count")).toString()).append(" 人。开奖后不能修改。").toString()).setNegativeButton("取消", null).setPositiveButton("立即开奖", new LotteryDrawConfirmListener(item)).show();
    }

    private void lotteryDelete(JSONObject item) {
        new AlertDialog.Builder(this).setTitle("删除抽奖").setMessage(new StringBuffer().append("确定删除“").append(item.optString("title")).toString() + "”及全部参与记录吗？").setNegativeButton("取消", null).setPositiveButton("删除", new LotteryDeleteConfirmListener(item)).show();
    }

    /**
     * Any status not listed, including active and an empty string, is labelled as running.
     */
    private String lotteryStatus(String status) {
        if ("drawn".equals(status)) return "已开奖";
        if ("ended".equals(status)) return "待开奖";
        if ("closed".equals(status)) return "已关闭";
        return "进行中";
    }

    class LotteryDialogSaveListener implements DialogInterface.OnClickListener {
        private final JSONObject old; private final EditText title, prize, winners, ends, description; private final CheckBox active;
        LotteryDialogSaveListener(JSONObject old, EditText title, EditText prize, EditText winners, EditText ends, EditText description, CheckBox active) { this.old=old; this.title=title; this.prize=prize; this.winners=winners; this.ends=ends; this.description=description; this.active=active; }
        /**
         * winner_count falls back to 1 on input that cannot be parsed, and the id is sent only
         * when editing.
         */
        @Override public void onClick(DialogInterface d, int w) { try { JSONObject p = body("lottery_save"); if (old != null) p.put("id", old.optInt("id")); p.put("title", title.getText().toString()); p.put("prize", prize.getText().toString()); p.put("winner_count", integer(winners,1)); p.put("ends_at", ends.getText().toString()); p.put("description", description.getText().toString()); p.put("active", active.isChecked()); post(p,true);} catch(Exception e){showError(e);} }
    }
    class LotteryDeleteConfirmListener implements DialogInterface.OnClickListener { private final JSONObject l; LotteryDeleteConfirmListener(JSONObject l){this.l=l;} @Override public void onClick(DialogInterface d,int w){ try{JSONObject p=body("lottery_delete");p.put("id",l.optInt("id"));post(p,true);}catch(Exception e){showError(e);} } }

    /**
     * The store needs two responses, so it uses its own task instead of request. The loading check
     * and setLoading keep it in step with the other loaders.
     */
    private void loadStoreSection() {
        if (loading) return;
        setLoading(true);
        new Thread(new StoreLoadTask()).start();
    }

    /**
     * Saves the rate through its own endpoint instead of admin_native.php. SavePointsRateTask
     * applies the lower bound.
     */
    private void saveStorePointsRate(int pointsPerAmount) {
        if (loading) return;
        setLoading(true);
        new Thread(new SavePointsRateTask(pointsPerAmount)).start();
    }

    /**
     * Rebuilds the store page: the points rate card, the product creator, the product list and the
     * recent orders. The pending product image and pick button are cleared, so nothing from a
     * closed dialog carries over. settings is the raw rate response; when it is null the rate
     * field shows 100.
     */
    private void renderStore(JSONArray products, JSONArray orders, JSONObject settings) {
        content.removeAllViews();
        pendingStoreProductImage = null;
        pendingStoreProductPick = null;

        EditText rate = numberInput("多少积分等于 1 元");
        rate.setText(String.valueOf(settings == null ? 100 : settings.optInt("points_per_yuan", 100)));
        LinearLayout pointsCard = card();
        pointsCard.addView(title("积分兑换比例", 20));
        pointsCard.addView(text("这是独立的商店积分比例接口。商品开启积分兑换后，所需积分会按商品价格自动计算。", 12, getResources().getColor(R.color.muted)));
        pointsCard.addView(rate, rowParams());
        Button save = button("保存积分比例", true);
        // integer falls back to 100 when the field cannot be parsed, and SavePointsRateTask then
        // raises anything below 1 to 1.
        save.setOnClickListener(v -> saveStorePointsRate(integer(rate, 100)));
        pointsCard.addView(save, rowParams());
        content.addView(pointsCard);

        LinearLayout creator = card();
        creator.addView(title("商店商品", 20));
        creator.addView(text("商品价格由服务端决定。自动发货内容只会在支付回调验签成功后显示给购买者。", 13, getResources().getColor(R.color.muted)));
        Button add = button("新增商品", true);
        add.setOnClickListener(v -> storeProductDialog(null));
        creator.addView(add, rowParams());
        content.addView(creator);

        content.addView(heading("商品列表"));
        if (products == null || products.length() == 0) {
            content.addView(empty("还没有商品"));
        } else {
            for (int i = 0; i < products.length(); i++) addStoreProduct(products.optJSONObject(i));
        }

        content.addView(heading("最近订单"));
        if (orders == null || orders.length() == 0) {
            content.addView(empty("还没有订单"));
        } else {
            for (int i = 0; i < orders.length(); i++) addStoreOrder(orders.optJSONObject(i));
        }
    }

    /**
     * Builds one product card. The price line adds the points price only when allow_points is set.
     * A negative or missing stock reads as unlimited, because optInt defaults to -1 here. Delivery
     * type "auto" shows as automatic card delivery, and any other value as manual.
     */
    private void addStoreProduct(JSONObject item) {
        if (item == null) return;
        LinearLayout card = card();
        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        ImageView image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setBackgroundResource(R.drawable.bg_card);
        if (Build.VERSION.SDK_INT >= 21) image.setClipToOutline(true);
        top.addView(image, new LinearLayout.LayoutParams(dp(62), dp(62)));
        UiUtil.loadImage(image, item.optString("image_url"));
        LinearLayout meta = new LinearLayout(this);
        meta.setOrientation(LinearLayout.VERTICAL);
        meta.setPadding(dp(12), 0, 0, 0);
        top.addView(meta, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        meta.addView(title(item.optString("title", "未命名商品"), 17));
        String price = "¥" + item.optString("price");
        if (item.optBoolean("allow_points")) price += " / " + item.optInt("points_price") + "积分";
        String stockText = item.optInt("stock", -1) < 0 ? "不限库存" : ("库存 " + item.optInt("stock"));
        meta.addView(text(item.optString("category") + " · " + price + " · 已售 " + item.optInt("sales"), 12, getResources().getColor(R.color.muted)));
        meta.addView(text((item.optBoolean("active") ? "上架中" : "已下架") + " · " + ("auto".equals(item.optString("delivery_type")) ? "自动发卡密" : "人工发货") + " · " + stockText, 12, getResources().getColor(R.color.subtle)));
        card.addView(top);
        LinearLayout actions = actionRow();
        actions.addView(smallButton("编辑", false, v -> storeProductDialog(item)));
        actions.addView(smallButton("删除", true, v -> storeDeleteProduct(item)));
        card.addView(actions);
        content.addView(card);
    }

    /**
     * Create and edit dialog for a product, wrapped in a ScrollView because the form is taller
     * than most screens. Delivery position 0 is automatic and 1 is manual. For an existing item
     * the content field shows card_keys_text, or delivery_content when that is missing. The
     * listeners are attached after the prefill, so the explicit updateStoreInventoryUi call after
     * the views are added brings the stock and hint into their initial state.
     */
    private void storeProductDialog(JSONObject item) {
        pendingStoreProductImage = null;
        LinearLayout form = dialogBox();
        EditText productTitle = input("商品名称");
        EditText subtitle = input("一句话介绍");
        EditText category = input("分类，例如：会员、卡密、素材");
        EditText price = decimalInput("价格，例如 9.90");
        EditText stock = numberInput("人工发货库存，-1 表示不限");
        EditText sort = numberInput("排序，数字越小越靠前");
        EditText description = input("商品详细介绍");
        description.setMinLines(4);
        description.setGravity(Gravity.TOP);
        Spinner delivery = spinner(new String[]{"自动发卡密", "人工发货"});
        // This local EditText named content shadows the field; inside this method it is the card
        // pool or the manual delivery note, not the page container.
        EditText content = input("卡密池：一行一个卡密、链接或兑换码");
        content.setMinLines(7);
        content.setGravity(Gravity.TOP);
        TextView inventoryInfo = text("已识别 0 个卡密，库存将自动设为 0", 12, getResources().getColor(R.color.accent));
        inventoryInfo.setPadding(dp(4), dp(6), dp(4), dp(8));
        CheckBox allowPoints = check("允许使用积分兑换", item != null && item.optBoolean("allow_points"));
        CheckBox active = check("立即上架", item == null || item.optBoolean("active"));
        if (item != null) {
            productTitle.setText(item.optString("title"));
            subtitle.setText(item.optString("subtitle"));
            category.setText(item.optString("category"));
            price.setText(item.optString("price"));
            stock.setText(String.valueOf(item.optInt("stock", -1)));
            sort.setText(String.valueOf(item.optInt("sort_order", 100)));
            description.setText(item.optString("description"));
            delivery.setSelection("manual".equals(item.optString("delivery_type")) ? 1 : 0);
            content.setText(item.optString("card_keys_text", item.optString("delivery_content")));
        } else {
            stock.setText("-1");
            sort.setText("100");
        }
        // Every edit of the pool recounts the keys and, in automatic mode, rewrites the stock
        // field, so the stock shown keeps following the pool.
        content.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) { updateStoreInventoryUi(delivery, stock, content, inventoryInfo); }
            public void afterTextChanged(Editable s) {}
        });
        delivery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { updateStoreInventoryUi(delivery, stock, content, inventoryInfo); }
            public void onNothingSelected(AdapterView<?> parent) { updateStoreInventoryUi(delivery, stock, content, inventoryInfo); }
        });
        pendingStoreProductPick = button((item != null && item.optString("image_url").length() > 0) ? "选择或替换商品图片" : "选择商品图片", false);
        pendingStoreProductPick.setOnClickListener(v -> pickImage(PICK_STORE_PRODUCT_IMAGE));
        form.addView(productTitle, rowParams()); form.addView(subtitle, rowParams()); form.addView(category, rowParams());
        form.addView(price, rowParams()); form.addView(stock, rowParams()); form.addView(sort, rowParams());
        form.addView(description, new LinearLayout.LayoutParams(-1, dp(130))); form.addView(delivery, rowParams());
        form.addView(content, new LinearLayout.LayoutParams(-1, dp(190)));
        form.addView(inventoryInfo);
        form.addView(pendingStoreProductPick, rowParams());
        form.addView(text("自动发卡密时，每行是一份独立商品。付款或积分兑换成功后，服务器只取出其中一行发给当前买家。", 11, getResources().getColor(R.color.muted)));
        form.addView(allowPoints); form.addView(active);
        updateStoreInventoryUi(delivery, stock, content, inventoryInfo);
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS); scroll.setVerticalScrollBarEnabled(true);
        scroll.addView(form, new FrameLayout.LayoutParams(-1, -2));
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(item == null ? "新增商品" : "编辑商品").setView(scroll)
                .setNegativeButton("取消", null).setPositiveButton("保存", new SaveProductDialogListener(item, productTitle, subtitle, category, price, delivery, content, stock, sort, description, allowPoints, active)).create();
        // The window is resized once the dialog is shown, to 90% of the screen's width and 88% of
        // its height; on a 1080 by 2400 pixel screen that is 972 by 2112. ADJUST_RESIZE lets the
        // scroll view shrink when the keyboard opens, so the focused field stays reachable.
        dialog.setOnShowListener(d -> { if (dialog.getWindow() != null) { int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.90f); int height = (int) (getResources().getDisplayMetrics().heightPixels * 0.88f); dialog.getWindow().setLayout(width, height); dialog.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE); } });
        dialog.show();
    }

    /**
     * Counts distinct non-blank lines. Carriage returns become newlines, so CRLF line endings only
     * add blank lines, which are skipped. Lines are trimmed, and the LinkedHashSet drops
     * duplicates: "A\r\nB\n\nA " counts 2. null counts 0.
     */
    private int countStoreCardKeys(CharSequence value) {
        LinkedHashSet<String> keys = new LinkedHashSet<>();
        if (value == null) return 0;
        for (String line : value.toString().replace("\r", "\n").split("\n")) {
            String item = line == null ? "" : line.trim();
            if (item.length() > 0) keys.add(item);
        }
        return keys.size();
    }

    /**
     * Position 0 (automatic) disables and dims the stock field and overwrites it with the key
     * count. Manual mode enables the field again but keeps whatever number was last written into
     * it. The content hint and the info text switch to describe the current mode.
     */
    private void updateStoreInventoryUi(Spinner delivery, EditText stock, EditText content, TextView info) {
        boolean auto = delivery.getSelectedItemPosition() == 0;
        int count = countStoreCardKeys(content.getText());
        stock.setEnabled(!auto);
        stock.setAlpha(auto ? 0.48f : 1f);
        if (auto) {
            stock.setText(String.valueOf(count));
            content.setHint("卡密池：一行一个卡密、链接或兑换码");
            info.setText("已识别 " + count + " 个卡密，库存将自动设为 " + count);
            info.setVisibility(View.VISIBLE);
        } else {
            content.setHint("人工发货的默认说明（可留空）");
            info.setText("人工发货模式：付款后由管理员为每个订单单独填写发货内容");
            info.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Asks for confirmation before deleting; ConfirmDeleteProductListener sends the request.
     */
    private void storeDeleteProduct(JSONObject item) {
        new AlertDialog.Builder(this).setTitle("删除商品").setMessage("确定删除“" + item.optString("title") + "”吗？历史订单仍会保留。 ").setNegativeButton("取消", null).setPositiveButton("删除", new ConfirmDeleteProductListener(item)).show();
    }

    /**
     * The amount shows points when pay_type is "points" and a currency amount otherwise. The
     * actions depend on the status: a paid order can be fulfilled, a pending one can be confirmed
     * as paid or cancelled, and any other status gets an empty action row. Cancel is sent at once,
     * without a confirmation dialog.
     */
    private void addStoreOrder(JSONObject item) {
        if (item == null) return;
        LinearLayout card = card();
        JSONObject user = item.optJSONObject("user");
        String userText = user == null ? ("用户 #" + item.optInt("user_id")) : user.optString("nickname");
        String amount = "points".equals(item.optString("pay_type")) ? (item.optInt("points_amount") + " 积分") : ("¥" + item.optString("amount"));
        card.addView(title(item.optString("product_title") + " · " + amount, 16));
        card.addView(text(item.optString("status_text") + " · " + item.optString("pay_type_text") + " · " + userText + "\n" + item.optString("order_no") + " · " + item.optString("created_at"), 12, getResources().getColor(R.color.muted)));
        String delivery = item.optString("delivery_content");
        if (delivery.length() > 0) card.addView(text("发货内容：" + delivery, 12, getResources().getColor(R.color.success)));
        LinearLayout actions = actionRow();
        if ("paid".equals(item.optString("status"))) actions.addView(smallButton("发货", false, new DeliverOrderListener(item)));
        if ("pending".equals(item.optString("status"))) {
            actions.addView(smallButton("确认到账", false, new ConfirmPaymentReceivedListener(item)));
            actions.addView(smallButton("取消", true, new CancelOrderClickListener(item)));
        }
        card.addView(actions);
        content.addView(card);
    }

    /**
     * Manual mark-paid goes through a confirmation that names the order number; only the positive
     * button sends store_order_mark_paid.
     */
    private void storeMarkPaid(JSONObject order) {
        new AlertDialog.Builder(this)
                .setTitle("人工确认到账")
                .setMessage("只应在支付平台后台确认已收到该订单款项后使用。\n订单号：" + order.optString("order_no"))
                .setNegativeButton("取消", null)
                .setPositiveButton("确认已到账", new ConfirmManualPaymentListener(order)).show();
    }

    /**
     * Sends the typed delivery content for the order, identified by order_no rather than a numeric
     * id.
     */
    class ConfirmFulfillListener implements DialogInterface.OnClickListener {
        private final JSONObject order; private final EditText input;
        ConfirmFulfillListener(JSONObject order, EditText input){this.order=order;this.input=input;}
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

    // ===== 商店管理 =====
    class StoreLoadTask implements Runnable {
        /**
         * The token is copied when the task is constructed on the UI thread, and the render
         * callbacks compare it with the current sectionToken.
         */
        private final int token = sectionToken;
        @Override public void run() {
            // Both calls run one after the other on this worker thread. If either throws, nothing
            // is rendered and the error path runs.
            try {
                JSONObject data = ApiClient.get("admin_native.php?action=store_products", session.token());
                JSONObject rate = ApiClient.get("store_points_rate.php", session.token());
                runOnUiThread(new StoreRenderTask(data, rate));
            } catch (Exception e) {
                runOnUiThread(new StoreErrorTask(e));
            }
        }
        /**
         * On a stale token the result is dropped and loadSection runs for the section now shown,
         * whose own load was skipped while this task held the busy flag. Otherwise the products
         * and orders come from the first response, and the whole second response is passed as
         * settings.
         */
        class StoreRenderTask implements Runnable { private final JSONObject data, rate; StoreRenderTask(JSONObject data, JSONObject rate){this.data=data;this.rate=rate;} @Override public void run(){ setLoading(false); if (token != sectionToken) { loadSection(); return; } renderStore(data.optJSONArray("items"), data.optJSONArray("orders"), rate); } }
        /**
         * Errors go to UiUtil.handleApiError first; a toast is shown only when it returns false.
         */
        class StoreErrorTask implements Runnable { private final Exception error; StoreErrorTask(Exception error){this.error=error;} @Override public void run(){ setLoading(false); if (token != sectionToken) { loadSection(); return; } if (!UiUtil.handleApiError(AdminPanelActivity.this, session, error)) { Toast.makeText(AdminPanelActivity.this, UiUtil.safe(error), Toast.LENGTH_LONG).show(); } } }
    }

    class SavePointsRateTask implements Runnable {
        private final int value;
        SavePointsRateTask(int value) { this.value = value; }
        @Override public void run() {
            try {
                JSONObject body = new JSONObject();
                // Values below 1 are raised to 1, so 0 or -5 are saved as 1.
                body.put("points_per_yuan", Math.max(1, value));
                JSONObject result = ApiClient.postJson("store_points_rate.php", body, session.token());
                runOnUiThread(new PointsRateSavedCallback(result));
            } catch (Exception e) { runOnUiThread(new PointsRateErrorCallback(e)); }
        }

        class PointsRateSavedCallback implements Runnable {
            private final JSONObject result;
            PointsRateSavedCallback(JSONObject result) { this.result = result; }
            /**
             * Success shows the server's message or a default text and reloads the section. Unlike
             * the fetch callbacks, there is no token check here.
             */
            @Override public void run() { setLoading(false); Toast.makeText(AdminPanelActivity.this, result.optString("message", "积分比例已保存"), Toast.LENGTH_SHORT).show(); loadSection(); }
        }

        class PointsRateErrorCallback implements Runnable {
            private final Exception e;
            PointsRateErrorCallback(Exception e) { this.e = e; }
            @Override public void run() {
                setLoading(false);
                if (!UiUtil.handleApiError(AdminPanelActivity.this, session, e)) {
                    Toast.makeText(AdminPanelActivity.this, UiUtil.safe(e), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    class SaveProductDialogListener implements DialogInterface.OnClickListener {
        private final JSONObject old;
        private final EditText title;
        private final EditText subtitle;
        private final EditText category;
        private final EditText price;
        private final Spinner delivery;
        private final EditText deliveryContent;
        private final EditText stock;
        private final EditText sort;
        private final EditText description;
        private final CheckBox allowPoints;
        private final CheckBox active;
        SaveProductDialogListener(JSONObject old, EditText title, EditText subtitle, EditText category, EditText price, Spinner delivery, EditText deliveryContent, EditText stock, EditText sort, EditText description, CheckBox allowPoints, CheckBox active) {
            this.old = old; this.title = title; this.subtitle = subtitle; this.category = category; this.price = price; this.delivery = delivery; this.deliveryContent = deliveryContent; this.stock = stock; this.sort = sort; this.description = description; this.allowPoints = allowPoints; this.active = active;
        }
        /**
         * Sends the full product. For automatic delivery the stock is recounted from the pool at
         * save time instead of being read from the stock field; manual stock falls back to -1. The
         * pending image is cleared as soon as it is copied into the body, so a later save without
         * a new pick sends no image.
         */
        @Override public void onClick(DialogInterface dialog, int which) {
            try {
                JSONObject body = body("store_product_save");
                if (old != null) body.put("id", old.optInt("id"));
                body.put("title", title.getText().toString());
                body.put("subtitle", subtitle.getText().toString());
                body.put("category", category.getText().toString());
                body.put("price", price.getText().toString());
                // The first spinner entry is automatic card delivery; its stock is the number of card keys
                boolean auto = delivery.getSelectedItemPosition() == 0;
                body.put("stock", auto ? countStoreCardKeys(deliveryContent.getText()) : integer(stock, -1));
                body.put("sort_order", integer(sort, 100));
                body.put("description", description.getText().toString());
                body.put("delivery_type", auto ? "auto" : "manual");
                body.put("delivery_content", deliveryContent.getText().toString());
                body.put("allow_points", allowPoints.isChecked());
                body.put("active", active.isChecked());
                if (pendingStoreProductImage != null) body.put("image_base64", Base64.encodeToString(pendingStoreProductImage, Base64.NO_WRAP));
                pendingStoreProductImage = null;
                post(body, true);
            } catch (Exception e) { showError(e); }
        }
    }

    class ConfirmDeleteProductListener implements DialogInterface.OnClickListener {
        private final JSONObject item;
        ConfirmDeleteProductListener(JSONObject item) { this.item = item; }
        @Override public void onClick(DialogInterface dialog, int which) {
            try { JSONObject body = body("store_product_delete"); body.put("id", item.optInt("id")); post(body, true); } catch (Exception e) { showError(e); }
        }
    }

    class DeliverOrderListener implements View.OnClickListener {
        private final JSONObject order;
        DeliverOrderListener(JSONObject order) { this.order = order; }
        @Override public void onClick(View v) { storeFulfill(order); }
    }

    class ConfirmPaymentReceivedListener implements View.OnClickListener {
        private final JSONObject order;
        ConfirmPaymentReceivedListener(JSONObject order) { this.order = order; }
        @Override public void onClick(View v) { storeMarkPaid(order); }
    }

    class CancelOrderClickListener implements View.OnClickListener {
        private final JSONObject order;
        CancelOrderClickListener(JSONObject order) { this.order = order; }
        @Override public void onClick(View v) {
            try { JSONObject body = body("store_order_cancel"); body.put("order_no", order.optString("order_no")); post(body, true); } catch (Exception e) { showError(e); }
        }
    }

    class ConfirmManualPaymentListener implements DialogInterface.OnClickListener {
        private final JSONObject order;
        ConfirmManualPaymentListener(JSONObject order) { this.order = order; }
        @Override public void onClick(DialogInterface dialog, int which) {
            try { JSONObject body = body("store_order_mark_paid"); body.put("order_no", order.optString("order_no")); post(body, true); } catch (Exception e) { showError(e); }
        }
    }

    /**
     * Starts a GET for the given endpoint unless something is already loading. The busy flag is
     * set on the UI thread before the worker starts, so a second click in between is refused.
     */
    private void request(String action, ResultHandler handler) {
        if (loading) return; setLoading(true); new Thread(new FetchTask(action, handler)).start();
    }

    /**
     * postSettings targets the settings endpoint and always reloads. post targets admin_native.php
     * and reloads only when reloadSection is true. Both drop the call silently while another
     * operation is running.
     */
    private void postSettings(JSONObject body) { if (loading) return; setLoading(true); new Thread(new SaveSettingsTask(body)).start(); }
    private void post(JSONObject body, boolean reloadSection) { if (loading) return; setLoading(true); new Thread(new PostNativeTask(body, reloadSection)).start(); }

    /**
     * Every admin_native request starts as an object holding its action key. A put of a string
     * value under a non-null key on a fresh object is not expected to throw; the catch only
     * satisfies the checked exception.
     */
    private JSONObject body(String action) { JSONObject body=new JSONObject(); try { body.put("action", action); } catch (Exception ignored) {} return body; }

    class FetchTask implements Runnable {
        private final String endpoint;
        private final ResultHandler handler;
        /**
         * Copied on the UI thread when request constructs the task, which is what makes the later
         * comparison with sectionToken meaningful.
         */
        private final int token = sectionToken;
        FetchTask(String endpoint, ResultHandler handler) { this.endpoint = endpoint; this.handler = handler; }
        @Override public void run() {
            try {
                JSONObject result = ApiClient.get(endpoint, session.token());
                runOnUiThread(new FetchSuccessCallback(handler, result));
            } catch (Exception ex) { runOnUiThread(new FetchErrorCallback(ex)); }
        }

        class FetchSuccessCallback implements Runnable {
            private final ResultHandler handler;
            private final JSONObject result;
            FetchSuccessCallback(ResultHandler handler, JSONObject result) { this.handler = handler; this.result = result; }
            /**
             * loading is cleared first, so the loadSection call for a stale result is not refused
             * by its own busy check.
             */
            @Override public void run() { setLoading(false); if (token != sectionToken) { loadSection(); return; } handler.handle(result); }
        }

        class FetchErrorCallback implements Runnable {
            private final Exception e;
            FetchErrorCallback(Exception e) { this.e = e; }
            @Override public void run() {
                setLoading(false);
                if (token != sectionToken) { loadSection(); return; }
                if (!UiUtil.handleApiError(AdminPanelActivity.this, session, e)) {
                    Toast.makeText(AdminPanelActivity.this, UiUtil.safe(e), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Posts the body to admin_native.php. Its responses are not checked against sectionToken, so a
     * reload that arrives after a section switch loads whichever section is current.
     */
    class PostNativeTask implements Runnable {
        private final JSONObject body;
        private final boolean reload;
        PostNativeTask(JSONObject body, boolean reload) { this.body = body; this.reload = reload; }
        @Override public void run() {
            try {
                JSONObject result = ApiClient.postJson("admin_native.php", body, session.token());
                runOnUiThread(new PostNativeSuccessCallback(result, reload));
            } catch (Exception e) { runOnUiThread(new PostNativeErrorCallback(e)); }
        }

        class PostNativeSuccessCallback implements Runnable {
            private final JSONObject result;
            private final boolean reload;
            PostNativeSuccessCallback(JSONObject result, boolean reload) { this.result = result; this.reload = reload; }
            /**
             * Shows the server's message or a generic success text; when reload is set,
             * loadSection runs again for the current section.
             */
            @Override public void run() { setLoading(false); Toast.makeText(AdminPanelActivity.this, result.optString("message", "操作成功"), Toast.LENGTH_SHORT).show(); if (reload) loadSection(); }
        }

        class PostNativeErrorCallback implements Runnable {
            private final Exception e;
            PostNativeErrorCallback(Exception e) { this.e = e; }
            @Override public void run() {
                setLoading(false);
                if (!UiUtil.handleApiError(AdminPanelActivity.this, session, e)) {
                    Toast.makeText(AdminPanelActivity.this, UiUtil.safe(e), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Follows the same pattern as PostNativeTask, but for admin_settings.php, and it always
     * reloads after success.
     */
    class SaveSettingsTask implements Runnable {
        private final JSONObject body;
        SaveSettingsTask(JSONObject body) { this.body = body; }
        @Override public void run() {
            try {
                JSONObject result = ApiClient.postJson("admin_settings.php", body, session.token());
                runOnUiThread(new SaveSettingsSuccessCallback(result));
            } catch (Exception e) { runOnUiThread(new SaveSettingsErrorCallback(e)); }
        }

        class SaveSettingsSuccessCallback implements Runnable {
            private final JSONObject result;
            SaveSettingsSuccessCallback(JSONObject result) { this.result = result; }
            @Override public void run() { setLoading(false); Toast.makeText(AdminPanelActivity.this, result.optString("message", "设置已保存"), Toast.LENGTH_SHORT).show(); loadSection(); }
        }

        class SaveSettingsErrorCallback implements Runnable {
            private final Exception e;
            SaveSettingsErrorCallback(Exception e) { this.e = e; }
            @Override public void run() {
                setLoading(false);
                if (!UiUtil.handleApiError(AdminPanelActivity.this, session, e)) {
                    Toast.makeText(AdminPanelActivity.this, UiUtil.safe(e), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Turns the picked Uri into upload bytes with ApiClient.prepareImage on a worker thread. The
     * result is stored by request code on the UI thread.
     */
    class ImagePrepareTask implements Runnable {
        private final Uri uri; private final int code;
        ImagePrepareTask(Uri uri,int code){this.uri=uri;this.code=code;}
        @Override public void run() {
            try { byte[] bytes=ApiClient.prepareImage(getContentResolver(),uri); runOnUiThread(new ImageReadyRunnable(code,bytes)); }
            catch(Exception e){runOnUiThread(new ImageErrorRunnable(e));}
        }
        class ImageReadyRunnable implements Runnable {
            private final int code; private final byte[] bytes;
            ImageReadyRunnable(int code,byte[] bytes){this.code=code;this.bytes=bytes;}
            @Override public void run(){
                setLoading(false);
                // Dispatches on the request code to one pending slot and relabels its button if
                // that button still exists. An unknown code stores nothing but still shows the
                // ready toast.
                if(code==PICK_BOARD_IMAGE){pendingBoardImage=bytes;if(pendingBoardPick!=null)pendingBoardPick.setText("\u5df2\u9009\u62e9\u677f\u5757\u56fe\u7247");}
                else if(code==PICK_WECHAT_QR){pendingWechatImage=bytes;if(pendingWechatPick!=null)pendingWechatPick.setText("\u5df2\u9009\u62e9\u5fae\u4fe1\u6536\u6b3e\u7801");}
                else if(code==PICK_ALIPAY_QR){pendingAlipayImage=bytes;if(pendingAlipayPick!=null)pendingAlipayPick.setText("\u5df2\u9009\u62e9\u652f\u4ed8\u5b9d\u6536\u6b3e\u7801");}
                else if(code==PICK_REMOTE_CATEGORY_ICON){pendingRemoteCategoryImage=bytes;if(pendingRemoteCategoryPick!=null)pendingRemoteCategoryPick.setText("\u5df2\u9009\u62e9\u6e38\u620f\u56fe\u6807");}
                else if(code==PICK_STORE_PRODUCT_IMAGE){pendingStoreProductImage=bytes;if(pendingStoreProductPick!=null)pendingStoreProductPick.setText("\u5df2\u9009\u62e9\u5546\u54c1\u56fe\u7247");}
                Toast.makeText(AdminPanelActivity.this,"\u56fe\u7247\u5df2\u51c6\u5907\uff0c\u4fdd\u5b58\u65f6\u4e0a\u4f20",Toast.LENGTH_SHORT).show();
            }
        }
        /**
         * A failure only clears loading and shows the error; the pending slot keeps any image
         * prepared earlier.
         */
        class ImageErrorRunnable implements Runnable { private final Exception error; ImageErrorRunnable(Exception error){this.error=error;} @Override public void run(){setLoading(false);Toast.makeText(AdminPanelActivity.this,UiUtil.safe(error),Toast.LENGTH_LONG).show();}}
    }

    /**
     * Opens the app's image picker with the given request code; the result comes back through
     * onActivityResult.
     */
    private void pickImage(int code) { ImagePickerActivity.open(this, code, 1); }

    /**
     * The single busy switch: it also shows the progress bar and disables refresh while true.
     * Every success and error callback in this class sets it back to false.
     */
    private void setLoading(boolean value) { loading = value; progress.setVisibility(value ? View.VISIBLE : View.GONE); refreshAction.setEnabled(!value); }

    private int dp(int value) { return UiUtil.dp(this, value); }

    private TextView text(String value, int sp, int color) { return UiUtil.text(this, value, sp, color); }

    private TextView title(String value, int sp) { TextView view=text(value,sp,getResources().getColor(R.color.text)); view.setTypeface(null,Typeface.BOLD); return view; }

    private TextView heading(String value) { TextView view=title(value,19); view.setPadding(dp(2),dp(20),0,dp(9)); return view; }

    private TextView label(String value) { TextView view=text(value,13,getResources().getColor(R.color.muted)); view.setPadding(0,dp(8),0,dp(4)); return view; }

    private LinearLayout card() { LinearLayout view=UiUtil.card(this); view.setPadding(dp(15),dp(14),dp(15),dp(14)); return view; }

    /**
     * Puts the number above its label in one centred bold TextView, used for the dashboard
     * counters.
     */
    private TextView stat(String label, int value) { TextView view=text(value+"\n"+label,13,getResources().getColor(R.color.text)); view.setGravity(Gravity.CENTER); view.setTypeface(null,Typeface.BOLD); return view; }

    private EditText input(String hint) { EditText edit=new EditText(this); edit.setHint(hint); edit.setTextColor(getResources().getColor(R.color.text)); edit.setHintTextColor(getResources().getColor(R.color.muted)); edit.setTextSize(14); edit.setPadding(dp(13),0,dp(13),0); edit.setBackgroundResource(R.drawable.bg_input); return edit; }

    /**
     * The signed numeric keyboard allows negative values such as -1 for unlimited stock.
     * decimalInput allows a decimal point but no sign.
     */
    private EditText numberInput(String hint) { EditText edit=input(hint); edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED); return edit; }

    private EditText decimalInput(String hint) { EditText edit=input(hint); edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL); return edit; }

    private Spinner spinner(String[] values) { Spinner spinner=new Spinner(this); ArrayAdapter<String> adapter=new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,values); adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); spinner.setAdapter(adapter); spinner.setBackgroundResource(R.drawable.bg_input); spinner.setPadding(dp(9),0,dp(9),0); return spinner; }

    private CheckBox check(String title, boolean checked) { CheckBox box=new CheckBox(this); box.setText(title); box.setTextColor(getResources().getColor(R.color.text)); box.setChecked(checked); box.setPadding(0,dp(4),0,dp(4)); return box; }

    private Button button(String value, boolean primary) { Button button=new Button(this); button.setText(value); button.setAllCaps(false); button.setTextColor(primary ? Color.WHITE : getResources().getColor(R.color.accent)); button.setBackgroundResource(primary ? R.drawable.bg_button : R.drawable.bg_chip); UiUtil.liquidPress(button); return button; }

    /**
     * Chip-style action; danger changes only the text colour. Each chip gets a 5dp left margin, so
     * buttons in a right-aligned action row stay apart.
     */
    private View smallButton(String value, boolean danger, View.OnClickListener listener) { TextView view=text(value,12,danger?getResources().getColor(R.color.danger):getResources().getColor(R.color.accent)); view.setGravity(Gravity.CENTER); view.setPadding(dp(11),dp(8),dp(11),dp(8)); view.setBackgroundResource(R.drawable.bg_chip); view.setOnClickListener(listener); LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT); params.setMargins(dp(5),0,0,0); view.setLayoutParams(params); UiUtil.liquidPress(view); return view; }

    private LinearLayout actionRow() { LinearLayout row=new LinearLayout(this); row.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL); row.setPadding(0,dp(10),0,0); return row; }

    private LinearLayout dialogBox() { LinearLayout box=new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(dp(20),0,dp(20),0); return box; }

    /**
     * Standard 52dp row height with 5dp above and below, shared by most inputs and buttons.
     */
    private LinearLayout.LayoutParams rowParams() { LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(52)); params.setMargins(0,dp(5),0,dp(5)); return params; }

    private TextView empty(String value) { TextView view=text(value,14,getResources().getColor(R.color.muted)); view.setGravity(Gravity.CENTER); view.setPadding(dp(20),dp(50),dp(20),dp(50)); return view; }

    /**
     * Parses the trimmed text as an int and returns fallback on any failure. "  42 " gives 42,
     * while "", "4.5" or "9999999999" (beyond int range) give fallback.
     */
    private int integer(EditText edit, int fallback) { try { return Integer.parseInt(edit.getText().toString().trim()); } catch (Exception ignored) { return fallback; } }

    /**
     * Returns the trimmed value, or fallback when the value is null or blank.
     */
    private String safeText(String value, String fallback) { return value == null || value.trim().length()==0 ? fallback : value.trim(); }

    private void showError(Exception exception) { Toast.makeText(this, UiUtil.safe(exception), Toast.LENGTH_LONG).show(); }

    /**
     * The fixed id lets removeLoadMore find the button through findViewById. The button uses
     * rowParams and is added at the end of content.
     */
    private void addLoadMore(View.OnClickListener listener) { Button button=button("加载更多", false); button.setId(LOAD_MORE_ID); button.setOnClickListener(listener); content.addView(button, rowParams()); }

    /**
     * Removes the first view with that id, if there is one; when none exists, nothing changes.
     */
    private void removeLoadMore() { View old=content.findViewById(LOAD_MORE_ID); if(old!=null)content.removeView(old); }
}
