/*
 * Drives the admin screens end to end under Robolectric against the backend fixture that AppTest
 * provides. Each test signs in and reaches the dashboard through openPanel, openSection or openV4.
 * It then works the UI through click, type, tap, confirm and pickImage, and checks both the screen
 * text and the backend's row objects, which the requests change in place. The click and type here
 * wait for settled before acting. card, find and tap aim a button at a single list card, so a
 * label repeated on every card hits the intended one. Several tests clear a table first so that
 * counts, ids and empty-list texts start from a known state.
 */
package com.ixronor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;


import stub.backend.Accounts;
import stub.backend.Admin;

/** The admin jobs, each started from the profile tab's admin row against the stand-in backend, and the rules they rest on. */
public class AdminTest extends AppTest {

    /** Signs the admin in, opens 我的 → 管理员面板 and waits for the dashboard. */
    private AdminPanelActivity openPanel() throws Exception {
        // The session has to exist before fromProfile walks the profile tab, because the admin row
        // is not shown for a non-admin session, as aNonAdminIsRefusedByTheAppAndByTheServer
        // checks.
        login("admin");
        AdminPanelActivity panel = fromProfile("管理员面板", AdminPanelActivity.class);
        // Waiting for the dashboard heading means the first load has finished, so the module click
        // a caller makes next is not dropped while the panel is still loading.
        waitFor(() -> screen(panel).contains("管理概况"));
        return panel;
    }

    /**
     * Opens the dashboard, clicks the module entry and waits for a text the caller knows that
     * section shows, so the section's list has arrived before the test acts on it.
     */
    private AdminPanelActivity openSection(String module, String shows) throws Exception {
        AdminPanelActivity panel = openPanel();
        click(panel, module);
        waitFor(() -> screen(panel).contains(shows));
        return panel;
    }

    /**
     * The operations centre is a separate activity: next picks up the one the panel started, and
     * the admin-log heading only appears once its overview has loaded.
     */
    private AdminV4Activity openV4() throws Exception {
        AdminPanelActivity panel = openPanel();
        click(panel, "运营中心");
        AdminV4Activity v4 = next(panel, AdminV4Activity.class);
        waitFor(() -> screen(v4).contains("最近管理日志"));
        return v4;
    }

    /** AppTest's click and type, once the screen has settled: the panels drop an action that comes while they load or save, and a reload redraws their forms. */
    protected static void click(Activity a, String text) { settled(a); AppTest.click(a, text); }

    /**
     * Settles first for the same reason as click, so typed text goes into the form as it stands
     * after any reload and is not lost to a redraw.
     */
    protected static void type(Activity a, String hint, String text) { settled(a); AppTest.type(a, hint, text); }

    /** The card of the list (a child of the scrolled content) that shows a text containing this part. */
    private static View card(Activity a, String part) {
        // find searches depth first from the decor view and returns the first visible match, so
        // callers pass a fragment found on one card only, such as a name plus its "  #1" id.
        View v = find(a.getWindow().getDecorView(), part);
        if (v == null) throw new AssertionError("nothing shows \"" + part + "\":\n" + screen(a));
        while (!(v.getParent().getParent() instanceof ScrollView)) v = (View) v.getParent();
        return v;
    }

