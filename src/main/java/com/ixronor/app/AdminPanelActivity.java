package com.ixronor.app;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdminPanelActivity extends BaseActivity {
    /**
     * Each image picker has its own request code so onActivityResult can route the picked image to
     * the right pending slot.
     */
    private static final int PICK_BOARD_IMAGE = 9201, PICK_WECHAT_QR = 9202, PICK_ALIPAY_QR = 9203, PICK_REMOTE_CATEGORY_ICON = 9204, PICK_STORE_PRODUCT_IMAGE = 9205;
    private SessionManager session; private String section = "dashboard";
    private TextView pageTitle, backAction, refreshAction; private LinearLayout content; private ProgressBar progress;
    /**
     * page and hasMore drive paging for the users and posts lists, and loading blocks overlapping
     * requests.
     */
    private EditText searchInput; private Spinner filterSpinner; private int page = 1, userStatusIndex, postStatusIndex; private boolean hasMore, loading; private String userQuery = "", postQuery = "";
    /**
     * Each picker keeps its own button and byte buffer, so picks for different forms do not
     * overwrite each other.
     */
    private Button pendingBoardPick, pendingWechatPick, pendingAlipayPick, pendingRemoteCategoryPick, pendingStoreProductPick; private byte[] pendingBoardImage, pendingWechatImage, pendingAlipayImage, pendingRemoteCategoryImage, pendingStoreProductImage;
    /**
     * Non-admins are turned away before any view is built; the return keeps buildScreen and the
     * dashboard request from running after finish().
     */
    @Override protected void onCreate(Bundle savedInstanceState) { super.onCreate(savedInstanceState); session = new SessionManager(this); if (!session.isAdmin()) { Toast.makeText(this, "只有管理员可以访问", Toast.LENGTH_LONG).show(); finish(); return; } buildScreen(); openSection("dashboard"); }
    private void buildScreen() {
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundResource(R.drawable.bg_scene);
        LinearLayout header = new LinearLayout(this); header.setGravity(Gravity.CENTER_VERTICAL); header.setPadding(dp(8), dp(6), dp(8), dp(6)); header.setBackgroundColor(getResources().getColor(R.color.panel));
        backAction = text("‹ 返回", 16, getResources().getColor(R.color.accent)); backAction.setGravity(Gravity.CENTER); header.addView(backAction, new LinearLayout.LayoutParams(dp(76), dp(52)));
        pageTitle = text("管理员面板", 21, getResources().getColor(R.color.text)); pageTitle.setGravity(Gravity.CENTER); pageTitle.setTypeface(null, Typeface.BOLD); header.addView(pageTitle, new LinearLayout.LayoutParams(0, dp(52), 1));
        refreshAction = text("刷新", 15, getResources().getColor(R.color.accent)); refreshAction.setGravity(Gravity.CENTER); header.addView(refreshAction, new LinearLayout.LayoutParams(dp(76), dp(52))); root.addView(header, new LinearLayout.LayoutParams(-1, dp(64)));
        // The bar stays hidden until a load starts.
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); progress.setIndeterminate(true); progress.setVisibility(View.GONE); root.addView(progress, new LinearLayout.LayoutParams(-1, dp(3)));
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // The scroll view takes all height left under the header and progress bar, and the content
        // grows vertically inside it.
        content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); content.setPadding(dp(14), dp(10), dp(14), dp(30)); scroll.addView(content, new FrameLayout.LayoutParams(-1, -2)); root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1)); setContentView(root);
        backAction.setOnClickListener(new BackClickListener());
        refreshAction.setOnClickListener(new RefreshClickListener()); UiUtil.liquidPress(backAction); UiUtil.liquidPress(refreshAction);
    }
    /**
     * The header back action mirrors the system back key: it leaves from the dashboard and
     * otherwise returns to it.
     */
    class BackClickListener implements View.OnClickListener { @Override public void onClick(View v) { if ("dashboard".equals(section)) finish(); else openSection("dashboard"); } }
    class RefreshClickListener implements View.OnClickListener { @Override public void onClick(View v) { loadSection(); } }
    /**
     * System back returns to the dashboard from any sub-section and only closes the activity from
     * the dashboard itself.
     */
    @Override public void onBackPressed() { if (!"dashboard".equals(section)) openSection("dashboard"); else super.onBackPressed(); }
    /**
     * Cancelled picks and results with no Uri are ignored. The image is prepared off the main
     * thread after loading is shown, and the request code tells the task which picker it came
     * from.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) { super.onActivityResult(requestCode, resultCode, data); if (resultCode != RESULT_OK || data == null || data.getData() == null) return; Uri uri = data.getData(); setLoading(true); new Thread(new ImagePrepareTask(uri, requestCode)).start(); }
    /**
     * Every section switch starts at page 1 and drops the old search and filter views, because
     * removeAllViews detached them and their stale values must not leak into the next section.
     */
    private void openSection(String next) { section = next; page = 1; hasMore = false; searchInput = null; filterSpinner = null; content.removeAllViews(); pageTitle.setText(sectionTitle(next)); backAction.setText("dashboard".equals(next) ? "‹ 返回" : "‹ 面板"); loadSection(); }
    private String sectionTitle(String value) { if ("users".equals(value)) return "用户管理"; if ("posts".equals(value)) return "帖子管理"; if ("boards".equals(value)) return "板块管理"; if ("announcement".equals(value)) return "公告管理"; if ("settings".equals(value)) return "积分与更新"; if ("sponsors".equals(value)) return "赞助与收款"; if ("security".equals(value)) return "邮箱与登录安全"; if ("remote_categories".equals(value)) return "联机板块管理"; if ("lotteries".equals(value)) return "抽奖管理"; if ("store".equals(value)) return "商店管理"; return "管理员面板"; }
    /**
     * While a request is in flight, refresh and section loads are ignored. A section name with no
     * branch here requests nothing and leaves the content empty.
     */
    private void loadSection() { if (loading) return; if ("dashboard".equals(section)) request("admin_native.php?action=dashboard", new DashboardHandler()); else if ("users".equals(section)) loadUsers(false); else if ("posts".equals(section)) loadPosts(false); else if ("boards".equals(section)) request("admin_native.php?action=boards", new BoardsHandler()); else if ("announcement".equals(section)) request("admin_native.php?action=announcement_get", new AnnouncementHandler()); else if ("settings".equals(section)) request("admin_settings.php", new SettingsHandler()); else if ("sponsors".equals(section)) request("admin_native.php?action=sponsors", new SponsorsHandler()); else if ("security".equals(section)) request("admin_native.php?action=security_get", new SecurityHandler()); else if ("remote_categories".equals(section)) request("admin_native.php?action=remote_categories", new RemoteCategoriesHandler()); else if ("lotteries".equals(section)) request("admin_native.php?action=lotteries", new LotteriesHandler()); else if ("store".equals(section)) loadStoreSection(); }
    class DashboardHandler implements ResultHandler { @Override public void handle(JSONObject result) { renderDashboard(result); } }
    class BoardsHandler implements ResultHandler { @Override public void handle(JSONObject result) { renderBoards(result.optJSONArray("items")); } }
    class AnnouncementHandler implements ResultHandler { @Override public void handle(JSONObject result) { renderAnnouncement(result); } }
    class SettingsHandler implements ResultHandler { @Override public void handle(JSONObject result) { renderSettings(result.optJSONObject("item")); } }
    class SponsorsHandler implements ResultHandler { @Override public void handle(JSONObject result) { renderSponsors(result); } }
    class SecurityHandler implements ResultHandler { @Override public void handle(JSONObject result) { renderSecurity(result); } }
    class RemoteCategoriesHandler implements ResultHandler { @Override public void handle(JSONObject result) { renderRemoteCategories(result.optJSONArray("items")); } }
    class LotteriesHandler implements ResultHandler { @Override public void handle(JSONObject result) { renderLotteries(result.optJSONArray("items")); } }
    class SectionClickListener implements View.OnClickListener { private final String target; SectionClickListener(String target) { this.target = target; } @Override public void onClick(View v) { openSection(target); } }
    /**
     * The target activity is started with no extras.
     */
    class ActivityLaunchListener implements View.OnClickListener { private final Class target; ActivityLaunchListener(Class target) { this.target = target; } @Override public void onClick(View v) { startActivity(new Intent(AdminPanelActivity.this, target)); } }
    /**
     * A missing stats object shows every count as 0, and a missing integrity object is reported as
     * needing a check. The "帖子精华" module opens the same posts section as "帖子管理". A null or empty
     * audit list shows a placeholder.
     */
    private void renderDashboard(JSONObject result) { content.removeAllViews(); JSONObject s = result.optJSONObject("stats"); LinearLayout card = card(); card.addView(title("管理概况", 21)); LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER); row.setPadding(0, dp(12), 0, dp(4)); card.addView(row); row.addView(stat("用户", s == null ? 0 : s.optInt("users")), new LinearLayout.LayoutParams(0, dp(58), 1)); row.addView(stat("帖子", s == null ? 0 : s.optInt("posts")), new LinearLayout.LayoutParams(0, dp(58), 1)); row.addView(stat("待审", s == null ? 0 : s.optInt("pending_posts")), new LinearLayout.LayoutParams(0, dp(58), 1)); row.addView(stat("举报", s == null ? 0 : s.optInt("pending_reports")), new LinearLayout.LayoutParams(0, dp(58), 1)); JSONObject integrity = result.optJSONObject("integrity"); TextView data = text(integrity != null && integrity.optBoolean("ok") ? "服务器数据完整性正常" : "服务器数据需要检查", 13, integrity != null && integrity.optBoolean("ok") ? getResources().getColor(R.color.success) : getResources().getColor(R.color.danger)); data.setPadding(0, dp(8), 0, 0); card.addView(data); content.addView(card); content.addView(heading("网页后台功能（原生版）")); LinearLayout grid = new LinearLayout(this); grid.setOrientation(LinearLayout.VERTICAL); content.addView(grid); addModuleRow(grid, module("用户与权限", "搜索、积分、称号、审核权限和封禁", "users"), module("帖子管理", "搜索、审核、驳回和删除帖子", "posts")); addModuleRow(grid, module("论坛板块", "创建、编辑、图片、排序和审核开关", "boards"), module("公告管理", "启动公告和分类页公告正文", "announcement")); addModuleRow(grid, module("联机板块", "设置游戏分类和显示顺序", "remote_categories"), module("抽奖管理", "创建活动、查看参与和随机开奖", "lotteries")); addModuleRow(grid, module("商店", "商品、价格、自动发货和订单管理", "store"), module("积分与更新", "签到积分、会员兑换和客户端更新", "settings")); addModuleRow(grid, module("赞助与收款", "收款码、赞助记录和到账审核", "sponsors"), module("邮箱安全", "SMTP、新设备验证码和安全事件", "security")); addModuleRow(grid, externalModule("运营中心", "广告、软件、举报、活动、备份和日志", com.ixronor.app.AdminV4Activity.class), externalModule("待审队列", "快速处理待审核帖子", com.ixronor.app.ReviewQueueActivity.class)); addModuleRow(grid, module("帖子精华", "在帖子管理中手动设置或取消精华", "posts"), externalModule("商店前台", "预览用户看到的商店", com.ixronor.app.StoreActivity.class)); content.addView(heading("最近管理操作")); JSONArray audit = result.optJSONArray("audit"); if (audit == null || audit.length() == 0) content.addView(empty("暂无管理日志")); else for (int i=0;i<audit.length();i++) addAudit(audit.optJSONObject(i)); }
    private View module(String label, String hint, String target) { return moduleView(label, hint, new SectionClickListener(target)); }
    private View externalModule(String label, String hint, Class<?> target) { return moduleView(label, hint, new ActivityLaunchListener(target)); }
    private View moduleView(String label, String hint, View.OnClickListener listener) { LinearLayout module = card(); module.setPadding(dp(14), dp(14), dp(14), dp(14)); module.addView(title(label, 16)); TextView sub = text(hint, 12, getResources().getColor(R.color.muted)); sub.setPadding(0, dp(6), 0, 0); sub.setMinHeight(dp(38)); module.addView(sub); TextView action = text("进入管理  ›", 13, getResources().getColor(R.color.accent)); action.setPadding(0, dp(8), 0, 0); module.addView(action); module.setOnClickListener(listener); UiUtil.liquidPress(module); return module; }
    /**
     * Both columns have equal weight. The 5dp inner margins on each side give a 10dp gap between
     * them, with 8dp below each row.
     */
    private void addModuleRow(LinearLayout parent, View left, View right) { LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); LinearLayout.LayoutParams p1 = new LinearLayout.LayoutParams(0, -2, 1); p1.setMargins(0,0,dp(5),dp(8)); row.addView(left,p1); LinearLayout.LayoutParams p2 = new LinearLayout.LayoutParams(0, -2, 1); p2.setMargins(dp(5),0,0,dp(8)); row.addView(right,p2); parent.addView(row); }
    /**
     * A fresh load resets paging to page 1 and assumes more pages until the response says
     * otherwise. Only the free-text query is URL-encoded, since the status always comes from the
     * fixed list below. This method checks loading itself because append loads call it directly,
     * not through loadSection.
     */
    private void loadUsers(boolean append) { if (loading) return; if (!append) { page = 1; hasMore = true; } String query = userQuery, status = userStatusCode(userStatusIndex); try { request("admin_native.php?action=users&page=" + page + "&per_page=20&q=" + java.net.URLEncoder.encode(query, "UTF-8") + "&status=" + status, new UsersHandler(append)); } catch (Exception e) { Toast.makeText(this, UiUtil.safe(e), Toast.LENGTH_LONG).show(); } }
    // Out-of-range indexes are clamped to the first or last status code.
    private String userStatusCode(int index) { String[] values = new String[]{"all","normal","banned","admin","reviewer","unbound_email","unverified_email","deleted"}; return values[Math.max(0, Math.min(index, values.length-1))]; }
    /**
     * The append flag is carried through to rendering, so the result either extends the current
     * list or replaces it.
     */
    class UsersHandler implements ResultHandler { private final boolean append; UsersHandler(boolean append) { this.append = append; } @Override public void handle(JSONObject result) { renderUsers(result.optJSONArray("items"), result.optJSONObject("pagination"), append); } }
}