    private static TextView find(View v, String part) {
        // Hidden or gone views are skipped together with their whole subtree, so text on a
        // collapsed or replaced part of the screen cannot match.
        if (v == null || v.getVisibility() != View.VISIBLE) return null;
        // Matching by containment lets callers pass a fragment of a longer line, like an order
        // number followed by "·".
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(part)) return (TextView) v;
        // Children are searched in order and the first match found is returned, without looking at
        // later siblings.
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { TextView t = find(((ViewGroup) v).getChildAt(i), part); if (t != null) return t; }
        return null;
    }

    /** Clicks the button showing this text inside the card that shows the given part. */
    private static void tap(Activity a, String cardPart, String button) {
        // Settles before looking up the card, because a reload redraws the list and a card found
        // earlier would be detached from the window.
        settled(a);
        // The button is searched only inside the card, so a label every card carries, such as 删除
        // or 编辑, resolves to this card's copy.
        View v = findText(card(a, cardPart), button);
        if (v == null) throw new AssertionError("no \"" + button + "\" on the card of \"" + cardPart + "\"");
        v.performClick();
        // performClick can post work to the main looper; idling runs it, so a dialog or toast it
        // raises exists before the caller's confirm or toast check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the image picker the activity opened with a small PNG. */
    private static void pickImage(Activity a) throws Exception {
        // getNextStartedActivityForResult consumes the recorded start, so each call answers one
        // pick; the assert checks that the click opened the app's own ImagePickerActivity.
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(ImagePickerActivity.class.getName(), pick.getComponent().getClassName());
        // receiveResult hands the same intent back with RESULT_OK and pngFile's Uri as data, so
        // the activity's result handler sees its own request.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(pngFile()));
    }

    /**
     * Returns the live row, so the checks see what requests changed without reloading anything.
     */
    private JSONObject user(int id) { return backend.find("users", id); }

    /**
     * Wraps the checked exception so the lookup can be used inside waitFor lambdas and plain
     * assertions.
     */
    private JSONObject settings(String name) { try { return Admin.settings(backend, name); } catch (Exception e) { throw new AssertionError(e); } }

    // ---- the panel's jobs

    @Test public void dashboardOpensFromTheProfileTabAndListsTheAudit() throws Exception {
        AdminPanelActivity panel = openPanel();
        String s = screen(panel);
        // Each stat tile renders its count above its label, hence the newline; the expected counts
        // come from the backend's current table sizes.
        assertTrue(s, s.contains(backend.table("users").size() + "\n用户") && s.contains(backend.table("posts").size() + "\n帖子") && s.contains("服务器数据完整性正常") && s.contains("暂无管理日志"));
        click(panel, "帖子精华");
        waitFor(() -> screen(panel).contains("搜索帖子"));
        tap(panel, "分享一个记账小工具", "设为精华");
        waitFor(() -> screen(panel).contains("取消精华"));
        // Back from a module returns to the dashboard inside the same activity instead of
        // finishing it, and the dashboard is shown again.
        panel.onBackPressed();
        waitFor(() -> screen(panel).contains("设置精华"));
        // A module left before its list came: the dashboard loads, not the list.
        settled(panel);
        // The module label itself may carry no listener, so the walk climbs to the nearest
        // ancestor that has one, the view a real tap would trigger.
        View users = findText(panel.getWindow().getDecorView(), "用户与权限");
        while (!users.hasOnClickListeners()) users = (View) users.getParent();
        users.performClick();
        // Back is pressed while the users request is still pending; the assertion shows its late
        // answer does not replace the dashboard the user returned to.
        panel.onBackPressed();
        waitFor(() -> screen(panel).contains("管理概况"));
        assertFalse(screen(panel).contains("搜索用户"));
    }

    @Test public void usersAreSearchedEditedLoggedOutAndDeleted() throws Exception {
        AdminPanelActivity panel = openSection("用户与权限", "小明");
        // The search has to leave user 2 as the only result, since the 编辑 click below names no
        // card; the wait checks the site-owner row has left the list.
        type(panel, "用户名、昵称、邮箱、ID、称号或QQ", "20002");
        click(panel, "搜索用户");
        waitFor(() -> !screen(panel).contains("站长"));
        click(panel, "编辑");
        confirm("称号", "版主", "积分", "300");
        waitFor(() -> screen(panel).contains("称号：版主"));
        assertEquals(300, user(2).optInt("points"));
        // A session is created for user 2 directly in the backend, so the device logout has
        // something to remove, checked by the token's absence afterwards.
        String token = Accounts.session(backend, user(2), "phone", "phone", null).getString("token");
        click(panel, "退出设备");
        confirm();
        toast("全部设备已退出");
        assertTrue(backend.where("sessions", "token", token).isEmpty());
        click(panel, "删除");
        // A username that differs by one letter must refuse the delete, shown by the toast and the
        // deleted flag staying false.
        confirm("输入用户名", "xiaomin");
        toast("输入的用户名不一致");
        assertFalse(user(2).optBoolean("deleted"));
        click(panel, "删除");
        confirm("输入用户名", "xiaoming");
        waitFor(() -> screen(panel).contains("状态：已删除"));
        assertTrue(user(2).optBoolean("deleted"));
    }

    @Test public void aBanBlocksTheLoginUntilTheUnban() throws Exception {
        // The session exists before the ban, so the test proves the ban also ends sessions that
        // already exist, not only new logins.
        String token = Accounts.session(backend, user(2), "phone", "phone", null).getString("token");
        AdminPanelActivity panel = openSection("用户与权限", "小明");
        tap(panel, "小明", "封禁");
        confirm("封禁原因", "刷屏");
        waitFor(() -> screen(panel).contains("状态：已封禁"));
        try { ApiClient.get("me.php", token); fail("the banned user's session still works"); } catch (ApiClient.AuthExpiredException expected) {}
        // A password login for the banned account shows both the ban message and the reason the
        // admin entered.
        LoginActivity login = typeLogin("xiaoming", "ming-pass-2");
        toast("账号已被封禁");
        toast("刷屏");
        // The failed login leaves the admin's stored session untouched, so the panel can go on and
        // unban.
        assertTrue(new SessionManager(login).isAdmin());
        tap(panel, "小明", "解封");
        confirm();
        waitFor(() -> screen(panel).contains("状态：正常"));
        // After the unban, pressing the same login button on the same screen succeeds without
        // retyping; the screen finishes and the stored user changes to xiaoming.
        login.findViewById(R.id.actionButton).performClick();
        waitFor(login::isFinishing);
        assertEquals("xiaoming", new SessionManager(login).username());
    }

    @Test public void postsAreApprovedRejectedFeaturedAndDeleted() throws Exception {
        // Post 3 is set to pending so that its card offers the 通过 button.
        backend.find("posts", 3).put("status", "pending");
        AdminPanelActivity panel = openSection("帖子管理", "手机收不到验证码怎么办");
        tap(panel, "手机收不到验证码怎么办", "通过");
        waitFor(() -> "approved".equals(backend.find("posts", 3).optString("status")));
        tap(panel, "分享一个记账小工具", "驳回");
        confirm("驳回原因", "广告嫌疑");
        waitFor(() -> screen(panel).contains("审核备注：广告嫌疑"));
        tap(panel, "手机收不到验证码怎么办", "设为精华");
        waitFor(() -> backend.find("posts", 3).optInt("featured_override") == 1);
        // Once featured_override is set, the post appears in the public featured feed, which is
        // fetched here without a token.
        JSONObject featured = ApiClient.get("moments.php?sort=featured", null);
        assertTrue(featured.toString().contains("手机收不到验证码怎么办"));
        tap(panel, "欢迎来到帖信社区", "删除");
        confirm();
        // Deleting is a status change: the row stays in the table, marked deleted.
        waitFor(() -> "deleted".equals(backend.find("posts", 1).optString("status")));
        tap(panel, "手机收不到验证码怎么办", "查看");
        // No wait is needed: tap already idled the looper, so the post screen's start, with
        // post_id 3, is recorded.
        assertEquals(3, shadowOf(panel).getNextStartedActivity().getIntExtra("post_id", 0));
    }

    @Test public void boardsAreAddedWithAnImageEditedAndDeleted() throws Exception {
        AdminPanelActivity panel = openSection("论坛板块", "综合讨论");
        click(panel, "＋ 新增板块");
        // The form stays open across the picker round trip; holding it lets the test check its
        // label after the result arrives.
        AlertDialog form = dialog();
        findText(form.getWindow().getDecorView(), "选择板块图片").performClick();
        pickImage(panel);
        waitFor(() -> findText(form.getWindow().getDecorView(), "已选择板块图片") != null);
        confirm("板块名称", "摄影", "板块说明", "晒图与器材");
        waitFor(() -> screen(panel).contains("摄影  #"));
        // The picked PNG is uploaded, and the new board's image_url points under /uploads/.
        assertTrue(backend.first("boards", "name", "摄影").optString("image_url").contains("/uploads/"));
        tap(panel, "摄影  #", "编辑");
        confirm("板块名称", "摄影与旅行");
        waitFor(() -> screen(panel).contains("摄影与旅行  #"));
        tap(panel, "综合讨论  #1", "删除");
        confirm();
        // Board 1 still holds the seeded posts, so deleting it is refused and only the empty new
        // board can go.
        toast("该板块还有帖子，不能删除");
        tap(panel, "摄影与旅行  #", "删除");
        confirm();
        waitFor(() -> !screen(panel).contains("摄影与旅行"));
    }

    @Test public void theStartupAnnouncementIsSavedAndCommunityAnnouncementsListed() throws Exception {
        AdminPanelActivity panel = openSection("公告管理", "启动公告");
        type(panel, "公告标题", "版本更新");
        type(panel, "公告正文，支持简单 HTML", "<b>5.4.1</b> 已发布");
        // Saved as remind_interval_hours 12; the negative_button with action close_silent is
        // stored even though the form never asked for it.
        type(panel, "免打扰小时，0为每次启动显示", "12");
        click(panel, "保存启动公告");
        toast("启动公告已保存");
        JSONObject a = settings("announcement");
        assertEquals("版本更新", a.optString("title"));
        assertEquals(12, a.optInt("remind_interval_hours"));
        assertEquals("close_silent", a.getJSONObject("negative_button").optString("action"));
        // After the save the panel reloads; seeing the title back in its field shows the reload
        // read saved data, and that the redraw finished before the next click.
        waitFor(() -> "版本更新".equals(input(panel.getWindow().getDecorView(), "公告标题").getText().toString()));
        click(panel, "＋ 新增社区公告");
        confirm("公告标题", "版规", "列表摘要", "发帖前必读", "公告正文，支持简单 HTML", "禁止广告");
        waitFor(() -> screen(panel).contains("公告 · 版规"));
        tap(panel, "公告 · 版规", "编辑");
        // A badge replaces the default 公告 label in the card heading, so the card is then found as
        // 规则 · 版规.
        confirm("角标，例如：规则", "规则");
        waitFor(() -> screen(panel).contains("规则 · 版规"));
        tap(panel, "规则 · 版规", "删除");
        confirm();
        waitFor(() -> screen(panel).contains("暂无社区公告"));
    }

    @Test public void remoteLanCategoriesAreAddedEditedAndDeleted() throws Exception {
        AdminPanelActivity panel = openSection("联机板块", "暂无联机板块");
        click(panel, "＋ 新增联机板块");
        confirm("游戏板块名称", "我的世界", "板块说明", "方块生存联机");
        waitFor(() -> screen(panel).contains("我的世界"));
        // A category saved without order or icon shows as visible, with sort 100 and a text icon.
        assertTrue(screen(panel).contains("显示中 · 排序 100 · 使用文字图标"));
        tap(panel, "方块生存联机", "编辑");
        confirm("游戏板块名称", "我的世界 Java 版");
        waitFor(() -> screen(panel).contains("我的世界 Java 版"));
        // The card is found by its description, because the rename changed the name shown.
        tap(panel, "方块生存联机", "删除");
        confirm();
        waitFor(() -> screen(panel).contains("暂无联机板块"));
    }

    @Test public void pointsReferralAndUpdateSettingsAreSavedAndChecked() throws Exception {
        AdminPanelActivity panel = openSection("积分与更新", "客户端更新");
        type(panel, "每日签到积分", "15");
        type(panel, "邀请人每成功邀请1人获得积分", "30");
        type(panel, "最新版本号（整数）", "447");
        type(panel, "等级门槛，用英文逗号分隔10个数字", "0,50,120");
        click(panel, "保存全部设置");
        // The thresholds field must hold exactly ten comma-separated numbers; three are refused
        // with this toast.
        toast("等级门槛需要10个数字");
        type(panel, "等级门槛，用英文逗号分隔10个数字", "0,60,120,250,500,900,1500,2500,4000,6500");
        click(panel, "保存全部设置");
        toast("设置已保存");
        // The panel reloads after saving; waiting for the field to show 15 again confirms the
        // reload is done before reading the other field.
        waitFor(() -> "15".equals(input(panel.getWindow().getDecorView(), "每日签到积分").getText().toString()));
        assertEquals("447", input(panel.getWindow().getDecorView(), "最新版本号（整数）").getText().toString());
        // The referral reward is kept in backend.config rather than in a settings row.
        assertEquals(30, backend.config.optInt("invite_reward_points"));
    }

    @Test public void sponsorsAreApprovedRejectedAndRecordedByHand() throws Exception {
        // Clearing first makes the totals traceable: 6.6 confirmed plus 20 entered by hand gives
        // ¥26.6; the rejected 1 is left out of the sum but still counted among the 3 records, and
        // both payers are user 2, so 1 sponsor.
        backend.table("sponsors").clear();
        backend.insert("sponsors", new JSONObject().put("user_id", 2).put("amount", 6.6).put("channel", "wechat").put("status", "pending").put("message", "加油"));
        JSONObject fake = backend.insert("sponsors", new JSONObject().put("user_id", 2).put("amount", 1).put("channel", "alipay").put("status", "pending").put("message", "假截图"));
        AdminPanelActivity panel = openSection("赞助与收款", "赞助页面设置");
        tap(panel, "加油", "确认到账");
        confirm("管理员备注（可选）", "已核对");
        waitFor(() -> screen(panel).contains("累计 ¥6.6"));
        tap(panel, "假截图", "驳回");
        confirm();
        // fake is the live row, so the wait sees the status the reject request wrote.
        waitFor(() -> "rejected".equals(fake.optString("status")));
        click(panel, "＋ 手动登记已到账赞助");
        confirm("用户名或用户ID", "xiaoming", "金额（元）", "20");
        waitFor(() -> screen(panel).contains("累计 ¥26.6 · 1 位赞助者 · 3 条记录"));
        type(panel, "赞助页面标题", "支持社区");
        click(panel, "保存赞助页面");
        toast("赞助页面已保存");
        assertEquals("支持社区", backend.table("sponsor_settings").get(0).optString("title"));
    }

    @Test public void emailSecurityKeepsASavedPasswordWhenLeftBlank() throws Exception {
        AdminPanelActivity panel = openSection("邮箱安全", "SMTP 与异地登录保护");
        type(panel, "SMTP 主机", "smtp.example.org");
        type(panel, "SMTP 密码或授权码", "secret-1");
        click(panel, "保存邮箱安全设置");
        // After saving, the password field is blank and its hint says a password is stored, so the
        // saved secret is not shown back on screen.
        waitFor(() -> input(panel.getWindow().getDecorView(), "密码已保存，留空保持不变") != null);
        assertEquals("smtp.example.org", input(panel.getWindow().getDecorView(), "SMTP 主机").getText().toString());
        type(panel, "可信设备有效天数", "14");
        click(panel, "保存邮箱安全设置");
        waitFor(() -> settings("security").optInt("trusted_device_days") == 14);
        // The second save left the password field blank, and the stored smtp_password kept its
        // earlier value.
        assertEquals("secret-1", settings("security").optString("smtp_password"));
    }

    @Test public void lotteriesAreAddedEditedToggledAndDrawn() throws Exception {
        // Clearing the table makes the new lottery the only row, which get(0) below relies on.
        backend.table("lotteries").clear();
        AdminPanelActivity panel = openSection("抽奖管理", "还没有抽奖活动");
        click(panel, "新增抽奖");
        confirm("抽奖标题", "周年庆", "奖品名称", "会员一个月");
        waitFor(() -> screen(panel).contains("周年庆"));
        tap(panel, "周年庆", "编辑");
        confirm("奖品名称", "会员三个月");
        waitFor(() -> screen(panel).contains("会员三个月"));
        tap(panel, "周年庆", "关闭");
        // The toggle button's label flips between 关闭 and 开启; the card is looked up again on each
        // poll because every reload redraws it.
        waitFor(() -> findText(card(panel, "周年庆"), "开启") != null);
        tap(panel, "周年庆", "开启");
        waitFor(() -> findText(card(panel, "周年庆"), "关闭") != null);
        tap(panel, "周年庆", "开奖");
        confirm();
        // A draw with no entries is refused with this toast.
        toast("还没有人参与");
        // An entry for user 2 is inserted straight into the backend, tied to the id of the only
        // lottery.
        backend.insert("lottery_entries", new JSONObject().put("lottery_id", backend.table("lotteries").get(0).getInt("id")).put("user_id", 2));
        tap(panel, "周年庆", "开奖");
        confirm();
        waitFor(() -> screen(panel).contains("中奖用户：小明"));
        // Once drawn, the card no longer offers 开奖, so a lottery cannot be drawn twice from the
        // panel.
        assertTrue(findText(card(panel, "周年庆"), "开奖") == null);
        // The public lottery screen reads the same result and shows the winner.
        LotteryActivity lottery = start(LotteryActivity.class);
        waitFor(() -> screen(lottery).contains("中奖用户：小明"));
    }

    @Test public void storeProductsTakeThePointsRateAndTheCardKeyPool() throws Exception {
        backend.table("store_products").clear();
        AdminPanelActivity panel = openSection("商店", "积分兑换比例");
        // With 50 points per yuan, a price of 9.9 shows as ¥9.90 and 9.9 × 50 = 495 points on the
        // card.
        type(panel, "多少积分等于 1 元", "50");
        click(panel, "保存积分比例");
        toast("积分比例已保存");
        assertEquals(50, Admin.rate(backend));
        click(panel, "新增商品");
        AlertDialog form = dialog();
        // The pool holds KEY-1 twice, once with a leading space, plus a trailing newline; the form
        // counts two distinct keys and fills the stock field with 2 before saving.
        type(form.getWindow().getDecorView(), "卡密池：一行一个卡密、链接或兑换码", "KEY-1\nKEY-2\n KEY-1\n");
        assertEquals("2", input(form.getWindow().getDecorView(), "人工发货库存，-1 表示不限").getText().toString());
        ((CheckBox) findText(form.getWindow().getDecorView(), "允许使用积分兑换")).setChecked(true);
        confirm("商品名称", "会员月卡", "价格，例如 9.90", "9.9");
        waitFor(() -> screen(panel).contains("¥9.90 / 495积分"));
        assertTrue(screen(panel).contains("自动发卡密 · 库存 2"));
        tap(panel, "会员月卡", "删除");
        confirm();
        waitFor(() -> screen(panel).contains("还没有商品"));
    }

    @Test public void storeOrdersAreFulfilledConfirmedAndCancelled() throws Exception {
        // S1 has no product, so it is delivered by hand with typed content; S2 points at this
        // two-code product, so confirming its payment hands out CODE-A, stock drops to 1 and
        // CODE-B stays in the pool.
        JSONObject codes = backend.insert("store_products", new JSONObject().put("title", "激活码").put("price", "5.00").put("delivery_type", "auto").put("delivery_content", "CODE-A\nCODE-B").put("stock", 2));
        backend.insert("store_orders", new JSONObject().put("order_no", "S1").put("user_id", 2).put("product_title", "壁纸包").put("amount", "3.00").put("status", "paid").put("status_text", "已付款"));
        backend.insert("store_orders", new JSONObject().put("order_no", "S2").put("user_id", 2).put("product_id", codes.getInt("id")).put("product_title", "激活码").put("amount", "5.00").put("status", "pending").put("status_text", "待付款"));
        backend.insert("store_orders", new JSONObject().put("order_no", "S3").put("user_id", 2).put("product_title", "壁纸包").put("amount", "3.00").put("status", "pending").put("status_text", "待付款"));
        AdminPanelActivity panel = openSection("商店", "最近订单");
        tap(panel, "S1 ·", "发货");
        confirm("输入卡密、下载链接或使用说明", "下载地址：https://pan.example/abc");
        waitFor(() -> screen(panel).contains("发货内容：下载地址：https://pan.example/abc"));
        tap(panel, "S2 ·", "确认到账");
        confirm();
        waitFor(() -> screen(panel).contains("发货内容：CODE-A"));
        assertEquals(1, codes.optInt("stock"));
        assertEquals("CODE-B", codes.optString("delivery_content"));
        // Cancelling asks for no confirmation; the wait reads the order row directly.
        tap(panel, "S3 ·", "取消");
        waitFor(() -> "cancelled".equals(backend.first("store_orders", "order_no", "S3").optString("status")));
        // Signed in as the buyer, both delivered contents show in the buyer's own order list.
        login("xiaoming");
        StoreOrdersActivity mine = start(StoreOrdersActivity.class);
        waitFor(() -> screen(mine).contains("下载地址：https://pan.example/abc"));
        assertTrue(screen(mine).contains("CODE-A"));
    }

    @Test public void aNonAdminIsRefusedByTheAppAndByTheServer() throws Exception {
        SessionManager session = login("xiaoming");
        MainActivity main = start(MainActivity.class);
        click(main, "我的");
        assertFalse(screen(main).contains("管理员面板"));
        // Started directly, the panel finishes itself at once and shows exactly this toast.
        AdminPanelActivity turnedAway = start(AdminPanelActivity.class);
        assertTrue(turnedAway.isFinishing());
        toastExactly("只有管理员可以访问");
        // The stored user is edited to claim admin rights; the app then opens the panel, but the
        // server refuses, so the dashboard never appears.
        JSONObject claimed = session.currentUser().put("is_admin", true);
        session.save(session.token(), claimed);
        AdminPanelActivity panel = start(AdminPanelActivity.class);
        toast("需要管理员权限");
        assertFalse(screen(panel).contains("管理概况"));
        // Each admin endpoint answers the forged session with the same message, which ApiClient
        // surfaces as the exception message.
        for (String get : new String[]{"admin_native.php?action=users", "admin_settings.php", "store_points_rate.php", "admin_v4.php?action=overview"})
            try { ApiClient.get(get, session.token()); fail(get + " answered a non-admin"); } catch (Exception expected) { assertEquals("需要管理员权限", expected.getMessage()); }
        try { ApiClient.postJson("admin_native.php", new JSONObject().put("action", "user_update").put("user_id", 2).put("points", 99999), session.token()); fail(); }
        catch (Exception expected) { assertEquals(120, user(2).optInt("points")); }
        // Without any token, the server asks the caller to log in instead of reporting missing
        // rights.
        try { ApiClient.get("admin_native.php?action=users", null); fail(); } catch (Exception expected) { assertEquals("请先登录", expected.getMessage()); }
    }

    // ---- the operations centre (AdminV4Activity)

    @Test public void theOperationsCentreOpensFromTheDashboardWithItsOverview() throws Exception {
        // Clearing software and reports makes their empty texts predictable and leaves this app as
        // the only software card.
        backend.table("software").clear();
        backend.table("reports").clear();
        JSONObject app = backend.insert("software", new JSONObject().put("name", "记账本").put("user_id", 2).put("downloads", 12).put("status", "approved"));
        AdminV4Activity v4 = openV4();
        String s = screen(v4);
        assertTrue(s, s.contains(backend.table("users").size() + "\n用户") && s.contains("数据完整性正常") && s.contains("还没有广告") && s.contains("没有待处理举报") && s.contains("等待配置"));
        tap(v4, "记账本", "查看");
        // The 查看 button starts the software screen with this submission's id as the software_id
        // extra.
        assertEquals(app.getInt("id"), shadowOf(v4).getNextStartedActivity().getIntExtra("software_id", 0));
        tap(v4, "记账本", "删除");
        confirm();
        waitFor(() -> screen(v4).contains("没有软件投稿"));
        // The deletion is also written to the recent admin log shown on the same screen.
        waitFor(() -> screen(v4).contains("删除软件投稿"));
    }

    @Test public void carouselAdsNeedAnImageAndAreToggledAndDeleted() throws Exception {
        AdminV4Activity v4 = openV4();
        click(v4, "新建广告");
        AlertDialog form = dialog();
        type(form.getWindow().getDecorView(), "例如：暑期活动", "开学季");
        // Saving without an image is refused with this toast, and the form stays open for the
        // picker below.
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        toastExactly("请选择一张广告图片");
        findText(form.getWindow().getDecorView(), "选择广告图片").performClick();
        pickImage(v4);
        // After a pick, the picker button's label changes to offer choosing again.
        waitFor(() -> findText(form.getWindow().getDecorView(), "重新选择广告图片") != null);
        confirm();
        waitFor(() -> screen(v4).contains("轮播 1 · 开学季"));
        assertTrue(backend.find("ads", 1).optString("image_url").contains("/uploads/"));
        tap(v4, "轮播 1 · 开学季", "停用");
        // Disabling changes the card's status line; the ad applies to all pages when no placement
        // is chosen.
        waitFor(() -> screen(v4).contains("全部页面 · 已停用"));
        tap(v4, "轮播 1 · 开学季", "删除");
        confirm();
        waitFor(() -> screen(v4).contains("还没有广告"));
    }

    @Test public void reportsAreResolvedOrRejected() throws Exception {
        backend.table("reports").clear();
        // Each report card is headed by its target type and id, which the taps below use to find
        // it.
        JSONObject ad = backend.insert("reports", new JSONObject().put("target_type", "post").put("target_id", 2).put("reason", "广告").put("details", "外链").put("status", "pending"));
        JSONObject dup = backend.insert("reports", new JSONObject().put("target_type", "post").put("target_id", 3).put("reason", "重复").put("status", "pending"));
        AdminV4Activity v4 = openV4();
        tap(v4, "举报 post 2", "处理举报");
        confirm("处理备注", "已删外链");
        waitFor(() -> !screen(v4).contains("举报 post 2"));
        tap(v4, "举报 post 3", "处理举报");
        // The neutral button rejects the report instead of resolving it, and no note is asked for.
        press(DialogInterface.BUTTON_NEUTRAL);
        waitFor(() -> screen(v4).contains("没有待处理举报"));
        assertEquals("resolved", ad.optString("status"));
        assertEquals("已删外链", ad.optString("note"));
        assertEquals("rejected", dup.optString("status"));
    }

    @Test public void anEventIsPublished() throws Exception {
        AdminV4Activity v4 = openV4();
        click(v4, "创建活动");
        confirm("活动标题", "摄影大赛", "活动说明", "主题：春天", "结束时间，如 2026-12-31 20:00:00", "2026-05-01 20:00:00", "活动奖品", "500 积分");
        toast("活动已发布");
        JSONObject e = backend.first("community_events", "title", "摄影大赛");
        // The end time is stored in ends_at exactly as typed.
        assertEquals("2026-05-01 20:00:00", e.optString("ends_at"));
        assertEquals("500 积分", e.optString("reward"));
    }

    @Test public void theContentFilterIsSetAndTurnedOff() throws Exception {
        AdminV4Activity v4 = openV4();
        click(v4, "设置敏感词");
        // Words are split on the full-width comma and on newlines, giving 3 words kept in the
        // order typed.
        confirm("敏感词，用逗号或换行分隔", "代刷，外挂\n广告");
        toast("共 3 个词");
        assertEquals("[\"代刷\",\"外挂\",\"广告\"]", settings("content_filter").getJSONArray("words").toString());
        waitFor(() -> screen(v4).contains("最近管理日志"));
        click(v4, "设置敏感词");
        // On the same dialog, the neutral button turns the filter off instead of saving words.
        press(DialogInterface.BUTTON_NEUTRAL);
        toast("内容过滤已关闭");
        assertFalse(settings("content_filter").optBoolean("enabled"));
    }

    @Test public void aBackupLeavesOutTokensAndTwoStepSecrets() throws Exception {
        // A two-step secret is set on user 2 so the backup can be checked for leaving it out.
        user(2).put("totp_secret", "JBFHX9CSUMMI2IFV");
        AdminV4Activity v4 = openV4();
        String token = new SessionManager(v4).token();
        click(v4, "立即备份");
        toast("备份已创建");
        // The first backup row's url is fetched and read as UTF-8 text, which must contain user
        // data but not the admin's session token.
        String data = new String(fetch(backend.find("backups", 1).getString("url")), "UTF-8");
        assertTrue(data.contains("小明"));
        assertFalse(data.contains(token));
        assertFalse(data.contains("JBFHX9CSUMMI2IFV"));
    }

    @Test public void qqLoginIsSetUpAndKeepsItsKey() throws Exception {
        AdminV4Activity v4 = openV4();
        ((CheckBox) findText(v4.getWindow().getDecorView(), "启用QQ登录和自动注册")).setChecked(true);
        type(v4, "QQ互联 AppID", "101234");
        type(v4, "QQ互联 AppKey", "k3y");
        click(v4, "保存QQ登录设置");
        waitFor(() -> screen(v4).contains("已启用，登录页已开放QQ登录"));
        // The second save leaves the key field blank, after the reload replaced it with a hint,
        // and the stored app_key must survive that.
        click(v4, "保存QQ登录设置");
        settled(v4);
        toast("QQ登录设置已保存");
        waitFor(() -> input(v4.getWindow().getDecorView(), "AppKey 已保存，留空保持不变") != null);
        assertEquals("k3y", settings("qq_login").optString("app_key"));
    }
}
